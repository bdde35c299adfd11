package net.caldenor.app.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import net.caldenor.app.core.Util;

/**
 * The complaint page, logged in with the account when its id and password are given.
 */
public class ComplainActivity extends AppCompatActivity {
    static final String COMPLAIN_URL = "https://service.example/service/myip/myip_cs_contents_android.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = showWebView(this);

        String myip_id = getIntent().getStringExtra("myip_id");
        String myip_password = getIntent().getStringExtra("myip_password");
        // The page is opened logged in only when both id and password are present; with either one
        // missing it opens without login.
        if (myip_id != null && myip_password != null) {
            HashMap<String, String> p = new HashMap<>();
            p.put("myip_id", myip_id);
            p.put("myip_password", myip_password);
            web.loadUrl(Util.makePostUrl(COMPLAIN_URL, p));
        } else {
            web.loadUrl(COMPLAIN_URL);
        }
    }

    /**
     * Fills the activity with a WebView that runs the pages' scripts and keeps links inside.
     */
    static WebView showWebView(AppCompatActivity activity) {
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient loads followed links inside this WebView instead of passing them
        // to another app.
        web.setWebViewClient(new WebViewClient());
        activity.setContentView(web);
        return web;
    }
}
