/*
 * Reads a packed resource file whose header holds an entry count and each entry's end offset, then
 * serves entries by index as raw bytes, images, a cosine table and a per-language string table,
 * and plays cached entries through Nokia Sound channels. All reads go through one shared stream,
 * and position counts the bytes taken from it, so seekEntry can skip forward by just the gap or
 * reopen the resource to go back. openArchive must run before any entry is read, loadCosTable
 * before cos or randomRange, and initSoundData before loadSound.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class ResourceArchive {
    private static byte[] skipBuffer;
    private static InputStream stream;
    private static String resourceName;
    private static int entryCount;
    /**
     * Start of each entry relative to dataStart; slot i+1 holds entry i's end, so entryCount+1
     * slots are needed.
     */
    private static int[] entryOffsets;
    /**
     * Byte where entry data begins: 4 for the count plus 4 per stored offset, so 3 entries give
     * 16.
     */
    private static int dataStart;
    /**
     * Payload length of each entry, one less than its span because seekEntry consumes the entry's
     * leading byte.
     */
    private static int[] entrySizes;
    /**
     * Bytes consumed from the current stream since it was opened, kept in step with every read and
     * skip.
     */
    private static int position;
    private static Random rng;
    private static short[] cosTable;
    private static int stringCount;
    private static byte[][] stringData;
    public static boolean sfxEnabled;
    public static boolean musicEnabled;
    private static int soundCount;
    private static Sound[] sounds;
    private static byte[][] soundData;

    static {
        soundCount = 17;
        sounds = new Sound[soundCount];
    }

    static boolean openArchive(String name) throws IOException {
        // Compared by reference, so only the same String object reuses the open stream; an equal
        // but distinct string reopens it.
        if (name == resourceName) {
            return true;
        }
        if (stream != null) {
            stream.close();
        }

        resourceName = name;
        stream = name.getClass().getResourceAsStream(name);
        position = 0;

        // The count and offsets are little-endian ints read through readByte, so position already
        // tracks the header.
        entryCount = readInt();
        dataStart = 4;

        {
            if (entryOffsets != null) {
                entryOffsets = null;
            }

            entryOffsets = new int[entryCount + 1];
        }


        {
            if (entrySizes != null) {
                entrySizes = null;
            }

            entrySizes = new int[entryCount];
        }


        // The first entry starts right after the header.
        entryOffsets[0] = 0;

        // Header: entry count followed by the end offset of each entry
        for (int i = 0; i < entryCount; ++i) {
            entryOffsets[i + 1] = readInt();
            dataStart += 4;

            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }


        return true;
    }
    /**
     * Seeks to entry index at dataStart plus its start offset, then reads and discards that
     * entry's first byte, so the next read returns payload. Example: dataStart 16, offset 10 gives
     * 26; from position 20 it skips 6, then reads one byte, ending at 27.
     */
    static void seekEntry(int index) throws IOException {
        int seekPos = dataStart;

        seekPos += entryOffsets[index];

        if (position == seekPos) {
            readByte();
            return;
        }

        // Seeking backwards requires reopening the resource
        if (position > seekPos) {
            // A resource stream cannot rewind, so it is closed and opened again from byte 0, and
            // the full distance to the entry is skipped.
            stream.close();
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            position = 0;
        } else {
            // Forward seeks skip only the distance from the current position.
            seekPos -= position;
        }

        skipBytes(seekPos);
        readByte();
    }
    static void skipBytes(int count) throws IOException {
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        // Skipping reads through a shared 256-byte scratch buffer; a read may return fewer bytes
        // than asked, so position and count follow what it returned.
        while (count > 256) {
            int bytesRead = stream.read(skipBuffer, 0, 256);
            position += bytesRead;
            count -= bytesRead;
        }

        while (count > 0) {
            int bytesRead = stream.read(skipBuffer, 0, count);
            position += bytesRead;
            count -= bytesRead;
        }

    }
    static void closeArchive() throws IOException {
        if (resourceName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
            }

            position = -1;
            resourceName = null;
        }

    }
    static int readByte() throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            ++position;
        }

        return value;
    }
    static int readSixBytes(byte[] buffer, int offset) throws IOException {
        int bytesRead;
        position += bytesRead = stream.read(buffer, offset, 6);
        return bytesRead;
    }
    
    /**
     * Returns null for an index outside 0..entryCount-1; an IOException is passed on unchecked
     * through rethrow.
     */
    static byte[] readEntry(int index) {
        try {
            if (index >= 0 && index < entryCount) {
                seekEntry(index);
                byte[] data = new byte[entrySizes[index]];
                int bytesRead;
                // A read may return fewer bytes than asked, so it is repeated until the entry is in.
                for (int done = 0; done < data.length; done += bytesRead) {
                    position += bytesRead = stream.read(data, done, data.length - done);
                }
                return data;
            } else {
                return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    static int readUnsignedByte() throws IOException {
        return readByte() & 255;
    }
    static int readUnsignedShort() throws IOException {
        // Little-endian: Java evaluates the left read first, so bytes 0x34 then 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }
    static int readInt() throws IOException {
        return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
    }
    /**
     * Decodes the entry's bytes as an image through Image.createImage.
     */
    static Image loadImage(int index) {
        byte[] data = readEntry(index);
        return Image.createImage(data, 0, data.length);
    }
    /**
     * Fills slots 0..511 of the table from entry 2 as little-endian shorts; later slots stay 0, so
     * cos(512) returns 0. It also seeds the generator that randomRange uses.
     */
    static void loadCosTable(int ignored) throws IOException {
        seekEntry(2);
        if (cosTable != null) {
            cosTable = null;
        }

        cosTable = new short[2048];

        for (int cosIndex = 0; cosIndex < 512; ++cosIndex) {
            cosTable[cosIndex] = (short) (readByte() & 255 | (readByte() & 255) << 8);
        }

        rng = new Random(System.currentTimeMillis());
    }
    /**
     * Multiplies by 16 with a shift, so 3 becomes 48.
     */
    static int toFixed(int value) {
        return value << 4;
    }
    /**
     * For max above min the result lies in [min, max): min 2, max 7 and a random 13 give 2 + 13 %
     * 5 = 5. Equal bounds return max without touching rng.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int random;
            // nextInt may return Integer.MIN_VALUE, whose negation is still negative, so ~ is
            // used, which maps every negative value to 0 or above.
            if ((random = rng.nextInt()) < 0) {
                random = ~random;
            }

            min += random % (max - min);
            return min;
        } else {
            return max;
        }
    }
    /**
     * The angle unit divides a full turn into 2048 steps; cosine is even, so negatives are flipped
     * first.
     */
    static int cos(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        // Only the first quadrant is stored; the others are mirrored from it
        int tableIndex;
        // Example: 700 falls in the second quadrant and returns -cosTable[324]; 1600 falls in the
        // fourth and returns cosTable[448].
        if ((tableIndex = angle & 2047) <= 512) {
            return cosTable[tableIndex];
        } else if (tableIndex < 1024) {
            return -cosTable[1024 - tableIndex];
        } else if (tableIndex <= 1536) {
            return -cosTable[tableIndex - 1024];
        } else {
            return cosTable[2048 - tableIndex];
        }
    }
    /**
     * Reads entry 0: a 16-bit string count, one table of count 16-bit offsets per language, then
     * strings each stored as a length byte followed by UTF-8 bytes.
     */
    static void loadStrings(int ignored, int language) throws IOException {
        int consumed = 0;
        clearStrings();
        seekEntry(0);
        stringCount = 0;
        {
            if (stringData != null) {
                stringData = null;
            }
            stringData = null;
        }

        int count = stringCount = readUnsignedShort();
        {
            int[] offsets = new int[count + 1];

            // Skip the offset tables of the preceding languages
            skipBytes(language * stringCount << 1);

            for (int offsetIndex = 0; offsetIndex < stringCount; ++offsetIndex) {
                offsets[offsetIndex] = readUnsignedShort();
            }

            skipBytes((1 - language - 1) * stringCount << 1);
            if (stringData != null) {
                stringData = null;
            }

            stringData = new byte[stringCount][];

            int i;
            for (i = 0; i < stringCount; ++i) {
                // consumed tracks how far into the string area the stream has moved, so only the
                // gap to the next string is skipped. Example: offsets 0 and 6 with a first length
                // of 5 leave consumed at 6, so the second skip is 0.
                skipBytes(offsets[i] - consumed);

                int length = readByte() & 255;
                {
                    if (stringData[i] != null) {
                        stringData[i] = null;
                    }
                    stringData[i] = new byte[length];
                }

                {
                    byte[] buffer = stringData[i];
                    int bytesRead;
                    for (int done = 0; done < buffer.length; done += bytesRead) {
                        position += bytesRead = stream.read(buffer, done, buffer.length - done);
                    }
                }

                consumed = offsets[i] + length + 1;
            }
        }
    }
    static void clearStrings() {
        stringCount = 0;
        stringData = null;
    }
    /**
     * Any failure, including an index out of range or no loaded strings, yields null instead of an
     * exception.
     */
    static String getString(int index) {
        try {
            return new String(stringData[index], "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
    static void initSoundData() {
        if (soundData != null) {
            soundData = null;
        }

        soundData = new byte[16][];
    }
    /**
     * Reads the sound's bytes from the currently open archive using the same index as the entry,
     * caching them so later calls skip the read. The first call builds a Sound of type 1; later
     * calls reinitialise the existing one. Negative indexes are ignored and read failures are
     * swallowed.
     */
    static void loadSound(int index) {
        if (index < 0) {
            return;
        }
    	try {
            if (soundData[index] == null) {
                soundData[index] = readEntry(index);
            }
        } catch (Exception e) {
        }
        if (sounds[index] == null) {
            try {
                sounds[index] = new Sound(soundData[index], 1);
            } catch (Exception e) {
            }
            sounds[index].setGain(150);
        } else {
        	sounds[index].init(soundData[index], 1);
        }
    }
    /**
     * Indexes 0 to 5 are music and follow musicEnabled; higher indexes are effects and follow
     * sfxEnabled.
     */
    static void playSound(int index, int loop) {
        // Effects are not started while the first music channel is playing
        if (index > 5 && sounds != null && sounds[0].getState() == 0) {
            return;
        }
        if (index >= 0 && (musicEnabled || sfxEnabled)) {
            if (index > 5 && !sfxEnabled) {
                return;
            }
            if (index <= 5 && !musicEnabled) {
                return;
            }
            // These four effects are dropped while any music channel is in state 0.
            if ((index == 15 || index == 14 || index == 13 || index == 6)
                    && (isPlaying(0) || isPlaying(4) || isPlaying(5) || isPlaying(1) || isPlaying(2) || isPlaying(3))) {
                return;
            }
            if (musicEnabled || sfxEnabled) {
                try {
                    // Stopping every channel first means at most one sound plays at a time.
                    stopAll();
                    sounds[index].play(1);
                } catch (Exception e) {
                }
            }
        }
    }
    
    static void stopAllChannels() {
    	stopAll();
    }
    /**
     * Reports true only for state 0; a negative index or an unloaded channel gives false.
     */
    static boolean isPlaying(int i) {
 	   if (i < 0 || sounds[i] == null) {
   	    return false;
   	}
 	   if (sounds == null) {
   	    return false;
   	}
 	   if (sounds[i].getState() == 0) {
     	    return true;
     	}
     	    return false;
    }
    /**
     * Music occupies channels 0 to 5; errors from the device are ignored.
     */
    static void stopMusic() {
    	try {
        	for (int i = 0; i <= 5; i++) {
                if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
                	sounds[i].stop();
                }
            }
		} catch (Exception e) {}
    }
    /**
     * Effects occupy channel 6 up to soundCount - 1.
     */
    static void stopSfx() {
    	try {
        	for (int i = 6; i < soundCount; i++) {
                if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
                	sounds[i].stop();
                }
            }
		} catch (Exception e) {}
    }
    static void stopAll() {
        try {
        	for (int i = 0; i < soundCount; i++) {
                if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
                	 sounds[i].stop();
                }
            }
		} catch (Exception e) {}
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
