package net.caldenor.app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Joins the app's VPN log to the device: every line also goes to logcat, and the log is kept in
 * the cache dir between runs (VpnStatus.flushLog writes it).
 */
public class StatusListener implements VpnStatus.LogListener {
    private static final String TAG = "OpenVPN";
    /**
     * Used to turn resource log lines into text.
     */
    private Context mContext;

    public void init(Context c) {
        mContext = c;
        // Lines loaded from the file go into the buffer directly, so they do not reach logcat
        // again.
        VpnStatus.setLogFile(c, new File(c.getCacheDir(), "vpnlog.txt"));
        VpnStatus.addLogListener(this);
    }

    @Override
    public void newLog(VpnStatus.LogItem logItem) {
        String message = logItem.getString(mContext);
        // Each log level goes to the logcat level of the same name; INFO and any other level log
        // as info.
        switch (logItem.getLogLevel()) {
            case ERROR:
                Log.e(TAG, message);
                break;
            case WARNING:
                Log.w(TAG, message);
                break;
            case DEBUG:
                Log.d(TAG, message);
                break;
            default:
                Log.i(TAG, message);
        }
    }
}
