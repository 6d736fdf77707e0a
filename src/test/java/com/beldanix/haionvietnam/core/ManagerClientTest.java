/*
 * Tests ManagerClient's wire protocol by playing the session server on a loopback socket: the peer
 * reads the client's frames byte by byte and writes frames back. Every frame starts with a 12-byte
 * little-endian header of total length, code and record count, followed by the body. The messages
 * the client would pass to OpenVPNService's handler are caught in a queue instead. Each received
 * frame can then be checked as the what and obj it turns into.
 */
package com.beldanix.haionvietnam.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.os.Build;
import android.os.Message;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ManagerClient against a peer in this test that writes and reads its frames byte by byte.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerClientTest {
    /**
     * Filled from the client's thread and drained by the test with a timeout.
     */
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private ServerSocket listener;
    private Socket peer;
    private DataInputStream in;
    private ManagerClient client;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, and a backlog of one is enough for the single client.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // This field is static, so close() puts the port back to 10010 and later tests do not
        // connect to this closed listener.
        ManagerClient.manager_port = listener.getLocalPort();
        // Built but not created: the service is only needed as the outer instance of the inner
        // handler class.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).get();
        OpenVPNService.ManageClientMessageHandler handler = service.new ManageClientMessageHandler() {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Keeps a copy instead of queuing to a looper, so messages arrive without any
                // looper running.
                return messages.add(Message.obtain(msg));
            }
        };
        client = new ManagerClient(handler, "tester", "pw", "vietnam", "", "", "127.0.0.1", "10.8.0.6");
        // The client connects on its own thread, and accept blocks until it has connected.
        new Thread(client).start();
        peer = listener.accept();
        in = new DataInputStream(peer.getInputStream());
    }

    @After
    public void close() throws Exception {
        peer.close();
        listener.close();
        ManagerClient.manager_port = 10010;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The next frame from the client: its length, code, count and body. */
    private ByteBuffer readFrame(int expectedLength) throws Exception {
        // readFully waits until expectedLength bytes have arrived, and the length field must equal
        // that count, so a frame of any other size fails the test.
        byte[] frame = new byte[expectedLength];
        in.readFully(frame);
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(expectedLength, buffer.getInt(0));
        return buffer;
    }

    private void send(int code, int count, byte[] body) throws Exception {
        OutputStream out = peer.getOutputStream();
        // The length counts the header as well, so an empty body gives 12.
        out.write(le(12).putInt(12 + body.length).putInt(code).putInt(count).array());
        out.write(body);
        out.flush();
    }

    private Message next(int what) throws Exception {
        // poll returns null if nothing is queued within five seconds, and the test then fails on
        // message.what.
        Message message = messages.poll(5, TimeUnit.SECONDS);
        assertEquals(what, message.what);
        return message;
    }

    private static byte[] staticRecord(String ip, int idnum, int status, int remain, String computer) throws Exception {
        // Record layout: ip, idnum, status and remaining days as four little-endian ints, then the
        // MS949 name zero-padded to StaticIpList.size. A name longer than the rest of the record
        // overflows the buffer.
        ByteBuffer record = le(ManagerClient.StaticIpList.size).putInt((int) Util.ip2long(ip)).putInt(idnum).putInt(status).putInt(remain);
        return record.put(computer.getBytes("MS949")).array();
    }

    private static byte[] anotherUse(String ip, String computer) throws Exception {
        byte[] name = computer.getBytes("MS949");
        // Layout: ip, the name's length in bytes, then the name with no padding.
        return le(8 + name.length).putInt((int) Util.ip2long(ip)).putInt(name.length).put(name).array();
    }

    @Test
    public void loginBodyThenUseInfoIpRequestAndPing() throws Exception {
        // 576 = a 12-byte header + a 564-byte body. The body holds the id in 256 bytes at 0, the
        // local IP at 256, the device name in 256 bytes at 260, and 48 zero bytes from 516 to 564.
        ByteBuffer login = readFrame(576);
        assertEquals(ManagerClient.SOCK_SEND_LOGIN, login.getInt(4));
        assertEquals(1, login.getInt(8));
        byte[] body = Arrays.copyOfRange(login.array(), 12, 576);
        assertEquals("tester", Util.to_string(body, 0, 256, "MS949"));
        assertEquals(Util.ip2long("10.8.0.6"), Util.to_number(body, 256, 4));
        assertEquals(Build.DEVICE, Util.to_string(body, 260, 256, "MS949"));
        assertArrayEquals(new byte[16 + 32], Arrays.copyOfRange(body, 516, 564));

        send(ManagerClient.SOCK_RECV_LOGIN_OK, 0, new byte[0]);
        // LOGIN_OK becomes what 1, carrying the client's own address and port (the peer socket's
        // remote port). The client then asks for use info with an empty-body frame.
        assertEquals("127.0.0.1:" + peer.getPort(), next(1).obj);
        assertEquals(ManagerClient.SOCK_SEND_GET_USE_INFO, readFrame(12).getInt(4));

        client.requestUseIp(Util.ip2long("203.0.113.250"));
        // 16 = the 12-byte header + the 4-byte IP.
        ByteBuffer use = readFrame(16);
        assertEquals(ManagerClient.SOCK_SEND_USE_IP, use.getInt(4));
        assertEquals("203.0.113.250", Util.long2ip(Util.to_number(use.array(), 12, 4)));
        client.send_ping();
        assertEquals(ManagerClient.SOCK_SEND_PING, readFrame(12).getInt(4));
    }

    @Test
    public void eachReceivedFrameBecomesItsMessage() throws Exception {
        readFrame(576);
        byte[] two = new byte[2 * ManagerClient.StaticIpList.size];
        System.arraycopy(staticRecord("203.0.113.10", 101, 1, 30, "집 컴퓨터"), 0, two, 0, ManagerClient.StaticIpList.size);
        System.arraycopy(staticRecord("255.255.255.254", 102, 0, 0, ""), 0, two, ManagerClient.StaticIpList.size, ManagerClient.StaticIpList.size);
        send(ManagerClient.SOCK_RECV_IP_LIST_INIT, 2, two);
        // IP_LIST_INIT becomes what 2 with one map per record; numbers come back as Long values.
        List<Map> list = (List<Map>) next(2).obj;
        assertEquals(2, list.size());
        assertEquals(Util.ip2long("203.0.113.10"), list.get(0).get("ip"));
        assertEquals(101L, list.get(0).get("idnum"));
        assertEquals(1L, list.get(0).get("status"));
        assertEquals(30L, list.get(0).get("remain_day"));
        assertEquals("집 컴퓨터", list.get(0).get("computer"));
        assertEquals(0xFFFFFFFEL, list.get(1).get("ip"));
        // the count limits the records read
        send(ManagerClient.SOCK_RECV_IP_LIST_RELOAD, 1, two);
        // RELOAD turns into what 11 instead of 2.
        assertEquals(1, ((List) next(11).obj).size());

        // A dynamic record is 40 bytes: the list name in the first 32, a one-byte flag at 32, and
        // the IP at 36. DYNAMIC_RELOAD also comes out as what 2.
        byte[] dynamic = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).put("list".getBytes()).put(32, (byte) 'Y').putInt(36, (int) Util.ip2long("198.51.100.7")).array();
        send(ManagerClient.SOCK_RECV_DYNAMIC_RELOAD, 1, dynamic);
        Map record = (Map) ((List) next(2).obj).get(0);
        assertEquals("list", record.get("list_name"));
        assertEquals("Y", record.get("naver"));
        assertEquals(Util.ip2long("198.51.100.7"), record.get("ip"));

        send(ManagerClient.SOCK_RECV_IP_APPLY_SUCCESS, 1, le(4).putInt((int) Util.ip2long("203.0.113.10")).array());
        // Success gives the dotted IP as what 6. Failure gives what 7 with a fixed text.
        // Another-use and disable give what 8 and 9 with ip and computer. Enable gives what 10
        // with the IP.
        assertEquals("203.0.113.10", next(6).obj);
        send(ManagerClient.SOCK_RECV_IP_APPLY_FAIL, 0, new byte[0]);
        assertEquals("아이피 변경에 실패하였습니다.", next(7).obj);
        send(ManagerClient.SOCK_RECV_IP_ANOTHER_USE, 1, anotherUse("203.0.113.11", "office-pc"));
        Map another = (Map) next(8).obj;
        assertEquals("203.0.113.11", another.get("ip"));
        assertEquals("office-pc", another.get("computer"));
        send(ManagerClient.SOCK_RECV_DISABLE_IP, 1, anotherUse("203.0.113.12", "pc"));
        assertEquals("203.0.113.12", ((Map) next(9).obj).get("ip"));
        send(ManagerClient.SOCK_RECV_ENABLE_IP, 1, le(4).putInt((int) Util.ip2long("203.0.113.13")).array());
        assertEquals("203.0.113.13", next(10).obj);
        // Written in ByteBuffer's default big-endian order, unlike every other field here, and
        // still expected as 3600 under what 5.
        send(ManagerClient.SOCK_RECV_DYNAMIC_EXPIRE, 1, ByteBuffer.allocate(8).putLong(3600).array());
        assertEquals(3600L, next(5).obj);
        // LOGIN_FAIL and DISCONNECT share what 4 and differ only in their text.
        send(ManagerClient.SOCK_RECV_LOGIN_FAIL, 0, new byte[0]);
        assertEquals("세션관리 서버에 로그인하지 못했습니다.", next(4).obj);
        send(ManagerClient.SOCK_RECV_DISCONNECT, 0, new byte[0]);
        assertEquals("서버에서 연결을 끊었습니다.", next(4).obj);
        // Closing the peer socket ends the session, which arrives as what 3.
        peer.close();
        next(3);
    }

    @Test
    public void tooLongFrameEndsTheSession() throws Exception {
        readFrame(576);
        // A header claiming MAX_PACKET_LEN bytes ends the session without any body being sent.
        peer.getOutputStream().write(le(12).putInt((int) ManagerClient.MAX_PACKET_LEN).putInt(ManagerClient.SOCK_RECV_LOGIN_OK).putInt(0).array());
        next(3);
    }

    @Test
    public void tooShortFrameEndsTheSession() throws Exception {
        readFrame(576);
        // A length of 3 is smaller than the 12-byte header itself, and it is refused too.
        peer.getOutputStream().write(le(12).putInt(3).putInt(ManagerClient.SOCK_RECV_LOGIN_OK).putInt(0).array());
        next(3);
    }
}
