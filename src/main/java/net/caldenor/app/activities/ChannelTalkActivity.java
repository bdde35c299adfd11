/*
 * Opens the chat page in a full-screen WebView made by ComplainActivity.showWebView and passes the
 * account id from the intent as the myip_id query parameter.
 */
package net.caldenor.app.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The customer chat page, opened for the given account id.
 */
public class ChannelTalkActivity extends AppCompatActivity {
    static final String CHAT_URL = "https://service.example/service/myip/chat.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = ComplainActivity.showWebView(this);
        String myip_id = getIntent().getStringExtra("myip_id");
        // A missing extra becomes an empty parameter, so the page still loads, and
        // appendQueryParameter encodes the id.
        web.loadUrl(Uri.parse(CHAT_URL).buildUpon().appendQueryParameter("myip_id", myip_id == null ? "" : myip_id).toString());
    }
}
