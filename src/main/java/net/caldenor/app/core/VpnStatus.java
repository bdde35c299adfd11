/*
 * Holds a single app-wide VPN status in static fields. Log lines go into a buffer that newLogItem
 * trims to 1000 items. setLogFile fills that buffer from an earlier run's file, and flushLog
 * writes it back. Each state change is stored with its level and text resource, and byte counts
 * are stored as totals. Each of the three has a copy-on-write listener list. Stored fields change
 * under the class lock, and listeners are called after that lock is released.
 */
package net.caldenor.app.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.caldenor.app.R;

/**
 * App-wide VPN status: the log buffer, the current connection state and the byte counts, each
 * with its listeners. Listeners are called on the thread that reports the change.
 */
public class VpnStatus {
    /**
     * newLogItem drops the oldest item once the buffer grows past this.
     */
    private static final int MAXLOGENTRIES = 1000;

    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners
     * during a callback.
     */
    private static final List<LogListener> logListener = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListener = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListener = new CopyOnWriteArrayList<>();

    /**
     * Before any report the state is NOPROCESS, so a new state listener always has a state to
     * receive.
     */
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * The last reported totals, used to compute the differences in updateByteCount.
     */
    private static long mLastIn = 0;
    private static long mLastOut = 0;

    private static File mLogFile;
    /**
     * Kept for flushLog, which formats resource lines with it.
     */
    private static Context mContext;

    /**
     * Constant names are written to the log file and read back with valueOf, so renaming one makes
     * older files fail to load.
     */
    public enum LogLevel {
        INFO,
        ERROR,
        WARNING,
        DEBUG
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        /**
         * diffIn and diffOut are the growth since the previous report.
         */
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * One log line. A line given as a resource id keeps its arguments and is formatted when read.
     */
    public static class LogItem {
        private final LogLevel mLevel;
        private final long mLogtime;
        private final String mMessage;
        private final int mResourceId;
        private final Object[] mArgs;

        /**
         * Plain messages pass resource id 0; in getString a non-null message always takes
         * precedence.
         */
        LogItem(LogLevel level, long time, String message, int resId, Object... args) {
            mLevel = level;
            mLogtime = time;
            mMessage = message;
            mResourceId = resId;
            mArgs = args;
        }

        public LogLevel getLogLevel() {
            return mLevel;
        }

        public long getLogtime() {
            return mLogtime;
        }

        public String getString(Context c) {
            if (mMessage != null)
                return mMessage;
            try {
                return c.getString(mResourceId, mArgs);
            } catch (RuntimeException e) {
                // no context or a format that does not fit the arguments: still show what was logged
                return String.format(Locale.ENGLISH, "resource %d %s", mResourceId, Arrays.toString(mArgs));
            }
        }
    }

    /**
     * Keeps the log in a file: lines written by an earlier run are loaded now, and flushLog writes
     * the buffer back.
     */
    static synchronized void setLogFile(Context c, File file) {
        mContext = c;
        mLogFile = file;
        if (!file.exists())
            return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                // Each line holds a time, a level and a message separated by tabs, as flushLog
                // writes them. The limit keeps any tabs inside the message, and lines with fewer
                // fields are skipped.
                String[] parts = line.split("\t", 3);
                if (parts.length == 3)
                    logbuffer.add(new LogItem(LogLevel.valueOf(parts[1]), Long.parseLong(parts[0]), parts[2], 0));
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers unknown level names and unparsable times; lines
            // loaded before the bad one stay in the buffer.
            logbuffer.add(new LogItem(LogLevel.WARNING, System.currentTimeMillis(), "Old log not read: " + e, 0));
        }
    }

