/*
 * Checks three refused logins: a failed VPN authentication, a failed session-manager login and an
 * account with no usable IP. Each of them must end on the login screen. start fills a Bundle for
 * prepareVpnService with the service type fixed to static, so that only the parent id and the
 * password vary between tests.
 */
package net.caldenor.app;

import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Test;

import net.caldenor.app.activities.LoginFragment;

/**
 * Connections that the VPN server or the session manager refuse.
 */
public class LoginErrorTest extends HostTest {

    /**
     * Starts the VPN the way the login screen does, with the given account details.
     */
    private void start(String parentId, String password) {
        launch();
        Bundle bundle = new Bundle();
        bundle.putString("parent_id", parentId);
        // The VPN login id stays fixed. With a different parent id and the right password, the VPN
        // check passes and only the session-manager login fails.
        bundle.putString("myip_id", "tester");
        bundle.putString("password", password);
        bundle.putString("service_type", "static");
        bundle.putString("dynamic_product", "");
        bundle.putString("dynamic_product_name", "");
        bundle.putString("server", "127.0.0.1");
        bundle.putBoolean("premium_multi", false);
        bundle.putStringArrayList("sub_id_list", new ArrayList<>());
        // prepareVpnService is called directly on the activity, so no button on the login screen
        // takes part in these tests.
        main.prepareVpnService(bundle);
    }

    @Test
    public void vpnAuthFailureIsShown() {
        start("tester", "wrong");
        host.waitFor(() -> "인증에 실패하였습니다.".equals(toast()));
        host.waitFor(() -> shown() instanceof LoginFragment);
        // A failed authentication must leave no tun opened.
        assertNull(Host.TunBuilder.last);
    }

    @Test
    public void managerLoginFailureLogsOut() {
        start("someone-else", "pass1234");
        host.waitFor(() -> shown() instanceof LoginFragment && host.log().contains("세션관리 서버에 로그인하지 못했습니다."));
    }

    @Test
    public void accountWithoutUsableIpLogsOut() {
        login("noip", "pass1234", "하늘 고정IP");
        host.waitFor(() -> host.log().contains("VPN 로그아웃"));
        host.waitFor(() -> shown() instanceof LoginFragment);
    }
}
