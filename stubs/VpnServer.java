// Stand-in for the part of the vendor's VPN server that the app meets (stubs/): it checks the VPN
// user name and password that the OpenVPN stand-in sends and assigns the tunnel address, over a
// line protocol on this machine ("AUTH\tuser\tpassword" -> "PUSH_REPLY,..." or "AUTH_FAILED";
// "PING" -> "PONG" while connected).
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnServer {
    static final String USER_PREFIX = "CALDENOR@";
    private final Accounts accounts;
    private final ServerSocket server;
    private final Map<String, String> assigned = new ConcurrentHashMap<>(); // tunnel address -> login

    public VpnServer(Accounts accounts) throws IOException {
        this.accounts = accounts;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "VpnServerClient").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "VpnServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * The login (user name without the prefix and the "@p" of premium) that holds a tunnel
     * address, or null.
     */
    String loginOf(String tunnelAddress) {
        return assigned.get(tunnelAddress);
    }

    /**
     * The app sends "CALDENOR@" + id, with "@p" for a premium account without multi IPs.
     */
    String checkUser(String user, String password) {
        if (!user.startsWith(USER_PREFIX))
            return null;
        String login = user.substring(USER_PREFIX.length());
        boolean single = login.endsWith("@p");
        if (single)
            login = login.substring(0, login.length() - 2);
        Accounts.Account account = accounts.forLogin(login);
        if (account == null || !account.password.equals(password))
            return null;
        if (single != (account.serviceType.equals("premium") && !account.premiumMulti))
            return null;
        return login;
    }

    private synchronized String assign(String login) {
        for (int host = 2; host < 255; host++) {
            String address = "10.8.0." + host;
            if (assigned.putIfAbsent(address, login) == null)
                return address;
        }
        return null;
    }

    private void serve(Socket s) {
        String address = null;
        try (Socket socket = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String[] auth = String.valueOf(in.readLine()).split("\t", 3);
            String login = auth.length == 3 && auth[0].equals("AUTH") ? checkUser(auth[1], auth[2]) : null;
            if (login != null)
                address = assign(login);
            if (address == null) {
                out.println("AUTH_FAILED");
                return;
            }
            out.println("PUSH_REPLY,ifconfig " + address + " 255.255.255.0,route-gateway 10.8.0.1,"
                    + "route 0.0.0.0 0.0.0.0,dhcp-option DNS 10.8.0.1");
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("PING"))
                    out.println("PONG");
            }
        } catch (IOException e) {
            // connection lost
        } finally {
            if (address != null)
                assigned.remove(address);
        }
    }
}
