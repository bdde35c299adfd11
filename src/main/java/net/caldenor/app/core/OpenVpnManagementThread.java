/*
 * openManagementInterface must be called before run, because it binds the socket that run accepts
 * on and stores its port in the profile. run takes the single OpenVPN connection and closes the
 * listener. It then turns on state, log and byte count notifications and passes each received line
 * to processCommand until the stream ends. Pause, resume, reconnect, networkChange and stopVPN are
 * called from other threads and write commands on the same connection. The socket, its output
 * stream and the tun descriptor are guarded by this object's lock.
 */
package net.caldenor.app.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.caldenor.app.R;
import net.caldenor.app.VpnProfile;

/**
 * Drives the OpenVPN process over its management interface. The app listens on a local TCP port
 * and OpenVPN connects to it as management client; each line it sends is handled here, and the
 * app's answers and commands go back on the same connection.
 */
public class OpenVpnManagementThread implements Runnable, OpenVPNManagement {
    private final VpnProfile mProfile;
    private final OpenVPNService mOpenVPNService;
    private ServerSocket mServerSocket;
    private Socket mSocket;
    private OutputStream mOut;
    private ParcelFileDescriptor mTunFd;
    private PausedStateCallback mPauseCallback;
    private boolean mWaitingForRelease = false;
    private volatile boolean mShuttingDown = false;

    public OpenVpnManagementThread(VpnProfile profile, OpenVPNService openVpnService) {
        mProfile = profile;
        mOpenVPNService = openVpnService;
    }

    /**
     * Opens the port OpenVPN will connect to; the profile's config names it.
     */
    public boolean openManagementInterface(Context c) {
        try {
            mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            mProfile.mManagementPort = mServerSocket.getLocalPort();
            return true;
        } catch (IOException e) {
            VpnStatus.logException("Could not open the management interface", e);
            return false;
        }
    }

    @Override
    public void run() {
        try {
            Socket socket = mServerSocket.accept();
            // Only one client is served, so the listener is closed as soon as OpenVPN has
            // connected.
            mServerSocket.close();
            // Published under the lock that sendCommand and stopVPN take; until then sendCommand
            // returns false.
            synchronized (this) {
                mSocket = socket;
                mOut = socket.getOutputStream();
            }
            sendCommand("state on");
            sendCommand("log on");
            sendCommand("bytecount " + mBytecountInterval);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when OpenVPN closes the connection, and that ends the session.
            while ((line = in.readLine()) != null)
                processCommand(line);
        } catch (IOException e) {
            // A stop before OpenVPN connected closes the listener and makes accept throw;
            // mShuttingDown keeps that exception out of the log.
            if (!mShuttingDown)
                VpnStatus.logException("Management interface", e);
        } finally {
            closeConnection();
        }
    }

