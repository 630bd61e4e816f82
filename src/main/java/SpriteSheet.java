/*
 * Loads a packed sprite sheet and draws it with MIDP Graphics, along with bitmap text and helpers
 * for a turned screen. The sheet holds frames (pixel rectangles), sequences (lists of pieces that
 * place frames at offsets) and animations (lists of cells that place sequences). loadSheet parses
 * the bytes into per-instance arrays. buildLayer turns each frame's palette indices into an Image
 * by encoding a PNG in memory with encodePng. drawSequence then draws pieces from those Images,
 * from one embedded Image, or by decoding pixels to ARGB on the spot. Scratch buffers and results
 * such as pngBuffer, decodeBuffer, glyph positions and textWidth are static, so every instance
 * shares them and each call overwrites the last one's results.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
	/**
	 * Maps the two flip bits (bit 0 horizontal, bit 1 vertical) to Sprite transforms: 1 becomes
	 * TRANS_MIRROR, 2 becomes TRANS_MIRROR_ROT180 (a vertical flip) and 3 becomes TRANS_ROT180.
	 */
	static int[] transformMap = { 0, 2, 1, 3 };
	/**
	 * Bit set read from header bytes 2 to 5. Bit 2 adds per-frame source positions, 0x1000000 adds
	 * palettes and pixel streams, 0x2000000 adds stored checksums and 0x20000000 adds one embedded
	 * image.
	 */
	private int sheetFlags;
	/**
	 * ARGB scratch that drawSequence decodes into; nothing in this class allocates it, so it must
	 * hold at least width times height entries of the largest decoded frame.
	 */
	static int[] pixelBuffer;
	static int[] spareBounds = new int[4];
	/**
	 * Scratch shared by getSequenceWidth and getSequenceHeight; each call overwrites it.
	 */
	private static int[] boundsBuffer = new int[4];
	/**
	 * Palette-index output of decodePixels, also read directly by blitPixels; a frame's width
	 * times height must fit in its 4096 bytes.
	 */
	static byte[] decodeBuffer = new byte[4096];

	int frameCount;
	/**
	 * Only allocated when sheetFlags bit 2 is set; gives each frame's top-left corner inside the
	 * shared embedded image.
	 */
	private byte[] frameSrcX;
	private byte[] frameSrcY;
	byte[] frameWidths;
	byte[] frameHeights;
	/**
	 * Per sequence: how many 4-byte entries of pieceData it uses, starting at the entry index in
	 * pieceStarts.
	 */
	private byte[] pieceCounts;
	private short[] pieceStarts;
	/**
	 * Four signed bytes per sequence (minX, minY, maxX, maxY), valid once boundsCached holds 1;
	 * values outside -128..127 are truncated when stored.
	 */
	private byte[] boundsCache;
	private byte[] boundsCached;
	/**
	 * Four bytes per piece: frame index, signed x offset, signed y offset, flip flags.
	 */
	private byte[] pieceData;
	private byte[] cellCounts;
	private short[] cellStarts;
	/**
	 * Five bytes per cell: sequence index, one byte the shown code never reads, signed x offset,
	 * signed y offset, flip flags.
	 */
	private byte[] cellData;
	/**
	 * Stored checksums that encodePng writes instead of computing them: per layer for the palette
	 * and transparency chunks, per frame for header, Adler-32 and pixel-data chunks.
	 */
	private int[] plteCrcs;
	private int[] trnsCrcs;
	private int[] ihdrCrcs;
	private int[] frameSums;
	private int[] idatCrcs;
	/**
	 * Sixteen slots, one ARGB palette per layer; reset to null by releaseData.
	 */
	int[][] palettes;
	int layerCount;
	int currentLayer;
	private boolean hasTransparency;
	/**
	 * Selects the pixel-stream format: 10225 is run-length coded, 1024 is four 2-bit indices per
	 * byte.
	 */
	private short encodingMode;
	private int indexMask;
	private int indexBits;
	byte[] pixelStream;
	/**
	 * Start of each frame's data inside pixelStream, read unsigned, so a stream of up to 65535
	 * bytes can be addressed.
	 */
	private short[] streamOffsets;
	/**
	 * Indexed by layer and then frame; for an embedded-image sheet each layer has one Image
	 * holding every frame.
	 */
	Image[][] frameImages;

	static int textWidth;
	private static int textHeight;
	private static int glyphCount;
	/**
	 * Layout from the last measureText: glyph origin and sequence index, at most 160 glyphs.
	 */
	private static int[] glyphX = new int[160];
	private static int[] glyphY = new int[160];
	private static byte[] glyphIndex = new byte[160];
	/**
	 * Character code to glyph sequence index, read as an unsigned byte.
	 */
	short[] charMap;
	/**
	 * Font metrics: 0 is spacing after each glyph, 1 is gap between lines, 2 is line height, 3 is
	 * width of a space.
	 */
	short[] fontMetrics;
	/**
	 * Character range of the line drawMultilineText is drawing, in the full text; -1 when no such
	 * draw is running.
	 */
	static int lineStart;
	static int lineEnd;
	/**
	 * When not -1, every glyph advances by this width instead of its own bounds width.
	 */
	static int fixedAdvance;
	private static byte[] pngBuffer;
	static int pngLength;
	/**
	 * Offset of the current chunk's type bytes in pngBuffer; chunk CRCs are computed from here to
	 * the end.
	 */
	private static int crcStart;
	private static byte[] pngSignature;
	private static byte[] ihdrType;
	private static byte[] plteType;
	private static byte[] trnsType;
	private static byte[] idatType;
	private static byte[] paletteHeaderTail;
	private static byte[] iendChunk;
	/**
	 * Built lazily on the first encodePng call.
	 */
	private static int[] crcTable;

	static {
		pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
		ihdrType = new byte[] { 73, 72, 68, 82 };
		plteType = new byte[] { 80, 76, 84, 69 };
		trnsType = new byte[] { 116, 82, 78, 83 };
		idatType = new byte[] { 73, 68, 65, 84 };
		paletteHeaderTail = new byte[] { 8, 3, 0, 0, 0 };
		iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		crcTable = null;
		// -1 marks unset: no multiline line is active, and glyph widths come from their sequence
		// bounds.
		lineStart = -1;
		lineEnd = -1;
		fixedAdvance = -1;
	}

	/**
	 * Parses the sheet in one pass. The header fields are read at fixed offsets 2 to 7 while pos
	 * advances by 8, so the two agree only when pos starts at 0. Any exception, such as reading
	 * past the array or more than 16 layers, is swallowed, which leaves the fields parsed so far
	 * in place.
	 */
	final void loadSheet(byte[] data, int pos) {
		try {
			pos++; pos++; pos++;
			int flagsB0 = data[2] & 0xff;
			pos++;
			int flagsB1 = flagsB0 + ((data[3] & 0xff) << 8);
			pos++;
			int flagsB2 = flagsB1 + ((data[4] & 0xff) << 16);
			pos++;
			sheetFlags = flagsB2 + ((data[5] & 0xff) << 24);
			pos++;
			int countB0 = data[6] & 0xff;
			pos++;
			frameCount = countB0 + ((data[7] & 0xff) << 8);
			// Each frame record is optional source x and y, then width, then height.
			if (frameCount > 0) {
				if ((sheetFlags & 2) != 0) {
					frameSrcX = new byte[frameCount];
					frameSrcY = new byte[frameCount];
				}
				frameWidths = new byte[frameCount];
				frameHeights = new byte[frameCount];
				for (int frame = 0; frame < frameCount; frame++) {
					if ((sheetFlags & 2) != 0) {
						frameSrcX[frame] = data[pos++];
						frameSrcY[frame] = data[pos++];
					}
					frameWidths[frame] = data[pos++];
					// Width byte -1 (255 unsigned) marks a record with six more bytes and no
					// height; its height stays 0, so buildLayer skips it and drawSequence skips
					// any piece using it.
					if (frameWidths[frame] == -1) {
						pos += 6;
					} else {
						frameHeights[frame] = data[pos++];
					}
				}
			}
			int pieceBytes;
			// Count of pieces, each 4 bytes, copied as one block.
			if ((pieceBytes = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
				pieceData = new byte[pieceBytes << 2];
				System.arraycopy(data, pos, pieceData, 0, pieceData.length);
				pos += pieceData.length;
			}
			int sequenceCount;
			// Each sequence record is piece count, a skipped byte, then a 16-bit little-endian
			// start entry.
			if ((sequenceCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
				pieceCounts = new byte[sequenceCount];
				pieceStarts = new short[sequenceCount];
				for (int seq = 0; seq < sequenceCount; seq++) {
					pieceCounts[seq] = data[pos++];
					pos++;
					pieceStarts[seq] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
				// Without flag 0x1000 a further 4 bytes per sequence follow and are skipped.
				if ((sheetFlags & 0x1000) == 0) {
					pos += sequenceCount << 2;
				}
			}
			int cellCount;
			// Count of cells, each 5 bytes, copied as one block.
			if ((cellCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
				cellData = new byte[cellCount * 5];
				System.arraycopy(data, pos, cellData, 0, cellData.length);
				pos += cellData.length;
			}
			int frameIdCount;
			// Each animation record uses the same layout as a sequence record: cell count, a
			// skipped byte, then a 16-bit start.
			if ((frameIdCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
				cellCounts = new byte[frameIdCount];
				cellStarts = new short[frameIdCount];
				for (int fid = 0; fid < frameIdCount; fid++) {
					cellCounts[fid] = data[pos++];
					pos++;
					cellStarts[fid] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
			}
			// A sheet with no frames stops here, before any pixel or image data.
			if (frameCount <= 0) {
				return;
			}
			if ((sheetFlags & 0x1000000) != 0) {
				short paletteFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				layerCount = data[pos++] & 0xff;
				int paletteSize;
				// A stored size of 0 stands for 256 entries.
				if ((paletteSize = data[pos++] & 0xff) == 0) {
					paletteSize = 256;
				}
				palettes = new int[16][];
				for (int layer = 0; layer < layerCount; layer++) {
					palettes[layer] = new int[paletteSize];
					// Only format 17476 fills the palette; any other format leaves entries at 0
					// and reads no bytes.
					if (paletteFormat == 17476) {
						for (int entry = 0; entry < paletteSize; entry++) {
							int lowByte = data[pos++] & 0xff;
							int colorWord = lowByte + ((data[pos++] & 0xff) << 8);
							// Any alpha nibble other than fully opaque makes later ARGB draws use
							// alpha.
							if ((colorWord & 0xf000) != 61440) {
								hasTransparency = true;
							}
							// expand 4-bit ARGB channels to 8 bits each
							palettes[layer][entry] = ((colorWord & 0xf000) << 16)
								| ((colorWord & 0xf000) << 12)
								| ((colorWord & 0xf00) << 12)
								| ((colorWord & 0xf00) << 8)
								| ((colorWord & 0xf0) << 8)
								| ((colorWord & 0xf0) << 4)
								| ((colorWord & 0xf) << 4)
								| (colorWord & 0xf);
						}
					}
				}
				encodingMode = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				// Computes the bit count and mask for palette indices: paletteSize 16 loops four
				// times, giving indexBits 4 and indexMask 15; size 256 gives 8 and 255.
				if (encodingMode == 25840) {
					int shift = paletteSize - 1;
					indexMask = 1;
					indexBits = 0;
					while (shift != 0) {
						shift >>= 1;
						indexMask <<= 1;
						indexBits++;
					}
					indexMask--;
				}
				if (frameCount > 0) {
					streamOffsets = new short[frameCount];
					int streamTotal = 0;
					// First pass walks the length-prefixed chunks without copying, to find each
					// frame's offset and the total size. For chunk lengths 30 and 12 this gives
					// offsets 0 and 30 and a total of 42.
					int scan = pos;
					int frameScan = 0;
					while (frameScan < frameCount) {
						int chunkLen = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
						scan += 2;
						streamOffsets[frameScan++] = (short)streamTotal;
						scan += chunkLen;
						streamTotal += chunkLen;
					}
					while (frameScan < frameCount) {
						streamOffsets[frameScan++] = -1;
					}
					// Second pass copies each chunk to the offset found above, so pixelStream
					// holds all frames back to back.
					pixelStream = new byte[streamTotal];
					for (int streamIdx = 0; streamIdx < frameCount; streamIdx++) {
						int chunkLen = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
						pos += 2;
						if (streamOffsets[streamIdx] != -1) {
							System.arraycopy(data, pos, pixelStream, streamOffsets[streamIdx] & 65535, chunkLen);
						}
						pos += chunkLen;
					}
					if ((sheetFlags & 0x2000000) != 0) {
						plteCrcs = new int[layerCount];
						trnsCrcs = new int[layerCount];
						ihdrCrcs = new int[frameCount];
						frameSums = new int[frameCount];
						idatCrcs = new int[frameCount];
						for (int idx = 0; idx < layerCount; idx++) {
							// Each value is four bytes, little-endian; layer values come first,
							// then frame values.
							plteCrcs[idx] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						}
						for (int idx = 0; idx < layerCount; idx++) {
							trnsCrcs[idx] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						}
						for (int idx = 0; idx < frameCount; idx++) {
							ihdrCrcs[idx] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						}
						for (int idx = 0; idx < frameCount; idx++) {
							frameSums[idx] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						}
						for (int idx = 0; idx < frameCount; idx++) {
							idatCrcs[idx] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
						}
					}
				}
			}
			// Embedded-image sheets keep one ready-made image, followed by a layer count and
			// per-layer palette blocks.
			if ((sheetFlags & 0x20000000) != 0) {
				int imageLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				int imageStart = pos;
				pixelStream = new byte[imageLen];
				System.arraycopy(data, pos, pixelStream, 0, imageLen);
				int cursor = pos + imageLen;
				layerCount = data[cursor++] & 0xff;
				int colorCount;
				if ((colorCount = data[cursor++] & 0xff) == 0) {
					colorCount = 256;
				}
				// Each layer block is a palette part of colorCount*3+4 bytes then a transparency
				// part of colorCount+4 bytes; with 16 colours that is 52 plus 20, so 72 bytes per
				// layer.
				int layerStride = colorCount * 3 + 4 + colorCount + 4;
				byte[] layerData = new byte[layerCount * layerStride];
				System.arraycopy(data, cursor, layerData, 0, layerCount * layerStride);
				frameImages = new Image[layerCount][];
				for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
					int palBytes = colorCount * 3 + 4;
					int keyBytes = colorCount + 4;
					// patch this layer's palette and transparency chunks into the embedded PNG
					System.arraycopy(layerData, layerIdx * (palBytes + keyBytes), data, imageStart + 41, palBytes);
					System.arraycopy(layerData, layerIdx * (palBytes + keyBytes) + palBytes, data, palBytes + 41 + 8 + imageStart, keyBytes);
					frameImages[layerIdx] = new Image[1];
					// The caller's data array is rewritten for each layer before decoding, so it
					// ends up holding the last layer's palette.
					frameImages[layerIdx][0] = Image.createImage(data, imageStart, imageLen);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Decodes every frame of one layer and keeps it as an Image, so later draws skip decoding. It
	 * does nothing for embedded-image sheets or after releaseData. layer must be below layerCount.
	 */
	final void buildLayer(int layer, int originX, int originY, int originZ) {
		if ((sheetFlags & 0x20000000) != 0) {
			return;
		}
		// After releaseData only the layers already built remain.
		if (palettes == null) {
			return;
		}
		if (frameCount == 0) {
			return;
		}
		int lastFrame = frameCount - 1;
		if (frameImages == null) {
			frameImages = new Image[layerCount][];
		}
		if (frameImages[layer] == null) {
			frameImages[layer] = new Image[frameCount];
		}
		// The selected layer is restored afterwards, so callers keep their own selection.
		int previousLayer = currentLayer;
		currentLayer = layer;
		for (int frame = 0; frame <= lastFrame; frame++) {
			int w = frameWidths[frame] & 0xff;
			int h = frameHeights[frame] & 0xff;
			// Frames of width or height 0, including the 255-width records, get no Image.
			if (w > 0 && h > 0) {
				byte[] pixels = decodePixels(frame);
				frameImages[layer][frame] = Image.createImage(encodePng(palettes[layer], false, layer, pixels, w, h, false, frame), 0, pngLength);
			}
		}
		currentLayer = previousLayer;
	}

	/**
	 * Drops the pixel and palette data once layers are built; afterwards drawSequence can only
	 * draw frames whose Image already exists. pngBuffer is static, so this releases it for every
	 * sheet.
	 */
	final void releaseData() {
		palettes = null;
		pixelStream = null;
		streamOffsets = null;
		plteCrcs = null;
		ihdrCrcs = null;
		idatCrcs = null;
		frameSums = null;
		trnsCrcs = null;
		pngBuffer = null;
	}

	/**
	 * Number of cells in one animation, read unsigned.
	 */
	final int getCellCount(int animationIndex) {
		return cellCounts[animationIndex] & 0xff;
	}

	/**
	 * Width of a sequence's cached bounding box, computed on first use.
	 */
	final int getSequenceWidth(int sequence) {
		getSequenceBounds(boundsBuffer, sequence, 0, 0, 0);
		return boundsBuffer[2] - boundsBuffer[0];
	}

	final int getSequenceHeight(int sequence) {
		getSequenceBounds(boundsBuffer, sequence, 0, 0, 0);
		return boundsBuffer[3] - boundsBuffer[1];
	}

	final int getPieceX(int sequence, int piece) {
		// Addition binds tighter than the shift, so this is (start + piece) * 4, the byte offset
		// of the piece's 4-byte entry.
		int entry = pieceStarts[sequence] + piece << 2;
		return pieceData[entry + 1];
	}

	private void computeCellBounds(int[] bounds, int frame, int cell, int originX, int originY) {
		int base = (cellStarts[2] + cell) * 5;
		getSequenceBounds(bounds, cellData[base] & 0xff, 0 + cellData[base + 2], 0 + cellData[base + 3], 0 ^ cellData[base + 4] & 0xf);
	}

	/**
	 * Grows the box from the first cell's bounds to cover each further cell, keeping the origin
	 * and size separately so a new minimum widens the size instead of moving the far edge.
	 */
	final void computeUnionBounds(int[] bounds, int frame, int originX, int originY, int flags) {
		int index = 0;
		byte count = cellCounts[2];
		computeCellBounds(bounds, 2, 0, 0, 0);
		int minX = bounds[0];
		int minY = bounds[1];
		int w = bounds[2] - bounds[0];
		int h = bounds[3] - bounds[1];
		index++;
		for (; index < count; index++) {
			computeCellBounds(bounds, 2, index, 0, 0);
			if (bounds[0] < minX) {
				w += minX - bounds[0];
				minX = bounds[0];
			}
			if (bounds[1] < minY) {
				h += minY - bounds[1];
				minY = bounds[1];
			}
			if (bounds[2] > minX + w) {
				w = bounds[2] - minX;
			}
			if (bounds[3] > minY + h) {
				h = bounds[3] - minY;
			}
		}
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = bounds[0] + w;
		bounds[3] = bounds[1] + h;
	}

	/**
	 * Returns a sequence's box as minX, minY, maxX, maxY, moved by dx and dy. The box is computed
	 * once and cached unmoved, so later offsets never change the cache. flags does not affect the
	 * result. pieceCounts must be loaded before the first call, since it sizes the cache.
	 */
	final void getSequenceBounds(int[] bounds, int sequence, int dx, int dy, int flags) {

		if (boundsCache == null) {
			boundsCache = new byte[pieceCounts.length << 2];
			boundsCached = new byte[pieceCounts.length];
			for (int idx = 0; idx < boundsCached.length; idx++) {
				boundsCached[idx] = 0;
			}
		}

		if (boundsCached[sequence] == 0) {
			int count;
			// A sequence without pieces caches an all-zero box.
			if ((count = pieceCounts[sequence] & 0xff) == 0) {
				bounds[3] = 0;
				bounds[2] = 0;
				bounds[1] = 0;
				bounds[0] = 0;
			} else {
				computePieceBounds(bounds, sequence, 0, 0, 0);
				int minX = bounds[0];
				int minY = bounds[1];
				int w = bounds[2] - bounds[0];
				int h = bounds[3] - bounds[1];
				// Union example: pieces (0,0)-(10,10) and (-4,2)-(6,14) give minX -4 with width
				// 14, then height 14, so the box is (-4,0)-(10,14).
				for (int piece = 1; piece < count; piece++) {
					computePieceBounds(bounds, sequence, piece, 0, 0);
					if (bounds[0] < minX) {
						w += minX - bounds[0];
						minX = bounds[0];
					}
					if (bounds[1] < minY) {
						h += minY - bounds[1];
						minY = bounds[1];
					}
					if (bounds[2] > minX + w) {
						w = bounds[2] - minX;
					}
					if (bounds[3] > minY + h) {
						h = bounds[3] - minY;
					}
				}
				bounds[0] = minX;
				bounds[1] = minY;
				bounds[2] = bounds[0] + w;
				bounds[3] = bounds[1] + h;
			}
			boundsCache[sequence << 2] = (byte)bounds[0];
			boundsCache[(sequence << 2) + 1] = (byte)bounds[1];
			boundsCache[(sequence << 2) + 2] = (byte)bounds[2];
			boundsCache[(sequence << 2) + 3] = (byte)bounds[3];
			boundsCached[sequence] = 1;
			bounds[0] += dx;
			bounds[1] += dy;
			bounds[2] += dx;
			bounds[3] += dy;
			return;
		} else {
			bounds[0] = boundsCache[sequence << 2] + dx;
			bounds[1] = boundsCache[(sequence << 2) + 1] + dy;
			bounds[2] = boundsCache[(sequence << 2) + 2] + dx;
			bounds[3] = boundsCache[(sequence << 2) + 3] + dy;
			return;
		}
	}

	/**
	 * A piece's box is its offset plus the referenced frame's unsigned width and height; the
	 * piece's flip flags are not applied.
	 */
	private void computePieceBounds(int[] bounds, int sequence, int piece, int originX, int originY) {
		bounds[0] = getPieceX(sequence, piece);
		int entry = pieceStarts[sequence] + piece << 2;
		bounds[1] = pieceData[entry + 2];
		int frameRef = pieceData[entry] & 0xff;
		int frameWidth = frameWidths[frameRef] & 0xff;
		int frameHeight = frameHeights[frameRef] & 0xff;
		bounds[2] = bounds[0] + frameWidth;
		bounds[3] = bounds[1] + frameHeight;
	}

	/**
	 * Draws one animation cell. A set flip bit negates the cell's offset on that axis, and the
	 * cell's flags are XORed with the caller's, since & binds tighter than ^. Caller flag 1 with
	 * cell flag 1 cancels to an unflipped draw.
	 */
	final void drawFrame(Graphics graphics, int animationIndex, int cell, int x, int y, int flags) {
		int base = (cellStarts[animationIndex] + cell) * 5;
		int sequence = cellData[base] & 0xff;
		int drawX;
		if ((flags & 1) != 0) {
			drawX = x - cellData[base + 2];
		} else {
			drawX = x + cellData[base + 2];
		}
		int drawY;
		if ((flags & 2) != 0) {
			drawY = y - cellData[base + 3];
		} else {
			drawY = y + cellData[base + 3];
		}
		drawSequence(graphics, sequence, drawX, drawY, flags ^ cellData[base + 4] & 0xf);
	}

	/**
	 * Draws each piece of a sequence. It chooses an image source in this order: the embedded
	 * image, the built Image for currentLayer, then decoding from pixelStream. Pieces that lie
	 * wholly outside the clip are skipped before any decoding.
	 */
	final void drawSequence(Graphics graphics, int sequence, int x, int y, int flags) {
		int pieceCount = pieceCounts[sequence] & 0xff;
		for (int piece = 0; piece < pieceCount; piece++) {
			int entry = pieceStarts[sequence] + piece << 2;
			int pieceFlags = pieceData[entry + 3] & 0xff;
			int frameRef = pieceData[entry] & 0xff;
			int drawX;
			// Mirroring places the piece on the other side of x: offset 3 and width 10 cover x+3
			// to x+13 unflipped, and x-13 to x-3 flipped.
			if ((flags & 1) != 0) {
				drawX = x - ((frameWidths[frameRef] & 0xff) + pieceData[entry + 1]);
			} else {
				drawX = x + pieceData[entry + 1];
			}
			int drawY;
			if ((flags & 2) != 0) {
				drawY = y - ((frameHeights[frameRef] & 0xff) + pieceData[entry + 2]);
			} else {
				drawY = y + pieceData[entry + 2];
			}
			// Piece flags are XORed with the sequence's flags, so a mirrored piece inside a
			// mirrored sequence ends up unmirrored.
			int transform = flags ^ pieceFlags & 0xf;
			int frameW = frameWidths[frameRef] & 0xff;
			int frameH = frameHeights[frameRef] & 0xff;
			// Width 255 marks a record without pixels, so nothing is drawn.
			if (frameW == 255) {
			} else {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				if (drawX + frameW < clipX || drawY + frameH < clipY || drawX >= clipX + clipWidth || drawY >= clipY + clipHeight) {
				} else {
					Image image = null;
					if ((sheetFlags & 0x20000000) != 0) {
						image = frameImages[currentLayer][0];
					} else if (frameImages != null && frameImages[currentLayer] != null) {
						image = frameImages[currentLayer][frameRef];
					}
					if (image == null) {
						// no prebuilt image: decode the frame's palette indices into ARGB
						int[] decoded;
						if (pixelStream == null || streamOffsets == null) {
							decoded = null;
						} else {
							int pixW = frameWidths[frameRef] & 0xff;
							int pixH = frameHeights[frameRef] & 0xff;
							int[] buffer = pixelBuffer;
							int[] palette;
							if ((palette = palettes[currentLayer]) == null) {
								decoded = null;
							} else {
								byte[] stream = pixelStream;
								int streamPos = streamOffsets[frameRef] & 0xffff;
								int pixelIndex = 0;
								int pixelCount = pixW * pixH;
								// Run-length stream: a byte above 127 is followed by a palette
								// index repeated (byte - 128) times, and any other byte is a
								// single index. Bytes 0x83 and 5 give three pixels of palette[5].
								if (encodingMode == 10225) {
									runLoop: while (pixelIndex < pixelCount) {
										int token;
										if ((token = stream[streamPos++] & 0xff) > 127) {
											int runValue = palette[stream[streamPos++] & 0xff];
											token -= 128;
											while (true) {
												int runLeft = token;
												token = runLeft - 1;
												if (runLeft <= 0) {
													continue runLoop;
												}
												buffer[pixelIndex++] = runValue;
											}
										}
										buffer[pixelIndex++] = palette[token];
									}
								} else if (encodingMode == 1024) {
									// Four 2-bit indices per byte, highest bits first. Whole bytes
									// are written, so the buffer needs room for the pixel count
									// rounded up to a multiple of four.
									while (pixelIndex < pixelCount) {
										buffer[pixelIndex++] = palette[stream[streamPos] >> 6 & 3];
										buffer[pixelIndex++] = palette[stream[streamPos] >> 4 & 3];
										buffer[pixelIndex++] = palette[stream[streamPos] >> 2 & 3];
										buffer[pixelIndex++] = palette[stream[streamPos] & 3];
										streamPos++;
									}
								}
								decoded = buffer;
							}
						}
						if (decoded == null) {
							// Skips this piece when the data was released or the layer has no
							// palette.
							continue;
						}
						// Without a transform the ARGB pixels are drawn directly, which avoids
						// creating an Image. A piece that crosses the clip's edge goes through an
						// Image too: MicroEmulator's drawRGB does not clip.
						if (transform == 0 && drawX >= clipX && drawY >= clipY && drawX + frameW <= clipX + clipWidth && drawY + frameH <= clipY + clipHeight) {
							graphics.drawRGB(decoded, 0, frameW, drawX, drawY, frameW, frameH, hasTransparency);
							continue;
						} else {
							image = Image.createRGBImage(decoded, frameW, frameH, hasTransparency);
						}
					}
					byte regionX = 0;
					byte regionY = 0;
					// For sheets with source positions the frame is cut out of its image at those
					// coordinates; otherwise the region starts at the image's corner.
					if ((sheetFlags & 2) != 0) {
						regionX = frameSrcX[frameRef];
						regionY = frameSrcY[frameRef];
					}
					graphics.drawRegion(image, regionX, regionY, frameW, frameH, transformMap[transform], drawX, drawY, 0);
				}
			}
		}
	}

	final void setCurrentLayer(int layer) {
		this.currentLayer = layer;
	}

	/**
	 * Lays out the glyphs of text[start, end) into the static glyph arrays and sets textWidth and
	 * textHeight. A negative start means 0 and a negative end means the text's length. Lowercase
	 * ASCII letters use the uppercase glyphs. Codes outside charMap become code 63, but 1025 and
	 * 1040 to 1071 are used as they are.
	 */
	final void measureText(String text, int start, int end) {
		textWidth = 0;
		textHeight = 0;
		int width = 0;
		int[] scratch = new int[4];
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = text.length();
		}
		int glyphs = 0;
		for (int pos = start; pos < end; pos++) {
			int ch;
			// Code 165 takes no space and draws nothing, and control codes other than newline are
			// ignored.
			if ((ch = text.charAt(pos) & 0xffff) != 165) {
				if (ch > 32) {
					if (ch >= 97 && ch <= 122) {
						ch -= 32;
					}
					if (ch == 8482) {
						ch = 164;
					} else if (ch != 1025 && (ch < 1040 || ch > 1071)) {
						if (ch >= charMap.length) {
							ch = 63;
						}
					}
					int glyph = charMap[ch] & 0xff;
					glyphX[glyphs] = width;
					glyphY[glyphs] = textHeight;
					glyphIndex[glyphs] = (byte)glyph;
					glyphs++;
					if (fixedAdvance != -1) {
						// Each glyph advances by its width plus spacing. Widths 5 and 6 with
						// spacing 1 give 13, and the trailing spacing is removed below, so
						// textWidth is 12.
						width += fixedAdvance + fontMetrics[0];
					} else {
						getSequenceBounds(scratch, glyph, 0, 0, 0);
						width += scratch[2] - scratch[0] + fontMetrics[0];
					}
				} else if (ch == 32) {
					width += fontMetrics[3];
				} else if (ch == 10) {
					if (width > textWidth) {
						textWidth = width;
					}
					width = 0;
					// A newline keeps the widest line so far and moves down by the line gap plus
					// the line height.
					textHeight += fontMetrics[1] + fontMetrics[2];
				}
			}
		}
		if (width > textWidth) {
			textWidth = width;
		}
		if (textWidth > 0) {
			textWidth -= fontMetrics[0];
		}
		// A single line is one line height tall; each newline adds a gap and a further height.
		textHeight += fontMetrics[2];
		glyphCount = glyphs;
	}

	/**
	 * Measures the text again, then shifts the origin by the Graphics anchor bits: the full width
	 * for RIGHT, half for HCENTER, and likewise vertically. Any other bits mean left and top.
	 */
	final void drawText(Graphics graphics, String text, int x, int y, int align) {
		measureText(text, 0, text.length());
		if ((align & Graphics.RIGHT) != 0) {
			x -= textWidth;
		} else if ((align & Graphics.HCENTER) != 0) {
			x -= textWidth >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= textHeight >> 1;
		}
		for (int glyph = 0; glyph < glyphCount; glyph++) {
			drawSequence(graphics, glyphIndex[glyph] & 0xff, x + glyphX[glyph], y + glyphY[glyph], 0);
		}
	}

	/**
	 * Splits at newlines, at most 99 of them since lineEnds holds 100, and draws each line with
	 * drawText. The block is aligned vertically as a whole: three lines of height 10 with gap 2
	 * are 34 tall.
	 */
	final void drawMultilineText(Graphics graphics, String text, int x, int y, int align) {
		int lineCount = 0;
		int length = text.length();
		int[] lineEnds = new int[100];
		for (int idx = 0; idx < length; idx++) {
			if (text.charAt(idx) == '\n') {
				lineEnds[lineCount++] = idx;
			}
		}
		lineEnds[lineCount++] = length;
		short lineHeight = fontMetrics[2];
		short lineGap = fontMetrics[1];
		int totalHeight = lineHeight * lineCount + lineGap * (lineCount - 1);
		if ((align & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= totalHeight >> 1;
		}
		// Vertical alignment is already applied to y, so each line is anchored TOP and keeps only
		// the caller's horizontal anchor.
		int innerAlign = Graphics.TOP | align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
		for (int line = 0; line < lineCount; line++) {
			// Line bounds are published in lineStart and lineEnd while each line is drawn; both
			// return to -1 once the block is done.
			lineStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
			lineEnd = lineEnds[line];
			drawText(graphics, text.substring(lineStart, lineEnd), x, y + line * (lineHeight + lineGap), innerAlign);
		}
		lineStart = -1;
		lineEnd = -1;
	}

	private static void writeBytes(byte[] data) {
		System.arraycopy(data, 0, pngBuffer, pngLength, data.length);
		pngLength += data.length;
	}

	/**
	 * Big-endian, as PNG lengths and checksums require.
	 */
	private static void writeInt(int value) {
		pngBuffer[pngLength++] = (byte)(value >> 24);
		pngBuffer[pngLength++] = (byte)(value >> 16);
		pngBuffer[pngLength++] = (byte)(value >> 8);
		pngBuffer[pngLength++] = (byte)value;
	}

	/**
	 * Writes a chunk's length and type; the caller writes the data and then the CRC, which starts
	 * at crcStart.
	 */
	private static void writeChunk(byte[] chunkType, int length) {
		writeInt(length);
		crcStart = pngLength;
		writeBytes(chunkType);
	}

	/**
	 * Table-driven CRC-32: the register starts at all ones, the table absorbs one byte per step,
	 * and the result is complemented. The loop runs exactly length times.
	 */
	private static int crc32(byte[] data, int offset, int length, int extra) {
		int crc = -1;
		while (true) {
			int left = length;
			length = left - 1;
			if (left == 0) {
				return ~crc;
			}
			crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
		}
	}

	// Builds an indexed-colour PNG in pngBuffer; pixel data goes into one stored (uncompressed) zlib block
	public final byte[] encodePng(int[] colors, boolean unused, int paletteIndex, byte[] pixels, int width, int height, boolean recompute, int frameIndex) {
		// One 4096-byte buffer is shared by every call. With 256 colours the fixed chunks take
		// 1116 bytes, so the raw scanlines may use at most 2980.
		if (pngBuffer == null) {
			pngBuffer = new byte[4096];
		}
		if (crcTable == null) {
			crcTable = new int[256];
			// Builds the standard reflected CRC-32 table used for PNG chunk checksums.
			for (int tableIndex = 0; tableIndex < 256; tableIndex++) {
				int crc = tableIndex;
				for (int bit = 8; bit > 0; bit--) {
					if ((crc & 1) == 1) {
						crc = crc >>> 1 ^ -306674912;
					} else {
						crc >>>= 1;
					}
				}
				crcTable[tableIndex] = crc;
			}
		}
		pngLength = 0;
		writeBytes(pngSignature);
		writeChunk(ihdrType, 13);
		writeInt(width);
		writeInt(height);
		writeBytes(paletteHeaderTail);
		// Stored checksums are used when present; the palette and transparency chunks use them
		// whenever paletteIndex is non-negative, even if recompute is true.
		if (!recompute && ihdrCrcs != null) {
			writeInt(ihdrCrcs[frameIndex]);
		} else {
			// crcStart was set by writeChunk to the chunk type, so the CRC covers the type plus
			// the data but not the length field.
			writeInt(crc32(pngBuffer, crcStart, pngLength - crcStart, 0));
		}
		writeChunk(plteType, colors.length * 3);
		for (int idx = 0; idx < colors.length; idx++) {
			int color = colors[idx];
			// The palette chunk takes the RGB bytes of each ARGB colour, and the transparency
			// chunk below takes its alpha byte.
			pngBuffer[pngLength++] = (byte)(color >>> 16);
			pngBuffer[pngLength++] = (byte)(color >>> 8);
			pngBuffer[pngLength++] = (byte)color;
		}
		if (plteCrcs != null && paletteIndex >= 0) {
			writeInt(plteCrcs[paletteIndex]);
		} else {
			writeInt(crc32(pngBuffer, crcStart, pngLength - crcStart, 0));
		}
		writeChunk(trnsType, colors.length);
		for (int idx = 0; idx < colors.length; idx++) {
			pngBuffer[pngLength++] = (byte)(colors[idx] >> 24);
		}
		if (trnsCrcs != null && paletteIndex >= 0) {
			writeInt(trnsCrcs[paletteIndex]);
		} else {
			writeInt(crc32(pngBuffer, crcStart, pngLength - crcStart, 0));
		}
		// Each row is prefixed by a filter byte of 0. IDAT holds 2 zlib header bytes, 5
		// stored-block header bytes, the rows and a 4-byte Adler-32, so a 10x4 frame has rawLength
		// 44 and a chunk length of 55.
		int rawLength = width * height + height;
		writeChunk(idatType, rawLength + 11);
		pngBuffer[pngLength++] = 120;
		pngBuffer[pngLength++] = -100;
		pngBuffer[pngLength++] = 1;
		// The stored block's length and its one's complement, each two bytes little-endian; the
		// length must fit in 16 bits.
		pngBuffer[pngLength++] = (byte)rawLength;
		pngBuffer[pngLength++] = (byte)(rawLength >>> 8);
		pngBuffer[pngLength++] = (byte)~rawLength;
		pngBuffer[pngLength++] = (byte)(~rawLength >>> 8);
		int dataPos = pngLength;
		for (int row = 0; row < height; row++) {
			pngBuffer[pngLength++] = 0;
			System.arraycopy(pixels, row * width, pngBuffer, pngLength, width);
			pngLength += width;
		}
		long checksum;
		// Adler-32 over the scanlines, reduced modulo 65521 after each byte, with the sum of sums
		// in the high half.
		if (recompute || frameSums == null) {
			int pos = dataPos;
			byte[] data = pngBuffer;
			long adlerA = 1L;
			long adlerB = 0L;
			while (true) {
				int left = rawLength;
				rawLength = left - 1;
				if (left <= 0) {
					break;
				}
				long nextA = adlerA + (data[pos++] & 255);
				long nextB = adlerB + nextA;
				adlerA = nextA % 65521L;
				adlerB = nextB % 65521L;
			}
			checksum = adlerB << 16 | adlerA;
		} else {
			checksum = frameSums[frameIndex];
		}
		writeInt((int)checksum);
		if (!recompute && idatCrcs != null) {
			writeInt(idatCrcs[frameIndex]);
		} else {
			writeInt(crc32(pngBuffer, crcStart, pngLength - crcStart, 0));
		}
		writeBytes(iendChunk);
		// Lets other threads run after the encoding; the result stays valid only until the next
		// encodePng call, and its length is pngLength.
		Thread.yield();
		return pngBuffer;
	}

	/**
	 * Decodes one frame into palette indices in the shared decodeBuffer and returns it. It returns
	 * null after releaseData. The format follows encodingMode, like drawSequence; here a negative
	 * byte is a run marker.
	 */
	private byte[] decodePixels(int frame) {
		if (decodeBuffer == null) {
			decodeBuffer = new byte[4096];
		}
		if (pixelStream == null || streamOffsets == null) {
			return null;
		} else {
			int w = frameWidths[frame] & 0xff;
			int h = frameHeights[frame] & 0xff;
			byte[] buf = decodeBuffer;
			byte[] stream = pixelStream;
			int streamPos = streamOffsets[frame] & 0xffff;
			int pixelIndex = 0;
			int pixelCount = w * h;
			if (encodingMode == 10225) {
				runLoop: while (pixelIndex < pixelCount) {
					byte token;
					if ((token = stream[streamPos++]) < 0) {
						byte runValue = stream[streamPos++];
						byte runLeft = (byte)(token + 128);
						while (true) {
							byte left = runLeft;
							runLeft = (byte)(left - 1);
							if (left <= 0) {
								continue runLoop;
							}
							buf[pixelIndex++] = runValue;
						}
					}
					buf[pixelIndex++] = token;
				}
			} else if (encodingMode == 1024) {
				while (pixelIndex < pixelCount) {
					buf[pixelIndex++] = (byte)(stream[streamPos] >> 6 & 3);
					buf[pixelIndex++] = (byte)(stream[streamPos] >> 4 & 3);
					buf[pixelIndex++] = (byte)(stream[streamPos] >> 2 & 3);
					buf[pixelIndex++] = (byte)(stream[streamPos] & 3);
					streamPos++;
				}
			}
			return buf;
		}
	}

	/**
	 * Copies each piece of a sequence into an 8-bit index canvas of the given row stride at origin
	 * plus piece offset. Index 0 is not copied, so it acts as transparent. A write outside dest
	 * throws and is caught for that pixel alone, which clips the piece.
	 */
	final void blitPixels(byte[] dest, int stride, int destHeight, int sequence, int originX, int originY) {
		int pieceCount = pieceCounts[sequence] & 0xff;
		for (int piece = 0; piece < pieceCount; piece++) {
			int yCopy = originY;
			int xCopy = originX;
			int pieceCopy = piece;
			int seqCopy = sequence;
			int zeroOffset = 0;
			int strideCopy = stride;
			byte[] destCopy = dest;
			SpriteSheet sheet = this;
			int entry = sheet.pieceStarts[seqCopy] + pieceCopy << 2;
			int pieceFlags = sheet.pieceData[entry + 3] & 0xff;
			int frameRef = sheet.pieceData[entry] & 0xff;
			int posX = xCopy + sheet.pieceData[entry + 1];
			int posY = yCopy + sheet.pieceData[entry + 2];
			sheet.decodePixels(frameRef);
			byte[] decodeBuf = decodeBuffer;
			int frameWidth = sheet.frameWidths[frameRef] & 0xff;
			int frameHeight = sheet.frameHeights[frameRef] & 0xff;
			int flagsCopy = pieceFlags;
			int posYCopy = posY;
			int posXCopy = posX;
			int heightCopy = frameHeight;
			int widthCopy = frameWidth;
			byte[] pixelsCopy = decodeBuf;
			int rowStride = strideCopy;
			byte[] destBuf = destCopy;
			// Only flip bit 0 is applied here; the mirroring rewrites decodeBuffer in place, which
			// is then copied.
			if ((flagsCopy & 1) == 0) {
			} else {
				// mirror each row horizontally in place
				int heightLocal = heightCopy;
				int widthLocal = widthCopy;
				byte[] pixelsLocal = pixelsCopy;
				int total = widthLocal * heightLocal;
				int col = 0;
				int rowStart = 0;
				// Swaps columns from both ends toward the middle: width 5 swaps 0 with 4 and 1
				// with 3, and column 2 stays.
				int half = widthLocal / 2;
				while (rowStart < total) {
					for (; col < half; col++) {
						byte tmp = pixelsLocal[ rowStart + col];
						pixelsLocal[ rowStart + col] = pixelsLocal[ rowStart + widthLocal - 1 - col];
						pixelsLocal[ rowStart + widthLocal - 1 - col] = tmp;
					}
					rowStart += widthLocal;
					col = 0;
				}
			}
			int dy = posYCopy;
			int dx = posXCopy;
			int srcRow = 0;
			int srcCol = 0;
			int rowEnd = posYCopy + heightCopy;
			int colEnd = posXCopy + widthCopy;
			while (dy < rowEnd) {
				while (dx < colEnd) {
					try {
						int srcIndex = srcRow * widthCopy;
						if (pixelsCopy[srcIndex + srcCol] != 0) {
							destBuf[dy * rowStride + dx] = pixelsCopy[srcIndex + srcCol];
						}
					} catch (Exception ex) {
					}
					dx++;
					srcCol++;
				}
				dy++;
				srcRow++;
				dx = posXCopy;
				srcCol = 0;
			}
		}
	}

	// Scanline fill along the triangle's longer axis
	static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		// When the triangle is wider than tall, vertices are sorted by y and each row gets one
		// horizontal span; otherwise they are sorted by x and each column gets a vertical span.
		if (Math.max(Math.max(y1, y2), y3) - Math.min(Math.min(y1, y2), y3) < Math.max(Math.max(x1, x2), x3) - Math.min(Math.min(x1, x2), x3)) {
			// Three compare-and-swap steps sort the vertices so y1 <= y2 <= y3, keeping each x
			// with its y.
			if (y3 < y2) {
				int swap = x2;
				x2 = x3;
				x3 = swap;
				int swap2 = y2;
				y2 = y3;
				y3 = swap2;
			}
			if (y2 < y1) {
				int swap = x1;
				x1 = x2;
				x2 = swap;
				int swap2 = y1;
				y1 = y2;
				y2 = swap2;
			}
			if (y3 < y2) {
				int swap = x2;
				x2 = x3;
				x3 = swap;
				int swap2 = y2;
				y2 = y3;
				y3 = swap2;
			}
			int dy12 = y2 - y1;
			int dy23 = y3 - y2;
			int dy13 = y3 - y1;
			int dx12 = x2 - x1;
			int dx23 = x3 - x2;
			int dx13 = x3 - x1;
			// Upper part: edges 1-2 and 1-3 are interpolated from vertex 1, with integer division;
			// a flat edge uses its far end.
			for (int row = y1; row <= y2; row++) {
				int off = row - y1;
				int xa = dy12 == 0 ? x1 + dx12 : x1 + off * dx12 / dy12;
				int xb = dy13 == 0 ? x1 + dx13 : x1 + off * dx13 / dy13;
				int width = Math.abs(xa - xb) + 1;
				graphics.fillRect(Math.min(xa, xb), row, width, 1);
			}
			// Lower part, walked up from vertex 3. It only runs when y3 > y2, so neither divisor
			// can be zero here.
			for (int row = y3; row > y2; row--) {
				int off = row - y3;
				int xa = x3 + off * dx23 / dy23;
				int xb = x3 + off * dx13 / dy13;
				int width = Math.abs(xa - xb) + 1;
				graphics.fillRect(Math.min(xa, xb), row, width, 1);
			}
		} else {
			if (x3 < x2) {
				int swap = x2;
				x2 = x3;
				x3 = swap;
				int swap2 = y2;
				y2 = y3;
				y3 = swap2;
			}
			if (x2 < x1) {
				int swap = y1;
				y1 = y2;
				y2 = swap;
				int swap2 = x1;
				x1 = x2;
				x2 = swap2;
			}
			if (x3 < x2) {
				int swap = y2;
				y2 = y3;
				y3 = swap;
				int swap2 = x2;
				x2 = x3;
				x3 = swap2;
			}
			int dy12 = y2 - y1;
			int dy23 = y3 - y2;
			int dy13 = y3 - y1;
			int dx12 = x2 - x1;
			int dx23 = x3 - x2;
			int dx13 = x3 - x1;
			// Same fill on the other axis: columns from x1 to x2 and then from x3 back to x2.
			for (int col = x1; col <= x2; col++) {
				int off = col - x1;
				int ya = dx12 == 0 ? y1 + dy12 : y1 + off * dy12 / dx12;
				int yb = dx13 == 0 ? y1 + dy13 : y1 + off * dy13 / dx13;
				int height = Math.abs(ya - yb) + 1;
				graphics.fillRect(col, Math.min(ya, yb), 1, height);
			}
			for (int col = x3; col > x2; col--) {
				int off = col - x3;
				int ya = y3 + off * dy23 / dx23;
				int yb = y3 + off * dy13 / dx13;
				int height = Math.abs(ya - yb) + 1;
				graphics.fillRect(col, Math.min(ya, yb), 1, height);
			}
		}
	}

	// The game lays its screens out as 400x240 landscape and draws them turned onto the 240x400
	// portrait screen: game (x, y) lands on screen (239 - y, x), as GameCanvas.drawPolygon does.
	// These helpers take game coordinates.

	// Sprite transform that draws a region turned the same way, after the caller's transform
	private static final int[] turnedTransform = { 5, 4, 7, 6, 2, 3, 0, 1 };

	/**
	 * Game rect (10, 20, 30, 5) becomes screen x 215, y 10, width 5, height 30, covering screen
	 * columns 215 to 219, which are 239 - 20 down to 239 - 24.
	 */
	static void fillRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.fillRect(240 - y - h, x, h, w);
	}

	static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(239 - y1, x1, 239 - y2, x2);
	}

	// Outline of the rectangle (x, y) to (x + w, y + h)
	static void outlineRect(Graphics graphics, int x, int y, int w, int h) {
		// drawRect covers its width plus one, so the outline spans 239 - y - h to 239 - y, that is
		// game rows y to y + h.
		graphics.drawRect(239 - y - h, x, h, w);
	}

	static void setClip(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(240 - y - h, x, h, w);
	}

	static void clipRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.clipRect(240 - y - h, x, h, w);
	}

	// Graphics.drawRegion with the top-left corner of the drawn region at game (x, y)
	static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		// Caller transform 0 becomes 5, Sprite.TRANS_ROT90. Transforms 4 and above swap the
		// region's axes, so its height in game space is w rather than h, and that sets the screen
		// x of its top-left corner.
		graphics.drawRegion(image, srcX, srcY, w, h, turnedTransform[transform], 240 - y - (transform >= 4 ? w : h), x, Graphics.TOP | Graphics.LEFT);
	}

	// Draws an image with its top-left corner at game (x, y): turned when it holds landscape art
	// (turn 1), or as it is when it already holds a portrait picture, such as an offscreen buffer
	static void drawImage(Graphics graphics, Image image, int x, int y, int anchor, int turn) {
		if (turn != 0) {
			drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
		} else {
			graphics.drawImage(image, 240 - y - image.getWidth(), x, Graphics.TOP | Graphics.LEFT);
		}
	}

	static String concat(String text, String value) {
		return text + value;
	}
}
