/*
 * Runs the VPN as an Android VpnService. onStartCommand takes the account, routing and DNS
 * settings from the intent, or from ConfigManager when the service is restarted without one,
 * builds a VpnProfile and posts startOpenVPN to a command thread. startOpenVPN opens the
 * management interface, starts the OpenVPN process thread and writes the config to it. While the
 * tunnel is being set up, setLocalIP, addRoute, addDNS and setMtu fill shared fields, and openTun
 * turns them into the tun device and then clears them. Once the state reaches connected, a
 * ManagerClient thread starts; ManageClientMessageHandler receives its messages, keeps the shared
 * IP list up to date, picks and applies an IP and forwards results to the registered callbacks,
 * while an optional AutochangeThread asks for the next checked IP on a timer.
 */
package net.caldenor.app.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import net.caldenor.app.R;
import net.caldenor.app.VpnProfile;
import net.caldenor.app.activities.IntroActivity;

/**
 * Serves the internal IPC interface both directly and through mBinder, and registers itself with
 * VpnStatus for state changes and byte counts, which drive the notification and the start of the
 * management client.
 */
public class OpenVPNService extends VpnService implements VpnStatus.StateListener, Handler.Callback, VpnStatus.ByteCountListener,IOpenVPNServiceInternal {

    /**
     * Binding with this action returns mBinder; as a start command it returns START_NOT_STICKY
     * without building a connection.
     */
    public static final String START_SERVICE = "net.caldenor.app.START_SERVICE";
    /**
     * As a start command it only returns START_REDELIVER_INTENT and builds no connection.
     */
    public static final String START_SERVICE_STICKY = "net.caldenor.app.START_SERVICE_STICKY";
    /**
     * Boolean intent extra; when true it sets mNotificationAlwaysVisible, which keeps the service
     * and its notification alive after the VPN ends.
     */
    public static final String ALWAYS_SHOW_NOTIFICATION = "net.caldenor.app.NOTIFICATION_ALWAYS_VISIBLE";
    /**
     * Action sent by the notification's disconnect button; onStartCommand answers it with
     * stopVPN(false).
     */
    public static final String DISCONNECT_VPN = "net.caldenor.app.DISCONNECT_VPN";
    /**
     * Action that stores the "change_min" extra in auto_change_min and starts the AutochangeThread
     * if none is running.
     */
    public static final String AUTOCHANGESTART_ACTION = "net.caldenor.app.AUTOCHANGESTART";
    /**
     * Action that stops a running AutochangeThread and leaves the VPN itself untouched.
     */
    public static final String AUTOCHANGESTOP_ACTION = "net.caldenor.app.AUTOCHANGESTOP";
    private static final String PAUSE_VPN = "net.caldenor.app.PAUSE_VPN";
    private static final String RESUME_VPN = "net.caldenor.app.RESUME_VPN";
    /**
     * Action sent by the notification's IP change button; onStartCommand answers it with
     * checked_ip_change_request.
     */
    private static final String CHANGE_IP = "net.caldenor.app.CHANGE_IP";
    private final static String hostkey = "CALDENOR";
    /**
     * Channel given to the builder's constructor; from Android O on, showNotification replaces it
     * with the channel passed in.
     */
    private static final String NOTIFICATION_CHANNEL = "net.caldenor.app.OpenVpnService.VPN_STATE_NOTIFICATION";

    /**
     * Values passed through reflection to setPriority; the background channel uses PRIORITY_MIN
     * and the status channel PRIORITY_DEFAULT.
     */
    private static final int PRIORITY_MIN = -2;
    private static final int PRIORITY_DEFAULT = 0;
    private static final int PRIORITY_MAX = 2;
    /**
     * The hashCode of a channel id is also the notification id, so each channel has exactly one
     * notification slot.
     */
    public static final String NOTIFICATION_CHANNEL_BG_ID = "mopenvpn_bg";
    public static final String NOTIFICATION_CHANNEL_NEWSTATUS_ID = "mopenvpn_newstat";

    /**
     * DNS servers for the next openTun. resetDnsList puts the custom server first when one is set,
     * and addDNS appends the servers that arrive after it.
     */
    private final Vector<String> mDnslist = new Vector<>();
    /**
     * IPv4 and IPv6 routes gathered between setLocalIP and openTun; each entry is flagged as
     * included in or excluded from the tunnel, and openTun clears both sets.
     */
    private final NetworkSpace mRoutes = new NetworkSpace();
    private final NetworkSpace mRoutesv6 = new NetworkSpace();
    /**
     * Channel of the notification shown last, so that a change of channel can cancel the
     * notification left in the old slot.
     */
    private String lastChannel;
    Thread auto_ipchange_thread = null;
    private Thread mProcessThread = null;
    private VpnProfile mProfile;
    private String parent_id;
    private String myip_id;
    private String password;
    private String service_type;
    private String dynamic_product_name;
    private String dynamic_product;
    private String server;
    private Boolean premium_multi;
    private ArrayList sub_id_list;
    private String mDomain = null;
    /**
     * Tunnel IPv4 address and prefix; openTun fails without it or mLocalIPv6, and the
     * four-argument addRoute returns early while it is null.
     */
    private CIDRIP mLocalIP = null;
    private String mLocalIPv6 = null;
    private int mMtu;
    /**
     * Remote gateway taken from the netmask argument at the end of setLocalIP; routes whose
     * gateway equals it are included in the tunnel.
     */
    private String mRemoteGW;
    /**
     * Runnable of the current process thread, kept so that the next start can mark it as replaced.
     */
    private Runnable mOpenVPNThread;
    private OpenVPNManagement mManagement;
    /**
     * Tun configuration snapshot taken by openTun just before it resets the collected state;
     * getTunReopenStatus compares against it.
     */
    private String mLastTunCfg;
    /**
     * Local tunnel address as received by setLocalIP, passed to ManagerClient when it starts.
     */
    private String tunnelip = "";
    /**
     * Readable IP currently applied. manageClientThreadStart empties it and
     * MANAGE_IP_APPLY_SUCCESS sets it, so it stays empty until the first IP of a session has been
     * applied.
     */
    private String current_use_ip = "";
    /**
     * IP applied last, loaded from and saved to ConfigManager; the first IP request of a session
     * prefers it when it is still available.
     */
    private String last_use_ip = "";
    private long vpn_start_time = 0;
    private long vpn_elapse_time = 0;
    /**
     * Expiry value delivered by MANAGE_SET_DYNAMIC_EXPIRE and returned unchanged to IPC callers.
     */
    private long vpn_dynamic_expire_time = 0;
    private boolean auto_change = false;
    /**
     * Auto change interval in minutes; AutochangeThread reads it again on every tick, so a new
     * value takes effect while the thread is running.
     */
    private Integer auto_change_min = 1;
    private ArrayList<String>app_allow_list = new ArrayList<>();
    private Boolean app_allow_is_include = false;
    private String custom_dns_ip = "";
    private Boolean use_custom_dns = false;
    /**
     * Connection flag guarded by the synchronized accessors; the IP list requests do nothing while
     * it is false.
     */
    private boolean vpn_connected = false;
    /**
     * List of HashMaps from ManagerClient, keyed "ip" (numeric text that Util.long2ip turns into a
     * readable address), "status", "checked", "use_time" and "computer"; the handlers and requests
     * here update the maps in place.
     */
    private ArrayList manage_client_ip_list = new ArrayList<>();
    /**
     * Readable addresses the user has checked; they decide the "checked" flag and which entries
     * checked_ip_change_request may move to.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();
    /**
     * Maps a readable address to the wall clock millis at which another IP replaced it; it is
     * copied into each list entry as "use_time".
     */
    private HashMap<String,Long> ip_use_history = new HashMap<>();
    /**
     * Registered IPC callbacks; every broadcast pairs beginBroadcast with finishBroadcast in a
     * finally block, as RemoteCallbackList requires.
     */
    final RemoteCallbackList<IOpenVPNServiceInternalCallback> callbacks = new RemoteCallbackList<>();
    private ManagerClient mClient = null;
    Thread manage_client_thread = null;
    /**
     * Created when the field is initialised, so it uses the looper of the thread that constructs
     * the service.
     */
    private ManageClientMessageHandler mClientHandler = new ManageClientMessageHandler();
    private AutochangeThread mAutochange = null;

