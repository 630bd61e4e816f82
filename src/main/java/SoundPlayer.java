import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Resource loading, text entries, cosine table, random numbers and sound playback
final class SoundPlayer implements PlayerListener {

	// ========================== FIELDS ==========================
	private static InputStream resourceStream;               // Opened resource stream
	private static int streamPosition;                       // Current read position in stream
	private static String resourceName;                      // Name of the opened resource
	private static int packEntryCount;                       // Number of entries in the resource
	private static int[] entryStarts;                        // Start offset of each pack entry
	private static int resourceHeaderSize;                   // Size of resource header before track data
	private static int[] entryLengths;                       // Length of each entry in bytes, without its type byte
	static short[] cosineTable;                              // Cosine table over a full turn of 2048 steps, built from a stored quarter wave
	private static int textEntryCount;                       // Number of loaded text entries
	private static byte[][] textEntries;                     // UTF-8 bytes of each text entry
	private static Player[] players;                         // Player objects
	private static int currentTrack = -1;                    // Currently playing track index
	private static long trackStartTime = -1L;                // System time when current track started
	private static int[] trackNoteCount;                     // Per-player values, allocated with the player pool
	static int[] playerCurrentTrack;                         // Track currently loaded in each player
	private static int[] playerState;                        // State per player (0=free, 1=ready, 2=playing)
	private static int[] playerVolume;                       // Volume level per player (0 disables playback)
	private static int[] playerLoopCount;                    // Loop count per player
	private static int slotCount;                            // Number of sound slots
	private static byte[][] slotData;                        // Sound slot data blocks
	private static int[] slotMimeIndex;                      // MIME type index per slot
	public static boolean sfxEnabled;                        // Sound effects enabled flag
	public static boolean musicAllowed;                      // Music enabled flag, copied from GameCanvas.musicEnabled
	static boolean cheatsAllowed = true;                     // Always true: enables the main menu's hidden cheat taps/keys and the cheat text
	static String cheatText = "";                            // Last cheat message, drawn while cheats are on
	private static String[] audioMimeTags = {                // Map type indices to MIME strings MIDP 2.0
		"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott",
		"audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis",
		"audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm",
		"audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio",
		"audio/x-aiff", "audio/x-ms-wma"
	};
	private static byte[] readBuffer;                        // Reusable read buffer for skipping
	private static int entryTypeByte;                        // Type byte of the entry last sought (MIME index of a clip)
	private static Random random;                            // Random number generator
	private static SoundPlayer sharedInstance = new SoundPlayer(); // PlayerListener implementation

	// Estimated playback duration per track type (milliseconds)
	private static int[] trackDuration = { 30000, 20000, 20000, 20000, 5000, 7000, 700, 1000, 900, 1000, 2000, 4000, 1000, 1000 };

	// ========================== METHODS ==========================

