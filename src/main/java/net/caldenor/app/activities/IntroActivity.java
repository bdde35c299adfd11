/*
 * Shows a loading message while a background thread fetches three id-to-name lists from the web
 * API: the services and the two kinds of dynamic products. The lists are stored in
 * CaldenorClientApplication, and then MainActivity opens. callApi does the HTTP exchange and
 * readList turns each JSON answer into an ordered map; LoginFragment also uses callApi for its
 * login request. The lists are handed over on the UI thread, and the main screen opens whether
 * loading succeeded or failed.
 */
package net.caldenor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import net.caldenor.app.core.CaldenorClientApplication;

/**
 * The launcher: reads the services and the dynamic products from the web API into the
 * application, then opens the main screen.
 */
public class IntroActivity extends AppCompatActivity {
    /**
     * Base address of the vendor's web API.
     */
    public static String api_url = "https://service.example/service/myip/api/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("서비스 정보를 불러오는 중입니다…");
        setContentView(message);

        CaldenorClientApplication application = (CaldenorClientApplication) getApplicationContext();
        new Thread(() -> {
            try {
                // The three requests run one after another, and the first failure skips the rest,
                // so this run sets either all three lists or none of them.
                LinkedHashMap service_list = readList("service_list.php", null);
                // Same page as the next request; the two are told apart only by the posted
                // service_type form field.
                LinkedHashMap dynamic_list = readList("dynamic_list.php", "service_type=dynamic");
                LinkedHashMap dynamic_tongsinsa_list = readList("dynamic_list.php", "service_type=dynamic_tongsinsa");
                // Setting the lists and starting the next screen happen on the UI thread, and only
                // after all three reads succeeded.
                runOnUiThread(() -> {
                    application.setService_list(service_list);
                    application.setDynamic_list(dynamic_list);
                    application.setDynamic_tongsinsa_list(dynamic_tongsinsa_list);
                    openMain();
                });
            } catch (IOException | JSONException e) {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), "서비스 정보를 불러오지 못했습니다.\n네트워크 연결을 확인해 주세요.", Toast.LENGTH_LONG).show();
                    // The main screen still opens after a failure, with no lists set by this run.
                    openMain();
                });
            }
        }).start();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one,
        // and finish() takes the intro off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A list of {"id", "name"} objects, in the server's order.
     */
    private static LinkedHashMap readList(String page, String form) throws IOException, JSONException {
        // An answer that is not a JSON array, or an item without an id or a name, throws
        // JSONException, which onCreate handles the same way as a network failure.
        JSONArray items = new JSONArray(callApi(page, form));
        LinkedHashMap list = new LinkedHashMap();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A repeated id overwrites the earlier name but keeps its first position, as
            // LinkedHashMap does.
            list.put(item.getString("id"), item.getString("name"));
        }
        return list;
    }

    /**
     * Posts the url-encoded form to a page of the web API and returns the answer.
     */
    static String callApi(String page, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(api_url + page).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Without a form the request stays a GET. With a form, writing to the output stream
            // makes HttpURLConnection send a POST.
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the call, including other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + page);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including when the status check throws.
            conn.disconnect();
        }
    }
}
