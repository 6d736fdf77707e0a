/*
 * Runs a TCP session with a management server on its own thread. run opens a non-blocking channel
 * to server on manager_port. Once the connect completes it sends a login frame built from
 * PacketHeader and LoginInfo, then switches the selector to read interest. Each readable event
 * calls tcp_recv_process, which reads one whole length-prefixed frame, decodes its body with
 * DynamicIpList, StaticIpList or AnotherUse according to the header code, and passes the result to
 * the handler as a Message whose what value marks the event. Outgoing frames from login, use-info,
 * requestUseIp and send_ping all go through tcp_send on the same channel, and a failed or empty
 * read closes the channel and ends the loop.
 */
package com.beldanix.haionvietnam.core;

import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements Runnable so the connect, login and receive loop all run on whichever thread calls
 * run. Results reach the caller as messages on m_eventHandler, plus a few status lines written
 * through VpnStatus.logWarning.
 */
public class ManagerClient implements Runnable {

    /**
     * Joined with server in run. Because it is a non-final static, a change affects every later
     * connection made by any instance.
     */
    public static int manager_port = 10010;
    /**
     * Header codes carried in the second 4-byte field of every frame. The switch in
     * tcp_recv_process compares received codes against these values, and a code with no case there
     * is read in full and then dropped.
     */
    public static final int SOCK_SEND_LOGIN = 1;
    public static final int SOCK_RECV_LOGIN_OK = 7;
    public static final int SOCK_RECV_LOGIN_FAIL = 8;
    public static final int SOCK_SEND_GET_USE_INFO = 2;
    public static final int SOCK_RECV_IP_LIST_INIT = 10;
    public static final int SOCK_RECV_IP_LIST_RELOAD = 11;
    public static final int SOCK_SEND_USE_IP = 3;
    public static final int SOCK_RECV_IP_APPLY_SUCCESS = 12;
    public static final int SOCK_RECV_IP_APPLY_FAIL = 13;
    public static final int SOCK_RECV_IP_ANOTHER_USE = 14;
    public static final int SOCK_SEND_USE_INFO_RELOAD = 4;
    public static final int SOCK_SEND_CHECK_IP = 5;
    public static final int SOCK_SEND_UNCHECK_IP = 6;
    public static final int SOCK_RECV_DISABLE_IP = 15;
    public static final int SOCK_RECV_ENABLE_IP = 16;
    public static final int SOCK_RECV_OTHER_CHECK = 17;
    public static final int SOCK_RECV_OTHER_UNCHECK = 18;
    public static final int SOCK_RECV_CHANGED_MULTI = 19;
    public static final int SOCK_RECV_CLIENT_FULL = 20;
    public static final int SOCK_RECV_DYNAMIC_CLOSE = 21;
    public static final int SOCK_RECV_DISCONNECT = 22;
    public static final int SOCK_RECV_DYNAMIC_FAIL = 23;
    public static final int SOCK_SEND_NOTIFY_IP_LIST = 24;
    public static final int SOCK_RECV_NOTIFY_IP_LIST = 25;
    public static final int SOCK_SEND_SET_NOTIFY_IP = 26;
    public static final int SOCK_SEND_MEMO_LIST = 27;
    public static final int SOCK_RECV_MEMO_LIST = 28;
    public static final int SOCK_SEND_SET_MEMO = 29;
    public static final int SOCK_RECV_DYNAMIC_EXPIRE = 9;
    public static final int SOCK_SEND_DYNAMIC_RELOAD = 30;
    public static final int SOCK_RECV_DYNAMIC_RELOAD = 31;
    public static final int SOCK_SEND_PING = 100;
    /**
     * Host name or address handed to InetSocketAddress in run.
     */
    private String server;

    /**
     * Opened in run and closed in its finally block. It watches the single channel, first for
     * connect completion and then for reads.
     */
    private Selector selector;
    /**
     * Null until run starts. tcp_send checks it for null and for a finished connection, so a send
     * made before the connect completes returns -1.
     */
    private SocketChannel client_sock_channel;
    /**
     * Receives each decoded event as a Message. The what values used in this class are: 1 login ok
     * with local address, 2 initial or dynamic list, 3 session ended or never connected, 4 error
     * text, 5 remaining value, 6 applied IP, 7 apply failure, 8 IP used elsewhere, 9 disabled IP,
     * 10 enabled IP, 11 reloaded list.
     */
    public OpenVPNService.ManageClientMessageHandler m_eventHandler;

