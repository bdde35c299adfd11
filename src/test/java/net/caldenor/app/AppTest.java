/*
 * Checks the first screen and the login attempts that never reach the IP screen. These cover the
 * version label, the service spinner filled by the web stub, the notification channels and the
 * permission request made at start, and an auto-login from saved settings. They also cover a
 * failed service fetch and refusals by the app itself or by the account stub.
 */
package net.caldenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import net.caldenor.app.activities.IpUseFragment;
import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.core.ConfigManager;

/**
 * The start, the login screen and the error paths of a login.
 */
public class AppTest extends HostTest {

    @Test
    public void startShowsTheLoginScreenWithTheServices() {
        launch();
        assertEquals("v2.6", ((TextView) main.findViewById(R.id.version_print)).getText().toString());
        Spinner services = main.findViewById(R.id.service_spinner);
        // The four services come from the web stub, and the fourth one's label is checked by its
        // position.
        assertEquals(4, services.getCount());
        assertEquals("KT 유동IP", services.getItemAtPosition(3).toString());

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("mopenvpn_bg"));
        assertNotNull(notifications.getNotificationChannel("mopenvpn_newstat"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void savedAutoLoginConnectsAtStart() {
        ConfigManager config = ConfigManager.getInstance(host.app);
        // All settings are written before the launch, so the start reads them. host.launch is
        // called directly because launch() waits for the login screen, while this test waits for
        // the IP screen.
        config.setIdpassSave(true);
        config.setAutologin(true);
        config.setUserid("tester");
        config.setPassword("pass1234");
        config.setServiceType("static");
        main = host.launch();
        host.waitFor(() -> shown() instanceof IpUseFragment && !currentIp().isEmpty());
        assertEquals("203.0.113.11", currentIp());
        assertFalse(main.getFirstStart());
    }

    @Test
    public void failedFetchStillReachesTheLoginScreen() {
        // Closing the web stub first makes the start's service fetch fail; the login screen must
        // still appear, with an empty spinner.
        host.web.close();
        launch();
        assertEquals("서비스 정보를 불러오지 못했습니다.\n네트워크 연결을 확인해 주세요.", toast());
        assertEquals(0, ((Spinner) main.findViewById(R.id.service_spinner)).getCount());
    }

    @Test
    public void loginNeedsIdAndPassword() {
        login("tester", "", "하늘 고정IP");
        host.idle();
        assertEquals("아이디와 비밀번호를 입력해 주세요.", toast());
        assertTrue(shown() instanceof LoginFragment);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusedLoginShowsTheReason() {
        login("tester", "wrong", "하늘 고정IP");
        host.waitFor(() -> "아이디 또는 비밀번호가 올바르지 않습니다.".equals(toast()));
        // The second attempt has the right password but a service the account may not use. Neither
        // refusal creates the service.
        login("tester", "pass1234", "KT 고정IP");
        host.waitFor(() -> "선택한 서비스를 이용할 수 있는 아이디가 아닙니다.".equals(toast()));
        assertNull(host.service());
    }
}
