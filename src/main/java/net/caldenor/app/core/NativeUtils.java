/*
 * Lists the device's IPv4 addresses through java.net's interface enumeration. Each address becomes
 * three consecutive strings: the interface name, the address, and the netmask as produced by
 * Util.long2ip. A SocketException is logged, and the entries gathered before it are still
 * returned.
 */
package net.caldenor.app.core;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

public class NativeUtils {

    /**
     * The device's IPv4 interfaces as triples of device name, address and netmask.
     */
    public static String[] getIfconfig() {
        ArrayList<String> ifconfig = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (!(address.getAddress() instanceof Inet4Address))
                        continue;
                    long mask = (0xffffffffL << (32 - address.getNetworkPrefixLength())) & 0xffffffffL;
                    ifconfig.add(nif.getName());
                    ifconfig.add(address.getAddress().getHostAddress());
                    ifconfig.add(Util.long2ip(mask));
                }
            }
        } catch (SocketException e) {
            VpnStatus.logException(e);
        }
        return ifconfig.toArray(new String[0]);
    }
}
