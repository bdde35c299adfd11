/*
 * Gathers the link addresses of one family, as "address/prefix length" strings, from every network
 * ConnectivityManager reports. VPN networks are skipped so that the tunnel's own addresses are not
 * reported as local.
 */
package net.caldenor.app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet6Address;
import java.util.ArrayList;

public class NetworkUtils {

    /**
     * The addresses of the device's networks other than VPNs, as "address/prefix length", of one
     * family.
     */
    public static String[] getLocalNetworks(Context c, boolean ipv6) {
        ArrayList<String> nets = new ArrayList<>();
        ConnectivityManager conn = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (Network network : conn.getAllNetworks()) {
            NetworkCapabilities nc = conn.getNetworkCapabilities(network);
            LinkProperties li = conn.getLinkProperties(network);
            // Either query can return null for a network that went away after getAllNetworks, and
            // such networks are skipped.
            if (nc == null || li == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                continue;

            for (LinkAddress la : li.getLinkAddresses()) {
                if ((la.getAddress() instanceof Inet6Address) == ipv6)
                    nets.add(la.getAddress().getHostAddress() + "/" + la.getPrefixLength());
            }
        }
        return nets.toArray(new String[0]);
    }
}
