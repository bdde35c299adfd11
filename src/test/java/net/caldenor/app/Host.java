/*
 * Each test builds one Host, which loads the accounts file and starts the account, VPN and
 * session-manager stubs. It points the app's static addresses and ports at them before anything
 * launches. Tests then drive the app through launch, open, idle and waitFor. idle feeds queued
 * start intents to one service instance that is created on demand. waitFor polls in real time
 * because the stub servers and the OpenVPN script run outside the main looper. close must follow
 * every test: it stops the VPN, then the servers, then resets the app's static state.
 */
package net.caldenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import net.caldenor.app.activities.IntroActivity;
import net.caldenor.app.activities.MainActivity;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.ManagerClient;
import net.caldenor.app.core.OpenVPNService;
import net.caldenor.app.core.VPNLaunchHelper;
import net.caldenor.app.core.VpnStatus;
import stubs.Accounts;
import stubs.SessionManager;
import stubs.VpnServer;
import stubs.WebApi;

/**
 * The part of Android that Robolectric does not play, shared by the start and the tests: it runs
 * the main looper, opens the activities and creates the service that the app starts, hands the
 * service's binder to the app's bindService, gives the VPN consent and a tun (TunBuilder), and
 * starts the stand-in servers of stubs/ with the app's settings pointed at them.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Accounts accounts;
    public final VpnServer vpn;
    public final SessionManager manager;
    public final WebApi web;
    private ServiceController<OpenVPNService> service;
    /**
     * Start ids handed to the service; they begin at 1 and grow by one for each delivered intent.
     */
    private int startId = 0;

    public Host() throws IOException {
        // Relative paths here and below resolve against the working directory, so stubs/ and
        // target/test-classes must exist under it.
        accounts = Accounts.load(Paths.get("stubs/accounts.txt"));
        vpn = new VpnServer(accounts);
        manager = new SessionManager(accounts, vpn);
        web = new WebApi(accounts, "127.0.0.1");
        IntroActivity.api_url = web.url();
        ManagerClient.manager_port = manager.port();
        VpnProfile.server_port = vpn.port();

        // the OpenVPN stand-in where VPNLaunchHelper looks for the program
        File libDir = Files.createTempDirectory("nativelib").toFile();
        File openvpn = new File(libDir, VPNLaunchHelper.OPENVPN_EXECUTABLE);
        // The script starts stubs.OpenVpnStandIn in a new JVM of the running Java and passes on
        // every argument, so it needs /bin/sh and the compiled test classes.
        Files.writeString(openvpn.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + new File("target/test-classes").getAbsolutePath() + "' stubs.OpenVpnStandIn \"$@\"\n");
        openvpn.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();

        // ShadowVpnService keeps the prepare result statically, and a test may change it.
        // Resetting it to null here means consent counts as already given.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Launches the app from its launcher activity and returns the main activity it opens.
     */
    public MainActivity launch() {
        // setup takes the launcher activity through create, start and resume; the main activity it
        // starts is then taken from the start queue by open.
        Robolectric.buildActivity(IntroActivity.class).setup();
        return open(MainActivity.class);
    }

    /**
     * Opens the activity that the app started next, which must be of the given class.
     */
    public <T extends Activity> T open(Class<T> activity) {
        // The start may be posted later, so this waits. The intent is consumed, and a start of any
        // other class fails with that intent.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(activity.getName()))
            throw new AssertionError("started " + intent);
        T opened = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return opened;
    }

    public OpenVPNService service() {
        return service == null ? null : service.get();
    }

    /**
     * Runs what is posted to the main looper and delivers the intents that the app sent to its
     * service.
     */
    public void idle() {
        // The looper runs first so that services started by posted work are already queued when
        // the loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // After the service calls stopSelf it is destroyed and dropped, so the next intent
            // creates a fresh instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(OpenVPNService.class, intent).create();
                // Registering the binder from onBind lets the app's bindService calls reach this
                // same instance.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                        service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Work posted by the command may start the service again; the loop picks that up
            // before idle returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // For example, the default 20000 ms sets the deadline 20,000,000,000 ns ahead. The
        // condition is always checked once, after an idle, before the deadline is tested, and a
        // timeout attaches the app's log.
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.nanoTime() > end)
                throw new AssertionError("timed out; log:\n" + log());
            try {
                // The pause lets the stub servers and the OpenVPN process progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public String log() {
        StringBuilder log = new StringBuilder();
        for (VpnStatus.LogItem item : VpnStatus.getlogbuffer())
            log.append(item.getString(app)).append('\n');
        return log.toString();
    }

    /**
     * Stops the VPN and the servers, and clears what the app keeps in static fields, which
     * Robolectric carries from one test to the next.
     */
    public void close() throws Exception {
        if (service != null) {
            OpenVPNService vpnService = service.get();
            // stopVPN only starts the shutdown. The private mProcessThread field is read by
            // reflection until it is null, and teardown fails if that takes over 10 s.
            vpnService.stopVPN(false);
            Field process = field(OpenVPNService.class, "mProcessThread");
            waitFor(() -> {
                try {
                    return process.get(vpnService) == null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 10000);
            service.destroy();
        }
        web.close();
        manager.close();
        vpn.close();
        TunBuilder.last = null;
        // Static fields outlive the test, so the ConfigManager singleton and the kept fragment
        // index are reset, and the log and listener lists emptied.
        setStatic(ConfigManager.class, "mInstance", null);
        setStatic(MainActivity.class, "last_fragment", 0);
        for (String list : new String[]{"logbuffer", "logListener", "stateListener", "byteCountListener"})
            ((List<?>) getStatic(VpnStatus.class, list)).clear();
        VpnStatus.updateStateString("NOPROCESS", "");
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /**
     * The device's part of VpnService.Builder: records the tun settings, refuses apps that are not
     * installed, and gives a descriptor.
     */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        /**
         * Holds the builder of the latest tun that establish created, or null after close.
         * volatile lets a test thread read a value written on another thread.
         */
        public static volatile TunBuilder last;
        /**
         * Robolectric gives each Builder its own shadow, so the lists below describe one tun. Each
         * method returns the real builder so the app's chained calls keep working.
         */
        @RealObject
        private VpnService.Builder real;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> dns = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            addresses.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            dns.add(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(IpPrefix prefix) {
            routes.add(prefix.toString());
            return real;
        }

        @Implementation
        protected VpnService.Builder excludeRoute(IpPrefix prefix) {
            excludedRoutes.add(prefix.toString());
            return real;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so an unknown package is refused before it is recorded.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            allowedApps.add(packageName);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            disallowedApps.add(packageName);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            last = this;
            try {
                // /dev/null serves as the tun: writes are discarded and reads see end of file, so
                // no packets pass through it.
                return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
