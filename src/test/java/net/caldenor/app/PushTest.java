/*
 * Simulates pushes from the session manager to a connected app and checks the screen changes and
 * logouts they cause. Most tests trigger a push through host.manager: disabling, enabling,
 * expiring, disconnecting, dropping or adding. otherComputer acts as a second client over raw
 * sockets. It authenticates with the VPN server, reads the tunnel address from the reply, and then
 * sends login and use-IP frames built by frame. A logout is confirmed by waiting for the login
 * screen together with its reason in the log.
 */
package net.caldenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.core.ConfigManager;
import net.caldenor.app.core.ManagerClient;
import net.caldenor.app.core.Util;

/**
 * What the session manager pushes to a connected app.
 */
public class PushTest extends HostTest {

    /**
     * Another computer of an account: it opens a tunnel with the VPN server, logs in to the
     * session manager with the app's own login record and asks for an IP.
     */
    private void otherComputer(String login, int loginType, String product, String useIp) throws IOException {
        Socket vpnLink = new Socket("127.0.0.1", host.vpn.port());
        new PrintWriter(vpnLink.getOutputStream(), true).println("AUTH\tCALDENOR@" + login + "\tpass1234");
        // The server's reply is a comma-separated line whose second field holds the tunnel address
        // after a space. Parsing throws if the reply lacks either part.
        String tunnel = new BufferedReader(new InputStreamReader(vpnLink.getInputStream())).readLine().split(",")[1].split(" ")[1];

        OutputStream manager = new Socket("127.0.0.1", host.manager.port()).getOutputStream();
        // The login record carries the tunnel address as an int and the computer name that the app
        // later shows for a taken IP.
        ManagerClient.LoginInfo info = new ManagerClient.LoginInfo(login, "CALDENOR@" + login, (int) Util.ip2long(tunnel), "OTHER-PC", 0, loginType, product);
        manager.write(frame(ManagerClient.SOCK_SEND_LOGIN, info.getByteBuffer()));
        if (useIp != null) {
            // The use-IP body is the IPv4 address as a little-endian int, four bytes long.
            ByteBuffer ip = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Util.ip2long(useIp));
            manager.write(frame(ManagerClient.SOCK_SEND_USE_IP, ip));
        }
    }

    /**
     * A frame is little-endian: the total length including the 12-byte header, the type, a fixed
     * 1, and then the body. rewind matters because a body that was written up to its end would
     * otherwise have nothing remaining. For the 4-byte IP body, the frame is 16 bytes and its
     * first field is 16.
     */
    private static byte[] frame(int type, ByteBuffer body) {
        body.rewind();
        ByteBuffer frame = ByteBuffer.allocate(12 + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(12 + body.remaining()).putInt(type).putInt(1).put(body);
        return frame.array();
    }

    private void waitForLogout(String reason) {
        host.waitFor(() -> shown() instanceof LoginFragment && host.log().contains(reason));
    }

    @Test
    public void anotherComputerTakingTheIpIsShown() throws Exception {
        connect("tester", "하늘 고정IP");
        otherComputer("tester", 0, "", "203.0.113.11");
        // When another computer takes the IP in use, row 0 shows that computer's name, the row is
        // marked unusable and a toast names the IP.
        host.waitFor(() -> "OTHER-PC".equals(row(0, R.id.computer).getText().toString()));
        assertEquals("불가", row(0, R.id.status).getText().toString());
        assertEquals("203.0.113.11는 다른 PC에서 사용중입니다.", toast());
    }

    @Test
    public void disabledAndEnabledIpsAreShown() throws Exception {
        connect("tester", "하늘 고정IP");
        // A disabled IP shows its reason in the computer column, and enabling it returns the row
        // to waiting.
        host.manager.disableIp("203.0.113.14", "점검 중");
        host.waitFor(() -> "불가".equals(row(3, R.id.status).getText().toString()));
        assertEquals("점검 중", row(3, R.id.computer).getText().toString());
        host.manager.enableIp("203.0.113.14");
        host.waitFor(() -> "대기".equals(row(3, R.id.status).getText().toString()));
    }

    @Test
    public void refusedChangeIsShown() throws Exception {
        connect("dyn1", "하늘 유동IP");
        host.manager.disableIp("203.0.113.53", "점검 중");
        host.waitFor(() -> "불가".equals(row(2, R.id.status).getText().toString()));
        // a dynamic account changes to any checked IP; the server refuses the disabled one
        shadowOf(ipList()).performItemClick(2);
        // The server refuses the change, so the current IP stays the first one, .51.
        changeButton().performClick();
        host.waitFor(() -> "아이피 변경에 실패하였습니다.".equals(toast()));
        assertEquals("203.0.113.51", currentIp());
    }

    @Test
    public void dynamicProductExpiryIsShownAndItsEndLogsOut() throws Exception {
        connect("dyn1", "하늘 유동IP");
        // The expiry is in seconds and must lie more than 29 days ahead. The info dialog shows the
        // product with its length and the end-date row visible.
        assertTrue(host.service().getVpnDynamicExpireTime() > System.currentTimeMillis() / 1000 + 29 * 86400);
        main.findViewById(R.id.info_view_btn).performClick();
        host.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("하늘 유동IP [30일 상품]", ((TextView) dialog.findViewById(R.id.view_product)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.view_product_end_row).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        host.manager.expireProducts("dyn1");
        // The expected reason contains a doubled space, and the check must match it exactly.
        waitForLogout("30일 상품  상품은 만료되었습니다.");
    }

    @Test
    public void loginElsewhereLogsOut() throws Exception {
        connect("dyn1", "하늘 유동IP");
        // A second login of the same dynamic account, with login type 1, logs the app out as
        // logged in elsewhere.
        otherComputer("dyn1", 1, "D30", null);
        waitForLogout("다른 곳에서 로그인되어 있습니다.");
    }

    @Test
    public void serverDisconnectLogsOut() {
        connect("tester", "하늘 고정IP");
        host.manager.disconnect("tester", "점검");
        waitForLogout("서버에서 연결을 끊었습니다.");
    }

    @Test
    public void premiumMultiSendsItsSubIds() {
        // A premium-multi account shows one row per sub id in the given order and uses the first
        // row's IP.
        connect("multi1", "KT 고정IP");
        assertEquals(2, ipList().getCount());
        assertEquals("office", row(0, R.id.sub_id).getText().toString());
        assertEquals("home", row(1, R.id.sub_id).getText().toString());
        assertEquals("198.51.100.31", currentIp());
    }

    @Test
    public void closedManagerConnectionIsReopened() {
        connect("tester", "하늘 고정IP");
        String oldSession = ConfigManager.getInstance(host.app).getLastManagerIPPort();
        // Toasts are reset so that the check below cannot match the toast left by the first
        // connect.
        ShadowToast.reset();
        host.manager.drop("tester");
        // After the drop, the app must reconnect under a new manager address and port, reload all
        // four IPs and apply the first IP again, while the VPN stays connected.
        host.waitFor(() -> !oldSession.equals(ConfigManager.getInstance(host.app).getLastManagerIPPort())
                && ipList().getCount() == 4 && "203.0.113.11로 변경 하였습니다.".equals(toast()));
        assertTrue(host.service().isThisVPNConnected());
    }

    @Test
    public void reloadedListIsShown() throws Exception {
        connect("tester", "하늘 고정IP");
        // The added record is tab-separated; its sixth field, 105, appears as @105 in a new fifth
        // row.
        host.manager.addIp("ip\ttester\t203.0.113.15\t1\t3\t105\t-\t-\t-");
        host.waitFor(() -> ipList().getCount() == 5);
        assertEquals("@105", row(4, R.id.idnum).getText().toString());
    }
}