    /**
     * Upper bound on the length prefix. tcp_recv_process ends the connection for any prefix at or
     * above it, which also bounds the size of the body array it allocates.
     */
    public static long MAX_PACKET_LEN = 5192000L;
    private static int MAX_THREAD_POOL = 5;
    private String myip_id;
    private String password;
    private String tunnel_ip;
    /**
     * Compared case-insensitively with "lite" in run to set the login's lite flag, and read only
     * when service_type is "dynamic".
     */
    private String dynamic_product_type;
    private String dynamic_product;
    /**
     * Chooses the login's dynamic flag and whether list bodies are parsed as DynamicIpList or
     * StaticIpList records. It must be non-null, because equalsIgnoreCase is called on it.
     */
    private String service_type;
    private static ByteBuffer lenBuffer = ByteBuffer.allocate(4);
    private static ByteBuffer sockBuffer = ByteBuffer.allocate(1024);

    /**
     * Only stores the arguments; nothing connects until run executes. tunnel_ip must be text that
     * Util.ip2long accepts, since run converts it for the login record.
     */
    public ManagerClient(OpenVPNService.ManageClientMessageHandler handler, String id, String password, String service_type, String dynamic_product_type, String dynamic_product, String server, String tunnel_ip) {
        this.m_eventHandler = handler;
        this.myip_id = id;
        this.password = password;
        this.service_type = service_type;
        this.server = server;
        this.dynamic_product_type = dynamic_product_type;
        this.dynamic_product = dynamic_product;
        this.tunnel_ip = tunnel_ip;
    }

