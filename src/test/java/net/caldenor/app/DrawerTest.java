/*
 * Exercises the navigation drawer on the host. Each select() triggers a menu item; the test then
 * opens the activity it started with host.open or reads its outgoing view intent. The allowed-apps
 * and DNS tests save settings in their windows and check, through the TunBuilder shadow, that the
 * next tun carries them. The web tests check URLs built from the id and password typed on the
 * login screen, without logging in. The last test makes VPN consent need an activity that does not
 * exist.
 */
package net.caldenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import net.caldenor.app.activities.AppAllowWindow;
import net.caldenor.app.activities.ChannelTalkActivity;
import net.caldenor.app.activities.ComplainActivity;
import net.caldenor.app.activities.DnsWindow;
import net.caldenor.app.activities.LogWindow;
import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.core.ConfigManager;

/**
 * The drawer's windows and web pages, and a device without VPN.
 */
public class DrawerTest extends HostTest {

    /**
     * Fires the menu item as if it were tapped, then runs the looper so the activity start or
     * toast it causes is visible to the next step.
     */
    private void select(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.idle();
    }

    @Test
    public void logWindowListsTheLog() {
        connect("tester", "하늘 고정IP");
        select(R.id.nav_logwindow);
        LogWindow window = host.open(LogWindow.class);
        // The log list is the first child of the window's container. The first IP change is
        // already logged by the time the window opens.
        ListView log = (ListView) ((ViewGroup) window.findViewById(R.id.container)).getChildAt(0);
        assertTrue(lists(log, "203.0.113.11로 아이피 변경"));

        // lines logged later are added
        row(3, R.id.ip_change_btn).performClick();
        host.waitFor(() -> lists(log, "203.0.113.14로 아이피 변경"));
    }

    /**
     * Matches by suffix, so whatever comes before the message on a row does not affect the check.
     */
    private static boolean lists(ListView log, String line) {
        for (int i = 0; i < log.getCount(); i++) {
            if (log.getItemAtPosition(i).toString().endsWith(line))
                return true;
        }
        return false;
    }

    /**
     * Builds a package the shadow package manager can install. It requests INTERNET with the
     * request granted, and it carries the label that the allowed-apps list shows.
     */
    private static PackageInfo app(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        return info;
    }

