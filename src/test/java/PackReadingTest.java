/*
 * Writes a small pack file into the test-classes directory and starts PackProbe, which reads that
 * file back through SoundPlayer. The test then checks the values the probe kept.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** SoundPlayer reads the game's pack container: entry table, type byte, string table, quarter-wave table. */
class PackReadingTest {
    /**
     * Writes the value little-endian, low byte first, and write keeps only the low 8 bits of each
     * shift. For example, 0x0102 in 2 bytes becomes 02 01.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /**
     * The header is a 4-byte count, then each entry's cumulative end offset, with one type byte
     * counted per entry. For a 3-byte entry followed by a 2-byte one, the ends are 4 and 7. Each
     * body is written with type byte 2 in front of it.
     */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.length, 4);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length + 1;
            le(out, end, 4);
        }
        for (byte[] e : entries) {
            out.write(2);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    @BeforeAll
    static void start() throws IOException {
        // String table: a 2-byte count of 2, offsets 0 and 2, then the length-prefixed strings "A"
        // and "EN".
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        le(strings, 2, 2);
        le(strings, 0, 2);
        le(strings, 2, 2);
        strings.write(1);
        strings.write('A');
        byte[] en = "EN".getBytes(StandardCharsets.UTF_8);
        strings.write(en.length);
        strings.write(en, 0, en.length);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // 512 samples of 4096 times the cosine cover a quarter turn, with index i standing for
        // i·π/1024. That is why cosineOf(1024), a half turn, is expected to give -4096.
        for (int i = 0; i < 512; i++) {
            le(table, (int) Math.round(4096 * Math.cos(i * Math.PI / 1024)), 2);
        }
        try (FileOutputStream f = new FileOutputStream("target/test-classes/probe")) {
            f.write(pack(strings.toByteArray(), new byte[] {7, 8, 9}, table.toByteArray()));
        }
        // The file must exist before the probe starts, because the probe reads it in startApp.
        Emulator.start("PackProbe");
    }

    @Test
    void entriesStringsAndTableComeBackAsWritten() {
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) Emulator.get("PackProbe", "clip"));
        assertEquals("EN", Emulator.get("PackProbe", "text"));
        assertEquals(-4096, Emulator.get("PackProbe", "halfTurn"));
        assertEquals(5, Emulator.get("PackProbe", "randomValue"));
    }
}
