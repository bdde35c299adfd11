/*
 * Drives the IP screen of a connected static account through its UI with Robolectric and checks
 * what the service, the saved settings and the tun builder end up with. Each test first calls
 * connect and then clicks rows, buttons, dialogs or notification actions. Because an IP change
 * does not show at once, the tests then poll with host.waitFor until currentIp or the shown
 * fragment reaches the expected value. Host.TunBuilder.last holds the addresses, routes and DNS
 * servers of the latest tun. Host.field reaches the service's auto-change timer by reflection.
 */
package net.caldenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import net.caldenor.app.activities.IpUseFragment;
import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.OpenVPNService;

/**
 * The IP screen of a static account with several IPs.
 */
public class IpScreenTest extends HostTest {

    @Test
    public void connectOpensTheTunAndShowsTheIpList() {
        // After connecting, the first IP of the list is in use, and the tun has one /24 address, a
        // default route and one DNS server.
        connect("tester", "하늘 고정IP");
        assertEquals("203.0.113.11", currentIp());
        assertEquals(Arrays.asList("10.8.0.2/24"), Host.TunBuilder.last.addresses);
        assertTrue(Host.TunBuilder.last.routes.contains("0.0.0.0/0"));
        assertEquals(Arrays.asList("10.8.0.1"), Host.TunBuilder.last.dns);

        // The list has four rows: row 0 is in use with 30 days left, row 1 counts its time in
        // hours, row 2 is unusable with its change button hidden, and row 3 is waiting.
        assertEquals(4, ipList().getCount());
        assertEquals("@101", row(0, R.id.idnum).getText().toString());
        assertEquals("사용중", row(0, R.id.status).getText().toString());
        assertEquals("30 일", row(0, R.id.remain_day).getText().toString());
        assertTrue(row(1, R.id.remain_day).getText().toString().endsWith(" 시간"));
        assertEquals("불가", row(2, R.id.status).getText().toString());
        assertEquals(View.INVISIBLE, row(2, R.id.ip_change_btn).getVisibility());
        assertEquals("대기", row(3, R.id.status).getText().toString());
        assertEquals("하늘 고정IP", ((android.widget.TextView) main.findViewById(R.id.service_type)).getText().toString());
    }

    /**
     * Waits only until the IP differs from the one before and does not check which IP was chosen,
     * so each caller asserts that afterwards.
     */
    private void change() {
        String before = currentIp();
        changeButton().performClick();
        host.waitFor(() -> !currentIp().equals(before));
    }

    @Test
    public void checkedIpsAreChangedToInTurn() throws Exception {
        connect("tester", "하늘 고정IP");
        // Clicking rows 1 and 3 checks them, and both the service and ConfigManager then hold the
        // two IPs in list order.
        shadowOf(ipList()).performItemClick(1);
        shadowOf(ipList()).performItemClick(3);
        assertEquals(Arrays.asList("203.0.113.12", "203.0.113.14"), host.service().getCheckedIPList());
        assertEquals(Arrays.asList("203.0.113.12", "203.0.113.14"), ConfigManager.getInstance(host.app).getCheckedIP());
        assertTrue(((CheckBox) row(1, R.id.ip_chk)).isChecked());

        // Changes go through the checked IPs in list order and wrap around: .12, then .14, then
        // .12 again.
        change();
        assertEquals("203.0.113.12", currentIp());
        change();
        assertEquals("203.0.113.14", currentIp());
        change();
        assertEquals("203.0.113.12", currentIp());

        // all checked: the disabled 203.0.113.13 is passed over
        main.findViewById(R.id.all_select_btn).performClick();
        // Select-all also checks the unusable row, so four are checked. From .12 the next change
        // skips .13 and lands on .14, then wraps to .11.
        assertEquals(4, host.service().getCheckedIPList().size());
        change();
        assertEquals("203.0.113.14", currentIp());
        change();
        assertEquals("203.0.113.11", currentIp());

        // A second click on the same button unchecks every row, and a change with nothing checked
        // only shows a toast.
        main.findViewById(R.id.all_select_btn).performClick();
        assertTrue(host.service().getCheckedIPList().isEmpty());
        changeButton().performClick();
        assertEquals("선택한 아이피가 없습니다.", toast());
    }

    @Test
    public void aRowsButtonUsesItsIp() {
        connect("tester", "하늘 고정IP");
        // A row's own change button switches straight to that row's IP, and the in-use and waiting
        // statuses of the old and new rows swap.
        row(3, R.id.ip_change_btn).performClick();
        host.waitFor(() -> currentIp().equals("203.0.113.14"));
        assertEquals("사용중", row(3, R.id.status).getText().toString());
        assertEquals("대기", row(0, R.id.status).getText().toString());
        assertEquals("203.0.113.14로 변경 하였습니다.", toast());
    }

