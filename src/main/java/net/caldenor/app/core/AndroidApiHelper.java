/*
 * Static helpers that forward straight to Android platform calls: an activity permission check,
 * NotificationChannel and IpPrefix construction, and a typed system-service lookup on the VPN
 * service.
 */
package net.caldenor.app.core;

import android.app.NotificationChannel;
import android.net.IpPrefix;

import java.net.InetAddress;

import net.caldenor.app.activities.MainActivity;

public final class AndroidApiHelper {


    public static void doNothing() {

    }

    public static int checkPermission(MainActivity activity, String manifestPermission) {
        return activity.checkSelfPermission(manifestPermission);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }


    /**
     * IpPrefix throws IllegalArgumentException when prefixLength is outside the address family's
     * range (0–32 for IPv4, 0–128 for IPv6).
     */
    public static IpPrefix createIpPrefix(InetAddress gw, int prefixLength) {
        return new IpPrefix(gw, prefixLength);
    }

    public static Object getService(OpenVPNService openVPNService, Class<?> serviceClass) {
        return openVPNService.getSystemService(serviceClass);
    }

}
