/*
 * Pairs an IPv4 address string with a prefix length, taken from a dotted netmask or given
 * directly; normalise masks off host bits and getInt turns dotted quads into unsigned longs.
 */
package com.beldanix.haionvietnam.core;

import java.util.Locale;

class CIDRIP {
    int len;
    String mIp;

    public CIDRIP(String ip, String mask) {
        mIp = ip;

        long cidrnetmask = getInt(mask) + (1L << 32);

        int len = 0;
        while ((cidrnetmask & 1) == 0) {
            len++;
            cidrnetmask >>= 1;
        }

        if (cidrnetmask != (0x1FFFFFFFFL >> len))
            this.len = 32; // Invalid netmask give a host route
        else
            this.len = 32 - len;
    }

    public CIDRIP(String ip, int len) {
        this.len = len;
        mIp = ip;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    public boolean normalise() {
        long ip = getInt(mIp);
        long newip = (ip) & (0xFFFFFFFFL << (32 - len));

        if (newip != ip) {
            mIp = String.format(Locale.US, "%d.%d.%d.%d", (newip & 0xff000000) >> 24,
                    (newip & 0xff0000) >> 16, (newip & 0xFF00) >> 8, newip & 0xFF);
            return true;
        }
        return false;
    }

    static long getInt(String mask) {
        String[] netmasks = mask.split("\\.");
        long cidrnetmask = 0;
        // The first octet is parsed as a long so that shifting it left by 24 cannot turn the sign
        // bit on.
        cidrnetmask += Long.parseLong(netmasks[0]) << 24;
        cidrnetmask += Integer.parseInt(netmasks[1]) << 16;
        cidrnetmask += Integer.parseInt(netmasks[2]) << 8;
        cidrnetmask += Integer.parseInt(netmasks[3]);
        return cidrnetmask;
    }

    public long getInt() {
        return getInt(mIp);
    }

}
