/*
 * Holds an IPv4 address string with a prefix length, converting dotted masks and addresses to
 * 32-bit numbers; normalise clears the host bits of the stored address in place.
 */
package net.caldenor.app.core;

import java.util.Locale;

/**
 * CIDR形式のIPとサブネットマスクを表す。
 * サブネットマスクは32ビットの数を形成していないといけない。
 */
class CIDRIP {
    int len;

    public CIDRIP(String ip, int len) {
        this.len = len;
        this.mIp = ip;
    }

    public CIDRIP(String ip, String mask) {
        this.mIp = ip;

        long m = getInt(mask);
        long mask2 =  m + (1L << 32);
        // マスク末尾の0ビットを数える。連続した1でなければ/32とする
        int len = 0;
        while ((mask2 & 1) == 0) {
            len++;
            mask2 >>= 1;
        }

        if (mask2 != 0x1FFFFFFFFL >> len) {
            this.len = 32;

        } else {
            this.len = 32 - len;
        }
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    /** 正規化
     * フォーマットに問題があった場合は例外がでる。
     * @return 正規化したらtrue
     */
    public boolean normalise() {
        long ip = getInt(mIp);
        int mask = 32 - len;
        long ipn = ((0xFFFFFFFFL << mask) & ip);

        if (ipn != ip){
            mIp = String.format(Locale.US, "%d.%d.%d.%d",
                    (ipn & 0xFF000000) >> 24L,
                    (ipn & 0xFF0000) >> 16,
                    (ipn & 0xFF00) >> 8,
                    (ipn & 0xFF));
            return true;
        }
        return false;
    }

    static long getInt(String ip) {
        String[] m = ip.split("\\.");
        // The first octet is parsed as long, so shifting a value of 128 or more by 24 cannot
        // overflow int.
        return (Long.parseLong(m[0]) << 24) + (Integer.parseInt(m[1]) << 16) + (Integer.parseInt(m[2]) << 8) +  Integer.parseInt(m[3]);
    }

    public long getInt() {
        return getInt(mIp);
    }

    String mIp;
}
