// Stand-in for the vendor's web API (stubs/): the service and product lists and the account login,
// over HTTP on this machine, answered from the account data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a loopback HTTP server on a free port that answers service_list.php, dynamic_list.php and
 * login.php from the Accounts data with hand-built JSON; url() gives its base address. Request
 * bodies are read as URL-encoded form pairs, and pairs without "=" are dropped. Every reply is
 * HTTP 200, so a refused login differs only by "result":"fail" and its message.
 */
public class WebApi {
    private final Accounts accounts;
    private final String server;
    private final HttpServer http;

    /**
     * server: the address of the VPN and session manager servers that a login is sent to.
     */
    public WebApi(Accounts accounts, String server) throws IOException {
        this.accounts = accounts;
        this.server = server;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/service_list.php", ex -> {
            List<String> items = new ArrayList<>();
            accounts.services.forEach((id, name) -> items.add(item(id, name)));
            reply(ex, "[" + String.join(",", items) + "]");
        });
        http.createContext("/dynamic_list.php", ex -> {
            String type = form(ex).get("service_type");
            List<String> items = new ArrayList<>();
            for (String[] p : accounts.products) {
                if (p[0].equals(type))
                    items.add(item(p[1], p[2]));
            }
            reply(ex, "[" + String.join(",", items) + "]");
        });
        http.createContext("/login.php", this::login);
        http.start();
    }

    /**
     * The base address the app's api_url is set to.
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void close() {
        http.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String login = f.getOrDefault("myip_id", "");
        String refused = accounts.checkLogin(login, f.getOrDefault("myip_password", ""),
                f.getOrDefault("service_type", ""), f.getOrDefault("dynamic_product", ""));
        if (refused != null) {
            reply(ex, "{\"result\":\"fail\",\"message\":" + quote(refused) + "}");
            return;
        }
        Accounts.Account account = accounts.forLogin(login);
        List<String> subIds = new ArrayList<>();
        for (String id : account.subIds)
            subIds.add(quote(id));
        reply(ex, "{\"result\":\"ok\",\"parent_id\":" + quote(account.parentId) + ",\"server\":" + quote(server)
                + ",\"premium_multi\":" + account.premiumMulti + ",\"sub_id_list\":[" + String.join(",", subIds) + "]}");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String item(String id, String name) {
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