    public static synchronized void flushLog() {
        if (mLogFile == null)
            return;
        // The file is rewritten from the whole buffer each time.
        try (PrintWriter out = new PrintWriter(mLogFile, "UTF-8")) {
            // Newlines become spaces so that each item reads back as one line.
            for (LogItem li : logbuffer)
                out.println(li.mLogtime + "\t" + li.mLevel + "\t" + li.getString(mContext).replace('\n', ' '));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized List<LogItem> getlogbuffer() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(logbuffer);
    }

    public static void addLogListener(LogListener ll) {
        logListener.add(ll);
    }

    public static void removeLogListener(LogListener ll) {
        logListener.remove(ll);
    }

    /**
     * A new listener is told the current state at once.
     */
    public static void addStateListener(StateListener sl) {
        // A listener that is already registered is neither added twice nor told the state again.
        if (stateListener.contains(sl))
            return;
        stateListener.add(sl);
        String state, msg;
        int resid;
        ConnectionStatus level;
        // The four fields are read together under the lock so the new listener gets one consistent
        // state; the callback itself runs outside the lock.
        synchronized (VpnStatus.class) {
            state = mLaststate;
            msg = mLaststatemsg;
            resid = mLastStateresid;
            level = mLastLevel;
        }
        sl.updateState(state, msg, resid, level);
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    public static void addByteCountListener(ByteCountListener bl) {
        if (!byteCountListener.contains(bl))
            byteCountListener.add(bl);
    }

    public static void removeByteCountListener(ByteCountListener bl) {
        byteCountListener.remove(bl);
    }

    /**
     * Maps a state name, OpenVPN's management states or the app's own, to its level.
     */
    static ConnectionStatus getLevel(String state) {
        // Unknown names give UNKNOWN_LEVEL, which getLocalizedState shows as the no-process text.
        switch (state) {
            case "CONNECTING":
            case "RECONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "WAIT":
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "VPN_GENERATE_CONFIG":
                return ConnectionStatus.LEVEL_START;
            case "NEED":
                return ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
            case "DISCONNECTING":
                return ConnectionStatus.LEVEL_DISCONNECTING;
            case "EXITING":
            case "NOPROCESS":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "NONETWORK":
                return ConnectionStatus.LEVEL_NONETWORK;
            case "MANAGE_IP_LIST_READ_COMPLETE":
                return ConnectionStatus.LEVEL_GETIPLIST_COMPLETED;
            case "MANAGE_IP_APPLY_SUCCESS":
                return ConnectionStatus.LEVEL_IP_APPLY_SUCCESS;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    private static int getLocalizedState(ConnectionStatus level) {
        // Several levels share one text: all three connecting levels read as connecting, and both
        // IP list levels read as connected.
        switch (level) {
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_START:
                return R.string.state_connecting;
            case LEVEL_CONNECTED:
            case LEVEL_GETIPLIST_COMPLETED:
            case LEVEL_IP_APPLY_SUCCESS:
                return R.string.state_connected;
            case LEVEL_DISCONNECTING:
                return R.string.state_disconnecting;
            case LEVEL_AUTH_FAILED:
                return R.string.state_auth_failed;
            case LEVEL_NONETWORK:
                return R.string.state_nonetwork;
            case LEVEL_WAITING_FOR_USER_INPUT:
                return R.string.state_waiting;
            default:
                return R.string.state_noprocess;
        }
    }

    public static void updateStateString(String state, String msg) {
        ConnectionStatus level = getLevel(state);
        // "WAIT" gives LEVEL_CONNECTING_SERVER_REPLIED, and so the connecting text.
        updateStateString(state, msg, getLocalizedState(level), level);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        // The stored state is what addStateListener and getLastCleanLogMessage read.
        synchronized (VpnStatus.class) {
            mLaststate = state;
            mLaststatemsg = msg;
            mLastStateresid = resid;
            mLastLevel = level;
        }
        for (StateListener sl : stateListener)
            sl.updateState(state, msg, resid, level);
    }

    /**
     * The text of the current state, with its detail when there is one.
     */
    public static synchronized String getLastCleanLogMessage(Context c) {
        String message = c.getString(mLastStateresid);
        // A detail of "SUCCESS" is appended as ": SUCCESS"; an empty or null detail leaves the
        // state text alone.
        if (mLaststatemsg != null && !mLaststatemsg.isEmpty())
            message += ": " + mLaststatemsg;
        return message;
    }

    /**
     * Totals as OpenVPN reports them; listeners also get the growth since the last report.
     */
    public static void updateByteCount(long in, long out) {
        long diffIn;
        long diffOut;
        synchronized (VpnStatus.class) {
            // Differences are taken against the stored totals under the lock: a last in of 1000
            // and a new in of 1500 give diffIn 500. The first report counts from zero.
            diffIn = in - mLastIn;
            diffOut = out - mLastOut;
            mLastIn = in;
            mLastOut = out;
        }
        for (ByteCountListener bcl : byteCountListener)
            bcl.updateByteCount(in, out, diffIn, diffOut);
    }

    private static void newLogItem(LogItem logItem) {
        synchronized (VpnStatus.class) {
            logbuffer.addLast(logItem);
            // Each addition that takes the size above 1000 removes the oldest item.
            if (logbuffer.size() > MAXLOGENTRIES)
                logbuffer.removeFirst();
        }
        for (LogListener ll : logListener)
            ll.newLog(logItem);
    }

    public static void logMessage(LogLevel level, String message) {
        newLogItem(new LogItem(level, System.currentTimeMillis(), message, 0));
    }

    private static void logResource(LogLevel level, int resId, Object... args) {
        // A null message makes getString format the resource with its arguments each time the item
        // is read.
        newLogItem(new LogItem(level, System.currentTimeMillis(), null, resId, args));
    }

    public static void logInfo(String message) {
        logMessage(LogLevel.INFO, message);
    }

    public static void logInfo(int resId, Object... args) {
        logResource(LogLevel.INFO, resId, args);
    }

    public static void logDebug(int resId, Object... args) {
        logResource(LogLevel.DEBUG, resId, args);
    }

    public static void logWarning(String message) {
        logMessage(LogLevel.WARNING, message);
    }

    public static void logWarning(int resId, Object... args) {
        logResource(LogLevel.WARNING, resId, args);
    }

    public static void logError(String message) {
        logMessage(LogLevel.ERROR, message);
    }

    public static void logError(int resId, Object... args) {
        logResource(LogLevel.ERROR, resId, args);
    }

    public static void logException(Throwable e) {
        // With no context, only the exception's text is logged.
        logException(null, e);
    }

    public static void logException(String context, Throwable e) {
        // A context of "Management interface" with an IOException gives "Management interface:
        // java.io.IOException: ...".
        String message = e.toString();
        if (context != null)
            message = context + ": " + message;
        logMessage(LogLevel.ERROR, message);
    }
}
