// Stand-in for the product's Xms server (which cannot be had), for running and testing the app here:
// the wire primitives of its binary packets. Integers are little-endian; strings are UTF-16LE with a
// u8 (s8), u16 (s16) or u32 (s32) prefix that counts bytes, not characters.
package cn.torribex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Codec {
    private Codec() {
    }

    /** Writes a packet body field by field. */
    public static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        private Out le(long v, int n) {
            for (int i = 0; i < n; i++) {
                b.write((int) (v >>> (8 * i)) & 0xff);
            }
            return this;
        }

        public Out u8(long v) {
            return le(v, 1);
        }

        public Out u16(long v) {
            return le(v, 2);
        }

        public Out u32(long v) {
            return le(v, 4);
        }

        public Out u64(long v) {
            return le(v, 8);
        }

        public Out raw(byte[] d) {
            b.writeBytes(d);
            return this;
        }

        private Out str(String s, int width) {
            byte[] d = s.getBytes(StandardCharsets.UTF_16LE);
            return le(d.length, width).raw(d);
        }

        public Out s8(String s) {
            return str(s, 1);
        }

        public Out s16(String s) {
            return str(s, 2);
        }

        public Out s32(String s) {
            return str(s, 4);
        }

        public byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Reads a packet field by field; reading past the end throws. */
    public static final class In {
        private final byte[] d;
        private int p;

        public In(byte[] d, int offset) {
            this.d = d;
            this.p = offset;
        }

        public int remaining() {
            return d.length - p;
        }

        private long le(int n) {
            if (n > remaining()) {
                throw new IllegalArgumentException("packet too short");
            }
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = (v << 8) | (d[p + i] & 0xff);
            }
            p += n;
            return v;
        }

        public int u8() {
            return (int) le(1);
        }

        public int u16() {
            return (int) le(2);
        }

        public long u32() {
            return le(4);
        }

        public long u64() {
            return le(8);
        }

        public byte[] raw(int n) {
            if (n > remaining()) {
                throw new IllegalArgumentException("packet too short");
            }
            byte[] r = java.util.Arrays.copyOfRange(d, p, p + n);
            p += n;
            return r;
        }

        public String s8() {
            return new String(raw(u8()), StandardCharsets.UTF_16LE);
        }

        public String s16() {
            return new String(raw(u16()), StandardCharsets.UTF_16LE);
        }

        public String s32() {
            return new String(raw((int) u32()), StandardCharsets.UTF_16LE);
        }
    }

    /** A whole server packet: cmd u16, TransID u32, PDULen u32, then the body. */
    public static byte[] pdu(int cmd, long transId, byte[] body) {
        return new Out().u16(cmd).u32(transId).u32(body.length).raw(body).bytes();
    }
}