    /**
     * Starts a new management client session: it resets the start times and the current IP,
     * interrupts any old client thread without waiting for it, pauses one second and runs a new
     * ManagerClient built from the current account fields. Clearing current_use_ip is what lets
     * the next MANAGE_IP_LIST_READ_COMPLETE request an IP again.
     */
    public void manageClientThreadStart()
    {
        vpn_start_time = System.currentTimeMillis();
        vpn_elapse_time = SystemClock.elapsedRealtime();
        current_use_ip = "";
        if(manage_client_thread != null) {
            manage_client_thread.interrupt();
            manage_client_thread = null;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mClient = null;
        mClient = new ManagerClient(mClientHandler,parent_id,myip_id,password,service_type,dynamic_product,dynamic_product_name,server,tunnelip,premium_multi,sub_id_list);
        manage_client_thread = new Thread(mClient);
        manage_client_thread.setName("CaldenorManageClient");
        manage_client_thread.start();
    }

    /**
     * Interrupts the client thread and blocks the caller, polling every 100 ms, until that thread
     * reaches TERMINATED; only then are the fields cleared, so no second client can overlap the
     * old one.
     */
    public void manageClientThreadStop()
    {
        if(manage_client_thread != null) {
            manage_client_thread.interrupt();
            while(manage_client_thread.getState() != Thread.State.TERMINATED){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            manage_client_thread = null;
            mClient = null;
        }
    }

    /**
     * Waits for any previous auto change thread to terminate completely and pauses one second
     * before starting a fresh AutochangeThread, whose timer then starts from zero.
     */
    public void autoChangeThreadStart()
    {
        if(auto_ipchange_thread != null) {
            auto_ipchange_thread.interrupt();
            while(auto_ipchange_thread.getState() != Thread.State.TERMINATED){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            auto_ipchange_thread = null;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAutochange = null;
        mAutochange = new AutochangeThread();
        auto_ipchange_thread = new Thread(mAutochange);
        auto_ipchange_thread.setName("CaldenorAutoChange");
        auto_ipchange_thread.start();
    }

    /**
     * Blocks until the auto change thread has terminated and clears mAutochange, which allows
     * AUTOCHANGESTART_ACTION to start a new one later.
     */
    public void autoChangeThreadStop()
    {
        if(auto_ipchange_thread != null) {
            auto_ipchange_thread.interrupt();
            while(auto_ipchange_thread.getState() != Thread.State.TERMINATED){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            auto_ipchange_thread = null;
            mAutochange = null;
        }
    }

    private static Class mNotificationActivityClass;

    /**
     * Guards mProcessThread, which the command thread, endVpnService and onDestroy all read or
     * replace.
     */
    private final Object mProcessLock = new Object();

    /**
     * guiHandler runs on the main looper for toasts and receiver registration; mCommandHandler
     * runs on its own HandlerThread for startOpenVPN.
     */
    private Handler guiHandler;
    private Handler mCommandHandler;
    private HandlerThread mCommandHandlerThread;
    /**
     * Set only at LEVEL_CONNECTED; while true, byte count updates replace the notification text.
     */
    private boolean mDisplayBytecount = false;
    private long mConnecttime;
    /**
     * True only while startOpenVPN stops the previous process, so that an endVpnService triggered
     * by that process exit does not stop the service or drop its foreground state.
     */
    private boolean mStarting = false;
    private DeviceStateReceiver mDeviceStateReceiver;
    private boolean mOvpn3 = false;
    private Toast mlastToast;

    /**
     * Formats a count in steps of 1024 for volumes or of 1000 for rates, with at most four unit
     * steps. Example: 1,500,000 bytes as volume gives log(1500000)/log(1024) ≈ 2.05, index 2,
     * value 1.43, the megabyte string. Zero gives log(0) = -Infinity, which casts to
     * Integer.MIN_VALUE and is clamped to index 0.
     */
    public static String humanReadableByteCount(long bytes, boolean mbit, Resources res) {
        int unit = mbit ? 1000 : 1024;

        // Rates are shown in bits, so bytes are multiplied by 8 before scaling; 1500 bytes become
        // 12000 bits, index 1, 12.0 of the kilobit string.
        if (mbit)
            bytes = bytes * 8;

        double dif = bytes;
        // unit index limited to 0..3 (plain, kilo, mega, giga)
        int unitindex = Math.max(0, Math.min((int) (Math.log(dif) / Math.log(unit)), 3));
        float value = (float) (dif / Math.pow(unit, unitindex));

        switch (unitindex) {
            case 0:
                if (mbit)
                    return res.getString(R.string.bits_per_second, value);
                else
                    return res.getString(R.string.volume_byte, value);
            case 1:
                if (mbit)
                    return res.getString(R.string.kbits_per_second, value);
                else
                    return res.getString(R.string.volume_kbyte, value);
            case 2:
                if (mbit)
                    return res.getString(R.string.mbits_per_second, value);
                else
                    return res.getString(R.string.volume_mbyte, value);
            default:
                if (mbit)
                    return res.getString(R.string.gbits_per_second, value);
                else
                    return res.getString(R.string.volume_gbyte, value);
        }
    }

    /**
     * Only a bind with START_SERVICE returns the internal binder; every other bind goes to
     * VpnService's own implementation, which the system uses.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();

        if(action != null && action.equals(START_SERVICE)) {
            return mBinder;
        }
        else{
            return super.onBind(intent);
        }
    }

    /**
     * Called by the platform when VPN permission is withdrawn; it asks the management interface to
     * stop without replacement and then tears down as for a normal end.
     */
    @Override
    public void onRevoke() {
        VpnStatus.logError(R.string.permission_revoked);
        mManagement.stopVPN(false);
        endVpnService();
    }

    // Similar to revoke but do not try to stop process
    public void openvpnStopped() {
        endVpnService();
    }

    /**
     * Common teardown once the process is gone: it clears the process thread under the lock, marks
     * the VPN disconnected, blocks until the client and auto change threads end, and stops
     * listening for byte counts and device state.
     */
    private void endVpnService() {
        synchronized (mProcessLock) {
            mProcessThread = null;
        }
        setVPNStatus(false);
        if(mClient != null) {
            manageClientThreadStop();
        }
        // The timer starts again when the next session has its IP list.
        autoChangeThreadStop();
        VpnStatus.removeByteCountListener(this);
        unregisterDeviceStateReceiver(mDeviceStateReceiver);
        mDeviceStateReceiver=null;
        mOpenVPNThread = null;
        // While startOpenVPN is replacing the process, foreground state and the service are kept
        // so the new session can continue.
        if (!mStarting) {
            // Removes the notification together with foreground state unless it is meant to stay
            // visible; in that case the service also keeps running and keeps its state listener.
            stopForeground(!mNotificationAlwaysVisible);

            if (!mNotificationAlwaysVisible) {
                stopSelf();
                VpnStatus.removeStateListener(this);
            }
        }
    }


    /**
     * Static, so it lasts for the whole process; onStartCommand can only set it to true.
     */
    private static boolean mNotificationAlwaysVisible = false;

    /**
     * Posts one notification per channel and keeps the service in the foreground with it. When the
     * channel changes, the notification in the previous slot is cancelled, so only one status
     * notification is visible.
     */
    private void showNotification(final String msg, String tickerText, String channel, long
            when, ConnectionStatus status) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = getIconByConnectionStatus(status);

        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);

        // Background updates such as byte counts get the lowest priority, which also enables the
        // chronometer in jbNotificationExtras.
        int priority;
        if (channel.equals(NOTIFICATION_CHANNEL_BG_ID))
            priority = PRIORITY_MIN;
        else
            priority = PRIORITY_DEFAULT;


        if(mProfile != null) {
            nbuilder.setContentTitle(getString(R.string.notifcation_title, mProfile.mName));
        }
        else {
            nbuilder.setContentTitle(getString(R.string.notifcation_title_notconnect));
        }
        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setSmallIcon(R.drawable.caldenor_noti);
        nbuilder.setVibrate(new long[]{0L});
        nbuilder.setSilent(true);
        Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Tapping the notification brings IntroActivity to the front; the PendingIntent must state
        // its mutability on Android 12 and later.
        PendingIntent startLW = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        nbuilder.setContentIntent(startLW);

        // Zero keeps the builder's default time; byte count updates pass mConnecttime so the
        // chronometer counts from the connection.
        if (when != 0)
            nbuilder.setWhen(when);


        jbNotificationExtras(priority, nbuilder);
        addVpnActionsToNotification(nbuilder);
        lpNotificationExtras(nbuilder);

        // From Android O on, channels are mandatory, so the channel passed in replaces the one
        // given to the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nbuilder.setChannelId(channel);
            if (mProfile != null)
                nbuilder.setShortcutId(mProfile.getUUIDString());

        }

        if (tickerText != null && !tickerText.equals("")) {
            nbuilder.setTicker(tickerText);
        }

        Notification notification = nbuilder.getNotification();
        // The same id goes to notify and startForeground, so the foreground notification is the
        // one just posted.
        int notificationId = channel.hashCode();

        mNotificationManager.notify(notificationId, notification);
        startForeground(notificationId, notification);

        if (lastChannel != null && !channel.equals(lastChannel)) {
            // Cancel old notification
            mNotificationManager.cancel(lastChannel.hashCode());
        }
        lastChannel = channel;

        // Only status changes, which have the default priority, are also shown as a toast on TV;
        // byte count updates are not.
        if (runningOnAndroidTV() && priority >= 0) {
            // On Android TV the status is also shown as a toast
            guiHandler.post(() -> {
                if (mlastToast != null)
                    mlastToast.cancel();

                String ticker = String.format(Locale.getDefault(), "%s - %s", mProfile.mName, msg);
                mlastToast = Toast.makeText(getBaseContext(), ticker, Toast.LENGTH_SHORT);
                mlastToast.show();
            });
        }
    }

    private void lpNotificationExtras(NotificationCompat.Builder nbuilder) {
        nbuilder.setCategory(Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }


    /**
     * Calls setPriority and setUsesChronometer through reflection and only for a non-zero
     * priority, which here means the background channel. A missing or failing method is logged and
     * the notification is still posted.
     */
    private void jbNotificationExtras(int priority, NotificationCompat.Builder nbuilder) {
        try {
            if (priority != 0) {
                Method setpriomethod = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriomethod.invoke(nbuilder, priority);

                Method setUsesChronometer = nbuilder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(nbuilder, true);
            }

        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException |
                IllegalAccessException e) {
            VpnStatus.logException(e);
        }
    }


    private int getIconByConnectionStatus(ConnectionStatus level) {
        return 0;
    }


    /**
     * Always adds a disconnect action. The IP change action is added only for the dynamic types,
     * for static when the id without its "CALDENOR@" prefix has no further '@' ("CALDENOR@user"
     * qualifies, "CALDENOR@user@x" does not), and for premium with multi enabled.
     */
    private void addVpnActionsToNotification(NotificationCompat.Builder nbuilder) {
        Intent disconnectVPN = new Intent(this, OpenVPNService.class);
        disconnectVPN.setAction(DISCONNECT_VPN);
        // Both actions use request code 0 but different actions, so the system keeps them as two
        // separate PendingIntents.
        PendingIntent disconnectPendingIntent = PendingIntent.getService(this, 0, disconnectVPN,PendingIntent.FLAG_IMMUTABLE);
        nbuilder.addAction(R.drawable.caldenor_noti, "연결 끊기",
                disconnectPendingIntent);

        if(service_type != null && !service_type.isEmpty() && (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa") || (service_type.equalsIgnoreCase("static") && !myip_id.replace("CALDENOR@","").contains("@") ) || (service_type.equalsIgnoreCase("premium") && premium_multi == true))){
            Intent changeip = new Intent(this, OpenVPNService.class);
            changeip.setAction(CHANGE_IP);
            PendingIntent changeipIntent = PendingIntent.getService(this, 0, changeip,PendingIntent.FLAG_IMMUTABLE);
            nbuilder.addAction(R.drawable.caldenor_noti, "IP 변경",
                    changeipIntent);
        }

    }

    public static void setNotificationActivityClass(Class<? extends Activity> activityclass) {
        mNotificationActivityClass = activityclass;
    }


    /**
     * Lets the receiver read the current network state before it is registered, then subscribes it
     * to connectivity and screen events and to byte counts.
     */
    synchronized void registerDeviceStateReceiver(DeviceStateReceiver newDeviceStateReceiver) {
        // Registers BroadcastReceiver to track network connection changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        newDeviceStateReceiver.networkStateChange(this);
        registerReceiver(newDeviceStateReceiver, filter);
        VpnStatus.addByteCountListener(newDeviceStateReceiver);
    }


    /**
     * An IllegalArgumentException from unregisterReceiver means the receiver was not registered;
     * it is only logged.
     */
    synchronized void unregisterDeviceStateReceiver(DeviceStateReceiver deviceStateReceiver) {
        if (mDeviceStateReceiver != null)
            try {
                VpnStatus.removeByteCountListener(deviceStateReceiver);
                unregisterReceiver(deviceStateReceiver);
            } catch (IllegalArgumentException iae) {
                // receiver was not registered
                iae.printStackTrace();
            }
    }

    /**
     * Forwarded to the device state receiver; it does nothing before startOpenVPN has installed
     * one.
     */
    @Override
    public void userPause(boolean shouldBePaused) {
        if (mDeviceStateReceiver != null)
            mDeviceStateReceiver.userPause(shouldBePaused);
    }

    /**
     * Marks the VPN disconnected and blocks until the management client thread has ended before
     * asking OpenVPN to stop; it returns false when no management interface exists yet.
     */
    @Override
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {
        VpnStatus.logWarning("VPN 로그아웃");
        VpnStatus.updateStateString("DISCONNECTING","");
        setVPNStatus(false);
        if(mClient != null) {
            manageClientThreadStop();
        }
        if (getManagement() != null)
            return getManagement().stopVPN(replaceConnection);
        else
            return false;
    }

    @Override
    public void registerCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
        callbacks.register(callback);
    }

    @Override
    public void unregisterCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException {
        callbacks.unregister(callback);
    }

    /**
     * The IP is the numeric form from Util.ip2long; the request is dropped while no client is
     * running, for example between reconnects.
     */
    @Override
    public void manage_requestUseIP(long ip) throws RemoteException {
        if(mClient != null) {
            mClient.requestUseIp(ip);
        }
    }

    @Override
    public synchronized boolean isVPNConnected() throws RemoteException {
        return vpn_connected;
    }

    public synchronized boolean isThisVPNConnected()
    {
        return vpn_connected;
    }

    /**
     * Written from several threads, hence synchronized together with both readers.
     */
    public synchronized void setVPNStatus(boolean is_connect){
        vpn_connected = is_connect;
    }

    @Override
    public String getParent_id() throws RemoteException {
        return parent_id;
    }

    @Override
    public String getMyipid() throws RemoteException {
        return myip_id;
    }

    @Override
    public String getPassword() throws RemoteException {
        return password;
    }

    @Override
    public String getServiceType() throws RemoteException {
        return service_type;
    }

    @Override
    public String getDynamicProductName() throws RemoteException {
        return dynamic_product_name;
    }

    @Override
    public String getDynamicProduct() throws RemoteException {
        return dynamic_product;
    }

    @Override
    public String getServer() throws RemoteException {
        return server;
    }

    @Override
    public String getTunnelIP() throws RemoteException {
        return tunnelip;
    }

    @Override
    public String getCurrentUseIP() throws RemoteException {
        return current_use_ip;
    }

    @Override
    public long getVpnStartTime() throws RemoteException {
        return vpn_start_time;
    }

    @Override
    public long getVpnElapseTime() throws RemoteException {
        return vpn_elapse_time;
    }

    @Override
    public long getVpnDynamicExpireTime() throws RemoteException {
        return vpn_dynamic_expire_time;
    }

    /**
     * Replaces the checked list with the caller's list, which is cast to ArrayList, and persists
     * it so later sessions load it in onStartCommand.
     */
    @Override
    public void setCheckedIPList(List checked_ip_list) throws RemoteException {
        this.checked_ip_list = (ArrayList<String>) checked_ip_list;
        ConfigManager.getInstance(getApplicationContext()).setCheckedIP(this.checked_ip_list);
    }

    @Override
    public List getCheckedIPList() throws RemoteException {
        return checked_ip_list;
    }

    /**
     * Empties the use history in memory and in ConfigManager; "use_time" values already copied
     * into list entries stay as they are.
     */
    @Override
    public void setClearUseHistory() throws RemoteException {
        ip_use_history.clear();
        ConfigManager.getInstance(getApplicationContext()).setIPUseHistory(this.ip_use_history);
    }

    /**
     * Recomputes each entry's "checked" flag from checked_ip_list and copies its "use_time" from
     * the history, then sends the list to every callback. It does nothing while disconnected or
     * while the list is empty, and a RemoteException ends the loop for the remaining callbacks.
     */
    @Override
    public void requestSetIPList() throws RemoteException {
        if(!isThisVPNConnected()) return;
        if(manage_client_ip_list.size() > 0){
            Iterator itt = manage_client_ip_list.iterator();
            while (itt.hasNext()) {
                HashMap hm = (HashMap) itt.next();
                String ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                if (checked_ip_list.contains(ip_readable)) {
                    hm.put("checked", 1);
                } else {
                    hm.put("checked", 0);
                }
                if(ip_use_history.get(ip_readable) != null){
                    hm.put("use_time",ip_use_history.get(ip_readable));
                }
            }
            synchronized (callbacks) {
                final int k = callbacks.beginBroadcast();
                try {
                    for (int i = 0; i < k; i++) {
                        callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                    }
                } catch (RemoteException e) {
                    // lost client process
                    e.printStackTrace();
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Like requestSetIPList, but the shuffle reorders manage_client_ip_list in place, so the new
     * order also decides which entry checked_ip_change_request takes next.
     */
    @Override
    public void request_random_SetIPList() throws RemoteException {
        if(!isThisVPNConnected()) return;
        if(manage_client_ip_list.size() > 0){
            long seed = System.nanoTime();
            Collections.shuffle(manage_client_ip_list, new Random(seed));

            Iterator itt = manage_client_ip_list.iterator();
            while (itt.hasNext()) {
                HashMap hm = (HashMap) itt.next();
                String ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                if (checked_ip_list.contains(ip_readable)) {
                    hm.put("checked", 1);
                } else {
                    hm.put("checked", 0);
                }
                if(ip_use_history.get(ip_readable) != null){
                    hm.put("use_time",ip_use_history.get(ip_readable));
                }
            }
            synchronized (callbacks) {
                final int k = callbacks.beginBroadcast();
                try {
                    for (int i = 0; i < k; i++) {
                        callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                    }
                } catch (RemoteException e) {
                    // lost client process
                    e.printStackTrace();
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }
    }

    /**
     * Moves to the next checked IP after the current one in list order and wraps to the first.
     * Example: checked entries at indexes 1 and 3; current at 1 requests 3, current at 3 finds
     * nothing above 3 and requests 1, no current (-1) requests 1. Outside the dynamic types only
     * entries with status 1 or 2 count.
     */
    @Override
    public void checked_ip_change_request() throws RemoteException {
        if(!isThisVPNConnected()) return;
        if(manage_client_ip_list.size() > 0){
            ArrayList<Integer> checked_ip_index_list = new ArrayList<Integer>();
            int current_ip_index = -1;
            for(int i=0;i < manage_client_ip_list.size();i++){
                HashMap hm = (HashMap) manage_client_ip_list.get(i);
                String ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));

                if(current_use_ip != null && !current_use_ip.isEmpty()) {
                    if (ip_readable.equalsIgnoreCase(current_use_ip)) {
                        current_ip_index = i;
                    }
                }

                if (checked_ip_list.contains(ip_readable)) {
                    if(service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                        checked_ip_index_list.add(i);
                    }
                    else {
                        int status = Integer.parseInt(hm.get("status").toString());
                        if (status == 1 || status == 2) {
                            checked_ip_index_list.add(i);
                        }
                    }
                }
            }
            if(checked_ip_index_list.size() > 0)
            {
                int next_index = -1;
                for(int i=0;i<checked_ip_index_list.size();i++){
                    int ip_index = checked_ip_index_list.get(i);
                    if(ip_index > current_ip_index) {
                        next_index = ip_index;
                        break;
                    }
                }

                String reqip;
                if(next_index > -1) {
                    HashMap hm = (HashMap) manage_client_ip_list.get(next_index);
                    reqip = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                }
                else
                {
                    HashMap hm = (HashMap) manage_client_ip_list.get(checked_ip_index_list.get(0));
                    reqip = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                }
                // No request is sent when the only candidate is the IP already in use; otherwise
                // it runs on a new thread, outside the caller's thread.
                if(!reqip.equalsIgnoreCase(current_use_ip)) {
                    String requestip = reqip;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                manage_requestUseIP(Util.ip2long(requestip));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Command actions are handled first and return without touching the connection. Any other
     * intent, or the null intent of a sticky restart, loads the settings, builds the profile and
     * schedules startOpenVPN.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(ALWAYS_SHOW_NOTIFICATION, false)) {
            mNotificationAlwaysVisible = true;
        }

        /* Register for events. */
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        if(intent!=null && DISCONNECT_VPN.equals(intent.getAction())) {
            try {
                stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        } else if (intent!=null && CHANGE_IP.equals(intent.getAction())) {
            try {
                checked_ip_change_request();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        } else if (intent!=null && AUTOCHANGESTART_ACTION.equals(intent.getAction())) {
            Log.d("vpnsvc" , "AUTOCHANGESTART_ACTION");
            synchronized(auto_change_min)
            {
                // A missing "change_min" extra means one minute; a running AutochangeThread reads
                // the new value on its next tick.
                auto_change_min = intent.getIntExtra("change_min",1);
            }
            // A running thread keeps its timer; only a start from idle begins a new countdown.
            if(mAutochange == null){
                autoChangeThreadStart();
            }
            return START_NOT_STICKY;
        } else if (intent!=null && AUTOCHANGESTOP_ACTION.equals(intent.getAction())) {
            Log.d("vpnsvc" , "AUTOCHANGESTOP_ACTION");
            if(mAutochange != null){
                autoChangeThreadStop();
            }
            return START_NOT_STICKY;
        } else if (intent!=null && START_SERVICE.equals(intent.getAction())) {
            return START_NOT_STICKY;
        } else if (intent!=null && START_SERVICE_STICKY.equals(intent.getAction())) {
            return START_REDELIVER_INTENT;
        }

        // Shows the building state right away, before any settings are loaded.
        VpnStatus.logInfo(R.string.building_configration);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", R.string.building_configration, ConnectionStatus.LEVEL_START);
        showNotification(VpnStatus.getLastCleanLogMessage(this), VpnStatus.getLastCleanLogMessage(this), NOTIFICATION_CHANNEL_NEWSTATUS_ID, 0, ConnectionStatus.LEVEL_START);
        if(intent!=null) {
            // For each setting an intent extra wins over the stored value; everything is then
            // written back so that a restart without an intent finds the same settings.
            if(intent.hasExtra("parent_id")){
                this.parent_id = intent.getStringExtra("parent_id");
            }
            else{
                this.parent_id =  ConfigManager.getInstance(getApplicationContext()).getParentid();
            }

            if(intent.hasExtra("myip_id")){
                this.myip_id = intent.getStringExtra("myip_id");
            }
            else{
                this.myip_id =  ConfigManager.getInstance(getApplicationContext()).getUserid();
            }

            if(intent.hasExtra("password")){
                this.password = intent.getStringExtra("password");
            }
            else{
                this.password =  ConfigManager.getInstance(getApplicationContext()).getPassword();
            }

            if(intent.hasExtra("service_type")){
                this.service_type = intent.getStringExtra("service_type");
            }
            else{
                this.service_type =  ConfigManager.getInstance(getApplicationContext()).getServiceType();
            }

            if(intent.hasExtra("dynamic_product")){
                this.dynamic_product = intent.getStringExtra("dynamic_product");
            }
            else{
                this.dynamic_product =  ConfigManager.getInstance(getApplicationContext()).getDynamicProduct();
            }

            if(intent.hasExtra("dynamic_product_name")){
                this.dynamic_product_name = intent.getStringExtra("dynamic_product_name");
            }
            else{
                this.dynamic_product_name =  ConfigManager.getInstance(getApplicationContext()).getDynamicProductName();
            }

            if(intent.hasExtra("server")){
                this.server = intent.getStringExtra("server");
            }
            else{
                this.server =  ConfigManager.getInstance(getApplicationContext()).getServer();
            }

            if(intent.hasExtra("premium_multi")){
                this.premium_multi = intent.getBooleanExtra("premium_multi",false);
            }
            else{
                this.premium_multi =  ConfigManager.getInstance(getApplicationContext()).getPremiumMulti();
            }

            if(intent.hasExtra("sub_id_list")){
                this.sub_id_list = intent.getStringArrayListExtra("sub_id_list");
            }
            else{
                this.sub_id_list =  ConfigManager.getInstance(getApplicationContext()).getSubIdList();
            }

            if(intent.hasExtra("auto_change")){
                this.auto_change = intent.getBooleanExtra("auto_change",false);
            }
            else{
                this.auto_change =  ConfigManager.getInstance(getApplicationContext()).getAutoChange();
            }

            if(intent.hasExtra("auto_change_min")){
                this.auto_change_min = intent.getIntExtra("auto_change_min",5);
            }
            else{
                this.auto_change_min =  ConfigManager.getInstance(getApplicationContext()).getAutoChangeMin();
            }

            if(intent.hasExtra("app_allow_list")){
                this.app_allow_list = (ArrayList<String>)intent.getSerializableExtra("app_allow_list");
            }
            else{
                this.app_allow_list =  ConfigManager.getInstance(getApplicationContext()).getAppAllowList();
            }

            if(intent.hasExtra("app_allow_is_include")){
                this.app_allow_is_include = intent.getBooleanExtra("app_allow_is_include",false);
            }
            else{
                this.app_allow_is_include =  ConfigManager.getInstance(getApplicationContext()).getAppAllowIsInclude();
            }

            if(intent.hasExtra("dns_custom")){
                this.use_custom_dns = intent.getBooleanExtra("dns_custom",false);
            }
            else{
                this.use_custom_dns =  ConfigManager.getInstance(getApplicationContext()).getDnsCustom();
            }

            if(intent.hasExtra("custom_dns_ip")){
                this.custom_dns_ip = intent.getStringExtra("custom_dns_ip");
            }
            else{
                this.custom_dns_ip =  ConfigManager.getInstance(getApplicationContext()).getCustomDnsIP();
            }

            // The last used IP, the checked list and the use history always come from storage, as
            // they belong to the device rather than to one start request.
            this.last_use_ip = ConfigManager.getInstance(getApplicationContext()).getLastUseIP();
            this.checked_ip_list = ConfigManager.getInstance(getApplicationContext()).getCheckedIP();
            this.ip_use_history = ConfigManager.getInstance(getApplicationContext()).getIPUseHistory();

            ConfigManager.getInstance(getApplicationContext()).setParentid(this.parent_id);
            ConfigManager.getInstance(getApplicationContext()).setUserid(this.myip_id);
            ConfigManager.getInstance(getApplicationContext()).setPassword(this.password);
            ConfigManager.getInstance(getApplicationContext()).setServiceType(this.service_type);
            ConfigManager.getInstance(getApplicationContext()).setDynamicProductName(this.dynamic_product_name);
            ConfigManager.getInstance(getApplicationContext()).setDynamicProduct(this.dynamic_product);
            ConfigManager.getInstance(getApplicationContext()).setServer(this.server);
            ConfigManager.getInstance(getApplicationContext()).setPremiumMulti(this.premium_multi);
            ConfigManager.getInstance(getApplicationContext()).setSubIdList(this.sub_id_list);
            ConfigManager.getInstance(getApplicationContext()).setAutoChange(this.auto_change);
            ConfigManager.getInstance(getApplicationContext()).setAutoChangeMin(this.auto_change_min);
            ConfigManager.getInstance(getApplicationContext()).setAppAllowIsInclude(this.app_allow_is_include);
            // An empty allow list is not saved, so it never overwrites a stored list.
            if(app_allow_list.size() > 0) {
                ConfigManager.getInstance(getApplicationContext()).setAppAllowList(this.app_allow_list);
            }
            ConfigManager.getInstance(getApplicationContext()).setDnsCustom(this.use_custom_dns);
            ConfigManager.getInstance(getApplicationContext()).setCustomDnsIP(this.custom_dns_ip);

            // The ids are persisted above before the suffix and prefix are added, so a restart
            // adds them to the bare id only once. Example: premium id "user" without multi becomes
            // "CALDENOR@user@p". An unknown type leaves the profile name empty.
            String Profilename = "";
            if(service_type.equalsIgnoreCase("static")){
                Profilename = "모모 고정IP";
            }
            else if(service_type.equalsIgnoreCase("premium")){
                Profilename = "KT 고정IP";
                if(premium_multi == false){
                    myip_id = myip_id+"@p";
                }
            }
            else if(service_type.equalsIgnoreCase("dynamic")){
                Profilename = "모모 유동IP ["+dynamic_product_name+"]";
            }
            else if(service_type.equalsIgnoreCase("dynamic_tongsinsa")){
                Profilename = "KT 유동IP ["+dynamic_product_name+"]";
            }
            myip_id = "CALDENOR@"+myip_id;
            mProfile = new VpnProfile(Profilename,myip_id,password,service_type,dynamic_product,dynamic_product_name,server);
        }
        else  // restarted without an intent, settings come from the stored configuration
        {
            VpnStatus.logInfo(R.string.service_restarted);
            this.parent_id =  ConfigManager.getInstance(getApplicationContext()).getParentid();
            this.myip_id =  ConfigManager.getInstance(getApplicationContext()).getUserid();
            this.password =  ConfigManager.getInstance(getApplicationContext()).getPassword();
            this.service_type =  ConfigManager.getInstance(getApplicationContext()).getServiceType();
            this.dynamic_product_name =  ConfigManager.getInstance(getApplicationContext()).getDynamicProductName();
            this.dynamic_product =  ConfigManager.getInstance(getApplicationContext()).getDynamicProduct();
            this.server =  ConfigManager.getInstance(getApplicationContext()).getServer();
            this.premium_multi =  ConfigManager.getInstance(getApplicationContext()).getPremiumMulti();
            this.sub_id_list =  ConfigManager.getInstance(getApplicationContext()).getSubIdList();
            this.last_use_ip = ConfigManager.getInstance(getApplicationContext()).getLastUseIP();
            this.checked_ip_list = ConfigManager.getInstance(getApplicationContext()).getCheckedIP();
            this.ip_use_history = ConfigManager.getInstance(getApplicationContext()).getIPUseHistory();
            this.auto_change =  ConfigManager.getInstance(getApplicationContext()).getAutoChange();
            this.auto_change_min = ConfigManager.getInstance(getApplicationContext()).getAutoChangeMin();
            this.app_allow_is_include = ConfigManager.getInstance(getApplicationContext()).getAppAllowIsInclude();
            this.app_allow_list = ConfigManager.getInstance(getApplicationContext()).getAppAllowList();
            this.use_custom_dns = ConfigManager.getInstance(getApplicationContext()).getDnsCustom();
            this.custom_dns_ip = ConfigManager.getInstance(getApplicationContext()).getCustomDnsIP();

            String Profilename = "";
            if(service_type.equalsIgnoreCase("static")){
                Profilename = "모모 고정IP";
            }
            else if(service_type.equalsIgnoreCase("premium")){
                Profilename = "KT 고정IP";
                if(premium_multi == false){
                    myip_id = myip_id+"@p";
                }
            }
            else if(service_type.equalsIgnoreCase("dynamic")){
                Profilename = "모모 유동IP ["+dynamic_product_name+"]";
            }
            else if(service_type.equalsIgnoreCase("dynamic_tongsinsa")){
                Profilename = "KT 유동IP ["+dynamic_product_name+"]";
            }
            myip_id = "CALDENOR@"+myip_id;
            mProfile = new VpnProfile(Profilename,myip_id,password,service_type,dynamic_product,dynamic_product_name,server);

            // After a restart without an intent, one UDP datagram "DELSESSION=" plus the manager
            // address saved at the last MANAGE_LOGIN_OK is sent to the server on port 10020. It
            // runs on its own thread because of the name lookup and socket I/O, and failures are
            // only logged.
            String last_manager_ipport = ConfigManager.getInstance(getApplicationContext()).getLastManagerIPPort();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!last_manager_ipport.isEmpty()) {
                        try (DatagramSocket datagramsocket = new DatagramSocket()) {
                            String data = "DELSESSION=" + last_manager_ipport;
                            InetAddress ia = InetAddress.getByName(server);
                            DatagramPacket datagrampacket = new DatagramPacket(data.getBytes(), data.getBytes().length, ia, 10020);
                            datagramsocket.send(datagrampacket);
                            Log.d("vpnsvc","send DELSESSION end");
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }

        if (mProfile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // With include on, the listed apps are the only ones routed; with it off, the listed apps
        // are excluded from the VPN.
        mProfile.mAllowedAppsVpnAreDisallowed = !app_allow_is_include;

        mProfile.mAllowedAppsVpn = new HashSet<>(this.app_allow_list);

        // Starts the DNS list with only the custom server, so servers added later come after it.
        resetDnsList();

        // startOpenVPN sleeps and does I/O, so it runs on the command thread and not on the main
        // thread.
        mCommandHandler.post(() -> startOpenVPN());

        // A sticky restart redelivers no intent, which leads to the restore branch above.
        return START_STICKY;
    }

    private void updateShortCutUsage(VpnProfile profile) {
        if (profile == null)
            return;

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        shortcutManager.reportShortcutUsed(profile.getUUIDString());
    }

    /**
     * Starts a session in a fixed order: stop the old process, open the management interface,
     * start the process thread, write the config to its stdin, and finally swap the device state
     * receiver on the main thread. Each failure ends the service and skips the remaining steps.
     */
    private void startOpenVPN() {
        String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;

        // Used only if the canonical path of the cache directory cannot be resolved.
        String cacheDir = "/tmp";
        try {
            cacheDir = getApplication().getCacheDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] argv;
        argv = VPNLaunchHelper.buildOpenvpnArgv(this);

        // Set a flag that we are starting a new VPN
        mStarting = true;
        // Stop the previous session by interrupting the thread.
        stopOldOpenVPNProcess();
        // An old running VPN should now be exited
        mStarting = false;


        Preferences.getDefaultSharedPreferences(this);
        // Start a management interface

        OpenVpnManagementThread openVpnManagementThread = new OpenVpnManagementThread(mProfile, this);

        // Without a management interface the process is never started and the service ends.
        if (openVpnManagementThread.openManagementInterface(this)) {
            Thread mSocketManagerThread = new Thread(openVpnManagementThread,"OpenVPNManagementThread");
            mSocketManagerThread.start();
            mManagement = openVpnManagementThread;
            VpnStatus.logInfo("started Socket Thread");
        } else {
            endVpnService();
            return;
        }

        Runnable processThread;
        OpenVPNThread v = new OpenVPNThread(this, argv, nativeLibraryDir, cacheDir);
        processThread = v;
        mOpenVPNThread = processThread;

        // The old receiver is kept so that the swap on the main thread can unregister exactly that
        // instance.
        DeviceStateReceiver oldDeviceStateReceiver = mDeviceStateReceiver;
        final DeviceStateReceiver finalDeviceStateReceiver = new DeviceStateReceiver(mManagement);

        finalDeviceStateReceiver.networkStateChange(this);

        // Start a new session by creating a new thread.
        synchronized (mProcessLock) {
            mProcessThread = new Thread(processThread, "OpenVPNProcessThread");
            mProcessThread.start();
        }

        try {
            // The process thread is already running and reads its config from stdin; if writing
            // fails, the service ends.
            mProfile.writeConfigFileOutput(OpenVPNService.this, v.getOpenVPNStdin());
        } catch (IOException | ExecutionException | InterruptedException e) {
            VpnStatus.logException("Error generating config file", e);
            endVpnService();
            return;
        }

        // Registration happens on the main thread and mDeviceStateReceiver changes only there,
        // after the old receiver has been unregistered.
        guiHandler.post(() -> {
            if (oldDeviceStateReceiver != null)
                unregisterDeviceStateReceiver(oldDeviceStateReceiver);

            registerDeviceStateReceiver(finalDeviceStateReceiver);
            mDeviceStateReceiver = finalDeviceStateReceiver;
        });

    }


    /**
     * Marks the old process thread as replaced, asks the management interface to stop with
     * replacement, and waits one second only if that call returned true. The interrupt in
     * forceStopOpenVpnProcess follows either way.
     */
    private void stopOldOpenVPNProcess() {
        if (mManagement != null) {
            if (mOpenVPNThread != null)
                ((OpenVPNThread) mOpenVPNThread).setReplaceConnection();

            if (mManagement.stopVPN(true)) {
                // an old was asked to exit, wait 1s
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        forceStopOpenVpnProcess();
    }

    /**
     * Interrupts the process thread and sleeps one second while holding mProcessLock, so
     * endVpnService and onDestroy wait for that second too.
     */
    public void forceStopOpenVpnProcess(){
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private OpenVPNManagement instantiateOpenVPN3Core() {
        try {
            Class cl = Class.forName("net.caldenor.app.core.OpenVPNThreadv3");
            return (OpenVPNManagement) cl.getConstructor(OpenVPNService.class, VpnProfile.class).newInstance(this, mProfile);
        } catch (IllegalArgumentException | InstantiationException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    /**
     * Every method delegates to the service object, so IPC callers and local callers share the
     * same state and locks.
     */
    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub()
    {
        @Override
        public boolean protect(int fd) throws RemoteException {
            return OpenVPNService.this.protect(fd);
        }

        @Override
        public void userPause(boolean shouldbePaused) throws RemoteException  {
            OpenVPNService.this.userPause(shouldbePaused);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) throws RemoteException  {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }

        @Override
        public void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException  {
            OpenVPNService.this.registerCallback(cb);
        }

        @Override
        public void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException  {
            OpenVPNService.this.unregisterCallback(cb);
        }


        @Override
        public void manage_requestUseIP(long ip) throws RemoteException {
            OpenVPNService.this.manage_requestUseIP(ip);
        }

        @Override
        public boolean isVPNConnected() throws RemoteException {
            return OpenVPNService.this.isVPNConnected();
        }

        @Override
        public void setCheckedIPList(List checked_ip_list) throws RemoteException {
            OpenVPNService.this.setCheckedIPList(checked_ip_list);
        }

        @Override
        public List getCheckedIPList() throws RemoteException {
            return OpenVPNService.this.getCheckedIPList();
        }

        @Override
        public void setClearUseHistory() throws RemoteException {
            OpenVPNService.this.setClearUseHistory();
        }

        @Override
        public void requestSetIPList() throws RemoteException {
            OpenVPNService.this.requestSetIPList();
        }

        @Override
        public String getParent_id() throws RemoteException {
            return OpenVPNService.this.getParent_id();
        }

        @Override
        public String getMyipid() throws RemoteException {
            return OpenVPNService.this.getMyipid();
        }

        @Override
        public String getPassword() throws RemoteException {
            return OpenVPNService.this.getPassword();
        }

        @Override
        public String getServiceType() throws RemoteException {
            return OpenVPNService.this.getServiceType();
        }

        @Override
        public String getDynamicProductName() throws RemoteException {
            return OpenVPNService.this.getDynamicProductName();
        }

        @Override
        public String getDynamicProduct() throws RemoteException {
            return OpenVPNService.this.getDynamicProduct();
        }

        @Override
        public String getServer() throws RemoteException {
            return OpenVPNService.this.getServer();
        }

        @Override
        public String getTunnelIP() throws RemoteException {
            return OpenVPNService.this.getTunnelIP();
        }

        @Override
        public String getCurrentUseIP() throws RemoteException {
            return OpenVPNService.this.getCurrentUseIP();
        }

        @Override
        public void request_random_SetIPList() throws RemoteException {
            OpenVPNService.this.request_random_SetIPList();
        }

        @Override
        public void checked_ip_change_request() throws RemoteException {
            OpenVPNService.this.checked_ip_change_request();
        }

        @Override
        public long getVpnStartTime() throws RemoteException {
            return OpenVPNService.this.getVpnStartTime();
        }

        @Override
        public long getVpnElapseTime() throws RemoteException {
            return OpenVPNService.this.getVpnElapseTime();
        }

        @Override
        public long getVpnDynamicExpireTime() throws RemoteException {
            return OpenVPNService.this.getVpnDynamicExpireTime();
        }

    };

    /**
     * The handlers are created here, before the first onStartCommand posts startOpenVPN to
     * mCommandHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        guiHandler = new Handler(getMainLooper());

        mCommandHandlerThread = new HandlerThread("OpenVPNServiceCommandThread");
        mCommandHandlerThread.start();
        mCommandHandler = new Handler(mCommandHandlerThread.getLooper());

    }

    /**
     * Asks a still running process to stop with replacement and unregisters the device state
     * receiver; the management client and auto change threads are not stopped here.
     */
    @Override
    public void onDestroy() {
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mManagement.stopVPN(true);

            }
        }
        if (mDeviceStateReceiver != null) {
            unregisterDeviceStateReceiver(mDeviceStateReceiver);
            mDeviceStateReceiver = null;
        }
        // Just in case unregister for state
        VpnStatus.removeStateListener(this);
        VpnStatus.flushLog();
    }

    /**
     * Joins every field that shapes the tun device into one string, so two configurations can be
     * compared by string equality in getTunReopenStatus.
     */
    private String getTunConfigString() {
        // The format of the string is not important, only that
        // two identical configurations produce the same result
        String cfg = "TUNCFG UNQIUE STRING ips:";

        if (mLocalIP != null)
            cfg += mLocalIP.toString();
        if (mLocalIPv6 != null)
            cfg += mLocalIPv6;

        cfg += "routes: " + TextUtils.join("|", mRoutes.getNetworks(true)) + TextUtils.join("|",mRoutesv6.getNetworks(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getNetworks(false)) + TextUtils.join("|",mRoutesv6.getNetworks(false));
        cfg += "dns: " + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;

        Log.d("vpnsvc",cfg);
        return cfg;
    }

    /**
     * Builds the tun device from the state gathered since the last call and returns null on any
     * failure. The gathered state is cleared before establish, so the next session's addresses,
     * routes and DNS start from empty, and the custom DNS goes back into first place.
     */
    public ParcelFileDescriptor openTun() {

        Builder builder = new Builder();

        VpnStatus.logInfo(R.string.last_openvpn_tun_config);

        // Lets both address families bypass the tunnel when the profile allows local LAN access.
        if (mProfile.mAllowLocalLAN)
            allowAllAFFamilies(builder);

        if (mLocalIP == null && mLocalIPv6 == null) {
            VpnStatus.logError(getString(R.string.opentun_no_ipaddr));
            return null;
        }

        if (mLocalIP != null)
        {
            // Local networks are added as excluded routes only here, once the local IPv4 address
            // is known.
            addLocalNetworksToRoutes();
            try {
                builder.addAddress(mLocalIP.mIp, mLocalIP.len);
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.ip_add_error, mLocalIP, iae.getLocalizedMessage());
                return null;
            }
        }

        if (mLocalIPv6 != null)
        {
            // Expects "address/length", for example "fd00::2/64"; a missing length would throw
            // outside the caught exception type.
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.ip_add_error, mLocalIPv6, iae.getLocalizedMessage());
                return null;
            }
        }

        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.dns_add_error, dns, iae.getLocalizedMessage());
            }
        }

        builder.setMtu(mMtu);

        Collection<NetworkSpace.IpAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
        Collection<NetworkSpace.IpAddress> positiveIPv6Routes = mRoutesv6.getPositiveIPList();

        // Adds a /32 route when the first DNS server lies outside every included IPv4 route, for
        // devices whose brand string matches the one compared here.
        if ("samsung".equals(Build.BRAND) && mDnslist.size() >= 1) {
            // Check if the first DNS Server is in the VPN range
            try {
                NetworkSpace.IpAddress dnsServer = new NetworkSpace.IpAddress(new CIDRIP(mDnslist.get(0), 32), true);
                boolean dnsIncluded = false;
                for (NetworkSpace.IpAddress net : positiveIPv4Routes) {
                    if (net.containsNet(dnsServer))
                        dnsIncluded = true;
                }
                if (!dnsIncluded) {
                    String samsungwarning = String.format("Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range." +
                            " To enable DNS resolution a route to your DNS Server (%s) has been added.", mDnslist.get(0));
                    VpnStatus.logWarning(samsungwarning);
                    positiveIPv4Routes.add(dnsServer);
                }

            } catch (Exception e) {
                VpnStatus.logError("Error parsing DNS Server IP: " + mDnslist.get(0));
            }
        }


        // Android 13 (API 33) added excludeRoute, so included and excluded routes are installed
        // directly; older versions receive only the positive list from NetworkSpace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            installRoutesExcluded(builder, mRoutes);
            installRoutesExcluded(builder, mRoutesv6);

        } else {
            installRoutesPostiveOnly(builder, positiveIPv4Routes, positiveIPv6Routes);
        }


        if (mDomain != null)
            builder.addSearchDomain(mDomain);


        // The session label starts as the profile name; the IPv6 format is used only when both
        // addresses exist, the IPv4 one when only IPv4 exists.
        String session = mProfile.mName;
        if (mLocalIP != null && mLocalIPv6 != null)
            session = getString(R.string.session_ipv6string, session, mLocalIP, mLocalIPv6);
        else if (mLocalIP != null)
            session = getString(R.string.session_ipv4string, session, mLocalIP);

        VpnStatus.logInfo(R.string.local_ip_info, mLocalIP == null ? null : mLocalIP.mIp, mLocalIP == null ? null : mLocalIP.len, mLocalIPv6, mMtu);
        VpnStatus.logInfo(R.string.dns_server_info, TextUtils.join(", ", mDnslist), mDomain);
        VpnStatus.logInfo(R.string.routes_info_incl, TextUtils.join(", ", mRoutes.getNetworks(true)), TextUtils.join(", ", mRoutesv6.getNetworks(true)));
        VpnStatus.logInfo(R.string.routes_info_excl, TextUtils.join(", ", mRoutes.getNetworks(false)), TextUtils.join(", ", mRoutesv6.getNetworks(false)));
        VpnStatus.logDebug(R.string.routes_debug, TextUtils.join(", ", positiveIPv4Routes), TextUtils.join(", ", positiveIPv6Routes));


        setAllowedVpnPackages(builder);

        builder.setSession(session);

        if (mDnslist.size() == 0)
            VpnStatus.logInfo(R.string.warn_no_dns);

        // Taken before the reset below, so it describes the tun device that is about to be
        // established.
        mLastTunCfg = getTunConfigString();

        // Reset information
        resetDnsList();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;


        // A null from establish is thrown on purpose so that it goes through the same logging and
        // null return as an exception.
        ParcelFileDescriptor pfd=null;
        try {
            pfd = builder.establish();
            if (pfd == null)
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");

        } catch (Exception e) {
            VpnStatus.logError(R.string.tun_open_error);
            VpnStatus.logError(getString(R.string.error) + e.getLocalizedMessage());
            return null;
        }

        return pfd;
    }

    /**
     * Empties the DNS list, keeping only this session's custom server, when set, in first place.
     */
    private void resetDnsList() {
        mDnslist.clear();
        if(use_custom_dns == true){
            mDnslist.add(custom_dns_ip);
        }
    }

    /**
     * Routes flagged as included are added and those flagged as excluded are removed from the
     * tunnel; a rejected route is logged and the remaining routes are still installed.
     */
    private void installRoutesExcluded(Builder builder, NetworkSpace routes) {
        for (NetworkSpace.IpAddress route : routes.getNetworks(true)) {
            try {
                builder.addRoute(route.getPrefix());
            } catch (UnknownHostException | IllegalArgumentException e) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + e.getLocalizedMessage());
            }
        }

        for (NetworkSpace.IpAddress route : routes.getNetworks(false)) {
            try {
                builder.excludeRoute(route.getPrefix());
            } catch (UnknownHostException | IllegalArgumentException e) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + e.getLocalizedMessage());
            }
        }

    }

    private void installRoutesPostiveOnly(Builder builder, Collection<NetworkSpace.IpAddress> positiveIPv4List, Collection<NetworkSpace.IpAddress> positiveIPv6List) {
        // Filter out routes to multicast

        NetworkSpace.IpAddress multicastRange = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);

        for (NetworkSpace.IpAddress route : positiveIPv4List) {
            try {
                if (multicastRange.containsNet(route))
                    VpnStatus.logDebug(R.string.ignore_multicast_route, route.toString());
                else
                    builder.addRoute(route.getIPv4Address(), route.networkMask);
            } catch (IllegalArgumentException ia) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + ia.getLocalizedMessage());
            }
        }

        // IPv6 routes are not filtered; each one is tried on its own.
        for (NetworkSpace.IpAddress route6 : positiveIPv6List) {
            try {
                builder.addRoute(route6.getIPv6Address(), route6.networkMask);
            } catch (IllegalArgumentException ia) {
                VpnStatus.logError(getString(R.string.route_rejected) + route6 + " " + ia.getLocalizedMessage());
            }
        }
    }


    private void allowAllAFFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    /**
     * Excludes the device's local networks from the tunnel when local LAN access is allowed.
     * Android 13 and later ask NetworkUtils for them. Older versions read NativeUtils.getIfconfig
     * as a flat array of triples, for example device, address and netmask for one interface, and
     * skip loopback, tun and rmnet devices.
     */
    private void addLocalNetworksToRoutes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] localRoutes = NetworkUtils.getLocalNetworks(this, false);
            for (String route : localRoutes) {
                String[] parts = route.split("/");
                String ipAddr = parts[0];
                int len = Integer.parseInt(parts[1]);
                // Do not add the tun interface IP itself
                if (!ipAddr.equals(mLocalIP.mIp) && mProfile.mAllowLocalLAN) {
                    mRoutes.addIP(new CIDRIP(ipAddr, len), false);
                }
            }


            if (mProfile.mAllowLocalLAN) {
                String[] localv6routes = NetworkUtils.getLocalNetworks(this, true);
                for (String route6: localv6routes)
                {
                    addRoutev6(route6, false);
                }
            }

        } else {

            String[] ifconfig = NativeUtils.getIfconfig();

            for (int i = 0; i < ifconfig.length; i += 3) {
                String dev = ifconfig[i];
                String ip = ifconfig[i + 1];
                String nm = ifconfig[i + 2];

                if (dev == null || dev.equals("lo") || dev.startsWith("tun") || dev.startsWith("rmnet")) {
                    continue;
                }

                if (ip == null || nm == null) {
                    VpnStatus.logError("Local routes are broken?! (Report to author) " + TextUtils.join("|", ifconfig));
                    continue;
                }

                // Do not add the tun interface IP itself
                if (!ip.equals(mLocalIP.mIp) && mProfile.mAllowLocalLAN) {
                    mRoutes.addIP(new CIDRIP(ip, nm), false);
                }
            }
        }
    }

