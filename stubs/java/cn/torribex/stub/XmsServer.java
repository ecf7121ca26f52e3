// Stand-in for the product's Xms server (which cannot be had), for running and testing the app here.
// One TCP port; each HTTP/1.0 POST carries one request packet and is answered by one packet, as the
// client's builder/ and parser/ classes lay them out. Accounts come from a data file (stubs/accounts.txt);
// sessions, pushes and friend lists live in memory. Run: java cn.torribex.stub.XmsServer <port|0> <accounts file>
package cn.torribex.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class XmsServer {
    static final int GEN_RESP = 0x1000, LOGIN_RESP = 0x1001, POLL_RESP = 0x1003, BIND_RESP = 0x1006,
            FORCE_EXIT = 0x100D, ERROR_PROTOCOL = 0x1100, BUDDIES_RESP = 0x1063;
    static final int HRC_OK = 0, HRC_ERR_AUTH = 2;
    static final int STATUS_ONLINE = 1, STATUS_OFFLINE = 0, NOT_VERIFIED = 65535;
    static final int SID_LEN = 36;
    static final int DEFAULT_HOLD = 30, BIND_VALUE = 300;

    static final class Account {
        final String name, password, id, nick, gender;
        String signature;
        final Set<String> friends = new LinkedHashSet<>();
        final List<Integer> received = new ArrayList<>();

        Account(String[] f) {
            name = f[0];
            password = f[1];
            id = f[2];
            nick = f[3];
            signature = f[4];
            gender = f[5];
            for (String w : f[6].split(",")) {
                if (!w.isBlank()) {
                    friends.add(w.trim());
                }
            }
        }
    }

    static final class Push {
        final int cmd;
        final long transId;
        final byte[] body;
        boolean sent;

        Push(int cmd, long transId, byte[] body) {
            this.cmd = cmd;
            this.transId = transId;
            this.body = body;
        }
    }

    static final class Session {
        final String id;
        final Account account;
        final ArrayDeque<Push> queue = new ArrayDeque<>();
        int holdSeconds = DEFAULT_HOLD;
        int pollGen;
        boolean ended;

        Session(String id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    /** One request packet: the header fields and a reader over the body. */
    static final class Request {
        int cmd;
        String sessionId;
        long transId;
        Codec.In body;
    }

    /** One reply packet; a null reply closes the connection without answering. */
    static final class Reply {
        final int cmd;
        final long transId;
        final byte[] body;

        Reply(int cmd, long transId, byte[] body) {
            this.cmd = cmd;
            this.transId = transId;
            this.body = body;
        }
    }

    private final Map<String, Account> byName = new LinkedHashMap<>();
    private final Map<String, Account> byId = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    // Push TransIDs start high so that they never meet the client's own small TransID counter.
    private final AtomicLong pushTransId = new AtomicLong(0x40000000L);
    private volatile boolean running;
    private ServerSocket server;

    public XmsServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = Arrays.copyOf(line.split("\\|", -1), 7);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i] == null ? "" : f[i].trim();
            }
            Account a = new Account(f);
            byName.put(a.name, a);
            byId.put(a.id, a);
        }
    }

    public static void main(String[] args) throws Exception {
        XmsServer s = new XmsServer(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"));
        System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread t = new Thread(this::acceptLoop, "xms-stub-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            close(s);
        }
        for (Session s : sessions.values()) {
            synchronized (s) {
                s.notifyAll();
            }
        }
    }

    /** Queues a push for every session of the account; returns how many sessions got it. */
    public int push(String weiboId, int cmd, byte[] body) {
        int n = 0;
        for (Session s : sessions.values()) {
            if (s.account.id.equals(weiboId)) {
                synchronized (s) {
                    s.queue.add(new Push(cmd, pushTransId.incrementAndGet(), body));
                    s.notifyAll();
                }
                n++;
            }
        }
        return n;
    }

    /** A body writer for push(). */
    public static Codec.Out body() {
        return new Codec.Out();
    }

    /** The commands that the account's sessions have sent, in order. */
    public List<Integer> received(String weiboId) {
        Account a = byId.get(weiboId);
        synchronized (a.received) {
            return new ArrayList<>(a.received);
        }
    }

    public boolean online(String weiboId) {
        for (Session s : sessions.values()) {
            if (s.account.id.equals(weiboId)) {
                return true;
            }
        }
        return false;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "xms-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("xms-stub: accept: " + e);
                }
            }
        }
    }

    /** Answers requests on one socket in order, keeping it open, as the client reuses it. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                byte[] packet = readHttp(in);
                if (packet == null) {
                    break;
                }
                Reply r = handle(parse(packet));
                if (r == null) {
                    break;
                }
                byte[] pdu = Codec.pdu(r.cmd, r.transId, r.body);
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + pdu.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(pdu);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            if (running) {
                System.err.println("xms-stub: connection: " + e);
            }
        } finally {
            sockets.remove(s);
        }
    }

    /** Reads one POST: header lines ended by CRLF, then Content-Length bytes. Null at end of stream. */
    private static byte[] readHttp(InputStream in) throws IOException {
        int length = -1;
        boolean first = true;
        while (true) {
            String line = readLine(in);
            if (line == null) {
                return null;
            }
            if (line.isEmpty()) {
                if (first) {
                    continue;
                }
                break;
            }
            first = false;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        if (length < 0) {
            throw new IOException("request without Content-Length");
        }
        return in.readNBytes(length);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int prev = -1;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            if (prev == '\r' && c == '\n') {
                byte[] d = b.toByteArray();
                return new String(d, 0, d.length - 1, StandardCharsets.ISO_8859_1);
            }
            b.write(c);
            prev = c;
        }
    }

    /** cmd u16, session id (no prefix, 36 bytes normally), TransID u32, PDULen u32, body. */
    private static Request parse(byte[] p) {
        int sidLen = SID_LEN;
        if (!fits(p, sidLen)) {
            sidLen = 0;
            while (sidLen + 10 <= p.length && !fits(p, sidLen)) {
                sidLen++;
            }
        }
        Request r = new Request();
        Codec.In in = new Codec.In(p, 0);
        r.cmd = in.u16();
        r.sessionId = new String(in.raw(sidLen), StandardCharsets.UTF_8);
        r.transId = in.u32();
        in.u32();
        r.body = in;
        return r;
    }

    private static boolean fits(byte[] p, int sidLen) {
        if (sidLen + 10 > p.length) {
            return false;
        }
        return new Codec.In(p, 6 + sidLen).u32() == p.length - 10 - sidLen;
    }

    private Reply handle(Request r) {
        if (r.cmd == 7) {
            return login(r);
        }
        Session s = sessions.get(r.sessionId);
        if (s == null) {
            System.err.println("xms-stub: cmd " + r.cmd + " with unknown session " + r.sessionId);
            return new Reply(ERROR_PROTOCOL, r.transId, new byte[0]);
        }
        synchronized (s.account.received) {
            s.account.received.add(r.cmd);
        }
        switch (r.cmd) {
        case 1:
        case 16:
            return reply(r, BIND_RESP, body().u8(HRC_OK).u16(BIND_VALUE));
        case 3:
        case 12:
            return poll(s, r);
        case 10:
            return logout(s, r);
        case 96:
            return favourites(s, r);
        case 4:
        case 32:
            return ok(r);
        default:
            System.err.println("xms-stub: unhandled cmd " + r.cmd + ", answered 0x1000");
            return ok(r);
        }
    }

    private static Reply reply(Request r, int cmd, Codec.Out body) {
        return new Reply(cmd, r.transId, body.bytes());
    }

    private static Reply ok(Request r) {
        return reply(r, GEN_RESP, body().u8(HRC_OK));
    }

    /** 7: LoginType u8, Imei s16, UserText s16, PassText s16 → 0x1001 {RespCode, RespTxt s16, UserWeiboId s8}. */
    private Reply login(Request r) {
        r.body.u8();
        r.body.s16();
        Account a = byName.get(r.body.s16());
        String pass = r.body.s16();
        if (a == null || !a.password.equals(pass)) {
            return reply(r, LOGIN_RESP, body().u8(HRC_ERR_AUTH).s16("").s8(""));
        }
        Session s = new Session(UUID.randomUUID().toString(), a);
        sessions.put(s.id, s);
        synchronized (a.received) {
            a.received.add(r.cmd);
        }
        return reply(r, LOGIN_RESP, body().u8(HRC_OK).s16(s.id).s8(a.id));
    }

    /**
     * 12 (empty) or 3 (AckTransId u32, POS u32, Len u16, Battery u8, Signal u8, TimeOut u16): drops the
     * push that the ack names, then answers the oldest queued push, or 0x1003 once the hold time passes.
     */
    private Reply poll(Session s, Request r) {
        synchronized (s) {
            if (r.cmd == 3) {
                long ack = r.body.u32();
                r.body.raw(8);
                s.holdSeconds = r.body.u16();
                s.queue.removeIf(p -> p.sent && p.transId == ack);
            }
            int gen = ++s.pollGen;
            s.notifyAll();
            long end = System.currentTimeMillis() + s.holdSeconds * 1000L;
            while (running && !s.ended && s.pollGen == gen && s.queue.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    s.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (!running) {
                return null;
            }
            Push p = s.queue.peek();
            if (p == null || s.ended || s.pollGen != gen) {
                return reply(r, POLL_RESP, body().u8(0));
            }
            p.sent = true;
            return new Reply(p.cmd, p.transId, p.body);
        }
    }

    private Reply logout(Session s, Request r) {
        sessions.remove(s.id);
        synchronized (s) {
            s.ended = true;
            s.notifyAll();
        }
        return ok(r);
    }

    /**
     * 96 → 0x1063: Count u16, per friend {FavoritesId u32, UserGlobalContactId u32, UserNick s16,
     * FavoritesNumber s16, UserSignature s16, UserAvatarId s16, UserWeiboId s8, UserStatus u8,
     * UserStatusText s16, UserVerifiedType u16}, GroupCount u16, RelationCount u16. The reply to 96
     * stores no groups (friends without one show under the client's default group), so both are 0.
     */
    private Reply favourites(Session s, Request r) {
        List<Account> friends = new ArrayList<>();
        for (String id : s.account.friends) {
            Account f = byId.get(id);
            if (f != null) {
                friends.add(f);
            }
        }
        Codec.Out b = body().u16(friends.size());
        for (Account f : friends) {
            b.u32(Long.parseLong(f.id)).u32(0).s16(f.nick).s16(f.name).s16(f.signature).s16("")
                    .s8(f.id).u8(online(f.id) ? STATUS_ONLINE : STATUS_OFFLINE).s16("").u16(NOT_VERIFIED);
        }
        return reply(r, BUDDIES_RESP, b.u16(0).u16(0));
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