	// Open the resource at the given path; parse header to find track offsets and lengths
	static boolean open(String resourcePath) {
		try {
			// This is a reference comparison, so opening the same path again keeps the stream and
			// its position instead of reparsing the header.
			if (resourcePath != resourceName) {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceName = resourcePath;
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				streamPosition = 0;
				// Header layout is a little-endian entry count followed by one end offset per
				// entry, each 4 bytes; offsets are relative to the end of this header.
				packEntryCount = readInt();
				resourceHeaderSize = 4;
				entryStarts = new int[packEntryCount + 1];
				entryLengths = new int[packEntryCount];
				entryStarts[0] = 0;
				for (int i = 0; i < packEntryCount; i++) {
					entryStarts[i + 1] = readInt();
					resourceHeaderSize += 4;
					// Each entry's length excludes its first byte, which seekTo reads separately.
					// For example, offsets 0 and 10 give a 9-byte block.
					entryLengths[i] = entryStarts[i + 1] - entryStarts[i] - 1;
				}
			}
			return true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Seek to a specific track within the open resource by skipping bytes from the current position
	static void seekTo(int entryIndex) {
		int position = entryStarts[entryIndex] + resourceHeaderSize;
		int skipCount;
		// When the stream is already at the target, nothing needs to be skipped; only the leading
		// type byte is read.
		if (streamPosition == position) {
			entryTypeByte = readByte();
			return;
		}
		// The stream cannot move backwards, so seeking to an earlier offset closes it, reopens the
		// resource and skips forward from zero.
		if (streamPosition > position) {
			try {
				resourceStream.close();
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
			resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
			streamPosition = 0;
			skipCount = position;
		} else {
			skipCount = position - streamPosition;
		}
		skipBytes(skipCount);
		entryTypeByte = readByte();
	}

	// Skip the given number of bytes in the open resource stream by reading into a temporary buffer
	static void skipBytes(int n) {
		try {
			if (readBuffer == null) {
				readBuffer = new byte[256];
			}
			// Reads go in chunks of at most 256 bytes to fit the shared buffer. A read may return
			// fewer bytes than asked, so the position and the count follow what it returned.
			for (int read; n > 256; n -= read) {
				read = resourceStream.read(readBuffer, 0, 256);
				streamPosition += read;
			}
			for (int read; n > 0; n -= read) {
				read = resourceStream.read(readBuffer, 0, n);
				streamPosition += read;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Close the currently open resource stream and release the file handle
	static void closePack() {
		try {
			if (resourceName != null) {
				if (resourceStream != null) {
					resourceStream.close();
					resourceStream = null;
				}
				streamPosition = -1;
				resourceName = null;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Read one unsigned byte from the current position in the open resource, returns -1 on EOF
	static int readByte() {
		try {
			int result;
			if ((result = resourceStream.read()) >= 0) {
				streamPosition++;
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Read up to 6 bytes from the open resource stream into the given buffer at the given offset
	static int readInto(byte[] buffer, int offset) {
		try {
			// The position advances by the returned count, so reading at end of stream (-1) would
			// leave it one lower.
			int n = resourceStream.read(buffer, offset, 6);
			streamPosition += n;
			return n;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Read the whole data block of the given track into a byte array
	static byte[] readClip(int entryIndex) {
		try {
			if (entryIndex >= 0 && entryIndex < packEntryCount) {
				seekTo(entryIndex);
				byte[] data = new byte[entryLengths[entryIndex]];
				readBytes(data, 0, data.length);
				return data;
			}
			return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Read one unsigned byte from the current stream position, returning it in the range 0-255
	static int readUnsignedByte() {
		return readByte() & 255;
	}

	// Read two unsigned bytes from the stream and combine them as a little-endian short
	static int readUnsignedShort() {
		return (readByte() & 255) | ((readByte() & 255) << 8);
	}

	// Read four bytes from the stream and combine them as a little-endian 32-bit integer
	static int readInt() {
		return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
	}

	// Load the data of the given track from the resource file and return it as an Image
	static Image loadImage(int entryIndex) {
		byte[] data = readClip(entryIndex);
		return Image.createImage(data, 0, data.length);
	}

	// Build the 2048-entry cosine table from 512 quarter-wave samples in the resource; create the random generator
	static void loadCosineTable(int unused) {
		seekTo(2);
		cosineTable = new short[2048];
		for (int i = 0; i < 512; i++) {
			cosineTable[i] = (short) (readByte() & 255 | (readByte() & 255) << 8);
		}
		// Callers also index the table directly up to 2047, so the other three quarters are
		// mirrored from the stored one (index 512 stays 0).
		for (int i = 513; i < 2048; i++) {
			cosineTable[i] = (short) cosineOf(i);
		}
		random = new Random(System.currentTimeMillis());
	}

	// Copy len bytes of the open resource into buffer at off
	static void readBytes(byte[] buffer, int off, int len) {
		try {
			while (len > 0) {
				int n = resourceStream.read(buffer, off, len);
				streamPosition += n;
				off += n;
				len -= n;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Convert an integer to 4-bit fixed point
	static int toFixedPoint(int value) {
		return value << 4;
	}

	// Return a pseudo-random integer in the range [min, max)
	static int randomRange(int min, int max) {
		int result;
		if (max != min) {
			// Math.abs cannot be used here, because negating Integer.MIN_VALUE keeps it negative,
			// and the modulo would then fall below min; ~ maps every negative value to 0 or above.
			if ((result = random.nextInt()) < 0) {
				result = ~result;
			}
			// For example, min 2 and max 5 give 2 + r % 3, a value from 2 to 4.
			result = min + result % (max - min);
		} else {
			// When min equals max, the result is max rather than a random value.
			result = max;
		}
		return result;
	}

	// Look up a cosine value using quarter-wave symmetry; index is wrapped and mirrored across all quadrants
	static int cosineOf(int index) {
		int sign = 0;
		if (index < 0) {
			index = -index;
		}
		// A full turn is 2048 steps and a quarter is 512. For example, 1536 maps to 512 with a
		// negative sign, and 1800 maps to 248 with a positive sign.
		if ((index &= 2047) > 512) {
			if (index < 1024) {
				sign = -1;
				index = 1024 - index;
			} else if (index <= 1536) {
				sign = -1;
				index -= 1024;
			} else {
				index = 2048 - index;
			}
		}
		int value = cosineTable[index];
		if (sign != 0) {
			value = -value;
		}
		return value;
	}

	// Read the text entries of pack entry 0: count, the chosen language's offset table, then each length-prefixed entry
	static void loadTextEntries(int unused, int languageBank) {
		try {
			clearTextEntries();
			seekTo(0);
			int[] offsets = new int[(textEntryCount = readUnsignedShort()) + 1];
			// The bank holds offset tables back to back, one 2-byte entry per text entry each. This
			// skips the tables before the chosen one; the second skip is intended to pass the ones
			// after it.
			skipBytes(languageBank * textEntryCount << 1);
			for (int k = 0; k < textEntryCount; ++k) {
				offsets[k] = readUnsignedShort();
			}
			skipBytes(((1 - languageBank) - 1) * textEntryCount << 1);
			textEntries = new byte[textEntryCount][];
			int n = 0;
			for (int k = 0; k < textEntryCount; ++k) {
				// The table offsets are absolute within the block, while n tracks how far has been
				// consumed, so only the gap gets skipped. Each entry is a length byte followed by
				// that many bytes.
				skipBytes(offsets[k] - n);
				n = readByte() & 255;
				textEntries[k] = new byte[n];
				readBytes(textEntries[k], 0, n);
				n = offsets[k] + n + 1;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// The raw UTF-8 bytes of the text entry at the given index
	static byte[] textBytes(int n) {
		return textEntries[n];
	}

	// Drop the loaded text entries
	static void clearTextEntries() {
		textEntryCount = 0;
		textEntries = null;
	}

	// Decode the text entry at the given index as a UTF-8 string
	static String entryText(int n) {
		try {
			return new String(textEntries[n], "UTF-8");
		} catch (Exception ex) {
			return null;
		}
	}

	// MIDP PlayerListener callback: stop the player that sent endOfMedia or error; reset currentTrack when stopped
	public final void playerUpdate(Player player, String type, Object event) {
		try {
			if (type.equals("endOfMedia") || type.equals("error")) {
				// An end or error event stops the slot of the player that sent it.
				for (int j = 0; j < 2; j++) {
					if (players[j] == player) {
						stopPlayer(j);
					}
				}
				return;
			}
			if (type.equals("stopped")) {
				currentTrack = -1;
				return;
			}
		} catch (Exception ex) {
			currentTrack = -1;
		}
	}

	// Create the player pool with default volumes and loop counts, and allocate the sound slot arrays
	static void initPlayers(int slots) {
		players = new Player[2];
		playerCurrentTrack = new int[2];
		trackNoteCount = new int[2];
		playerState = new int[2];
		playerVolume = new int[2];
		playerLoopCount = new int[2];
		for (int j = 0; j < 2; j++) {
			playerCurrentTrack[j] = -1;
			playerState[j] = 0;
			playerLoopCount[j] = 1;
			playerVolume[j] = 20;
		}
		slotCount = slots;
		slotData = new byte[slotCount][];
		slotMimeIndex = new int[slotCount];
	}

	// Cache a sound clip from the resource into the given slot by storing its byte data and type index
	static void loadClip(int slot) {
		if (slot < 0) {
			return;
		}
		// The type byte read by the seek of readClip picks the MIME string, so it is kept only
		// when this slot's data is read.
		if (slotData[slot] == null) {
			slotData[slot] = readClip(slot);
			slotMimeIndex[slot] = entryTypeByte;
		}
	}

	// Release an existing player if it holds a different track, create and realize a new one, then start playback
	static void playClip(int track, int playerSlot) {
		if (track < 0) {
			return;
		}
		if (playerVolume[playerSlot] == 0) {
			return;
		}
		try {
			// Tracks 0 to 5 count as music and tracks 6 and up as effects, and each group obeys
			// its own option.
			boolean sfxBlocked = !sfxEnabled && track >= 6;
			boolean musicBlocked = !musicAllowed && track < 6;
			if (sfxBlocked || musicBlocked) {
				return;
			}
			// While music is playing, effects are not started over it.
			if (currentTrack <= 5 && currentTrack > -1 && track > 5) {
				return;
			}
			if (playerCurrentTrack[playerSlot] != track || playerState[playerSlot] != 1) {
				if (track >= 0) {
					releasePlayer(playerSlot);
					players[playerSlot] = Manager.createPlayer(new ByteArrayInputStream(slotData[track]), audioMimeTags[slotMimeIndex[track]]);
					if (players[playerSlot] != null) {
						players[playerSlot].realize();
						players[playerSlot].prefetch();
						players[playerSlot].addPlayerListener(sharedInstance);
						playerState[playerSlot] = 1;
						playerCurrentTrack[playerSlot] = track;
					}
				}
			}
			currentTrack = track;
			// A stored loop count of 0 means loop forever, which is passed to the player as -1.
			if (playerLoopCount[playerSlot] == 0) {
				players[playerSlot].setLoopCount(-1);
			} else {
				players[playerSlot].setLoopCount(playerLoopCount[playerSlot]);
			}
			players[playerSlot].setMediaTime(0L);
			players[playerSlot].start();
			trackStartTime = System.currentTimeMillis();
			playerState[playerSlot] = 2;
		} catch (Exception ex) {
			currentTrack = -1;
		}
	}

	// Play a cached clip on a player slot with the given loop count (0 loops forever); true once it is started
	static boolean playSound(int track, int playerSlot, int loops) {
		playerLoopCount[playerSlot] = loops;
		playClip(track, playerSlot);
		return currentTrack == track;
	}

	// Set the volume of a player slot; 0 keeps the slot silent
	static void setVolume(int playerSlot, int volume) {
		playerVolume[playerSlot] = volume;
	}

	// Drop the cached data of a sound slot
	static void releaseClip(int slot) {
		slotData[slot] = null;
	}

	// Stop the player at the given index and remove the event listener
	static void stopPlayer(int playerIndex) {
		if (players[playerIndex] != null) {
			try {
				players[playerIndex].removePlayerListener(sharedInstance);
				players[playerIndex].stop();
			} catch (Exception ex) {

			} finally {
				currentTrack = -1;
			}
			playerState[playerIndex] = 1;
		}
	}

	// Check whether the specified track is currently playing in a player and has not exceeded its estimated duration
	static boolean isPlaying(int track) {
		// A call that returns false also clears currentTrack, which lifts the music-over-effects
		// block in playClip.
		currentTrack = -1;
		if (!sfxEnabled && !musicAllowed) {
			return false;
		}
		if (track < 0) {
			return false;
		}
		// Only player slot 1 is checked here.
		if (playerState[1] != 2) {
			return false;
		}
		if (playerCurrentTrack[1] != track) {
			return false;
		}
		currentTrack = track;
		// An index beyond the duration table throws; tracks must stay below 14.
		return track >= 0 && (System.currentTimeMillis() - trackStartTime) < trackDuration[track];
	}

	// Stop, deallocate and close the player at the given index and mark it free
	static void releasePlayer(int playerIndex) {
		if (players[playerIndex] != null) {
			try {
				players[playerIndex].removePlayerListener(sharedInstance);
				players[playerIndex].stop();
				players[playerIndex].deallocate();
				players[playerIndex].close();
			} catch (Exception ex) {

			} finally {
				currentTrack = -1;
			}
			players[playerIndex] = null;
		}
		playerState[playerIndex] = 0;
	}

	// Stop all players in the pool and reset the current track
	static void stopAll() {
		for (int j = 0; j < 2; j++) {
			stopPlayer(j);
		}
		currentTrack = -1;
	}

	// Stop players 0 to 5 inside a try-catch block, ignoring errors
	static void stopMusic() {
		try {
			// The pool holds only two players, so indices 2 to 5 throw, and the catch below ends
			// the loop.
			for (int i = 0; i <= 5; i++) {
				stopPlayer(i);
			}
			currentTrack = -1;
		} catch (Exception ex) {
		}
	}

	// Clear the current track state inside a try-catch block
	static void resetTrack() {
		try {
			currentTrack = -1;
		} catch (Exception ex) {
		}
	}

	// Rethrow a checked exception without declaring it
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without being declared; the return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