    private synchronized void closeConnection() {
        try {
            if (mSocket != null)
                mSocket.close();
            // Closing an already closed listener has no effect, and closing it here unblocks
            // accept when no connection ever came.
            mServerSocket.close();
            if (mTunFd != null)
                mTunFd.close();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        // Cleared so that a later openTun does not close this descriptor a second time.
        mTunFd = null;
    }

    /**
     * Synchronized so that commands from different threads are each written whole, one per line.
     */
    synchronized boolean sendCommand(String command) {
        if (mOut == null)
            return false;
        try {
            mOut.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
            return true;
        } catch (IOException e) {
            // Only the command word is logged, which keeps arguments such as the password out of
            // the log.
            VpnStatus.logException("Management command " + command.split(" ")[0], e);
            return false;
        }
    }

    void processCommand(String command) {
        // Lines without '>' are replies to the app's own commands, and only the ERROR ones get a
        // warning.
        if (!command.startsWith(">")) {
            if (command.startsWith("ERROR:"))
                VpnStatus.logWarning("OpenVPN management: " + command);
            return;
        }
        int colon = command.indexOf(':');
        if (colon < 0)
            return;
        // ">STATE:123,CONNECTED,SUCCESS" gives cmd "STATE" and argument "123,CONNECTED,SUCCESS".
        String cmd = command.substring(1, colon);
        String argument = command.substring(colon + 1);

        // Log, fatal and info lines are handled even while shutting down, so the final messages
        // still reach the log.
        switch (cmd) {
            case "LOG":
                processLogMessage(argument);
                return;
            case "FATAL":
                VpnStatus.logError(argument);
                return;
            case "INFO":
                return;
        }
        // a connection being stopped has nothing more to say about the session
        if (mShuttingDown)
            return;
        switch (cmd) {
            case "HOLD":
                // Without a pause callback, or when the callback says the VPN should run, the hold
                // is released at once; otherwise the release waits for resume.
                if (mPauseCallback == null || mPauseCallback.shouldBeRunning())
                    releaseHold();
                else
                    mWaitingForRelease = true;
                break;
            case "PASSWORD":
                processPWCommand(argument);
                break;
            case "STATE":
                processState(argument);
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                VpnStatus.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                break;
            case "NEED-OK":
                processNeedCommand(argument);
                break;
            default:
                VpnStatus.logWarning("Unknown management message: " + command);
        }
    }

    /**
     * ">LOG:time,flags,message": I info, W and N warning, F and E error, D debug.
     */
    private void processLogMessage(String argument) {
        // The limit of 3 keeps commas inside the message: "123,W,a,b" gives level W and message
        // "a,b".
        String[] args = argument.split(",", 3);
        if (args.length < 3)
            return;
        VpnStatus.LogLevel level;
        switch (args[1]) {
            case "W":
            case "N":
                level = VpnStatus.LogLevel.WARNING;
                break;
            case "F":
            case "E":
                level = VpnStatus.LogLevel.ERROR;
                break;
            case "D":
                level = VpnStatus.LogLevel.DEBUG;
                break;
            default:
                level = VpnStatus.LogLevel.INFO;
        }
        VpnStatus.logMessage(level, args[2]);
    }

    /**
     * ">STATE:time,name,description,local address,remote address,..."
     */
    private void processState(String argument) {
        // A limit of -1 keeps trailing empty fields; "123,CONNECTED,SUCCESS" gives state CONNECTED
        // and description SUCCESS.
        String[] args = argument.split(",", -1);
        if (args.length < 2)
            return;
        VpnStatus.updateStateString(args[1], args.length > 2 ? args[2] : "");
    }

    private void processPWCommand(String argument) {
        // A failed verification sets the auth-failed level directly, without going through
        // getLevel.
        if (argument.startsWith("Verification Failed")) {
            VpnStatus.updateStateString("AUTH_FAILED", argument, R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
            return;
        }
        // ">PASSWORD:Need 'Auth' username/password"
        int p1 = argument.indexOf('\'');
        int p2 = argument.indexOf('\'', p1 + 1);
        // A prompt with no quoted name is ignored; "Need 'Auth' username/password" gives needed
        // "Auth".
        if (p1 < 0 || p2 < 0)
            return;
        String needed = argument.substring(p1 + 1, p2);
        // The username is sent only when the prompt asks for both; otherwise only the password is
        // sent.
        if (argument.contains("username/password"))
            sendCommand("username '" + needed + "' " + openVpnEscape(mProfile.mUsername));
        sendCommand("password '" + needed + "' " + openVpnEscape(mProfile.mPassword));
    }

    static String openVpnEscape(String unescaped) {
        // Backslashes are doubled before quotes are escaped, or the backslash added for each quote
        // would be doubled as well: a"b\ becomes "a\"b\\".
        return '"' + unescaped.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * ">NEED-OK:Need 'NAME' confirmation MSG:arguments", answered with "needok 'NAME' answer".
     */
    private void processNeedCommand(String argument) {
        int p1 = argument.indexOf('\'');
        int p2 = argument.indexOf('\'', p1 + 1);
        String needed = argument.substring(p1 + 1, p2);
        int msg = argument.indexOf("MSG:");
        String extra = msg < 0 ? "" : argument.substring(msg + 4);
        String[] parts = extra.split(" ");
        String status = "ok";

        switch (needed) {
            case "IFCONFIG":
                // local address, netmask, mtu, topology
                mOpenVPNService.setLocalIP(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3]);
                break;
            case "IFCONFIG6":
                mOpenVPNService.setLocalIPv6(parts[0]);
                break;
            case "ROUTE":
                // network, netmask, gateway, device
                mOpenVPNService.addRoute(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : null);
                break;
            case "ROUTE6":
                // network/prefix length, device
                mOpenVPNService.addRoutev6(parts[0], parts.length > 1 ? parts[1] : null);
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                mOpenVPNService.addDNS(extra);
                break;
            case "DNSDOMAIN":
                mOpenVPNService.setDomain(extra);
                break;
            case "PERSIST_TUN_ACTION":
                status = mOpenVPNService.getTunReopenStatus();
                break;
            case "OPENTUN":
                // OpenVPN is told "cancel" when the service could not open the tun.
                status = openTun() ? "ok" : "cancel";
                break;
            default:
                VpnStatus.logError("Unknown NEED-OK from OpenVPN: " + needed + " " + Arrays.toString(parts));
                return;
        }
        // The reply repeats the name, quoted as received, followed by the chosen answer.
        sendCommand("needok '" + needed + "' " + status);
    }

    /**
     * The tun descriptor cannot travel over a TCP connection; the app holds it for the session
     * and closes the one of an earlier open.
     */
    private synchronized boolean openTun() {
        ParcelFileDescriptor pfd = mOpenVPNService.openTun();
        if (pfd == null)
            return false;
        try {
            // The old descriptor is closed only once a new one exists, so a failed open leaves the
            // current one in place.
            if (mTunFd != null)
                mTunFd.close();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        mTunFd = pfd;
        return true;
    }

    private void releaseHold() {
        // Cleared first, so a later resume does not release the hold again.
        mWaitingForRelease = false;
        sendCommand("hold release");
    }

    @Override
    public void reconnect() {
        sendCommand("signal SIGUSR1");
    }

    /**
     * OpenVPN restarts and then waits at the hold until resume releases it.
     */
    @Override
    public void pause(pauseReason reason) {
        // The hold must be set before the restart so that OpenVPN stops at it. The resulting HOLD
        // line then goes to the pause callback, which decides whether to release it now or leave
        // it for resume.
        sendCommand("hold on");
        sendCommand("signal SIGUSR1");
    }

    @Override
    public void resume() {
        // Only a hold that the HOLD handler left waiting is released.
        if (mWaitingForRelease)
            releaseHold();
    }

    /**
     * SIGTERM ends OpenVPN. A connection being replaced gets SIGUSR1, so that its last states say
     * reconnecting rather than exiting; the service stops its process right after.
     */
    @Override
    public boolean stopVPN(boolean replaceConnection) {
        // Set first, so session messages that are still arriving are ignored and errors from
        // closing go unlogged.
        mShuttingDown = true;
        synchronized (this) {
            // Checked under the same lock run takes to publish the socket, so this check cannot
            // interleave with the connection being set up.
            if (mSocket == null) {
                // OpenVPN never connected: stop waiting for it
                closeConnection();
                return false;
            }
        }
        return sendCommand(replaceConnection ? "signal SIGUSR1" : "signal SIGTERM");
    }

    @Override
    public void setPauseCallback(PausedStateCallback callback) {
        mPauseCallback = callback;
    }

    @Override
    public void networkChange(boolean samenetwork) {
        // samenetwork tells OpenVPN that the device is on the same network as before.
        sendCommand(samenetwork ? "network-change samenetwork" : "network-change");
    }
}
