package net.caldenor.app;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

/**
 * One VPN session's settings, written as the OpenVPN client config that the process reads on stdin.
 */
public class VpnProfile {
    /**
     * The port of the VPN servers.
     */
    public static int server_port = 1194;

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public boolean mAllowLocalLAN;
    /**
     * The local TCP port the management thread listens on; set before the config is written.
     */
    public int mManagementPort;
    /**
     * Each new profile gets a fresh random id.
     */
    private final UUID mUuid = UUID.randomUUID();

    /**
     * The service type and product do not go into the OpenVPN config: the servers tell them from
     * the user name and from the session manager's login.
     */
    public VpnProfile(String name, String username, String password, String service_type,
                      String dynamic_product, String dynamic_product_name, String server) {
        mName = name;
        mUsername = username;
        mPassword = password;
        mServerName = server;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * The user name and password are not in the config: OpenVPN asks for them over the management
     * interface, which also holds it until the app releases it.
     */
    public void writeConfigFileOutput(Context context, OutputStream out) throws IOException {
        // Closing the writer flushes it and also closes out, so nothing more can be written to
        // that stream afterwards.
        try (Writer cfg = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            cfg.write("client\n");
            cfg.write("dev tun\n");
            cfg.write("proto tcp-client\n");
            // server_port is static, so changing it changes the port in every profile written
            // afterwards, not only in this one.
            cfg.write("remote " + mServerName + " " + server_port + "\n");
            cfg.write("auth-user-pass\n");
            // mManagementPort must already hold the management thread's port here; OpenVPN listens
            // only on loopback and would otherwise wait on another port.
            cfg.write("management 127.0.0.1 " + mManagementPort + "\n");
            cfg.write("management-client\n");
            cfg.write("management-query-passwords\n");
            // With management-hold, OpenVPN does not connect until the hold is released over the
            // management interface.
            cfg.write("management-hold\n");
            cfg.write("verb 3\n");
        }
    }
}
