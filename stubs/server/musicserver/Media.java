/*
 * Part of the music server stand-in (stubs/server, plain JDK): makes the media it serves.
 * mp3(): a short tone as MPEG-1 Layer III (32 kHz, 32 kbit/s, mono), one spectral line per granule,
 * written bit by bit (no encoder library); png(): one small plain solid-colour PNG, written byte by byte.
 */
package musicserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {

    private static final int FRAME = 144;            // 144 * 32000 bit/s / 32000 Hz bytes, no padding

    /** A tone of about (line + 0.5) * 27.8 Hz lasting `seconds`; line is made even (16 = ~458 Hz). */
    static byte[] mp3(int seconds, int line) {
        line &= ~1;
        int frames = seconds * 32000 / 1152 + 1;
        int bigValues = line / 2 + 1;                // pairs (0,0) up to the pair holding the line
        byte[] out = new byte[frames * FRAME];
        for (int f = 0; f < frames; f++) {
            int off = f * FRAME;
            out[off] = (byte) 0xFF; out[off + 1] = (byte) 0xFB;   // sync, MPEG-1, Layer III, no CRC
            out[off + 2] = (byte) 0x18;                           // 32 kbit/s, 32 kHz
            out[off + 3] = (byte) 0xC0;                           // mono
            Bits side = new Bits(out, off + 4);
            side.put(0, 9); side.put(0, 5); side.put(0, 4);       // main_data_begin, private, scfsi
            for (int gr = 0; gr < 2; gr++) {
                side.put(bigValues + 2, 12);                      // part2_3_length (no scale factors)
                side.put(bigValues, 9);
                side.put(202, 8);                                 // global gain
                side.put(0, 4); side.put(0, 1);                   // scalefac_compress, no window switching
                side.put(1, 5); side.put(1, 5); side.put(1, 5);   // Huffman table 1 in every region
                side.put(0, 4); side.put(0, 3); side.put(0, 3);   // region counts, preflag/scale/count1 table
            }
            Bits main = new Bits(out, off + 4 + 17);
            for (int gr = 0; gr < 2; gr++) {
                for (int i = 0; i < bigValues - 1; i++) main.put(1, 1);   // (0,0)
                main.put(1, 2);                                            // (1,0)
                main.put(gr, 1);                                           // sign
            }
        }
        return out;
    }

    /** A 16x16 PNG of one colour, written chunk by chunk (signature, IHDR, IDAT, IEND). */
    static byte[] png(int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);                                        // filter: none
            for (int x = 0; x < 16; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0}, 13);   // 16x16, 8 bit RGB
        chunk(out, "IDAT", buf, n);
        chunk(out, "IEND", new byte[0], 0);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int len) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data, 0, len);
        int[] ints = {len, -1, (int) crc.getValue()};
        for (int i = 0; i < 3; i++) {
            if (i == 1) { out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4); out.write(data, 0, len); continue; }
            for (int shift = 24; shift >= 0; shift -= 8) out.write(ints[i] >> shift);
        }
    }

    private static final class Bits {
        private final byte[] buf;
        private int bit;

        Bits(byte[] buf, int byteOffset) {
            this.buf = buf;
            this.bit = byteOffset * 8;
        }

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--, bit++)
                if (((value >> i) & 1) != 0) buf[bit >> 3] |= (byte) (0x80 >> (bit & 7));
        }
    }
}