    @Test
    public void allowedAppsAreSavedAndUsedByTheNextConnection() {
        shadowOf(host.app.getPackageManager()).installPackage(app("com.example.maps", "Maps", 10101));
        shadowOf(host.app.getPackageManager()).installPackage(app("com.example.mail", "Mail", 10102));
        launch();
        select(R.id.nav_allow_app);
        AppAllowWindow window = host.open(AppAllowWindow.class);
        RecyclerView apps = window.findViewById(R.id.app_list);
        // The list may fill after the window opens, and it may hold more than the two packages
        // installed here.
        host.waitFor(() -> apps.getAdapter().getItemCount() >= 2);
        ((EditText) window.findViewById(R.id.app_search)).setText("map");
        // The filtered count and the bound child row are both waited for, since that child is
        // clicked next.
        host.waitFor(() -> apps.getAdapter().getItemCount() == 1 && apps.getChildCount() == 1);
        assertEquals("Maps", ((TextView) apps.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
        ((CheckBox) apps.getChildAt(0).findViewById(R.id.app_selected)).performClick();
        ((MaterialSwitch) window.findViewById(R.id.app_allow_include)).performClick();
        // The checkbox and the switch take effect without any save button, so ConfigManager
        // already holds both.
        assertEquals(Arrays.asList("com.example.maps"), ConfigManager.getInstance(host.app).getAppAllowList());
        assertTrue(ConfigManager.getInstance(host.app).getAppAllowIsInclude());

        connect("tester", "하늘 고정IP");
        // Once connected, the window refuses to open and shows a toast instead.
        assertEquals(Arrays.asList("com.example.maps"), Host.TunBuilder.last.allowedApps);
        select(R.id.nav_allow_app);
        assertEquals("VPN을 연결하기 전에 세팅 가능합니다.", toast());
    }

    @Test
    public void customDnsIsSavedAndUsedByTheNextConnection() {
        launch();
        select(R.id.nav_dns);
        DnsWindow window = host.open(DnsWindow.class);
        ((MaterialSwitch) window.findViewById(R.id.dns_custom_onoff)).setChecked(true);
        ((EditText) window.findViewById(R.id.dns_custom_ip)).setText("9.9.9.9");
        window.findViewById(R.id.dns_save).performClick();
        assertTrue(window.isFinishing());

        connect("tester", "하늘 고정IP");
        assertEquals(Arrays.asList("9.9.9.9", "10.8.0.1"), Host.TunBuilder.last.dns);

        // the device moves to another network: OpenVPN reconnects and the tun keeps the server
        changeNetwork();
        assertEquals(Arrays.asList("9.9.9.9", "10.8.0.1"), Host.TunBuilder.last.dns);
    }

    @Test
    public void allowedAppsThatWereUninstalledAreLeftOut() {
        shadowOf(host.app.getPackageManager()).installPackage(app("com.example.maps", "Maps", 10101));
        // Only Maps is installed, while the saved list names three packages.
        // TunBuilder.addAllowedApplication throws for an unknown package, so this passes only if
        // the connection skips Mail and Chat.
        ConfigManager.getInstance(host.app).setAppAllowList(new ArrayList<>(Arrays.asList("com.example.mail", "com.example.maps", "com.example.chat")));
        ConfigManager.getInstance(host.app).setAppAllowIsInclude(true);

        connect("tester", "하늘 고정IP");
        assertEquals(Arrays.asList("com.example.maps"), Host.TunBuilder.last.allowedApps);
    }

    private String nextUrl() {
        // Takes, and thereby removes, the next started activity, so consecutive calls read
        // successive intents; each one must be a view intent.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String loadedUrl(android.app.Activity activity) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void webPagesAndChatsOpenForTheTypedAccount() {
        // The id and password are only typed, not submitted; the drawer pages build their URLs
        // from these fields.
        launch();
        ((EditText) main.findViewById(R.id.login_id)).setText("tester");
        ((EditText) main.findViewById(R.id.login_password)).setText("pass1234");

        select(R.id.nav_pay);
        assertTrue(nextUrl().endsWith("?myip_id=tester&content=login&url="
                + "https%3A%2F%2Fservice.example%2Fservice%2Fmyip%2Fmyip_item_buy.php"));
        select(R.id.nav_gongji);
        assertEquals("https://service.example/bbs/board.php?bo_table=notice", nextUrl());
        select(R.id.nav_faq);
        assertEquals("https://service.example/bbs/board.php?bo_table=faq", nextUrl());
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.free_test_btn).performClick();
        String freeTest = nextUrl();
        assertTrue(freeTest.endsWith("freetest.php") && !freeTest.contains("pass1234"));

        select(R.id.nav_chat);
        String post = loadedUrl(host.open(ComplainActivity.class));
        // The support page is opened through a javascript URL that posts the typed id and password
        // to the form address.
        assertTrue(post.startsWith("javascript:var to = 'https://service.example/service/myip/myip_cs_contents_android.php';"));
        assertTrue(post.contains("'myip_id': 'tester'") && post.contains("'myip_password': 'pass1234'"));

        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.header_chat_btn).performClick();
        assertTrue(loadedUrl(host.open(ChannelTalkActivity.class)).endsWith("?myip_id=tester"));
    }

    @Test
    public void deviceWithoutVpnShowsNotSupported() {
        launch();
        // A non-null prepare result means consent needs an activity. With checkActivities on,
        // starting an intent that no activity resolves throws, so the app must show its
        // not-supported dialog and stay on the login screen.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        shadowOf(host.app).checkActivities(true);
        login("tester", "pass1234", "하늘 고정IP");
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(host.app.getString(R.string.vpn_not_supported), message.getText().toString());
        assertTrue(shown() instanceof LoginFragment);
    }
}
