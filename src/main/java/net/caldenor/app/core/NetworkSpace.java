package net.caldenor.app.core;

import android.net.IpPrefix;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Networks routed into the tunnel (included) or kept out of it (excluded), of one address family.
 */
public class NetworkSpace {

    /**
     * A network: its address with the host bits cleared, the prefix length, and whether it is
     * routed into the tunnel.
     */
    static class IpAddress implements Comparable<IpAddress> {
        private final BigInteger netAddress;
        public final int networkMask;
        private final boolean included;
        private final boolean isV4;

        public IpAddress(CIDRIP ip, boolean include) {
            this(BigInteger.valueOf(ip.getInt()), ip.len, include, true);
        }

        IpAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, include, false);
        }

        private IpAddress(BigInteger address, int mask, boolean include, boolean v4) {
            networkMask = mask;
            included = include;
            isV4 = v4;
            int hostBits = (v4 ? 32 : 128) - mask;
            netAddress = address.shiftRight(hostBits).shiftLeft(hostBits);
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        /**
         * Lower addresses first; of two networks at the same address the larger comes first.
         */
        @Override
        public int compareTo(IpAddress another) {
            int cmp = netAddress.compareTo(another.netAddress);
            if (cmp != 0)
                return cmp;
            // At equal addresses the shorter prefix sorts first. So a network comes before every
            // network inside it, which getPositiveIPList relies on.
            return Integer.compare(networkMask, another.networkMask);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IpAddress))
                return false;
            IpAddress other = (IpAddress) o;
            // The include flag plays no part here or in compareTo. The TreeSet keeps the first add
            // of a network and drops a later add with the other flag.
            return networkMask == other.networkMask && netAddress.equals(other.netAddress);
        }

        @Override
        public int hashCode() {
            return netAddress.hashCode() * 31 + networkMask;
        }

        public boolean containsNet(IpAddress network) {
            // A shorter prefix can never lie inside a longer one.
            if (network.networkMask < networkMask || network.isV4 != isV4)
                return false;
            int hostBits = bits() - networkMask;
            // Only the prefix bits of this network are compared.
            return network.netAddress.shiftRight(hostBits).equals(netAddress.shiftRight(hostBits));
        }

        /**
         * The two halves of this network, with its include flag.
         */
        IpAddress[] split() {
            BigInteger upper = netAddress.setBit(bits() - networkMask - 1);
            return new IpAddress[]{
                    new IpAddress(netAddress, networkMask + 1, included, isV4),
                    new IpAddress(upper, networkMask + 1, included, isV4)};
        }

        private byte[] addressBytes() {
            byte[] raw = netAddress.toByteArray();
            byte[] bytes = new byte[bits() / 8];
            // toByteArray may add a sign byte or leave out leading zero bytes
            int copy = Math.min(raw.length, bytes.length);
            System.arraycopy(raw, raw.length - copy, bytes, bytes.length - copy, copy);
            return bytes;
        }

        public String getIPv4Address() {
            // An IPv4 network fits in the low 32 bits of the long.
            long ip = netAddress.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
        }

        public String getIPv6Address() {
            try {
                return InetAddress.getByAddress(addressBytes()).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        public IpPrefix getPrefix() throws UnknownHostException {
            return AndroidApiHelper.createIpPrefix(InetAddress.getByAddress(addressBytes()), networkMask);
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }

    /**
     * Sorted by compareTo, which also decides which of two equal networks is kept.
     */
    private final Set<IpAddress> mIpAddresses = new TreeSet<>();

    public void addIP(CIDRIP cidrIp, boolean include) {
        mIpAddresses.add(new IpAddress(cidrIp, include));
    }

    public void addIPv6(Inet6Address address, int mask, boolean included) {
        mIpAddresses.add(new IpAddress(address, mask, included));
    }

    public void clear() {
        mIpAddresses.clear();
    }

    public Collection<IpAddress> getNetworks(boolean included) {
        Collection<IpAddress> networks = new ArrayList<>();
        for (IpAddress ip : mIpAddresses) {
            if (ip.included == included)
                networks.add(ip);
        }
        return networks;
    }

    /**
     * The included networks with every excluded network cut out of them, as a list of disjoint
     * networks. The more specific network wins: an included network inside an excluded one stays
     * included. Where the same network is both, it is excluded.
     */
    public Collection<IpAddress> getPositiveIPList() {
        // Polled lowest address first, larger network first. Once the head does not contain the
        // next network, no remaining network overlaps the head.
        PriorityQueue<IpAddress> networks = new PriorityQueue<>(mIpAddresses);
        Collection<IpAddress> positive = new ArrayList<>();

        while (!networks.isEmpty()) {
            IpAddress first = networks.poll();
            IpAddress second = networks.peek();

            if (second == null || !first.containsNet(second)) {
                if (first.included)
                    positive.add(first);
            } else if (first.included == second.included) {
                // the inner network adds nothing
                networks.poll();
                // Requeued so the outer network is also checked against the networks after the
                // inner one.
                networks.add(first);
            } else if (first.networkMask == second.networkMask) {
                // the same network both ways: the excluded one stays
                networks.poll();
                // The included one is dropped and the excluded one goes back to be checked against
                // the rest.
                networks.add(first.included ? second : first);
            } else {
                // cut the outer network in halves until the inner one stands alone
                for (IpAddress half : first.split()) {
                    if (!half.equals(second))
                        networks.add(half);
                }
            }
        }
        return positive;
    }
}