    @Test
    public void infoDialogShowsTheSession() {
        connect("tester", "하늘 고정IP");
        // The dialog's views are read from the latest dialog's decor view once the looper is idle.
        // For a static product, the end-date row is hidden.
        main.findViewById(R.id.info_view_btn).performClick();
        host.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("203.0.113.11", ((android.widget.TextView) dialog.findViewById(R.id.view_current_ip)).getText().toString());
        assertEquals("하늘 고정IP", ((android.widget.TextView) dialog.findViewById(R.id.view_product)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.view_product_end_row).getVisibility());
    }

    /**
     * Opens the auto-change dialog, turns the switch on, sets the minutes and confirms. host.idle
     * is needed after each click so that the dialog appears and its result is applied.
     */
    private void setAutoChange(int minutes) {
        main.findViewById(R.id.auto_change_set_btn).performClick();
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((MaterialSwitch) dialog.findViewById(R.id.auto_change_onoff)).setChecked(true);
        ((NumberPicker) dialog.findViewById(R.id.auto_change_min)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void autoChangeSavesAndChangesOnTime() {
        connect("tester", "하늘 고정IP");
        shadowOf(ipList()).performItemClick(3);
        setAutoChange(1);
        assertTrue(ConfigManager.getInstance(host.app).getAutoChange());
        assertEquals(1, ConfigManager.getInstance(host.app).getAutoChangeMin());

        // With only row 3 checked and a one-minute interval, the change must arrive within 75000
        // ms, which is 15 seconds over the interval.
        host.waitFor(() -> currentIp().equals("203.0.113.14"), 75000);
    }

    @Test
    public void autoChangeSetBelowTheMinutesPassedChangesAtOnce() throws Exception {
        connect("tester", "하늘 고정IP");
        shadowOf(ipList()).performItemClick(3);
        setAutoChange(5);
        // The timer is read from the service's mAutochange field. The loop waits until its
        // start_time is no longer 0, so that the next write is not overwritten when the timer
        // starts.
        Object timer = Host.field(OpenVPNService.class, "mAutochange").get(host.service());
        Field start = Host.field(timer.getClass(), "start_time");
        while (start.getLong(timer) == 0)
            Thread.sleep(10);
        // two of the five minutes have passed
        start.setLong(timer, System.currentTimeMillis() - 2 * 60 * 1000);

        // Lowering the interval to 1 minute after 2 minutes have already passed means the interval
        // is over, so the change is expected within 10 seconds rather than a minute.
        setAutoChange(1);
        host.waitFor(() -> currentIp().equals("203.0.113.14"), 10000);
    }

    @Test
    public void logoutTappedBeforeTheScreenIsBoundIsNoCrash() {
        connect("tester", "하늘 고정IP");
        // after a network change the IP screen shows anew, and logout is tapped as it starts
        main.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                // The callback runs on onFragmentStarted and clicks logout through the new
                // fragment's own view, before the test could reach that screen any other way.
                if (fragment instanceof IpUseFragment)
                    fragment.getView().findViewById(R.id.logout_btn).performClick();
            }
        }, false);
        changeNetwork();
        // The test expects the IP screen to come back with the first IP in use; it does not expect
        // the login screen.
        host.waitFor(() -> shown() instanceof IpUseFragment && currentIp().equals("203.0.113.11"));
    }

    @Test
    public void aTunWithOnlyAnIpv6AddressOpens() throws Exception {
        connect("tester", "하늘 고정IP");
        // as the management interface does for a server that pushes only an IPv6 address
        host.service().setLocalIPv6("2001:db8::2/64");
        // openTun is called directly, and it must return a descriptor whose only tun address is
        // the IPv6 one.
        ParcelFileDescriptor tun = host.service().openTun();
        assertNotNull(tun);
        tun.close();
        assertEquals(Arrays.asList("2001:db8::2/64"), Host.TunBuilder.last.addresses);
    }

    @Test
    public void logoutReturnsToLogin() {
        connect("tester", "하늘 고정IP");
        // Logout must both show the login screen and write the logout line to the log.
        main.findViewById(R.id.logout_btn).performClick();
        host.waitFor(() -> shown() instanceof LoginFragment);
        host.waitFor(() -> host.log().contains("VPN 로그아웃"));
    }

    @Test
    public void notificationShowsTrafficAndItsActionsWork() throws Exception {
        connect("tester", "하늘 고정IP");
        shadowOf(ipList()).performItemClick(3);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the hash code of the background channel id. The wait
        // lasts until its text starts with the down arrow that the test takes as its traffic
        // figures.
        int id = OpenVPNService.NOTIFICATION_CHANNEL_BG_ID.hashCode();
        host.waitFor(() -> shadowOf(manager).getNotification(id) != null
                && shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TEXT, "").startsWith("↓"));
        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals("연결 끊기", notification.actions[0].title.toString());
        assertEquals("IP 변경", notification.actions[1].title.toString());

        // The saved intents of the two actions are started as services. The second action changes
        // to the checked row 3, and the first disconnects back to the login screen.
        host.app.startService(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        host.waitFor(() -> currentIp().equals("203.0.113.14"));
        host.app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.waitFor(() -> shown() instanceof LoginFragment);
    }
}
