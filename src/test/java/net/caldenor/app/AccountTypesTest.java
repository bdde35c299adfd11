/*
 * Drives the IP screen for three kinds of account and checks both the UI and what ConfigManager
 * records. The dynamic-IP test switches to another IP, clears the use history and shuffles the
 * list. The single-IP test checks that no list is shown and only the account's own IP appears. The
 * restart test hands the running service a fresh start command, then follows the session manager
 * stub as the old session ends and a new one replaces it.
 */
package net.caldenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.caldenor.app.activities.IpUseFragment;
import net.caldenor.app.activities.LoginFragment;
import net.caldenor.app.core.ConfigManager;

/**
 * The IP screens of the dynamic and single-IP accounts, and a restart of the service.
 */
public class AccountTypesTest extends HostTest {

    /**
     * Reads the IP column of every row in display order, so two calls can be compared to detect a
     * reordering.
     */
    private List<String> shownIps() {
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < ipList().getCount(); i++)
            ips.add(row(i, R.id.ip).getText().toString());
        return ips;
    }

    @Test
    public void dynamicListIsShuffledAndItsUseTimesCleared() {
        connect("dyn1", "하늘 유동IP");
        assertEquals("사용중", row(0, R.id.status).getText().toString());
        // Row 1's change button switches to that row's IP. The IP left behind, .51, must then be
        // in the use history, and row 0 must show a use time.
        row(1, R.id.ip_change_btn).performClick();
        host.waitFor(() -> currentIp().equals("203.0.113.52"));
        assertTrue(!row(0, R.id.use_time).getText().toString().isEmpty());
        assertTrue(ConfigManager.getInstance(host.app).getIPUseHistory().containsKey("203.0.113.51"));

        main.findViewById(R.id.use_time_init_btn).performClick();
        host.idle();
        assertEquals("", row(0, R.id.use_time).getText().toString());
        assertTrue(ConfigManager.getInstance(host.app).getIPUseHistory().isEmpty());

        List<String> before = shownIps();
        // A shuffle can give back the same order by chance, so the button is pressed up to 20
        // times until the order differs; containsAll then checks that no earlier IP was dropped.
        for (int i = 0; i < 20 && shownIps().equals(before); i++) {
            main.findViewById(R.id.random_select_btn).performClick();
            host.idle();
        }
        assertNotEquals(before, shownIps());
        assertTrue(shownIps().containsAll(before));
    }

    @Test
    public void singleIpAccountsShowTheirIpAlone() {
        connect("tester@101", "하늘 고정IP");
        assertNull(main.findViewById(R.id.ip_list));
        assertEquals("203.0.113.11", currentIp());
        main.findViewById(R.id.logout_btn).performClick();
        host.waitFor(() -> shown() instanceof LoginFragment);

        // a premium account without multi IPs logs in to the VPN as "id@p"
        connect("premium1", "KT 고정IP");
        assertNull(main.findViewById(R.id.ip_list));
        assertEquals("198.51.100.21", currentIp());
    }

    @Test
    public void systemRestartEndsTheOldSessionAndReconnects() {
        connect("tester", "하늘 고정IP");
        String oldSession = ConfigManager.getInstance(host.app).getLastManagerIPPort();
        assertTrue(host.manager.hasSession(oldSession));

        // Android restarts a sticky service by calling onStartCommand with a null intent, so this
        // plays a system restart with start id 100.
        host.service().onStartCommand(null, 0, 100);
        host.waitFor(() -> !host.manager.hasSession(oldSession));
        host.waitFor(() -> !ConfigManager.getInstance(host.app).getLastManagerIPPort().equals(oldSession)
                && host.manager.hasSession(ConfigManager.getInstance(host.app).getLastManagerIPPort()));
        host.waitFor(() -> shown() instanceof IpUseFragment && currentIp().equals("203.0.113.11"));
    }
}
