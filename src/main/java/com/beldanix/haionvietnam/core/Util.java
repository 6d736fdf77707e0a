package com.beldanix.haionvietnam.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

// 세션관리 프로토콜의 바이트 변환과 URL 도우미
public class Util {

    /**
     * Little-endian number of len bytes (at most 4) from offset, the byte order of ManagerClient's
     * frames. The top byte keeps its sign, so four 0xFF bytes give -1.
     */
    public static int to_int(byte[] buffer, int offset, int len) {
        return (int) to_number(buffer, offset, len);
    }

    /**
     * Little-endian number of len bytes from offset, read unsigned (an IP fits whole).
     */
    public static long to_number(byte[] buffer, int offset, int len) {
        long value = 0;
        // Bytes are taken from the highest offset down. For example, {0x01, 0x02} gives 0x0201 =
        // 513.
        for (int i = len - 1; i >= 0; i--)
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        return value;
    }

    /**
     * The text of the range up to its first zero byte; null when the charset is unknown.
     */
    public static String to_string(byte[] buffer, int offset, int len, String charset) {
        int end = offset;
        // A range with no zero byte is read whole.
        while (end < offset + len && buffer[end] != 0)
            end++;
        try {
            return new String(buffer, offset, end - offset, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "a.b.c.d" as the number a * 2^24 + b * 2^16 + c * 2^8 + d.
     */
    public static long ip2long(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (String part : parts)
            value = (value << 8) | (Long.parseLong(part) & 0xFF);
        return value;
    }

    public static String long2ip(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * The url with the map as its query string, each key and value URL-encoded.
     */
    public static String makePostUrl(String url, Map map) {
        StringBuilder query = new StringBuilder(url);
        // The first pair starts with "?" unless the url already has one, then "&". Pairs follow
        // the map's iteration order.
        String separator = url.indexOf('?') < 0 ? "?" : "&";
        try {
            for (Object key : map.keySet()) {
                query.append(separator).append(URLEncoder.encode(key.toString(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8"));
                separator = "&";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query.toString();
    }
}