    /**
     * Applies the profile's app list in allow or deny mode. Names that are no longer installed are
     * removed from the profile and logged.
     */
    private void setAllowedVpnPackages(Builder builder) {
        boolean blocked = false;

        // A copy is walked, as packages that no longer exist are removed from the set.
        for (String pkg : new HashSet<>(mProfile.mAllowedAppsVpn)) {
            try {
                if (mProfile.mAllowedAppsVpnAreDisallowed) {
                    builder.addDisallowedApplication(pkg);
                } else {
                    builder.addAllowedApplication(pkg);
                    blocked = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                mProfile.mAllowedAppsVpn.remove(pkg);
                VpnStatus.logInfo(R.string.app_no_longer_exists, pkg);
            }
        }

        // In allow mode an empty list would leave every app routed, so this app's own package is
        // added to keep the tunnel limited.
        if (!mProfile.mAllowedAppsVpnAreDisallowed && !blocked) {
            VpnStatus.logDebug(R.string.no_allowed_app, getPackageName());
            try {
                builder.addAllowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                VpnStatus.logError("This should not happen: " + e.getLocalizedMessage());
            }
        }
        if (mProfile.mAllowedAppsVpnAreDisallowed)
            VpnStatus.logDebug(R.string.disallowed_vpn_apps_info, TextUtils.join(", ", mProfile.mAllowedAppsVpn));
        else
            VpnStatus.logDebug(R.string.allowed_vpn_apps_info, TextUtils.join(", ", mProfile.mAllowedAppsVpn));
    }

    /**
     * Appended after any custom DNS server set by resetDnsList.
     */
    public void addDNS(String dns) {
        mDnslist.add(dns);
    }

    /**
     * Only the first domain pushed for a session is kept until openTun resets it.
     */
    public void setDomain(String domain) {
        if (mDomain ==null) {
            mDomain = domain;
        }
    }

    public void addRoute(CIDRIP route) {

        mRoutes.addIP(route, true);
    }


    public void addRoute(String dest, String mask, String gw, String device) {
        CIDRIP route = new CIDRIP(dest, mask);
        boolean include = isAndroidTunDevice(device);

        NetworkSpace.IpAddress gatewayIP = new NetworkSpace.IpAddress(new CIDRIP(gw, 32), false);
        if (mLocalIP == null) {
            VpnStatus.logError("Local IP address unset and received. Neither pushed server config nor local config specifies an IP addresses. Opening tun device is most likely going to fail.");
            return;
        }

        // Routes via a gateway inside the tunnel network go through the VPN
        NetworkSpace.IpAddress localNet = new NetworkSpace.IpAddress(mLocalIP, true);

        if (localNet.containsNet(gatewayIP))
            include = true;


        if (gw != null && (gw.equals("255.255.255.255") || gw.equals(mRemoteGW)))
            include = true;


        if (route.len == 32 && !mask.equals("255.255.255.255")) {
            VpnStatus.logWarning(R.string.route_not_cidr, dest, mask);
        }

        if (route.normalise())
            VpnStatus.logWarning(R.string.route_not_netip, dest, route.len, route.mIp);

        mRoutes.addIP(route, include);

    }


    /**
     * The device name decides whether the IPv6 route is included in or excluded from the tunnel.
     */
    public void addRoutev6(String network, String device) {
        boolean included = isAndroidTunDevice(device);
        addRoutev6(network, included);
    }

    /**
     * Expects "address/length"; a name that cannot be resolved is logged and the route is dropped.
     */
    public void addRoutev6(String network, boolean included) {
        String[] v6parts = network.split("/");
        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];

            int mask = Integer.parseInt(v6parts[1]);

            mRoutesv6.addIPv6(ip, mask, included);

        } catch (UnknownHostException e) {
            VpnStatus.logException(e);
        }

    }

    /**
     * Whether the given device name denotes the VPN tunnel device.
     *
     * @param device device name
     * @return true for tun devices
     */
    private boolean isAndroidTunDevice(String device) {
        return device != null && (device.startsWith("tun") || "(null)".equals(device) || "vpnservice-tun".equals(device));
    }

    public void setMtu(int mtu) {
        mMtu = mtu;
    }


    public void setLocalIP(CIDRIP cdrip) {
        mLocalIP = cdrip;
    }

    /**
     * Records the tunnel address and MTU and derives the real prefix length. It also adds the
     * tunnel's own subnet as an included route and keeps the netmask argument as the remote
     * gateway.
     */
    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        this.tunnelip = local;
        mLocalIP = new CIDRIP(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;
        long netMaskAsInt = CIDRIP.getInt(netmask);

        if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            // The netmask field holds an address of a small net: /30 for net30, /31 otherwise
            int masklen;
            long mask;
            if ("net30".equals(mode)) {
                masklen = 30;
                mask = -4L;
            } else {
                masklen = 31;
                mask = -2L;
            }

            if ((netMaskAsInt & mask) == (mLocalIP.getInt() & mask)) {
                mLocalIP.len = masklen;
            } else {
                mLocalIP.len = 32;
                if (!"p2p".equals(mode))
                    VpnStatus.logWarning(R.string.ip_not_cidr, local, netmask, mode);
            }
        }

        if (("p2p".equals(mode) && mLocalIP.len < 32) ||
                ("net30".equals(mode) && mLocalIP.len < 30)) {
            VpnStatus.logWarning(R.string.ip_looks_like_subnet, local, netmask, mode);
        }

        if (mLocalIP.len <= 31) {
            CIDRIP test = new CIDRIP(mLocalIP.mIp, mLocalIP.len);
            test.normalise();
            addRoute(test);
        }

        // the netmask field carries the remote gateway address
        this.mRemoteGW = netmask;
    }

    public void setLocalIPv6(String ipv6addr) {
        mLocalIPv6 = ipv6addr;
    }

    /**
     * Every state is broadcast first. Notifications are handled only while a process thread exists
     * or the notification is meant to stay visible. Waiting for input is skipped because
     * requestInputFromUser posts its own notification.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        doSendBroadcast(state, level);

        // If the process is not running, ignore any state
        if (mProcessThread == null && !mNotificationAlwaysVisible) {
            return;
        }


        if (level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT) {
            return;
        }

        String channel = NOTIFICATION_CHANNEL_BG_ID;
        // On connect the byte count display and the chronometer start, the flag is set, and after
        // a one second pause the management client starts.
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            mDisplayBytecount = true;
            mConnecttime = System.currentTimeMillis();
            if (runningOnAndroidTV())
                channel = NOTIFICATION_CHANNEL_NEWSTATUS_ID;
            setVPNStatus(true);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            manageClientThreadStart();
        } else if(level == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED || level == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS){
            if (runningOnAndroidTV())
                channel = NOTIFICATION_CHANNEL_NEWSTATUS_ID;
        } else {
            mDisplayBytecount = false;
            setVPNStatus(false);
            channel = NOTIFICATION_CHANNEL_NEWSTATUS_ID;
        }
        showNotification(VpnStatus.getLastCleanLogMessage(this), VpnStatus.getLastCleanLogMessage(this), channel, 0, level);
    }

    /**
     * Only receivers that hold ACCESS_NETWORK_STATE receive the status broadcast.
     */
    private void doSendBroadcast(String state, ConnectionStatus level) {
        Intent vpnstatus = new Intent();
        vpnstatus.setAction("net.caldenor.app.VPN_STATUS");
        vpnstatus.putExtra("status", level.toString());
        vpnstatus.putExtra("detailstatus", state);
        sendBroadcast(vpnstatus, "android.permission.ACCESS_NETWORK_STATE");
    }


    /**
     * Shows totals and halved differences as rates. Example: diffIn 250000 halves to 125000 bytes,
     * which as bits is 1,000,000, index 2, 1.0 of the megabit string.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mDisplayBytecount) {
            String netstat = String.format(getString(R.string.statusline_bytecount),
                    humanReadableByteCount(in, false, getResources()),
                    humanReadableByteCount(diffIn / 2, true, getResources()),
                    humanReadableByteCount(out, false, getResources()),
                    humanReadableByteCount(diffOut / 2, true, getResources()));

            showNotification(netstat, null, NOTIFICATION_CHANNEL_BG_ID, mConnecttime, ConnectionStatus.LEVEL_CONNECTED);
        }
    }

    /**
     * Runs messages that carry a Runnable and reports all others as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // For local messages
        if (msg.getCallback() != null) {
            msg.getCallback().run();
            return true;
        }

        return false;
    }

    public OpenVPNManagement getManagement() {
        return mManagement;
    }

    /**
     * Called after openTun has cleared the gathered state, so an unchanged string means the newly
     * pushed configuration matches the tun device that is already open.
     */
    public String getTunReopenStatus() {
        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg))
            return "NOACTION";
        else {
            return "OPEN_BEFORE_CLOSE";
        }
    }

    public void requestInputFromUser(int resid, String need) {
        VpnStatus.updateStateString("NEED", "need " + need, resid, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        showNotification(getString(resid), getString(resid), NOTIFICATION_CHANNEL_NEWSTATUS_ID, 0, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Turns ManagerClient messages into state changes and callback broadcasts; it runs on the
     * looper of the thread that created the service.
     */
    class ManageClientMessageHandler extends Handler {
        public static final int MANAGE_LOGIN_OK = 1;
        public static final int MANAGE_IP_LIST_READ_COMPLETE = 2;
        public static final int MANAGE_NEED_RECONNECT = 3;
        public static final int MANAGE_GO_LOGIN = 4;
        public static final int MANAGE_SET_DYNAMIC_EXPIRE = 5;
        public static final int MANAGE_IP_APPLY_SUCCESS = 6;
        public static final int MANAGE_VIEW_MESSAGE = 7;
        public static final int MANAGE_IP_ANOTHER_USE = 8;
        public static final int MANAGE_DISABLE_IP = 9;
        public static final int MANAGE_ENABLE_IP = 10;
        public static final int MANAGE_IP_LIST_RELOAD = 11;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String ip_readable ;
            switch (msg.what) {
                // The saved manager address is sent in the DELSESSION datagram after the next
                // restart without an intent.
                case MANAGE_LOGIN_OK:
                    String manager_host_ip_port = (String) msg.obj;
                    ConfigManager.getInstance(getApplicationContext()).setLastManagerIPPort(manager_host_ip_port);
                    break;
                // Stores the new list, marks checked entries, sends the list to the callbacks, and
                // then picks an IP from the available entries.
                case MANAGE_IP_LIST_READ_COMPLETE:
                    manage_client_ip_list = (ArrayList) msg.obj;
                    Iterator itt = manage_client_ip_list.iterator();
                    while (itt.hasNext()) {
                        HashMap hm = (HashMap) itt.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        if (checked_ip_list.contains(ip_readable)) {
                            hm.put("checked", 1);
                        } else {
                            hm.put("checked", 0);
                        }

                        if(ip_use_history.get(ip_readable) != null){
                            hm.put("use_time",ip_use_history.get(ip_readable));
                        }
                    }
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    VpnStatus.updateStateString("MANAGE_IP_LIST_READ_COMPLETE","");
                    ArrayList<String> available_ip_list = new ArrayList<String>();
                    Iterator it2 = manage_client_ip_list.iterator();
                    while (it2.hasNext()) {
                        HashMap hm = (HashMap) it2.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        // The dynamic types count every entry as available; the others only
                        // entries with status 1 or 2.
                        if(service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_tongsinsa")) {
                            available_ip_list.add(ip_readable);
                        }
                        else {
                            int status = Integer.parseInt(hm.get("status").toString());
                            if (status == 1 || status == 2) {
                                available_ip_list.add(ip_readable);
                            }
                        }
                    }
                    if(available_ip_list.size() > 0){
                        String selectip;
                        // The last used IP wins when it is still available; otherwise the first
                        // available entry is taken.
                        if(!last_use_ip.isEmpty() && available_ip_list.contains(last_use_ip)){
                            selectip = last_use_ip;
                        }
                        else {
                            selectip = available_ip_list.get(0).toString();
                        }

                        // An IP is requested and auto change started only while none is in use,
                        // that is for the first list after the client started; later lists leave
                        // the current IP alone.
                        if(current_use_ip.isEmpty()) {
                            String requestip = selectip;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        manage_requestUseIP(Util.ip2long(requestip));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            if(auto_change){
                                autoChangeThreadStart();
                            }
                        }

                    }
                    else{
                        synchronized (callbacks) {
                            final int k = callbacks.beginBroadcast();
                            try {
                                for (int i = 0; i < k; i++) {
                                    callbacks.getBroadcastItem(i).view_message("사용 가능한 아이피가 없습니다. 로그아웃 합니다.");
                                }
                            } catch (RemoteException e) {
                                // lost client process
                                e.printStackTrace();
                            } finally {
                                callbacks.finishBroadcast();
                            }
                        }

                        try {
                            stopVPN(false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Tells the callbacks the management connection closed and, after one second,
                // starts a new client only while the VPN is still connected.
                case MANAGE_NEED_RECONNECT:
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).manageClosed();
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    mClient = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isThisVPNConnected()){
                        manageClientThreadStart();
                    }
                    break;
                case MANAGE_GO_LOGIN:
                    String reason = (String) msg.obj;
                    VpnStatus.logWarning(reason);
                    try {
                        stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                // The message carries a Long, stored as the expiry returned to IPC callers.
                case MANAGE_SET_DYNAMIC_EXPIRE:
                    vpn_dynamic_expire_time = (Long) msg.obj;
                    break;
                // For static and premium, the previous IP's entry returns to status 1 with its
                // computer cleared, and the applied IP's entry gets status 2 with this device's
                // model, or "android" when the model is empty. The previous IP's history time is
                // the moment of the switch.
                case MANAGE_IP_APPLY_SUCCESS:
                    VpnStatus.updateStateString("MANAGE_IP_APPLY_SUCCESS","");
                    String apply_ip = (String) msg.obj;
                    Iterator ita = manage_client_ip_list.iterator();
                    while (ita.hasNext()) {
                        HashMap hm = (HashMap) ita.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        if(service_type.equalsIgnoreCase("static") || service_type.equalsIgnoreCase("premium")){
                            int status = Integer.parseInt(hm.get("status").toString());
                            if(current_use_ip != null && !current_use_ip.isEmpty()) {
                                if (ip_readable.equalsIgnoreCase(current_use_ip)) {
                                    hm.put("status", 1);
                                    hm.put("computer","");
                                }
                            }
                            if(ip_readable.equalsIgnoreCase(apply_ip)){
                                hm.put("status", 2);
                                if(Build.MODEL != null && !Build.MODEL.isEmpty()) {
                                    hm.put("computer",Build.MODEL);
                                }
                                else {
                                    hm.put("computer","android");
                                }
                            }
                        }
                    }
                    long last_use_time = System.currentTimeMillis();
                    if(current_use_ip != null && !current_use_ip.isEmpty()) {
                        if (!apply_ip.equalsIgnoreCase(current_use_ip)) {
                            ip_use_history.put(current_use_ip,last_use_time);
                            ConfigManager.getInstance(getApplicationContext()).setIPUseHistory(ip_use_history);
                        }
                    }
                    // The applied IP also becomes the last used IP and is persisted, so the next
                    // session prefers it.
                    current_use_ip = apply_ip;
                    last_use_ip = current_use_ip;
                    ConfigManager.getInstance(getApplicationContext()).setLastUseIP(current_use_ip);
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).use_ip_success(apply_ip,last_use_time);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                case MANAGE_VIEW_MESSAGE:
                    String view_message = (String) msg.obj;
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).view_message(view_message);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                // Only the first matching entry is set to status 0 with the other computer's name;
                // the callbacks receive the same values.
                case MANAGE_IP_ANOTHER_USE:
                    HashMap hm_another = (HashMap) msg.obj;
                    String another_ip = hm_another.get("ip").toString();
                    String another_computer = hm_another.get("computer").toString();
                    Iterator ita_another = manage_client_ip_list.iterator();
                    while (ita_another.hasNext()) {
                        HashMap hm = (HashMap) ita_another.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        if(ip_readable.equalsIgnoreCase(another_ip)) {
                            hm.put("status", 0);
                            hm.put("computer", another_computer);
                            break;
                        }
                    }
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).another_use(another_ip,another_computer);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                // Handled like MANAGE_IP_ANOTHER_USE, but the callbacks get ip_disable.
                case MANAGE_DISABLE_IP:
                    HashMap hm_disable = (HashMap) msg.obj;
                    String disable_ip = hm_disable.get("ip").toString();
                    String disable_computer = hm_disable.get("computer").toString();
                    Iterator ita_disable = manage_client_ip_list.iterator();
                    while (ita_disable.hasNext()) {
                        HashMap hm = (HashMap) ita_disable.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        if(ip_readable.equalsIgnoreCase(disable_ip)) {
                            hm.put("status", 0);
                            hm.put("computer", disable_computer);
                            break;
                        }
                    }
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).ip_disable(disable_ip,disable_computer);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                // The first matching entry is set back to status 1 with its computer cleared.
                case MANAGE_ENABLE_IP:
                    String enable_ip = (String) msg.obj;
                    Iterator ita_enable = manage_client_ip_list.iterator();
                    while (ita_enable.hasNext()) {
                        HashMap hm = (HashMap) ita_enable.next();
                        ip_readable = Util.long2ip(Long.parseLong(hm.get("ip").toString()));
                        if(ip_readable.equalsIgnoreCase(enable_ip)) {
                            hm.put("status", 1);
                            hm.put("computer", "");
                            break;
                        }
                    }
                    synchronized (callbacks) {
                        final int k = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < k; i++) {
                                callbacks.getBroadcastItem(i).ip_enable(enable_ip);
                            }
                        } catch (RemoteException e) {
                            // lost client process
                            e.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Ticks once a second and counts whole minutes from start_time. Example: with change_min 3,
     * now reaches 3 at 180 s; the request fires and the timer restarts.
     */
    public class AutochangeThread implements Runnable
    {
        private int change_min = 5;
        private long start_time = 0;

        @Override
        public void run() {
            start_time = System.currentTimeMillis();
            while(Thread.currentThread().isInterrupted() == false) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // sleep clears the interrupt flag when it throws, so the flag is set again to
                    // let the loop condition end the thread.
                    Thread.currentThread().interrupt();
                    continue;
                }
                // Integer division, so 179 s still count as 2 minutes.
                long now = (System.currentTimeMillis() - start_time)/(1000*60);
                synchronized(auto_change_min)
                {
                    change_min = auto_change_min;
                }
                // Fires once the minutes reach the setting, also when the setting was lowered below
                // the minutes already passed. A setting of 0 fires on every tick, because the
                // timer restarts each time it fires.
                if(change_min <= now){
                    start_time = System.currentTimeMillis();
                    // A local copy keeps the check and the lock on the same client, even if
                    // mClient is set to null meanwhile; with no client, the tick passes without a
                    // request.
                    ManagerClient client = mClient;
                    if (client != null) {
                        synchronized (client) {
                            try {
                                checked_ip_change_request();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

}
