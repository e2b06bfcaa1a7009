/*
 * Decodes DCC sprite data into per-direction frames of 8-bit colour ids and turns those ids into
 * ARGB pixels. decode wraps parse, which reads the file header and the direction offset table and
 * hands each byte range to parseDirection. That method reads frame headers through BitReader and
 * lays every frame onto one direction-wide grid of cells of about four pixels. It then makes two
 * passes in the same frame, row and column order: the first lists the changed cells and their
 * colours, and the second paints the grid and crops each frame out of it. Cells that are not
 * listed repeat or clear whatever an earlier frame left in the same grid cell.
 */
package com.caltania.diablo2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Decoder for DCC sprite files: directions of frames with 8-bit colour ids. */
    public abstract class DccDecoder {
		 /**
		  * Maps each 4-bit size code read in a direction header to a field width in bits, so code
		  * 0 means the field is absent and readBits returns 0 for it.
		  */
		 static final int[] SIZES = {0, 1, 2, 4, 6, 8, 10, 12, 14, 16, 20, 24, 26, 28, 30, 32};

		 // Splits a span starting at the given grid offset into cell sizes aligned to the 4-pixel grid.
		 static int[] splitIntoBlocks(int offset, int size) {
    int firstBlock = 4 - offset % 4; // Pixels up to the next 4-pixel boundary.
    int interiorSpan = size - firstBlock; // Below two when the span fits in a single cell.
    int blockCount = interiorSpan <= 1 ? 1 : 2 + (interiorSpan - 1) / 4; // Whole interior blocks plus the edge.
    if (interiorSpan > 1 && (interiorSpan - 1) % 4 == 0) blockCount--; // A one-pixel remainder joins the cell before it.
    int[] blocks = new int[blockCount]; // Sliver, interior blocks, then edge remainder.
    if (blockCount == 1) {
				blocks[0] = size; // The whole span is one cell.
    } else {
			blocks[0] = firstBlock;
			for (
					int i = 1;
					i < blockCount - 1;
					i++) {
				blocks[i] = 4; // Inner cells are four pixels wide.
			}
			blocks[blockCount - 1] = interiorSpan - (blockCount - 2) * 4; // Remainder: 2 to 5 pixels.
		}
		return blocks;
	}

		 // Fails unless the stream was read exactly to its end.
		 private static void checkStreamConsumed(BitReader reader, String stream)
        throws IOException {
    if (reader.getPosition() != reader.getEnd()) {
			throw new IOException("DCC: " + stream + " stream: " + (reader.getEnd() - reader.getPosition()) + " bits left");
		}
	}

		 // Copies a rectangle of the grid to another place in it.
		 private static void copyRect(
				byte[] grid,
				int stride,
				int fromX,
				int fromY,
				int toX,
				int toY,
				int width,
				int height) {
    // The early return also skips allocating the snapshot when a cell is repeated in place.
    if (fromX == toX && fromY == toY) return;
    byte[] snapshot = new byte[width * height]; // Source and target may overlap.
    for (
			int row = 0;
			row < height;
			row++) {
			System.arraycopy(grid, (fromY + row) * stride + fromX, snapshot, row * width, width);
		}
		for (
				int row = 0;
				row < height;
				row++) {
			System.arraycopy(snapshot, row * width, grid, (toY + row) * stride + toX, width);
		}
	}

		 /**
		  * Turns any RuntimeException from malformed input, such as an index running past the
		  * array, into an IOException, so callers only need to handle one exception type.
		  */
		 public static DccFile decode(byte[] file)
        throws IOException {
    try {
				return parse(file);
			} catch (
					RuntimeException broken) {
				throw new IOException("DCC: broken (" + broken + ")", broken); // Index errors and the like from malformed data.
			}
	}

		 private static DccFile parse(byte[] file)
        throws IOException {
    // The header is 15 bytes: byte 2 holds the direction count, the little-endian int at byte 3
    // holds colorCount, and a table of 4-byte direction start offsets begins at byte 15.
    if (file.length < 15 || (file[0] & 0xFF) != 't') throw new IOException("not a DCC");
    int directionCount = file[2] & 0xFF ;
    int colorCount = readInt32(file, 3);
    if (directionCount < 1 || directionCount > 32 || colorCount < 1 || colorCount > 256
        || 15 + directionCount * 4 > file.length) {
			throw new IOException("DCC: header out of range");
		}
		DccFrame[][] directions = new DccFrame[directionCount][];
		for (
				int direction = 0;
				direction < directionCount;
				direction++) {
			int start = readInt32(file, 15 + direction * 4);
			// Each direction runs up to the start of the next one, and the last one runs to the
			// end of the file. Offsets read as negative, past the file, or not increasing are
			// rejected.
			int end = direction + 1 < directionCount ? readInt32(file, 15 + (direction + 1) * 4) : file.length;
			if (start < 0 || end > file.length || start >= end) {
				throw new IOException("DCC: direction " + direction + " out of range");
			}
			directions[direction] = parseDirection(file, start, end, colorCount);
		}
		return new DccFile(directionCount, colorCount, directions);
	}

		 private static DccFrame[] parseDirection(byte[] file, int start, int end, int colorCount)
        throws IOException {
    // Bit positions are kept as long, so start * 8L cannot overflow for large offsets.
    BitReader reader = new BitReader(file, start * 8L, end * 8L);
    reader.readBits(32);
    // Bit 1 of stateFlags enables the equal-cell stream, and bit 0 enables the encoding-type and
    // raw-pixel streams; a disabled stream gets a length of 0.
    int stateFlags = reader.readBits(2);
    int frameInfoSize = SIZES[reader.readBits(4)];
    int frameWidthSize = SIZES[reader.readBits(4)];
    int frameHeightSize = SIZES[reader.readBits(4)];
    int frameLeftSize = SIZES[reader.readBits(4)];
    int frameTopSize = SIZES[reader.readBits(4)];
    int optionalBytesSize = SIZES[reader.readBits(4)];
    int codedBytesPerPixelSize = SIZES[reader.readBits(4)];
    // colorCount frame headers are read here, and the same count sizes the result array.
    FrameInfo[] frames = new FrameInfo[colorCount];
		int minFrameLeft = Integer.MAX_VALUE;
		int minFrameTop = Integer.MAX_VALUE;
		int maxFrameRight = Integer.MIN_VALUE;
		int maxFrameBottom = Integer.MIN_VALUE;
    long optionalBytes = 0;
    for (int index = 0; index < colorCount; index++) {
			FrameInfo frame = new FrameInfo();
			reader.readBits(frameInfoSize);                     // skipped
			frame.width = reader.readBits(frameWidthSize);
			frame.height = reader.readBits(frameHeightSize);
			int left = reader.readSigned(frameLeftSize);
        int top = reader.readSigned(frameTopSize);
			optionalBytes += reader.readBits(optionalBytesSize);
			reader.readBits(codedBytesPerPixelSize);                     // skipped as well
			boolean topCounts = reader.readBits(1) == 1;
			if (frame.width < 1
					|| frame.height < 1
					|| frame.width > 2048
					|| frame.height > 2048) {
				throw new IOException("DCC: frame size " + frame.width + "x" + frame.height);
			}
			frame.x = left;
			// For example, top 10 with height 4 and the flag clear gives y = 7, so the frame
			// covers rows 7 to 10.
			frame.y = topCounts ? top : top - frame.height + 1; // The other case measures up from the bottom edge.
			minFrameLeft = Math.min(minFrameLeft, left);
			minFrameTop = Math.min(minFrameTop, frame.y);
			maxFrameRight = Math.max(maxFrameRight, frame.x + frame.width - 1);
			maxFrameBottom = Math.max(maxFrameBottom, frame.y + frame.height - 1);
			frames[index] = frame;
		}
    if (optionalBytes > 0) {
      // Rounds the bit position up to a byte boundary, so 131 becomes 136, before the optional
      // bytes are skipped. The reader is then recreated to start after them.
      long streamStart = (reader.getPosition() + 7) & ~7L;
			long streamEnd = streamStart + optionalBytes * 8;
        if (streamEnd > reader.getEnd()) {
				throw new IOException("DCC: optional bytes past the direction");
			}
			reader = new BitReader(file, streamEnd, reader.getEnd());
	}
    // Each 20-bit value is the length in bits of one sub-stream. The four sub-streams sit back to
    // back after the colour bitmap, in this order.
    long equalBlockBits = (stateFlags & 2) != 0 ? reader.readBits(20) : 0;
    long maskBits = reader.readBits(20);
    long encodingTypeBits = 0;
    long rawPixelBits = 0;
    if ((stateFlags & 1) != 0) {
        encodingTypeBits = reader.readBits(20);
			rawPixelBits = reader.readBits(20);
	}
			// A 256-bit bitmap lists the colour ids in use. The cell colours decoded below are
			// positions in this compacted list, so if the bitmap sets ids 3 and 7, value 1 stands
			// for id 7.
			int[] usedColorIndexes = new int[256];
    int paletteSize = 0;
    for (int colorIndex = 0; colorIndex < 256; colorIndex++) {
      if (reader.readBits(1) == 1) usedColorIndexes[paletteSize++] = colorIndex;
		}
    long pos = reader.getPosition();
			// Each `pos +=` in the argument list gives one reader its end and the next reader its
			// start.
			BitReader equalBlocks = new BitReader(file, pos, pos += equalBlockBits);
    BitReader maskNibbles = new BitReader(file, pos, pos += maskBits);
    BitReader encodingTypes = new BitReader(file, pos, pos += encodingTypeBits);
    BitReader rawPixels = new BitReader(file, pos, pos += rawPixelBits);
    if (pos > reader.getEnd()) {
			throw new IOException("DCC: streams longer than the direction");
		}
		// Whatever follows the four sized streams is the pixel-code stream, which the second pass
		// reads.
		BitReader pixelCodes = new BitReader(file, pos, reader.getEnd());

		// The spans are computed as long so that extreme signed frame positions cannot overflow
		// before the 4096 limit is checked.
		long spanX = (long) maxFrameRight - minFrameLeft + 1;
    long spanY = (long) maxFrameBottom - minFrameTop + 1;
    if (spanX > 4096 || spanY > 4096) {
			throw new IOException("DCC: direction " + spanX + "x" + spanY);
		}
		int width = (int) spanX;
    int height = (int) spanY;
		// Ceiling division gives the number of 4-pixel grid cells: a width of 9 gives 3 columns.
		int dirtyCols = (width - 1) / 4 + 1;
    int dirtyRows = (height - 1) / 4 + 1;
    for (
				int index = 0;
				index < colorCount;
				index++) {
			layoutFrame(frames[index], minFrameLeft, minFrameTop);
		}

    int maxCellCount = dirtyRows * dirtyCols;
    // visited holds the last cell decoded at each grid position, from any earlier frame. A
    // position not yet seen always gets the full mask 0xF and never reads an equal bit.
    PixelCell[] visited = new PixelCell[maxCellCount];
				ArrayList<PixelCell> cells = new ArrayList<PixelCell>();
        int[] available = new int[4];
    for (
				int frameIndex = 0;
				frameIndex < colorCount;
				frameIndex++) {
			FrameInfo frame = frames[frameIndex];
      int startRow = frame.offsetY / 4;
      int startCol = frame.offsetX / 4;
      for (
					int row = 0;
					row < frame.cellRows;
					row++) {
        for (
						int col = 0;
						col < frame.cellCols;
						col++) {
          int cellIndex = (startRow + row) * dirtyCols + startCol + col;
					PixelCell previous = visited[cellIndex];
            // An equal cell adds no entry to cells; the second pass detects that and copies the
            // earlier pixels instead.
            boolean equal = previous != null && equalBlockBits > 0 && equalBlocks.readBits(1) == 1;
					int mask = 0xF;
            if (previous != null && !equal) mask = maskNibbles.readBits(4);

            if (!equal) {
            int listed = Integer.bitCount(mask);
            // A compressed cell takes each colour as 8 raw bits. Otherwise each colour is the
            // previous one plus 4-bit codes, where 0xF means keep adding: after last = 3, the
            // codes 15 and 2 give 20.
            boolean compressed = listed > 0 && encodingTypeBits > 0 && encodingTypes.readBits(1) == 1;
            for (
							int slot = 0;
							slot < listed;
							slot++) {
							available[slot] = 0;
							}
													int received = 0;
            int last = 0;
            for (
					int slot = 0;
					slot < listed;
					slot++) {
            int value = compressed ? rawPixels.readBits(8) : last;
							if (!compressed) {
								while (true) {
									int code = pixelCodes.readBits(4);
									value += code;
									if (code != 0xF) {
										break;
									}
								}
							}
							// A value equal to the previous one ends the list early. Because last
							// starts at 0, a first value of 0 ends it at once.
							if (value == last) break;
						available[slot] = value;
						last = value;
						received++;
						}
            PixelCell cell = new PixelCell();
            int nextColor = received - 1;
            for (
							int pixel = 0;
							pixel < 4;
							pixel++) {
								// The listed colours go to the masked pixels in reverse order.
								// With available [5, 9] and mask 0101, pixel 0 gets 9 and pixel 2
								// gets 5; unmasked pixels keep the colour of the earlier cell.
								if ((mask & (1 << pixel)) != 0) cell.colors[pixel] = nextColor >= 0 ? available[nextColor--] : 0; // Colours not on file become 0.
								else cell.colors[pixel] = previous != null ? previous.colors[pixel] : 0;
							}
            cell.frame = frameIndex;
            // frame and index let the second pass match this entry to the same cell while it walks
            // the frames in identical order.
            cell.index = row * frame.cellCols + col;
            visited[cellIndex] = cell;
            cells.add(cell);
            }
    }
	}
    }

    for (PixelCell cell : cells) {
			for (
					int pixel = 0;
					pixel < 4;
					pixel++) {
        if (cell.colors[pixel] >= paletteSize) {
					throw new IOException("DCC: colour " + cell.colors[pixel] + " of " + paletteSize);
				}
				cell.colors[pixel] = usedColorIndexes[cell.colors[pixel]];
			}
		}

        // The pixel-code stream is not checked here because the second pass still has to read it.
        checkStreamConsumed(equalBlocks, "equal cells");
        checkStreamConsumed(maskNibbles, "pixel mask");
        checkStreamConsumed(encodingTypes, "encoding type");
        checkStreamConsumed(rawPixels, "raw pixels");

        byte[] grid = new byte[width * height];
        // These arrays record, for each grid cell, where it was last drawn and at what size, so a
        // later frame can repeat those pixels. A size of 0 never matches a real cell.
        int[] cellX = new int[maxCellCount];
    int[] cellY = new int[maxCellCount];
    int[] cellWidth = new int[maxCellCount];
    int[] cellHeight = new int[maxCellCount];
	DccFrame[] result = new DccFrame[colorCount];
        int cursor = 0;
    for (
			int frameIndex = 0;
			frameIndex < colorCount;
			frameIndex++) {
			FrameInfo frame = frames[frameIndex];
			int endY = frame.offsetY;
      int startRow = frame.offsetY / 4;
      int startCol = frame.offsetX / 4;
      for (
					int row = 0;
					row < frame.cellRows;
					row++) {
				int endX = frame.offsetX;
        int cellH = frame.rowOffsets[row];
        for (
						int col = 0;
						col < frame.cellCols;
						col++) {
				int cellW = frame.colOffsets[col];
          int cellIndex = (startRow + row) * dirtyCols + startCol + col;
          // cursor moves through cells only when the entry matches this frame and cell, so any
          // grid cell without an entry is treated as an equal cell.
          PixelCell cell = cursor < cells.size() ? cells.get(cursor) : null;
					 if (cell != null && cell.frame == frameIndex
          && cell.index == row * frame.cellCols + col) { // Dirty cell: take the colours listed for it.
            cursor++;
            if (cell.colors[0] == cell.colors[1]) { // A solid cell, no pixel bits on file.
              fillRect(grid, width, endX, endY, cellW, cellH, (byte) cell.colors[0]);
            } else {
						// Each pixel reads a 1- or 2-bit code that indexes the cell's four
						// colours; with 1 bit, only colours 0 and 1 can be chosen.
						int pixelBits = cell.colors[1] == cell.colors[2] ? 1 : 2; // Two distinct colours are enough for 1 bit per pixel.
							for (
									int y = 0;
									y < cellH;
									y++) {
								for (
										int x = 0;
										x < cellW;
										x++) {
									grid[(endY + y) * width + endX + x] = (byte) cell.colors[pixelCodes.readBits(pixelBits)];
								}
							}
            }
            } else if (cellW == cellWidth[cellIndex] && cellH == cellHeight[cellIndex]) { // Same-sized cell from the last frame: repeat it.
            copyRect(grid, width, cellX[cellIndex], cellY[cellIndex], endX, endY, cellW, cellH);
            } else { // The stored cell has another size: clear it.
            fillRect(grid, width, endX, endY, cellW, cellH, (byte) 0);
            }
            cellX[cellIndex] = endX;
            cellY[cellIndex] = endY;
            cellWidth[cellIndex] = cellW;
            cellHeight[cellIndex] = cellH;
            endX += cellW;
	}
            endY += cellH;
    }
    // grid is shared by every frame of the direction, so this copy crops out just this frame's
    // rectangle at its offset.
    byte[] pixels = new byte[frame.width * frame.height];
    for (
						int y = 0;
						y < frame.height;
						y++) {
					System.arraycopy(grid, (frame.offsetY + y) * width + frame.offsetX,
              pixels, y * frame.width, frame.width);
    }
    result[frameIndex] = new DccFrame(frame.x, frame.y, frame.width, frame.height, pixels);
	}
        if (cursor != cells.size()) { // Every dirty cell must have been drawn.
			throw new IOException("DCC: " + (cells.size() - cursor) + " cells of the pixel buffer unused");
		}
		// Up to 39 unread bits are tolerated at the end of the pixel codes; 40 or more are
		// rejected.
		if (pixelCodes.getEnd() - pixelCodes.getPosition() >= 40) {
			throw new IOException("DCC: " + (pixelCodes.getEnd() - pixelCodes.getPosition()) + " bits of pixel codes left over");
		}
		return result;
	}

		 private static void fillRect(byte[] grid, int stride, int px, int py, int width, int height, byte code) {
    for (
				int y = 0;
				y < height;
				y++) {
			int at = (py + y) * stride + px;
			Arrays.fill(grid, at, at + width, code);
		}
	}

		 // Places a frame on the direction's grid and splits it into cells.
		 private static void layoutFrame(FrameInfo frame, int offsetX, int offsetY) {
    frame.offsetX = frame.x - offsetX;
    frame.offsetY = frame.y - offsetY;
    frame.colOffsets = DccDecoder.splitIntoBlocks(frame.offsetX, frame.width);
			int[] rowHeights = DccDecoder.splitIntoBlocks(frame.offsetY, frame.height);
        frame.rowOffsets = rowHeights;
    frame.cellCols = frame.colOffsets.length;
    frame.cellRows = rowHeights.length;
	}

		 // Converts a frame's colour ids to ARGB through the palette.
		 public static int[] applyPalette(DccFrame frame, int[] palette) {
		 	   return applyPaletteRemap(frame, palette, null);
		 }

		 // Converts a frame's colour ids to ARGB, first mapping them through colorMap when one is given.
		 public static int[] applyPaletteRemap(DccFrame frame, int[] palette, byte[] colorMap) {
       int   count= frame.pixels.length;
			int[] argb = new int[count];
			for (
					int i = 0;
					i < count;
					i++) {
        int index = frame.pixels[i] & 0xFF;
				if (index != 0) { // 0 stays transparent.
					if (colorMap != null) index = colorMap[index] & 0xFF; // Read the mapped byte unsigned.
					argb[i] = palette[index];
				}
			}
      return argb;
    }

    /**
     * Reads four bytes as a little-endian int. A top byte of 0x80 or more gives a negative result,
     * which the callers' range checks reject.
     */
    private static int readInt32(byte[] data, int offset) {
			return (data[offset] & 0xFF)
					| (data[offset + 1] & 0xFF) << 8
					| (data[offset + 2] & 0xFF) << 16
					| (data[offset + 3] & 0xFF) << 24;
		}

		 public static final class DccFrame {
			   /**
			    * left is the frame's x and top its upper edge after the bottom-up case has been
			    * converted.
			    */
			   public final int left, top; // Frame position.
       public final int width, height;
		  public final byte[] pixels; // 8-bit colour ids, 0 transparent, row major.
                             DccFrame(int left, int top, int width, int height, byte[] pixels) {
				this.left = left;
				this.top = top;
				this.width = width;
				this.height = height;
				this.pixels = pixels;
			}
		}

		 public static final class DccFile {
			   public final int directionCount;
       public final int colorCount;
		  public final DccFrame[][] directions; // [direction][frame]
                           DccFile(int directionCount, int colorCount, DccFrame[][] directions) {
				this.directionCount = directionCount;
				this.colorCount = colorCount;
				this.directions = directions;
			}
		}

		 /**
		  * Reads bits from the low bit of each byte upward and builds each value starting from its
		  * low bit, all limited to the range from the start bit to endBit.
		  */
		 static final class BitReader {
    private final byte[] data;
    private final long endBit;
    private long bitPos;

		  BitReader(byte[] data, long startBit, long endBit) {
        this.data = data;
			bitPos = startBit;
			this.endBit = endBit;
		}

		 int readBits(int count)
        throws IOException {
    if (count == 0) return 0;
    // Only endBit is checked here. A range that runs past the array fails with an index error,
    // which decode turns into an IOException.
    if (bitPos + count > endBit) throw new IOException("DCC: a stream ended early");
    int value = 0;
        for (int i = 0; i < count; i++, bitPos++) {
				value |= ((data[(int) (bitPos >> 3)] >> (bitPos & 7)) & 1) << i;
			}
			return value;
		}

		 /**
		  * Sign-extends a two's-complement field: 4 bits of 1110 read as 14, and 14 - 16 gives -2.
		  * A 32-bit read is already signed in an int, so it is not adjusted.
		  */
		 int readSigned(int count)
        throws IOException {
    int value = readBits(count);
			if (count > 0 && count < 32 && (value & (1 << (count - 1))) != 0) value -= 1 << count;
			return value;
		}

			 long getPosition() {
        return bitPos;
			}

			 long getEnd() {
        return endBit;
			}
	}

		 private static final class FrameInfo {
    int x, y;
 int width, height;
    int offsetX, offsetY;
    int cellCols, cellRows;
    int[] colOffsets, rowOffsets;
	}

		 /**
		  * colors first hold positions in the compacted colour list and are replaced by real
		  * colour ids before any pixel is drawn.
		  */
		 private static final class PixelCell {
			int frame, index;
      final int[] colors = new int[4];
    }
	}
