/*
 * Unit-tests the rules the core code rests on, using Robolectric: CIDR masks and normalising,
 * NetworkSpace's positive route list, VpnStatus state names and levels, the byte layouts of the
 * session manager's records, and the dialogue of OpenVpnManagementThread over a local socket. A
 * shared recorder collects the level of each state update into a list that is safe to append from
 * the management thread. VpnStatus is static, so resetStatus removes the recorder and sets the
 * state back to NOPROCESS after each test; otherwise one test's listener and last state would
 * carry into the next.
 */
package net.caldenor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.caldenor.app.Host;
import net.caldenor.app.VpnProfile;

/**
 * The rules that the jobs rest on: addresses and routes, states, the session manager's records
 * and the management interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TunBuilder.class)
public class RulesTest {
    private final List<ConnectionStatus> levels = new CopyOnWriteArrayList<>();
    private final VpnStatus.StateListener recorder = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            levels.add(level);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    @After
    public void resetStatus() {
        VpnStatus.removeStateListener(recorder);
        VpnStatus.updateStateString("NOPROCESS", "");
    }

    @Test
    public void cidrMasksAndNormalising() {
        assertEquals(24, new CIDRIP("10.8.0.6", "255.255.255.0").len);
        assertEquals(0, new CIDRIP("0.0.0.0", "0.0.0.0").len);
        assertEquals(32, new CIDRIP("10.8.0.6", "255.0.255.0").len);

        CIDRIP route = new CIDRIP("10.1.2.3", 8);
        assertTrue(route.normalise());
        assertEquals("10.0.0.0/8", route.toString());
        assertFalse(route.normalise());
        CIDRIP high = new CIDRIP("203.0.113.77", 25);
        high.normalise();
        assertEquals("203.0.113.0/25", high.toString());
    }

    /**
     * Lists the positive networks as strings, in the order getPositiveIPList returns them.
     */
    private static List<String> positive(NetworkSpace space) {
        List<String> networks = new ArrayList<>();
        for (NetworkSpace.IpAddress ip : space.getPositiveIPList())
            networks.add(ip.toString());
        return networks;
    }

    @Test
    public void positiveListCutsExcludedNetworksOut() throws Exception {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("10.0.0.0", 8), true);
        space.addIP(new CIDRIP("10.128.0.0", 9), false);
        space.addIP(new CIDRIP("10.0.0.0", 10), false);
        // a more specific included network inside an excluded one stays included
        space.addIP(new CIDRIP("10.1.2.0", 24), true);
        assertEquals(Arrays.asList("10.1.2.0/24", "10.64.0.0/10"), positive(space));

        NetworkSpace v6 = new NetworkSpace();
        // The same cut in IPv6: excluding the lower /33 half of 2001:db8::/32 leaves the upper
        // half at 2001:db8:8000::, which is printed uncompressed.
        v6.addIPv6((Inet6Address) InetAddress.getByName("2001:db8::"), 32, true);
        v6.addIPv6((Inet6Address) InetAddress.getByName("2001:db8::"), 33, false);
        assertEquals(Arrays.asList("2001:db8:8000:0:0:0:0:0/33"), positive(v6));

        space.clear();
        space.addIP(new CIDRIP("192.0.2.0", 24), true);
        assertTrue(new NetworkSpace.IpAddress(new CIDRIP("192.0.0.0", 16), true)
                .containsNet(space.getNetworks(true).iterator().next()));
        assertEquals(Arrays.asList("192.0.2.0/24"), positive(space));
    }

    @Test
    public void stateNamesGiveTheirLevels() {
        // Each state name maps to its connection level, and an unknown name gives UNKNOWN_LEVEL.
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VpnStatus.getLevel("RECONNECTING"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, VpnStatus.getLevel("ASSIGN_IP"));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLevel("EXITING"));
        assertEquals(ConnectionStatus.LEVEL_GETIPLIST_COMPLETED, VpnStatus.getLevel("MANAGE_IP_LIST_READ_COMPLETE"));
        assertEquals(ConnectionStatus.LEVEL_IP_APPLY_SUCCESS, VpnStatus.getLevel("MANAGE_IP_APPLY_SUCCESS"));
        assertEquals(ConnectionStatus.UNKNOWN_LEVEL, VpnStatus.getLevel("SOMETHING"));

        // a new listener hears the current state at once
        VpnStatus.updateStateString("DISCONNECTING", "");
        VpnStatus.addStateListener(recorder);
        // On registering, the recorder gets exactly one update, the current DISCONNECTING level,
        // and the clean log message is that state's localized text.
        assertEquals(Arrays.asList(ConnectionStatus.LEVEL_DISCONNECTING), levels);
        assertEquals("연결을 끊는 중입니다…", VpnStatus.getLastCleanLogMessage(RuntimeEnvironment.getApplication()));
    }

    /**
     * Packs ints as consecutive little-endian 4-byte words, the way the records' number fields are
     * read.
     */
    private static byte[] le(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }

    private static byte[] join(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts)
            b.put(p);
        return b.array();
    }

    /**
     * Encodes in MS949, then zero-pads or truncates to the fixed field length; for example,
     * "office" becomes 6 bytes followed by 250 zeros in a 256-byte field.
     */
    private static byte[] text(String s, int length) {
        return Arrays.copyOf(s.getBytes(java.nio.charset.Charset.forName("MS949")), length);
    }

    private static final byte[] IP = {(byte) 203, 0, 113, 11};

    @Test
    public void sessionManagerRecordLayouts() throws Exception {
        // The static record is 272 bytes: 4 address bytes, then the id number, status and
        // remaining days as little-endian ints, then a 256-byte computer name.
        ManagerClient.StaticIpList statics = new ManagerClient.StaticIpList(join(IP, le(101, 2, 30), text("사무실 PC", 256)));
        assertEquals("203.0.113.11", Util.long2ip(statics.getIp()));
        assertEquals(101, statics.getIdnum());
        assertEquals(2, statics.getStatus());
        assertEquals(30, statics.getRemain_day());
        assertEquals("사무실 PC", statics.getComputer());

        // The premium-multi record holds the address, a 256-byte sub id, two ints of which the
        // first is the status, and a trailing 256-byte text.
        ManagerClient.PremiumMultiIpList premium = new ManagerClient.PremiumMultiIpList(join(IP, text("office", 256), le(1, 0), text("", 256)));
        assertEquals("office", premium.getSub_id());
        assertEquals(1, premium.getStatus());

        // The dynamic record is a 32-byte host, a 32-byte key and then the 4 address bytes.
        ManagerClient.DynamicIpList dynamic = new ManagerClient.DynamicIpList(join(text("gw-seoul-1", 32), text("kr-a1", 32), IP));
        assertEquals("gw-seoul-1", dynamic.getHost());
        assertEquals("kr-a1", dynamic.getPr_key());
        assertEquals("203.0.113.11", Util.long2ip(dynamic.getIp()));

        // a name length past the body is cut to what is there
        ManagerClient.AnotherUse another = new ManagerClient.AnotherUse(join(IP, le(50), "PC-2".getBytes(StandardCharsets.US_ASCII)));
        // The length field says 50 but only 4 name bytes follow, and the name still reads as
        // "PC-2".
        assertEquals("PC-2", another.getComputer());

        ByteBuffer login = new ManagerClient.LoginInfo("parent", "CALDENOR@tester", (int) Util.ip2long("10.8.0.6"), "Pixel", 0, 3, "").getByteBuffer();
        // The login record is 812 bytes. The tunnel address sits in network byte order at offset
        // 512, and the login type is a little-endian int at offset 776, here 3.
        assertEquals(812, login.capacity());
        byte[] tunnel = new byte[4];
        login.position(512);
        login.get(tunnel);
        assertEquals("10.8.0.6", InetAddress.getByAddress(tunnel).getHostAddress());
        assertEquals(3, login.order(ByteOrder.LITTLE_ENDIAN).getInt(776));

        ByteBuffer subIds = new ManagerClient.SubIdListBody(new ArrayList<>(Arrays.asList("office", "home"))).getByteBuffer();
        // Each sub id takes 256 bytes, so two take 512 and the second starts at offset 256.
        assertEquals(512, subIds.capacity());
        assertEquals('h', subIds.get(256));
    }

    @Test
    public void managementAnswersOpenVpn() throws Exception {
        // The service is only created, never started, so its profile is set into mProfile by
        // reflection.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        VpnProfile profile = new VpnProfile("test", "CALDENOR@tester", "pa\"ss", "static", "", "", "127.0.0.1");
        Field serviceProfile = OpenVPNService.class.getDeclaredField("mProfile");
        serviceProfile.setAccessible(true);
        serviceProfile.set(service, profile);
        VpnStatus.addStateListener(recorder);
        // The byte-count listener keeps only the latest differences, and the array lets the lambda
        // write them out.
        long[] traffic = new long[2];
        VpnStatus.addByteCountListener((in, out, diffIn, diffOut) -> {
            traffic[0] = diffIn;
            traffic[1] = diffOut;
        });

        OpenVpnManagementThread management = new OpenVpnManagementThread(profile, service);
        // openManagementInterface must succeed before the thread runs. The socket then connects to
        // the port stored in the profile, as OpenVPN would.
        assertTrue(management.openManagementInterface(service));
        new Thread(management).start();
        try (Socket openvpn = new Socket("127.0.0.1", profile.mManagementPort)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(openvpn.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(openvpn.getOutputStream(), true);
            // Right after the connection, the thread turns on state and log reports and asks for
            // byte counts every 2 seconds.
            assertEquals(Arrays.asList("state on", "log on", "bytecount 2"), Arrays.asList(in.readLine(), in.readLine(), in.readLine()));

            out.println(">HOLD:Waiting for hold release:0");
            assertEquals("hold release", in.readLine());
            out.println(">PASSWORD:Need 'Auth' username/password");
            assertEquals("username 'Auth' \"CALDENOR@tester\"", in.readLine());
            // The double quote in the password is escaped with a backslash inside the quoted
            // value.
            assertEquals("password 'Auth' \"pa\\\"ss\"", in.readLine());

            String[][] needs = {{"IFCONFIG", "10.8.0.6 255.255.255.0 1500 subnet", "ok"}, {"IFCONFIG6", "2001:db8::6/64", "ok"},
                    {"ROUTE", "192.0.2.0 255.255.255.0 10.8.0.1 tun0", "ok"}, {"ROUTE6", "2001:db8:1::/48 tun0", "ok"},
                    {"DNSSERVER", "10.8.0.1", "ok"}, {"DNS6SERVER", "2001:db8::1", "ok"}, {"DNSDOMAIN", "vpn.example", "ok"},
                    {"PERSIST_TUN_ACTION", "", "OPEN_BEFORE_CLOSE"}, {"OPENTUN", "", "ok"},
                    // everything was used up by the open: without an address there is no tun
                    {"OPENTUN", "", "cancel"}};
            // Each NEED-OK gets a needok reply naming the same need. PERSIST_TUN_ACTION is
            // answered with OPEN_BEFORE_CLOSE, and the second OPENTUN is answered with cancel.
            for (String[] need : needs) {
                out.println(">NEED-OK:Need '" + need[0] + "' confirmation MSG:" + need[1]);
                assertEquals("needok '" + need[0] + "' " + need[2], in.readLine());
            }
            assertEquals("10.8.0.6", service.getTunnelIP());
            Host.TunBuilder tun = Host.TunBuilder.last;
            assertEquals(Arrays.asList("10.8.0.6/24", "2001:db8::6/64"), tun.addresses);
            assertEquals(Arrays.asList("10.8.0.0/24", "192.0.2.0/24", "2001:db8:1:0:0:0:0:0/48"), tun.routes);
            assertEquals(Arrays.asList("10.8.0.1", "2001:db8::1"), tun.dns);

            // Byte counts are cumulative: going from 1000,2000 to 1500,2600 gives differences of
            // 500 in and 600 out.
            out.println(">BYTECOUNT:1000,2000");
            out.println(">BYTECOUNT:1500,2600");
            out.println(">PASSWORD:Verification Failed: 'Auth'");
            // The failed verification reaches the recorder from the management thread, so the test
            // polls for up to 5 seconds before asserting.
            long end = System.currentTimeMillis() + 5000;
            while (!levels.contains(ConnectionStatus.LEVEL_AUTH_FAILED) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(levels.contains(ConnectionStatus.LEVEL_AUTH_FAILED));
            assertEquals(500, traffic[0]);
            assertEquals(600, traffic[1]);
        }
    }
}
