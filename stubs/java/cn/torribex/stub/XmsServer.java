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
import java.net.URLDecoder;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class XmsServer {
    static final int GEN_RESP = 0x1000, LOGIN_RESP = 0x1001, POLL_RESP = 0x1003, BIND_RESP = 0x1006,
            FORCE_EXIT = 0x100D, ERROR_PROTOCOL = 0x1100, BUDDIES_RESP = 0x1063;
    static final int MSG_SEND_RESP = 0x100C;
    static final int CONTACT_SYNC_RESP = 0x1005;
    static final int MSG_SYNC_RESP = 0x1004;
    static final int CHECK_UPDATE_RESP = 0x1008, DO_SYNC_RESP = 0x100A, USERINFO_RESP = 0x1030, PROFILE_RESP = 0x1035,
            SERVER_SYNC_REQ = 0x0102, SYNC_PROFILE = 1;
    static final int HRC_OK = 0, HRC_ERR_AUTH = 2;
    static final int STATUS_ONLINE = 1, STATUS_OFFLINE = 0, NOT_VERIFIED = 65535;
    static final int SID_LEN = 36;
    static final int DEFAULT_HOLD = 30, BIND_VALUE = 300;

    static final class Account {
        final String name, password, id;
        String nick, gender, signature, city = "", note = "", statusText = "", avatarId = "0";
        int status = STATUS_ONLINE;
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

    /** A message between two accounts; a picture or voice (34) one grows piece by piece. */
    static final class Message {
        final long id, localId, date = System.currentTimeMillis() / 1000;
        final String from, to;
        String text = "", type = "text", name = "", fileId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Message(long id, String from, String to, long localId) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.localId = localId;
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
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger fileIds = new AtomicInteger();
    // Messages by the global id the server gave them, in the order sent.
    private final Map<Long, Message> messages = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong(5000);
    // The server's id of each piecewise (34) message, by "sender/sender's local id".
    private final Map<String, Long> bigMessageIds = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    // Push TransIDs start high so that they never meet the client's own small TransID counter.
    private final AtomicLong pushTransId = new AtomicLong(0x40000000L);
    // Each account's contacts by the global id the server gave them: the item's part after GlobalId (§3.5).
    private final Map<String, Map<Long, byte[]>> contacts = new ConcurrentHashMap<>();
    private final AtomicLong contactIds = new AtomicLong(7000);
    // Each account's backed-up SMS by the global id the server gave them: {SmsId (the phone's id), TimeStamp, body}.
    private final Map<String, Map<Long, Object[]>> backups = new ConcurrentHashMap<>();
    private final AtomicLong smsIds = new AtomicLong(9000);
    private volatile boolean running;
    private ServerSocket server;

    public XmsServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@update|")) {
                String[] u = line.split("\\|", 3);
                String[] v = u[1].split("\\.");
                offerUpdate(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
                        u[2].getBytes(StandardCharsets.UTF_8), null);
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

    /** Queues a push for each friend of the account that is online. */
    private void tellFriends(Account a, int cmd, byte[] body) {
        for (String id : a.friends) {
            push(id, cmd, body);
        }
    }

    /**
     * Handles a request as the named account's own client would send it (another account acting
     * on the same server); it is logged in first when it has no session. Returns the reply's cmd.
     */
    public int act(String account, int cmd, byte[] body) {
        Account a = byName.get(account);
        Session s = null;
        for (Session each : sessions.values()) {
            s = each.account == a ? each : s;
        }
        if (s == null) {
            byte[] login = body().u8(1).s16("").s16(a.name).s16(a.password).bytes();
            s = sessions.get(new Codec.In(login(request(7, "", login)).body, 1).s16());
        }
        return handle(request(cmd, s.id, body)).cmd;
    }

    private static Request request(int cmd, String sessionId, byte[] body) {
        Request r = new Request();
        r.cmd = cmd;
        r.sessionId = sessionId;
        r.body = new Codec.In(body, 0);
        return r;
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
                String[] target = new String[1];
                byte[] packet = readHttp(in, target);
                if (packet == null) {
                    break;
                }
                if (target[0].startsWith("/api/") || target[0].startsWith("/file/")) {
                    byte[] answer = http(target[0], packet);
                    out.write(((answer == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Length: "
                            + (answer == null ? 0 : answer.length) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    if (answer != null) {
                        out.write(answer);
                    }
                    out.flush();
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

    /**
     * Reads one request: header lines ended by CRLF, then Content-Length bytes (none for a GET).
     * Null at end of stream. target[0] gets the request-target.
     */
    private static byte[] readHttp(InputStream in, String[] target) throws IOException {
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
            if (first) {
                String[] parts = line.split(" ");
                target[0] = parts.length > 1 ? parts[1] : "";
            }
            first = false;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        if (length < 0) {
            length = 0;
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

    /**
     * The plain HTTP side that the app's transfer thread (UploadConn) uses: /file/<id> serves a
     * stored file, /api/<ActionType>?<query> a transfer's answer. Null answers 404.
     */
    private byte[] http(String target, byte[] body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (path.startsWith("/file/")) {
            return files.get(path.substring("/file/".length()));
        }
        Session s = sessions.get(query.getOrDefault("SessionID", ""));
        if (s == null) {
            return null;
        }
        switch (path.substring("/api/".length())) {
        case "32":
            // The own avatar's id is the account's id (the app's FavoritesId), and its file is kept under it.
            files.put(s.account.id, body);
            s.account.avatarId = s.account.id;
            return s.account.avatarId.getBytes(StandardCharsets.UTF_8);
        case "29":
            return user(s.account, byId.get(query.getOrDefault("UserGlobalContactId", "").trim()));
        case "41":
            return recentChats(s);
        case "43":
            return chatHistory(s, query);
        default:
            System.err.println("xms-stub: unknown transfer " + path);
            return null;
        }
    }

    /** Keeps a file for /file/<id> and returns its id. */
    public String putFile(byte[] data) {
        String id = Integer.toString(fileIds.incrementAndGet());
        files.put(id, data);
        return id;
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
            push(s.account.id, SERVER_SYNC_REQ, body().u8(SYNC_PROFILE).bytes());
            return reply(r, BIND_RESP, body().u8(HRC_OK).u16(BIND_VALUE));
        case 8:
            return checkUpdate(r);
        case 20:
            return presence(s, r);
        case 22:
            return feedback(s, r);
        case 48:
            return userInfo(s, r);
        case 53:
            return new Reply(PROFILE_RESP, r.transId, profile(s.account, body().u8(HRC_OK)));
        case 64:
            s.account.signature = r.body.s16();
            tellFriends(s.account, 64, body().s8(s.account.id).s16(s.account.signature).bytes());
            return ok(r);
        case 65:
            return sync(s, r);
        case 3:
        case 12:
            return poll(s, r);
        case 10:
            return logout(s, r);
        case 2:
            return message(s, r);
        case 80:
            return status(s, r);
        case 34:
            return piece(s, r);
        case 96:
            return favourites(s, r);
        case 51:
            return addFavourite(s, r);
        case 4:
            return refresh(s, r);
        case 25:
            return syncSms(s, r);
        case 27:
            return syncContacts(s, r);
        case 32:
        case 40:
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
        tellFriends(a, 20, body().u16(1).s16(a.id).u8(a.status).s16(a.statusText).bytes());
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

    /**
     * 2: SmsId u32, SmsAddress s16, SmsBody s16 → 0x100C {RespCode u8, SmsId u32, SmsProgress u32,
     * ContentSize u32, SmsSource u8, date u32}. The recipient gets push 2 {SmsRawId u32, SmsAddress s16
     * (sender), SmsBody s16, date u32, GlobalId u64, MID s8}, the server's id serving as raw and global
     * id; the sender gets push 81 {SmsAddress s8, SmsId u64, GlobalId u64, MID s8}, then push 80
     * {SmsAddress s8, SmsProgress u8 2 (delivered), Count u16, SmsId u32} when the recipient is online.
     */
    private Reply message(Session s, Request r) {
        long localId = r.body.u32();
        String to = r.body.s16();
        String text = r.body.s16();
        Message m = new Message(messageIds.incrementAndGet(), s.account.id, to, localId);
        m.text = text;
        messages.put(m.id, m);
        long id = m.id, date = m.date;
        int delivered = push(to, 2, body().u32(id).s16(s.account.id).s16(text).u32(date).u64(id).s8(Long.toString(id)).bytes());
        push(s.account.id, 81, body().s8(to).u64(localId).u64(id).s8(Long.toString(id)).bytes());
        if (delivered > 0) {
            push(s.account.id, 80, body().s8(to).u8(2).u16(1).u32(localId).bytes());
        }
        return reply(r, MSG_SEND_RESP, body().u8(HRC_OK).u32(localId).u32(0).u32(0).u8(0).u32(date));
    }

    /**
     * 80: SmsAddress s8 (the peer), SmsProgress u8, Count u16, Count × SmsRawId u32 → 0x1000; relayed to
     * each message's sender as push 80 {SmsAddress s8 (the reader), SmsProgress u8, Count u16, Count ×
     * the sender's local SmsId u32}.
     */
    private Reply status(Session s, Request r) {
        String peer = r.body.s8();
        int progress = r.body.u8();
        int count = r.body.u16();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Message m = messages.get(r.body.u32());
            if (m != null && m.from.equals(peer) && m.to.equals(s.account.id)) {
                ids.add(m.localId);
            }
        }
        if (!ids.isEmpty()) {
            Codec.Out b = body().s8(s.account.id).u8(progress).u16(ids.size());
            for (long id : ids) {
                b.u32(id);
            }
            push(peer, 80, b.bytes());
        }
        return ok(r);
    }

    /**
     * 34, one piece of a picture or voice message: SmsId u32, SmsAddress s16, SmsProtocol u8, SmsSubject s16,
     * SmsFileName s8, ContentSize u32, Duration u16, CheckSum (16 bytes), OffsetFirst u32, OffsetLast u32,
     * SmsBody u16 n + n bytes → 0x100C {RespCode, SmsId, SmsProgress = OffsetLast, ContentSize, SmsSource,
     * date}. The piece goes on to the recipient as push 34 with the same fields, the server's id of the
     * message as SmsRawId and the sender's weibo id as SmsAddress, plus a trailing date u32. After the last
     * piece the file is kept for /file/<id>, the recipient gets push 82 {SmsAddress s8, SmsRawId u64,
     * GlobalId u64, MID s8} and the sender push 81 and, when the recipient is online, push 80 delivered.
     */
    private Reply piece(Session s, Request r) {
        long localId = r.body.u32();
        String to = r.body.s16();
        int protocol = r.body.u8();
        String subject = r.body.s16();
        String fileName = r.body.s8();
        long size = r.body.u32();
        int duration = r.body.u16();
        byte[] checksum = r.body.raw(16);
        long first = r.body.u32();
        long last = r.body.u32();
        byte[] data = r.body.raw(r.body.u16());
        long id = bigMessageIds.computeIfAbsent(s.account.id + "/" + localId, k -> messageIds.incrementAndGet());
        Message m = messages.computeIfAbsent(id, k -> new Message(k, s.account.id, to, localId));
        long date = m.date;
        int delivered = push(to, 34, body().u32(id).s16(s.account.id).u8(protocol).s16(subject).s8(fileName).u32(size)
                .u16(duration).raw(checksum).u32(first).u32(last).u16(data.length).raw(data).u32(date).bytes());
        if (first == m.data.size()) {
            m.data.writeBytes(data);
        }
        if (last == size && size > 0) {
            m.text = subject;
            m.type = protocol == 2 ? "audio" : "image";
            m.name = fileName;
            m.fileId = putFile(m.data.toByteArray());
            push(to, 82, body().s8(s.account.id).u64(id).u64(id).s8(Long.toString(id)).bytes());
            push(s.account.id, 81, body().s8(to).u64(localId).u64(id).s8(Long.toString(id)).bytes());
            if (delivered > 0) {
                push(s.account.id, 80, body().s8(to).u8(2).u16(1).u32(localId).bytes());
            }
        }
        return reply(r, MSG_SEND_RESP, body().u8(HRC_OK).u32(localId).u32(last).u32(size).u8(0).u32(date));
    }

    /** The account's whole messages with the peer, newest first; those older than maxId when it is above 0. */
    private List<Message> chat(String account, String peer, long maxId) {
        List<Message> chat = new ArrayList<>();
        for (Message m : messages.values()) {
            if ((m.from.equals(account) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(account))
                    && (maxId <= 0 || m.id < maxId) && (m.type.equals("text") || m.fileId != null)) {
                chat.add(m);
            }
        }
        chat.sort((a, b) -> Long.compare(b.id, a.id));
        return chat.subList(0, Math.min(20, chat.size()));
    }

    /**
     * Transfer 43 (a chat's earlier messages; keys SmsAddress, MaxId, ismore): {"direct_messages": [the
     * 20 newest messages with the peer, older than MaxId when ismore]} as GetDmMessageList reads them.
     */
    private byte[] chatHistory(Session s, Map<String, String> query) {
        long maxId = Boolean.parseBoolean(query.get("ismore")) ? Long.parseLong(query.getOrDefault("MaxId", "0")) : 0;
        return ("{\"direct_messages\":" + json(chat(s.account.id, query.getOrDefault("SmsAddress", ""), maxId)) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Transfer 41 (recent chats): {"user_list": [{"user": {...}, "direct_messages": [...]}]}, one entry for
     * each account the session's account has messages with, as GetDmUserList reads it.
     */
    private byte[] recentChats(Session s) {
        Set<String> peers = new LinkedHashSet<>();
        for (Message m : messages.values()) {
            if (m.from.equals(s.account.id) || m.to.equals(s.account.id)) {
                peers.add(m.from.equals(s.account.id) ? m.to : m.from);
            }
        }
        StringBuilder b = new StringBuilder("{\"user_list\":[");
        for (String peer : peers) {
            Account a = byId.get(peer);
            if (a == null) {
                continue;
            }
            if (b.charAt(b.length() - 1) != '[') {
                b.append(',');
            }
            b.append("{\"user\":").append(new String(user(s.account, a), StandardCharsets.UTF_8))
                    .append(",\"direct_messages\":").append(json(chat(s.account.id, a.id, 0))).append('}');
        }
        return b.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Messages as the JSON array of the transfers; a picture's or voice's file is its own thumbnail. */
    private static String json(List<Message> list) {
        StringBuilder b = new StringBuilder("[");
        for (Message m : list) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append("{\"id\":").append(m.id).append(",\"created_at\":").append(m.date).append(",\"text\":").append(q(m.text))
                    .append(",\"mid\":").append(q(Long.toString(m.id))).append(",\"sender_id\":").append(q(m.from))
                    .append(",\"recipient_id\":").append(q(m.to)).append(",\"type\":").append(q(m.type)).append(",\"att_infos\":[");
            if (m.fileId != null) {
                b.append("{\"fid\":").append(q(m.fileId)).append(",\"size\":").append(m.data.size()).append(",\"name\":")
                        .append(q(m.name)).append(",\"thumbnail\":").append(q(m.fileId)).append('}');
            }
            b.append("]}");
        }
        return b.append(']').toString();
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
            b.u32(Long.parseLong(f.id)).u32(0).s16(f.nick).s16(f.name).s16(f.signature).s16(avatarUrl(f))
                    .s8(f.id).u8(online(f.id) ? STATUS_ONLINE : STATUS_OFFLINE).s16("").u16(NOT_VERIFIED);
        }
        return reply(r, BUDDIES_RESP, b.u16(0).u16(0));
    }

    /** Transfer 29: the account as the JSON user of the client's GetSearchFavInfo; none answers 404. */
    private byte[] user(Account me, Account a) {
        if (a == null) {
            return null;
        }
        String json = "{\"id\":" + q(a.id) + ",\"name\":" + q(a.nick) + ",\"province\":\"\",\"city\":" + q(a.city)
                + ",\"description\":" + q(a.note) + ",\"gender\":" + q(a.gender) + ",\"avatar_large\":" + q(avatarUrl(a))
                + ",\"following\":" + me.friends.contains(a.id) + ",\"follow_me\":" + a.friends.contains(me.id)
                + ",\"online_status\":" + (online(a.id) ? a.status : STATUS_OFFLINE) + ",\"verified\":false"
                + ",\"verified_type\":" + NOT_VERIFIED + ",\"verified_reason\":\"\",\"torribex_id\":" + a.id
                + ",\"sign\":" + q(a.signature) + "}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Where the client downloads an account's avatar (transfers 33, 38); "" when it has none. */
    private String avatarUrl(Account a) {
        return a.avatarId.isEmpty() || a.avatarId.equals("0") ? ""
                : "http://127.0.0.1:" + server.getLocalPort() + "/file/" + a.avatarId;
    }

    /**
     * 51: FavoritesId u32 → 0x1000. Both become friends; the one added is told by push 52
     * {FavoritesCount u16, FavoritesId u32, UserGlobalContactId s8, UserNick s8, UserAvatarId s8, UserSignature s16}.
     */
    private Reply addFavourite(Session s, Request r) {
        Account me = s.account, a = byId.get(Long.toString(r.body.u32()));
        if (a != null && a != me && me.friends.add(a.id)) {
            a.friends.add(me.id);
            push(a.id, 52, body().u16(1).u32(Long.parseLong(me.id)).s8(me.id).s8(me.nick).s8(avatarUrl(me))
                    .s16(me.signature).bytes());
        }
        return ok(r);
    }

    // The update that 8 offers: version, file, and the URL the client downloads it from.
    private volatile int[] updateVersion = { 0, 0, 0 };
    private volatile byte[] updateFile = new byte[0];
    private volatile String updateUrl = "";
    private final List<String> feedback = new ArrayList<>();

    /**
     * Sets the update that check update (8) offers to clients older than it; url null serves the
     * file here at /file/<id> (its data line in the accounts file: @update|major.minor.build|content).
     */
    public void offerUpdate(int major, int minor, int build, byte[] file, String url) {
        updateVersion = new int[] { major, minor, build };
        updateFile = file;
        updateUrl = url != null ? url : "/file/" + putFile(file);
    }

    /** Whether version a (major, minor, build) is newer than b. */
    public static boolean newer(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] > b[i];
            }
        }
        return false;
    }

    /**
     * 8: Platform u8, VersMajor u8, VersMinor u8, VersBuild u16 → 0x1008 {RespCode u8 (1 = newer
     * version), URL s16, md5Len u8 + MD5, VersMajor u8, VersMinor u8, VersBuild u16, ContentSize u32}.
     */
    private Reply checkUpdate(Request r) {
        r.body.u8();
        int[] client = { r.body.u8(), r.body.u8(), r.body.u16() };
        int[] v = updateVersion;
        if (!newer(v, client)) {
            return reply(r, CHECK_UPDATE_RESP, body().u8(0).s16("").u8(0).u8(client[0]).u8(client[1]).u16(client[2]).u32(0));
        }
        byte[] md5;
        try {
            md5 = java.security.MessageDigest.getInstance("MD5").digest(updateFile);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String url = updateUrl.startsWith("/") ? "http://127.0.0.1:" + server.getLocalPort() + updateUrl : updateUrl;
        return reply(r, CHECK_UPDATE_RESP, body().u8(1).s16(url).u8(md5.length).raw(md5).u8(v[0]).u8(v[1]).u16(v[2])
                .u32(updateFile.length));
    }

    /** 22: SmsBody s32 → 0x1000; the text is kept (feedback()). */
    private Reply feedback(Session s, Request r) {
        synchronized (feedback) {
            feedback.add(s.account.id + ": " + r.body.s32());
        }
        return ok(r);
    }

    /** The feedback texts received, each as "<weibo id>: <text>". */
    public List<String> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    /** 20: UserStatus u8, UserStatusText s16 → 0x1000. */
    private Reply presence(Session s, Request r) {
        s.account.status = r.body.u8();
        s.account.statusText = r.body.s16();
        tellFriends(s.account, 51, body().s16(s.account.id).u8(s.account.status).s16(s.account.statusText).bytes());
        return ok(r);
    }

    /**
     * 48: UserEmail s16, UserNick s16, UserSignature s16, UserGender u8, UserAge u16, UserCity s8,
     * UserNote s16, UserAvatarId u32 → 0x1030 {RespCode}.
     */
    private Reply userInfo(Session s, Request r) {
        Account a = s.account;
        r.body.s16();
        a.nick = r.body.s16();
        a.signature = r.body.s16();
        int gender = r.body.u8();
        a.gender = GENDERS.substring(gender, gender + 1);
        r.body.u16();
        a.city = r.body.s8();
        a.note = r.body.s16();
        a.avatarId = Long.toString(r.body.u32());
        tellFriends(a, 23, body().s8(a.id).s16(avatarUrl(a)).s8(a.nick).bytes());
        return reply(r, USERINFO_RESP, body().u8(HRC_OK));
    }

    /** Gender letters by their wire value: 0 unknown, 1 female, 2 male. */
    static final String GENDERS = "ufm";

    /** The 0x1035 profile after RespCode: UserNick, UserSignature, UserCity s16, UserGender u8, UserNote, UserAvatarId s16. */
    private static byte[] profile(Account a, Codec.Out b) {
        return b.s16(a.nick).s16(a.signature).s16(a.city).u8(Math.max(0, GENDERS.indexOf(a.gender))).s16(a.note)
                .s16(a.avatarId).bytes();
    }

    /** 65: SyncType u8 → 0x100A {SyncType u8, count u16, count × (name s8, value s16)}: the own profile for type 1. */
    private Reply sync(Session s, Request r) {
        int type = r.body.u8();
        Account a = s.account;
        Map<String, String> pairs = new LinkedHashMap<>();
        if (type == SYNC_PROFILE) {
            pairs.put("UserNick", a.nick);
            pairs.put("UserSignature", a.signature);
            pairs.put("UserGender", Integer.toString(Math.max(0, GENDERS.indexOf(a.gender))));
            pairs.put("UserCity", a.city);
            pairs.put("UserNote", a.note);
            pairs.put("UserAvatarId", a.avatarId);
            pairs.put("UserStatusText", a.statusText);
            pairs.put("FavoritesNumber", a.id);
            pairs.put("FavoritesId", a.id);
        }
        Codec.Out b = body().u8(type).u16(pairs.size());
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            b.s8(e.getKey()).s16(e.getValue());
        }
        return reply(r, DO_SYNC_RESP, b);
    }

    /**
     * 4 → 0x1000. The refreshing device lacks the account's contacts: they are pushed as 35
     * {packetSize u16, Count u16, items}, and the answer waits until the device acknowledges the
     * push, so that its merge runs before its own check of the phone's contacts.
     */
    private Reply refresh(Session s, Request r) {
        Map<Long, byte[]> kept = contactsOf(s.account.id);
        Codec.Out b;
        synchronized (kept) {
            if (kept.isEmpty()) {
                return ok(r);
            }
            b = body().u16(kept.size()).u16(kept.size());
            for (Map.Entry<Long, byte[]> c : kept.entrySet()) {
                b.u8(1).u32(c.getKey()).raw(c.getValue());
            }
        }
        Push p = new Push(35, pushTransId.incrementAndGet(), b.bytes());
        synchronized (s) {
            s.queue.add(p);
            s.notifyAll();
            long end = System.currentTimeMillis() + 10000;
            while (running && !s.ended && s.queue.contains(p) && System.currentTimeMillis() < end) {
                try {
                    s.wait(100);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return ok(r);
    }

    private Map<Long, byte[]> contactsOf(String weiboId) {
        return contacts.computeIfAbsent(weiboId, k -> new LinkedHashMap<>());
    }

    /** The names of the contacts that the account keeps, by their global ids. */
    public Map<Long, String> contacts(String weiboId) {
        Map<Long, byte[]> kept = contactsOf(weiboId);
        Map<Long, String> names = new LinkedHashMap<>();
        synchronized (kept) {
            for (Map.Entry<Long, byte[]> c : kept.entrySet()) {
                names.put(c.getKey(), new Codec.In(c.getValue(), 0).s16());
            }
        }
        return names;
    }

    /**
     * 27: Count u16, Remainder u16, Count contact items (flag u8, GlobalId u32, then unless deleted
     * firstname s16, familyname s16, fieldCount u16, fields). A new contact (1) gets a global id, an
     * update (2) replaces the kept one, a delete (4) drops it and is pushed as 9 {ItemCount u16,
     * GlobalId u32...} to the account's other sessions. → 0x1005 {RespCode u8, IdPairCount u16,
     * (GlobalId u32, LocalId u32)...} for the new ones.
     */
    private Reply syncContacts(Session s, Request r) {
        int count = r.body.u16();
        r.body.u16();
        Map<Long, byte[]> kept = contactsOf(s.account.id);
        List<long[]> pairs = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        synchronized (kept) {
            for (int i = 0; i < count; i++) {
                int flag = r.body.u8();
                long id = r.body.u32();
                if (flag == 4) {
                    kept.remove(id);
                    deleted.add(id);
                    continue;
                }
                Codec.Out item = body().s16(r.body.s16()).s16(r.body.s16());
                int fields = r.body.u16();
                item.u16(fields);
                for (int k = 0; k < fields; k++) {
                    item.u16(r.body.u16()).s16(r.body.s16());
                    int n = r.body.u16();
                    item.u16(n).raw(r.body.raw(n));
                    int types = r.body.u8();
                    item.u8(types).raw(r.body.raw(types));
                }
                if (flag == 1) {
                    long gid = contactIds.incrementAndGet();
                    pairs.add(new long[] { gid, id });
                    id = gid;
                }
                kept.put(id, item.bytes());
            }
        }
        if (!deleted.isEmpty()) {
            pushContactsDeleted(s.account, s, deleted);
        }
        Codec.Out b = body().u8(HRC_OK).u16(pairs.size());
        for (long[] p : pairs) {
            b.u32(p[0]).u32(p[1]);
        }
        return reply(r, CONTACT_SYNC_RESP, b);
    }

    /**
     * Keeps a contact for the account as if a device had synced it: the name and one mobile number
     * (field pos 0, "Mobile", TEL/CELL). Returns its global id.
     */
    public long keepContact(String weiboId, String name, String phone) {
        byte[] number = phone.getBytes(StandardCharsets.UTF_16LE);
        byte[] item = body().s16(name).s16("").u16(1).u16(0).s16("Mobile").u16(number.length).raw(number)
                .u8(2).u8(8).u8(6).bytes();
        long gid = contactIds.incrementAndGet();
        Map<Long, byte[]> kept = contactsOf(weiboId);
        synchronized (kept) {
            kept.put(gid, item);
        }
        return gid;
    }

    private Map<Long, Object[]> backupsOf(String weiboId) {
        return backups.computeIfAbsent(weiboId, k -> new LinkedHashMap<>());
    }

    /** The bodies of the SMS that the account has backed up, by their global ids. */
    public Map<Long, String> sms(String weiboId) {
        Map<Long, Object[]> kept = backupsOf(weiboId);
        Map<Long, String> bodies = new LinkedHashMap<>();
        synchronized (kept) {
            for (Map.Entry<Long, Object[]> m : kept.entrySet()) {
                bodies.put(m.getKey(), (String) m.getValue()[2]);
            }
        }
        return bodies;
    }

    /**
     * 25: Count u16, Remainder u16, Count items {SmsId u32, TimeStamp u32 (s), SmsFlag u16, SmsBody s16,
     * SmsSender s16, addrCount u16, addrCount × s16}. A message is kept under a new global id; one
     * flagged deleted (4) is dropped, found by its SmsId or else by its time and body.
     * → 0x1004 {RespCode u8, IdPairCount u16, (GlobalId u32, LocalId u32)...} for the kept ones.
     */
    private Reply syncSms(Session s, Request r) {
        int count = r.body.u16();
        r.body.u16();
        Map<Long, Object[]> kept = backupsOf(s.account.id);
        List<long[]> pairs = new ArrayList<>();
        synchronized (kept) {
            for (int i = 0; i < count; i++) {
                long id = r.body.u32();
                long time = r.body.u32();
                int flag = r.body.u16();
                String text = r.body.s16();
                r.body.s16();
                for (int n = r.body.u16(); n > 0; n--) {
                    r.body.s16();
                }
                if ((flag & 4) != 0) {
                    if (!kept.values().removeIf(m -> (long) m[0] == id)) {
                        kept.values().removeIf(m -> (long) m[1] == time && m[2].equals(text));
                    }
                    continue;
                }
                long gid = smsIds.incrementAndGet();
                kept.put(gid, new Object[] { id, time, text });
                pairs.add(new long[] { gid, id });
            }
        }
        Codec.Out b = body().u8(HRC_OK).u16(pairs.size());
        for (long[] p : pairs) {
            b.u32(p[0]).u32(p[1]);
        }
        return reply(r, MSG_SYNC_RESP, b);
    }

    /** The SMS were read elsewhere (e.g. on the PC): the account's sessions get push 22 {ItemCount u16, GlobalId u32...}. */
    public void markSmsRead(String weiboId, List<Long> globalIds) {
        Codec.Out b = body().u16(globalIds.size());
        for (long id : globalIds) {
            b.u32(id);
        }
        push(weiboId, 22, b.bytes());
    }

    /** Deletes a contact that the account keeps, as done on the server's side: its sessions get push 9. */
    public void deleteContact(String weiboId, long globalId) {
        Map<Long, byte[]> kept = contactsOf(weiboId);
        synchronized (kept) {
            kept.remove(globalId);
        }
        pushContactsDeleted(byId.get(weiboId), null, List.of(globalId));
    }

    /** 9: ItemCount u16, GlobalId u32 per contact, to the account's sessions but the one named. */
    private void pushContactsDeleted(Account a, Session except, List<Long> ids) {
        Codec.Out b = body().u16(ids.size());
        for (long id : ids) {
            b.u32(id);
        }
        for (Session o : sessions.values()) {
            if (o != except && o.account == a) {
                synchronized (o) {
                    o.queue.add(new Push(9, pushTransId.incrementAndGet(), b.bytes()));
                    o.notifyAll();
                }
            }
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
