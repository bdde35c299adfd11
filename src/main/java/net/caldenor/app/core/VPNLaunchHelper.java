package net.caldenor.app.core;

import android.content.Context;

import java.io.File;

public class VPNLaunchHelper {
    /**
     * The OpenVPN program ships as a native library of the app, so that the system unpacks it
     * into the native library dir, the one place an app may run programs from.
     */
    public static final String OPENVPN_EXECUTABLE = "libopenvpn.so";

    /**
     * Runs OpenVPN with its config read from stdin.
     */
    public static String[] buildOpenvpnArgv(Context c) {
        String binary = new File(c.getApplicationInfo().nativeLibraryDir, OPENVPN_EXECUTABLE).getPath();
        // The config must be written to the process's stdin once it starts; see getOpenVPNStdin.
        return new String[]{binary, "--config", "stdin"};
    }
}
