// Stand-in for the vendor's session manager (stubs/): the TCP server that the app's ManagerClient
// logs in to (frames: 4-byte little-endian length counting itself, type, count, body) and the UDP
// port where DELSESSION ends a session. It keeps each account's IP state: which session uses which
// IP, and which IPs are disabled.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SessionManager {
    // frame types, numbered as the app's ManagerClient numbers them
    static final int LOGIN = 1, GET_USE_INFO = 2, USE_IP = 3, LOGIN_OK = 7, LOGIN_FAIL = 8, DYNAMIC_EXPIRE = 9,
            IP_LIST_INIT = 10, IP_LIST_RELOAD = 11, IP_APPLY_SUCCESS = 12, IP_APPLY_FAIL = 13, IP_ANOTHER_USE = 14,
            DISABLE_IP = 15, ENABLE_IP = 16, DYNAMIC_CLOSE = 21, DISCONNECT = 22, DYNAMIC_FAIL = 23,
            SET_SUBID = 100, GET_SUBID = 101;
    /**
     * The app sends DELSESSION datagrams to this port of the server.
     */
    public static final int DELSESSION_PORT = 10020;
    static final Charset MS949 = Charset.forName("MS949");

    private final Accounts accounts;
    private final VpnServer vpn;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Session> inUse = new HashMap<>(); // IP -> the session using it
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SessionManagerTimer");
        t.setDaemon(true);
        return t;
    });

    class Session {
        final Socket socket;
        final String remote;
        String login, computer, current;
        Accounts.Account account;
        List<String> subIds;
        boolean listAsked;

        Session(Socket socket) {
            this.socket = socket;
            remote = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        synchronized void send(int type, int count, byte[] body) {
            ByteBuffer frame = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(12 + body.length).putInt(type).putInt(count).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        List<Accounts.Ip> ips() {
            return account == null ? List.of() : accounts.ipsOf(login, subIds);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public SessionManager(Accounts accounts, VpnServer vpn) throws IOException {
        this.accounts = accounts;
        this.vpn = vpn;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, local);
        udp = new DatagramSocket(new InetSocketAddress(local, DELSESSION_PORT));
        daemon("SessionManager", () -> {
            while (true) {
                Session s = new Session(tcp.accept());
                sessions.add(s);
                daemon("SessionManagerClient", () -> serve(s));
            }
        });
        daemon("SessionManagerUdp", () -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!data.startsWith("DELSESSION="))
                    continue;
                for (Session s : sessions) {
                    if (s.remote.equals(data.substring("DELSESSION=".length())))
                        s.close();
                }
            }
        });
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(String name, IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // socket closed
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public void close() throws IOException {
        timer.shutdownNow();
        tcp.close();
        udp.close();
        for (Session s : sessions)
            s.close();
    }

    private void serve(Session s) throws IOException {
        try (Socket socket = s.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getInt(), type = h.getInt(), count = h.getInt();
                byte[] body = new byte[length - 12];
                in.readFully(body);
                handle(s, type, count, body);
            }
        } finally {
            synchronized (this) {
                sessions.remove(s);
                inUse.values().removeIf(user -> user == s);
            }
        }
    }

    private synchronized void handle(Session s, int type, int count, byte[] body) throws IOException {
        if (type == LOGIN) {
            login(s, body);
        } else if (s.account == null) {
            return; // not logged in
        } else if (type == GET_USE_INFO) {
            if (s.account.premiumMulti && s.subIds == null) {
                s.listAsked = true;
                s.send(GET_SUBID, 0, new byte[0]);
            } else {
                s.send(IP_LIST_INIT, s.ips().size(), ipList(s));
            }
        } else if (type == SET_SUBID) {
            s.subIds = new ArrayList<>();
            for (int i = 0; i < count; i++)
                s.subIds.add(text(body, i * 256, 256));
            if (s.listAsked)
                s.send(IP_LIST_INIT, s.ips().size(), ipList(s));
        } else if (type == USE_IP) {
            useIp(s, InetAddress.getByAddress(java.util.Arrays.copyOf(body, 4)).getHostAddress());
        }
    }

    /**
     * LOGIN body: parent id (256), id (256), tunnel address (4), computer (256), is_pptp (4),
     * login type (4), product (32).
     */
    private void login(Session s, byte[] body) throws IOException {
        String parentId = text(body, 0, 256);
        String login = text(body, 256, 256);
        String tunnel = InetAddress.getByAddress(java.util.Arrays.copyOfRange(body, 512, 516)).getHostAddress();
        login = login.startsWith(VpnServer.USER_PREFIX) ? login.substring(VpnServer.USER_PREFIX.length()) : "";
        if (login.endsWith("@p"))
            login = login.substring(0, login.length() - 2);
        Accounts.Account account = accounts.forLogin(login);
        // the session must come through a tunnel that the VPN server opened for this login
        if (account == null || !account.parentId.equals(parentId) || !login.equals(vpn.loginOf(tunnel))) {
            s.send(LOGIN_FAIL, 0, new byte[0]);
            return;
        }
        s.login = login;
        s.account = account;
        s.computer = text(body, 516, 256);
        s.send(LOGIN_OK, 0, new byte[0]);

        if (account.isDynamic()) {
            // one session per dynamic account: the earlier one is told to log out
            for (Session other : sessions) {
                if (other != s && other.account == account)
                    other.send(DYNAMIC_FAIL, 0, new byte[0]);
            }
            String product = text(body, 780, 32);
            long expiry = account.products.getOrDefault(product, 0L);
            s.send(DYNAMIC_EXPIRE, 1, leInt((int) (expiry / 1000)));
            timer.schedule(() -> {
                if (account.products.getOrDefault(product, 0L) <= System.currentTimeMillis())
                    s.send(DYNAMIC_CLOSE, 0, new byte[0]);
            }, Math.max(0, expiry - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    private void useIp(Session s, String address) throws IOException {
        Accounts.Ip ip = null;
        for (Accounts.Ip candidate : s.ips()) {
            if (candidate.address.equals(address))
                ip = candidate;
        }
        if (ip == null || !ip.enabled) {
            s.send(IP_APPLY_FAIL, 0, new byte[0]);
            return;
        }
        Session other = inUse.put(address, s);
        if (other != null && other != s) {
            other.current = null;
            other.send(IP_ANOTHER_USE, 1, ipAndText(address, s.computer));
        }
        if (s.current != null && !s.current.equals(address))
            inUse.remove(s.current, s);
        s.current = address;
        s.send(IP_APPLY_SUCCESS, 1, ipBytes(address));
    }

    /**
     * The session's IPs in the record layout of its account's type.
     */
    private byte[] ipList(Session s) throws IOException {
        List<Accounts.Ip> ips = s.ips();
        boolean dynamic = s.account.isDynamic(), multi = s.account.premiumMulti;
        ByteBuffer records = ByteBuffer.allocate(ips.size() * (dynamic ? 68 : multi ? 524 : 272)).order(ByteOrder.LITTLE_ENDIAN);
        for (Accounts.Ip ip : ips) {
            Session user = inUse.get(ip.address);
            int status = !ip.enabled ? 0 : user == null ? 1 : user == s ? 2 : 0;
            String computer = ip.enabled && user != null ? user.computer : "";
            if (dynamic) {
                records.put(fixed(ip.host, 32)).put(fixed(ip.prKey, 32)).put(ipBytes(ip.address));
            } else if (multi) {
                records.put(ipBytes(ip.address)).put(fixed(ip.subId, 256)).putInt(status).putInt(ip.remainDay).put(fixed(computer, 256));
            } else {
                records.put(ipBytes(ip.address)).putInt(ip.idnum).putInt(status).putInt(ip.remainDay).put(fixed(computer, 256));
            }
        }
        return records.array();
    }

    private List<Session> sessionsWith(String address) {
        List<Session> with = new ArrayList<>();
        for (Session s : sessions) {
            for (Accounts.Ip ip : s.ips()) {
                if (ip.address.equals(address))
                    with.add(s);
            }
        }
        return with;
    }

    private List<Session> sessionsOf(String accountId) {
        List<Session> of = new ArrayList<>();
        for (Session s : sessions) {
            if (s.account != null && s.account.id.equals(accountId))
                of.add(s);
        }
        return of;
    }

    /**
     * Whether a session from this "address:port" is open.
     */
    public boolean hasSession(String remote) {
        for (Session s : sessions) {
            if (s.remote.equals(remote))
                return true;
        }
        return false;
    }

    // Operator actions of the server, for the sessions they concern.

    /**
     * Takes an IP out of use; the sessions that list it are told why.
     */
    public synchronized void disableIp(String address, String reason) throws IOException {
        accounts.findIp(address).enabled = false;
        Session user = inUse.remove(address);
        if (user != null)
            user.current = null;
        for (Session s : sessionsWith(address))
            s.send(DISABLE_IP, 1, ipAndText(address, reason));
    }

    public synchronized void enableIp(String address) throws IOException {
        accounts.findIp(address).enabled = true;
        for (Session s : sessionsWith(address))
            s.send(ENABLE_IP, 1, ipBytes(address));
    }

    /**
     * Adds an IP, given as an "ip" line of accounts.txt, and sends its account's sessions their
     * new list.
     */
    public synchronized void addIp(String line) throws IOException {
        String[] f = line.split("\t");
        accounts.accounts.get(f[1]).ips.add(new Accounts.Ip(f));
        for (Session s : sessionsOf(f[1]))
            s.send(IP_LIST_RELOAD, s.ips().size(), ipList(s));
    }

    /**
     * Ends the account's dynamic products now.
     */
    public synchronized void expireProducts(String accountId) {
        accounts.accounts.get(accountId).products.replaceAll((code, expiry) -> System.currentTimeMillis());
        for (Session s : sessionsOf(accountId))
            s.send(DYNAMIC_CLOSE, 0, new byte[0]);
    }

    /**
     * Tells the account's sessions that the server disconnects them.
     */
    public synchronized void disconnect(String accountId, String reason) {
        for (Session s : sessionsOf(accountId))
            s.send(DISCONNECT, 0, reason.getBytes(MS949));
    }

    /**
     * Closes the account's session connections without a word, as a server restart would.
     */
    public synchronized void drop(String accountId) {
        for (Session s : sessionsOf(accountId))
            s.close();
    }

    private static String text(byte[] body, int offset, int length) {
        return new String(body, offset, length, MS949).trim();
    }

    private static byte[] fixed(String s, int length) {
        return java.util.Arrays.copyOf(s.getBytes(MS949), length);
    }

    private static byte[] ipBytes(String address) throws IOException {
        return InetAddress.getByName(address).getAddress();
    }

    private static byte[] leInt(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * IP (4), text length (4, little-endian), text.
     */
    private static byte[] ipAndText(String address, String text) throws IOException {
        byte[] t = text.getBytes(MS949);
        return ByteBuffer.allocate(8 + t.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(ipBytes(address)).putInt(t.length).put(t).array();
    }
}