    /**
     * Frames and writes one message. total_len is the combined byte count of packet and body, and
     * 4 more bytes are added for the prefix. It returns the bytes written including the prefix. It
     * returns -1 when the channel is missing or unconnected or a write reports end of stream, and
     * the count so far when an IOException is caught. Example: a bare PacketHeader gives total_len
     * 8, so 12 bytes go out with 12 as the prefix.
     */
    public int tcp_send(int total_len, ByteBuffer packet, ByteBuffer body) {
        if (client_sock_channel != null && client_sock_channel.isConnected()) {
            ByteBuffer sendBuffer;
            int sended_len = 0;
            try {
                // Sized exactly for prefix plus payload, so total_len must be at least the bytes
                // in packet and body, otherwise put throws BufferOverflowException.
                sendBuffer = ByteBuffer.allocateDirect(total_len + 4);
                // Little-endian, so the prefix uses the same byte order as the integers
                // PacketHeader and LoginInfo write.
                sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
                sendBuffer.clear();
                // the length prefix counts itself
                sendBuffer.putInt(total_len + 4);
                // Rewinding makes each source copy from its start. Buffers from getByteBuffer
                // leave their position at the end after filling, so without this nothing would be
                // copied.
                packet.rewind();
                sendBuffer.put(packet);

                if (body != null) {
                    body.rewind();
                    sendBuffer.put(body);
                }

                // Moves back to the prefix so the whole buffer is sent from its first byte.
                sendBuffer.rewind();
                int write_len = 0;
                // A non-blocking channel may accept only part of the buffer per call, so this
                // loops until nothing remains. A write of 0 simply repeats.
                while (sendBuffer.hasRemaining()) {
                    write_len = client_sock_channel.write(sendBuffer);
                    if (write_len < 0)
                        return -1;
                    sended_len += write_len;
                }
                // write_len holds only the size of the last write, not the total in sended_len.
                Log.d("shong", "packet sended!! : " + write_len);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return sended_len;
        }

        return -1;
    }

    /**
     * Reads exactly one frame and acts on it, called from run each time the selector reports the
     * channel readable. It returns the frame length minus the 4-byte prefix. It returns -1 on end
     * of stream, an IOException or a prefix outside the allowed range. A prefix of exactly 4
     * returns 0, which run treats the same as a failure.
     */
    public int tcp_recv_process() {
        long packet_len = 0;
        try {
            // Each read loop here spins on the non-blocking channel until its fixed-size buffer
            // fills. A read of 0 just repeats, so one call keeps the thread until the rest of the
            // frame has arrived.
            byte[] packet_bytes = new byte[4];
            ByteBuffer packet_buffer = ByteBuffer.wrap(packet_bytes);
            packet_buffer.clear();

            while (packet_buffer.hasRemaining()) {
                int read_len = client_sock_channel.read(packet_buffer);
                if (read_len < 0) {
                    return -1;
                }
            }

            // Decoded by Util.to_int. The value is the full frame size, including these 4 bytes.
            packet_len = Util.to_int(packet_bytes, 0, 4);
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }

        // Frame layout: a 4-byte length that counts itself, then a 4-byte header code, a 4-byte
        // record count and the body. A length below 4 or at or above MAX_PACKET_LEN reads nothing
        // further and ends the connection.
        if (packet_len < 4 || packet_len >= MAX_PACKET_LEN)
            return -1;
        if (packet_len >= 4 && packet_len < MAX_PACKET_LEN) {
            // From here packet_len counts the header, count and body bytes. Example: a prefix of
            // 48 leaves 44, and the body then holds 44 - 8 = 36 bytes.
            packet_len = packet_len - 4;
            try {
                byte[] header_bytes = new byte[4];
                ByteBuffer header_buffer = ByteBuffer.wrap(header_bytes);
                header_buffer.clear();
                while (header_buffer.hasRemaining()) {
                    int read_len = client_sock_channel.read(header_buffer);
                    if (read_len < 0)
                        return -1;
                }
                int header = Util.to_int(header_bytes, 0, 4);

                byte[] body_count_bytes = new byte[4];
                ByteBuffer body_count_buffer = ByteBuffer.wrap(body_count_bytes);
                body_count_buffer.clear();
                while (body_count_buffer.hasRemaining()) {
                    int read_len = client_sock_channel.read(body_count_buffer);
                    if (read_len < 0)
                        return -1;
                }
                // The record count the server claims. The list loops below also stop at the end of
                // the body, and a trailing partial record is copied with zero padding by
                // Arrays.copyOfRange.
                long body_count = Util.to_int(body_count_bytes, 0, 4);

                byte[] body_bytes = null;
                // The body is read only when the frame holds more than the 8 header and count
                // bytes. Otherwise body_bytes stays null, and each branch that decodes a body
                // checks for that first.
                if (packet_len - 8 > 0) {
                    // The int cast stays in range because packet_len is below MAX_PACKET_LEN.
                    body_bytes = new byte[(int) (packet_len - 8)];
                    ByteBuffer body_buffer = ByteBuffer.wrap(body_bytes);
                    body_buffer.clear();

                    while (body_buffer.hasRemaining()) {
                        int read_len = client_sock_channel.read(body_buffer);
                        if (read_len < 0)
                            return -1;
                    }
                }

                // Codes with no case, and cases with an empty block, consume the frame and do
                // nothing else. The return value is the same either way.
                switch (header) {
                    case SOCK_RECV_LOGIN_OK:
                        String address = (client_sock_channel.socket().getLocalAddress().toString() + ":" + client_sock_channel.socket().getLocalPort()).replaceAll("/", "");
                        Message connected = Message.obtain();
                        connected.what = 1;
                        connected.obj = address;
                        m_eventHandler.sendMessage(connected);
                        // Right after a successful login the client asks for its use info. The
                        // request has no body and a count of 0.
                        PacketHeader use_info_header = new PacketHeader(SOCK_SEND_GET_USE_INFO, 0);
                        tcp_send(use_info_header.getSize(), use_info_header.getByteBuffer(), null);
                        break;
                    case SOCK_RECV_LOGIN_FAIL:
                        Message msg = Message.obtain();
                        msg.what = 4;
                        msg.obj = "세션관리 서버에 로그인하지 못했습니다.";
                        m_eventHandler.sendMessage(msg);
                        break;
                    case SOCK_RECV_IP_LIST_INIT:
                        Log.d("shong", "tcp recv : SOCK_RECV_IP_LIST_INIT : " + body_count);
                        ArrayList mylist = new ArrayList();
                        if (body_bytes != null) {
                            // service_type decides the record layout: "dynamic" gives 40-byte
                            // DynamicIpList records, and any other value gives 272-byte
                            // StaticIpList records.
                            if (service_type.equalsIgnoreCase("dynamic")) {
                                // Stops at body_count or at the body's end. Example: an 80-byte
                                // body with body_count 3 yields two records, because at i = 2 the
                                // offset 80 is not below 80.
                                for (int i = 0; i < body_count && i * DynamicIpList.size < body_bytes.length; i++) {
                                    DynamicIpList use_info = new DynamicIpList(Arrays.copyOfRange(body_bytes, i * DynamicIpList.size, (i + 1) * DynamicIpList.size));
                                    HashMap iplist = new HashMap();
                                    iplist.put("list_name", use_info.getList_name());
                                    iplist.put("naver", use_info.getNaver());
                                    iplist.put("ip", use_info.getIp());
                                    mylist.add(iplist);
                                }
                            } else {
                                // Record i covers bytes i*272 up to (i+1)*272. A 272-byte body
                                // with body_count 1 produces one map.
                                for (int i = 0; i < body_count && i * StaticIpList.size < body_bytes.length; i++) {
                                    StaticIpList use_info = new StaticIpList(Arrays.copyOfRange(body_bytes, i * StaticIpList.size, (i + 1) * StaticIpList.size));
                                    HashMap iplist = new HashMap();
                                    iplist.put("ip", use_info.getIp());
                                    iplist.put("idnum", use_info.getIdnum());
                                    iplist.put("status", use_info.getStatus());
                                    iplist.put("remain_day", use_info.getRemain_day());
                                    iplist.put("computer", use_info.getComputer());
                                    mylist.add(iplist);

                                    Log.d("shong", "list name : " + use_info.getIp() + " / " + use_info.getIdnum() + " / " + use_info.getStatus() + " / " + use_info.getComputer());
                                }
                            }
                        }
                        // Sent even when nothing was parsed, so a frame without a body delivers an
                        // empty list.
                        Message ip_list_init = Message.obtain();
                        ip_list_init.what = 2;
                        ip_list_init.obj = mylist;
                        m_eventHandler.sendMessage(ip_list_init);
                        break;
                    // Always parsed as DynamicIpList records whatever service_type is, and
                    // reported with the same what value 2 as the initial list.
                    case SOCK_RECV_DYNAMIC_RELOAD:
                        Log.d("shong", "tcp recv : SOCK_RECV_DYNAMIC_RELOAD : " + body_count);
                        ArrayList mylistr = new ArrayList();
                        if (body_bytes != null) {
                            for (int i = 0; i < body_count && i * DynamicIpList.size < body_bytes.length; i++) {
                                DynamicIpList use_info = new DynamicIpList(Arrays.copyOfRange(body_bytes, i * DynamicIpList.size, (i + 1) * DynamicIpList.size));
                                HashMap iplist = new HashMap();
                                iplist.put("list_name", use_info.getList_name());
                                iplist.put("naver", use_info.getNaver());
                                iplist.put("ip", use_info.getIp());
                                mylistr.add(iplist);
                            }
                        }

                        Message ip_list_init_r = Message.obtain();
                        ip_list_init_r.what = 2;
                        ip_list_init_r.obj = mylistr;
                        m_eventHandler.sendMessage(ip_list_init_r);
                        break;
                    // Parsed the same way as the initial list, but reported with what value 11.
                    case SOCK_RECV_IP_LIST_RELOAD:
                        Log.d("shong", "tcp recv : SOCK_RECV_IP_LIST_RELOAD : " + body_count);
                        ArrayList ip_list_reload = new ArrayList();
                        if (body_bytes != null) {
                            if (service_type.equalsIgnoreCase("dynamic")) {
                                for (int i = 0; i < body_count && i * DynamicIpList.size < body_bytes.length; i++) {
                                    DynamicIpList use_info = new DynamicIpList(Arrays.copyOfRange(body_bytes, i * DynamicIpList.size, (i + 1) * DynamicIpList.size));
                                    HashMap iplist = new HashMap();
                                    iplist.put("list_name", use_info.getList_name());
                                    iplist.put("naver", use_info.getNaver());
                                    iplist.put("ip", use_info.getIp());
                                    ip_list_reload.add(iplist);
                                }
                            } else {
                                for (int i = 0; i < body_count && i * StaticIpList.size < body_bytes.length; i++) {
                                    StaticIpList use_info = new StaticIpList(Arrays.copyOfRange(body_bytes, i * StaticIpList.size, (i + 1) * StaticIpList.size));
                                    HashMap iplist = new HashMap();
                                    iplist.put("ip", use_info.getIp());
                                    iplist.put("idnum", use_info.getIdnum());
                                    iplist.put("status", use_info.getStatus());
                                    iplist.put("remain_day", use_info.getRemain_day());
                                    iplist.put("computer", use_info.getComputer());
                                    ip_list_reload.add(iplist);
                                }
                            }
                        }
                        Message ip_reload = Message.obtain();
                        ip_reload.what = 11;
                        ip_reload.obj = ip_list_reload;
                        m_eventHandler.sendMessage(ip_reload);
                        break;
                    // The body is decoded by AnotherUse. The IP goes through Util.long2ip both for
                    // the handler map and for the status log line.
                    case SOCK_RECV_IP_ANOTHER_USE:
                        Log.d("shong", "tcp recv : SOCK_RECV_IP_ANOTHER_USE : " + body_count);
                        if (body_bytes != null) {
                            AnotherUse anotherUse = new AnotherUse(body_bytes);
                            HashMap another_use = new HashMap();
                            another_use.put("ip", Util.long2ip(anotherUse.getIp()));
                            another_use.put("computer", anotherUse.getComputer());
                            Message ip_another_use = Message.obtain();
                            ip_another_use.what = 8;
                            ip_another_use.obj = another_use;
                            m_eventHandler.sendMessage(ip_another_use);
                            VpnStatus.logWarning(Util.long2ip(anotherUse.getIp()) + "는 " + anotherUse.getComputer() + "가 사용중");
                        }
                        break;
                    case SOCK_RECV_IP_APPLY_SUCCESS:
                        Log.d("shong", "tcp recv : SOCK_RECV_IP_APPLY_SUCCESS : " + body_count);
                        String apply_use_ip = "";
                        if (body_bytes != null) {
                            // The first 4 body bytes hold the applied IP. A frame with no body
                            // sends nothing to the handler.
                            apply_use_ip = Util.long2ip(Util.to_number(body_bytes, 0, 4));
                            Log.d("shong", "SUCCESS USE IP : " + apply_use_ip);
                            Message use_ip = Message.obtain();
                            use_ip.what = 6;
                            use_ip.obj = apply_use_ip;
                            m_eventHandler.sendMessage(use_ip);
                            VpnStatus.logWarning(apply_use_ip + "로 아이피 변경");
                        }
                        break;
                    // These codes, including send-side ones, match a case but cause no action.
                    case SOCK_SEND_NOTIFY_IP_LIST:
                        break;
                    case SOCK_RECV_NOTIFY_IP_LIST:
                        break;
                    case SOCK_SEND_SET_NOTIFY_IP:
                        break;
                    case SOCK_SEND_MEMO_LIST:
                        break;
                    case SOCK_RECV_MEMO_LIST:
                        break;
                    case SOCK_SEND_SET_MEMO:
                        break;
                    // Reported with what value 7 and fixed text, and any body is ignored.
                    case SOCK_RECV_IP_APPLY_FAIL:
                        Log.d("shong", "tcp recv : SOCK_RECV_IP_APPLY_SUCCESS : " + body_count);
                        Message msg_req_ip = Message.obtain();
                        msg_req_ip.what = 7;
                        msg_req_ip.obj = "아이피 변경에 실패하였습니다.";
                        m_eventHandler.sendMessage(msg_req_ip);
                        VpnStatus.logWarning("아이피 변경 실패");
                        break;
                    case SOCK_RECV_DYNAMIC_EXPIRE:
                        Log.d("shong", "tcp recv : SOCK_RECV_DYNAMIC_EXPIRE");
                        if (body_bytes != null) {
                            ByteBuffer bb = ByteBuffer.wrap(body_bytes);
                            // ByteBuffer.wrap defaults to big-endian, so the remaining value is
                            // read as a big-endian 8-byte long. The body needs at least 8 bytes.
                            long remainValue = bb.getLong();
                            Message remain = Message.obtain();
                            remain.what = 5;
                            remain.obj = new Long(remainValue);
                            m_eventHandler.sendMessage(remain);
                        }
                        break;
                    case SOCK_RECV_ENABLE_IP:
                        Log.d("shong", "tcp recv : SOCK_RECV_ENABLE_IP : " + body_count);
                        if (body_bytes != null) {
                            // The 4-byte IP at the start of the body is passed as text from
                            // Util.long2ip.
                            long ip = Util.to_number(body_bytes, 0, 4);
                            Message active_enable = Message.obtain();
                            active_enable.what = 10;
                            active_enable.obj = Util.long2ip(ip);
                            m_eventHandler.sendMessage(active_enable);
                        }
                        break;
                    // This case and the next two report text with what value 4, as a login failure
                    // does. The connection stays open, and the loop ends only when a later read
                    // fails.
                    case SOCK_RECV_DYNAMIC_FAIL:
                        Message msg_dynamic_fail = Message.obtain();
                        msg_dynamic_fail.what = 4;
                        msg_dynamic_fail.obj = "다른 곳에서 로그인되어 있습니다.";
                        m_eventHandler.sendMessage(msg_dynamic_fail);
                        break;
                    case SOCK_RECV_DYNAMIC_CLOSE:
                        Message msg_dynamic_close = Message.obtain();
                        msg_dynamic_close.what = 4;
                        // The text includes the dynamic_product given to the constructor.
                        msg_dynamic_close.obj = dynamic_product + " 유동IP 상품은 만료되었습니다.";
                        m_eventHandler.sendMessage(msg_dynamic_close);
                        break;
                    case SOCK_RECV_DISCONNECT:
                        Log.d("shong", "tcp recv : SOCK_RECV_DISCONNECT : " + body_count);
                        Message daemon_disconnect = Message.obtain();
                        daemon_disconnect.what = 4;
                        daemon_disconnect.obj = "서버에서 연결을 끊었습니다.";
                        m_eventHandler.sendMessage(daemon_disconnect);
                        break;
                    // Decoded the same way as the in-use case, but reported as what value 9 and
                    // without a status log line.
                    case SOCK_RECV_DISABLE_IP:
                        Log.d("shong", "tcp recv : SOCK_RECV_DISABLE_IP : " + body_count);
                        if (body_bytes != null) {
                            AnotherUse anotherUse = new AnotherUse(body_bytes);
                            HashMap another_use = new HashMap();
                            another_use.put("ip", Util.long2ip(anotherUse.getIp()));
                            another_use.put("computer", anotherUse.getComputer());
                            Message disable_ip = Message.obtain();
                            disable_ip.what = 9;
                            disable_ip.obj = another_use;
                            m_eventHandler.sendMessage(disable_ip);
                        }
                        break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return -1;
            }
        }
        // In int range because packet_len is below MAX_PACKET_LEN.
        return (int) packet_len;
    }

    /**
     * Asks the server to use the given IP. The frame is a header with count 1, then the IP as a
     * 4-byte little-endian int, so the payload is 12 bytes and the frame 16. The cast keeps only
     * the low 32 bits of the long.
     */
    public void requestUseIp(long ip) {
        PacketHeader header = new PacketHeader(SOCK_SEND_USE_IP, 1);
        ByteBuffer data = ByteBuffer.allocateDirect(4);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.clear();
        data.putInt((int)ip);
        data.rewind();

        try {
            tcp_send(header.getSize() + 4, header.getByteBuffer(), data);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a bare header with code 100 and count 0, which is 12 bytes on the wire with the
     * prefix.
     */
    public void send_ping() {
        PacketHeader header = new PacketHeader(SOCK_SEND_PING, 0);
        try {
            tcp_send(header.getSize(), header.getByteBuffer(), null);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        boolean stop_process = false;
        boolean connect_success = false;
        try {
            selector = Selector.open();
            client_sock_channel = SocketChannel.open();
            client_sock_channel.configureBlocking(false);
            InetSocketAddress address = new InetSocketAddress(server, manager_port);
            client_sock_channel.connect(address);
            // Only connect interest at first. Read interest replaces it after finishConnect
            // succeeds.
            client_sock_channel.register(selector, SelectionKey.OP_CONNECT);

            // An interrupt wakes a blocked select, so this check runs again before the next wait.
            while (!Thread.currentThread().isInterrupted()) {
                if (stop_process) {
                    Log.d("shong", "stop_process");
                    break;
                }

                selector.select();
                Iterator it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey selKey = (SelectionKey) it.next();
                    // Removing the key from the selected set is needed. Otherwise it would stay
                    // there and be handled again on the next pass.
                    it.remove();
                    if (selKey.isValid() && selKey.isConnectable()) {
                        // finishConnect returns false while the connect is still pending. The key
                        // then stays registered for connect and is tried again on the next event.
                        if (client_sock_channel.finishConnect()) {
                            connect_success = true;
                            Log.d("shong", "manage client connected");
                            // Registering the same channel with the same selector again replaces
                            // its interest set with read only.
                            client_sock_channel.register(selector, SelectionKey.OP_READ);

                            // Count 1 plus a 564-byte LoginInfo body gives a 572-byte payload and
                            // a 576-byte frame.
                            PacketHeader header = new PacketHeader(SOCK_SEND_LOGIN, 1);
                            int is_dynamic = 0;
                            int is_dynamic_lite = 0;
                            String product = "";
                            if (service_type.equalsIgnoreCase("dynamic")) {
                                product = dynamic_product;
                                is_dynamic = 1;
                                if (dynamic_product_type.equalsIgnoreCase("lite")) {
                                    is_dynamic_lite = 1;
                                }
                            }
                            String computer_name = Build.DEVICE;
                            if (computer_name == null || computer_name.isEmpty()) {
                                computer_name = "android";
                            }
                            // The tunnel_ip text is converted by Util.ip2long and cast to int for
                            // the 4-byte field. is_pptp and hidden_naver are sent as 0.
                            LoginInfo login = new LoginInfo(myip_id, (int) Util.ip2long(tunnel_ip), computer_name, 0, is_dynamic, is_dynamic_lite, 0, product);
                            tcp_send(header.getSize() + login.getSize(), header.getByteBuffer(), login.getByteBuffer());
                        }
                    } else if (selKey.isValid() && selKey.isReadable()) {
                        int recv_len = tcp_recv_process();
                        Log.d("shong", "tcp_recv_process : " + recv_len);
                        // Zero counts as failure too, so a frame whose prefix is exactly 4 ends
                        // the session.
                        if (recv_len <= 0) {
                            //tcp 소켓 닫기
                            client_sock_channel.socket().close();
                            client_sock_channel.close();
                            // Makes the outer loop exit and tells the finally block to post what
                            // value 3.
                            stop_process = true;
                            break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Repeats the close done after a failed read. Closing an already closed socket or
            // channel has no effect.
            if (client_sock_channel != null) {
                try {
                    Log.d("shong", "socket 종료");
                    client_sock_channel.socket().close();
                    client_sock_channel.close();
                    // If an IOException ends the loop after a successful connect, both flags skip
                    // this, and no message is posted.
                    if (stop_process || !connect_success) {
                        Message failed = Message.obtain();
                        failed.what = 3;
                        m_eventHandler.sendMessage(failed);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Log.d("shong", "thread 종료");
    }

    /**
     * Fixed 8-byte header: code then count, both little-endian ints. getByteBuffer leaves the
     * position at the end, and tcp_send rewinds it before copying.
     */
    public static class PacketHeader {
        private int header;
        private int count;
        private int total_length = 8;

        public PacketHeader(int header, int count) {
            this.header = header;
            this.count = count;
        }

        public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
            ByteBuffer data = ByteBuffer.allocateDirect(getSize());
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.putInt(header);
            data.putInt(count);

            return data;
        }

        public int getSize() {
            return total_length;
        }
    }

    /**
     * Fixed 564-byte login record: id in 256 bytes, tunnel IP int, device name in 256 bytes, four
     * int flags, and product in 32 bytes. Strings are MS949-encoded and zero-padded to fill their
     * slot.
     */
    public static class LoginInfo {
        private String id = "";
        private int tunnel_ip = 0;
        private String computer = "";
        private int is_pptp = 0;
        private int is_dynamic = 0;
        private int is_dynamic_lite = 0;
        private int hidden_naver = 0;
        private String dynamic_product = "";
        private int total_length = 256 + 4 + 256 + 4 + 4 + 4 + 4 + 32;

        public LoginInfo(String id, int tunnel_ip, String computer, int is_pptp, int is_dynamic, int is_dynamic_lite, int hidden_naver, String dynamic_product) {
            this.id = id;
            this.tunnel_ip = tunnel_ip;
            this.computer = computer;
            // A null or empty name falls back to "android", the same fallback run applies before
            // building this.
            if (computer == null || computer.isEmpty()) {
                this.computer = "android";
            }
            this.is_pptp = is_pptp;
            this.is_dynamic = is_dynamic;
            this.is_dynamic_lite = is_dynamic_lite;
            this.hidden_naver = hidden_naver;
            this.dynamic_product = dynamic_product;
        }

        public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
            ByteBuffer data = ByteBuffer.allocateDirect(getSize());
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.clear();
            // Each string's MS949 length must not exceed its slot, since the padding size is the
            // slot minus that length. Example: an id of 6 bytes gets 250 zero bytes.
            data.put(id.getBytes("MS949"));
            byte[] byte_padding = new byte[256 - id.getBytes("MS949").length];
            data.put(byte_padding);
            data.putInt(tunnel_ip);
            data.put(computer.getBytes("MS949"));
            byte_padding = new byte[256 - computer.getBytes("MS949").length];
            data.put(byte_padding);
            data.putInt(is_pptp);
            data.putInt(is_dynamic);
            data.putInt(is_dynamic_lite);
            data.putInt(hidden_naver);
            data.put(dynamic_product.getBytes("MS949"));
            byte_padding = new byte[32 - dynamic_product.getBytes("MS949").length];
            data.put(byte_padding);
            return data;
        }

        public int getSize() {
            return total_length;
        }
    }

    /**
     * Decodes one 40-byte record: a 32-byte name, a 1-byte field, 3 bytes skipped, then a 4-byte
     * IP at offset 36.
     */
    public static class DynamicIpList {
        private String naver;
        private long ip;
        private String list_name;
        /**
         * Record stride used by tcp_recv_process to slice list bodies.
         */
        public static final int size = 32 + 1 + 3 + 4;

        public DynamicIpList(byte[] buffer) {
            list_name = Util.to_string(buffer, 0, 32, "MS949");
            naver = Util.to_string(buffer, 32, 1, "MS949");
            ip = Util.to_number(buffer, 36, 4);
        }

        /**
         * Returns "" instead of null, so the map never gets a null for this key.
         */
        public String getList_name() {
            return list_name == null ? "" : list_name;
        }

        public String getNaver() {
            return naver == null ? "" : naver;
        }

        public long getIp() {
            return ip;
        }
    }

    /**
     * Decodes one 272-byte record. It reads the IP with to_number, the next three ints with to_int
     * at offsets 4, 8 and 12, and a 256-byte MS949 name from offset 16.
     */
    public static class StaticIpList {
        private long ip;
        private long idnum;
        private long status;
        private long remain_day;
        private String computer;
        public static final int size = (256 + 4 + 4 + 4 + 4);

        public StaticIpList(byte[] buffer) {
            ip = Util.to_number(buffer, 0, 4);
            idnum = Util.to_int(buffer, 4, 4);
            status = Util.to_int(buffer, 8, 4);
            remain_day = Util.to_int(buffer, 12, 4);
            computer = Util.to_string(buffer, 16, 256, "MS949");
        }

        public long getIp() {
            return ip;
        }

        public long getIdnum() {
            return idnum;
        }

        public long getStatus() {
            return status;
        }

        public long getRemain_day() {
            return remain_day;
        }

        public String getComputer() {
            return computer == null ? "" : computer;
        }
    }

    /**
     * Decodes a body holding an IP at offset 0, a name length at offset 4 and the name from offset
     * 8.
     */
    public static class AnotherUse {
        private long ip;
        private String computer;

        public AnotherUse(byte[] buffer) {
            ip = Util.to_number(buffer, 0, 4);
            int clilen = Util.to_int(buffer, 4, 4);
            // Clamps the claimed length to at least 0 and at most the bytes after offset 8.
            // Example: a 20-byte body claiming 50 reads 12 bytes, and a negative length reads
            // none.
            clilen = Math.max(0, Math.min(clilen, buffer.length - 8));
            computer = Util.to_string(buffer, 8, clilen, "MS949");
        }

        public long getIp() {
            return ip;
        }

        public String getComputer() {
            return computer;
        }
    }
}
