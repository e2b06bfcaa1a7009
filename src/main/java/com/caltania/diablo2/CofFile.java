/*
 * Parses a COF byte array into an immutable object. parse checks a 28-byte header, then reads
 * three blocks in order: nine bytes per layer, one byte per direction, and one byte per frame,
 * direction and layer. The header's counts fix the length of every block, so parse rejects input
 * shorter than their sum before reading any block.
 */
package com.caltania.diablo2;

import java.io.IOException;

/** D2 COF file: the layers of one animation per frame and direction. */
public final class CofFile {
	public final int frameCount;
	public final int directionCount;
	public final int speed;
	public final int baseA, baseB, baseC, baseD;
	/**
	 * Unsigned little-endian 16-bit value from bytes 24 and 25; bytes 26 and 27 are never read.
	 */
	public final int frameSize;
	public final CofLayer[] layers;
	/** One byte per direction. */
	public final int[] layerOrder;
	/** [frame][direction][layer], one byte each. */
	public final int[][][] frameLayerIndices;

	/** Component codes by slot number. */
	public static final String[] COMPONENT_CODES = {
		"HD", "TR", "LG", "RA", "LA", "RH", "LH", "SH",
		"S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8",
	};

	public static final class CofLayer {
		/** Component slot. */
		public final int layerIndex;
		public final boolean hasShadow;
		public final boolean isSelectable;
		public final boolean isTransparent;
		public final int blendMode;
		/** Up to four characters, may be empty. */
		public final String layerCode;

		CofLayer(int layerIndex, boolean hasShadow, boolean isSelectable, boolean isTransparent, int blendMode, String layerCode) {
			this.layerIndex = layerIndex;
			this.hasShadow = hasShadow;
			this.isSelectable = isSelectable;
			this.isTransparent = isTransparent;
			this.blendMode = blendMode;
			this.layerCode = layerCode;
		}
	}

	private CofFile(int frameCount, int directionCount, int speed,
					int baseA, int baseB, int baseC, int baseD, int frameSize,
					CofLayer[] layers, int[] layerOrder, int[][][] frameLayerIndices) {
		this.frameCount = frameCount;
		this.directionCount = directionCount;
		this.speed = speed;
		this.baseA = baseA;
		this.baseB = baseB;
		this.baseC = baseC;
		this.baseD = baseD;
		this.frameSize = frameSize;
		this.layers = layers;
		this.layerOrder = layerOrder;
		this.frameLayerIndices = frameLayerIndices;
	}

	public static CofFile parse(byte[] data) throws IOException {
		if (data.length < 28) {
			throw new IOException("COF: too short");
		}
		int layerCount = data[0] & 0xFF;
		int directions = data[1] & 0xFF;
		int frames = data[2] & 0xFF;
		int speed = data[3] & 0xFF;
		// At most sixteen layers and 64 frames are accepted, while directions are bounded only by
		// the byte itself, up to 255; speed is not checked.
		if (layerCount < 1 || layerCount > 16 || directions < 1 || frames < 1 || frames > 64) {
			throw new IOException("COF: header out of range");
		}
		// Example: 2 layers, 8 directions and 16 frames need 28 + 18 + 8 + 256 = 310 bytes. Even
		// the largest header, 16 layers, 255 directions and 64 frames, stays far inside int range.
		int needed = 28 + layerCount * 9 + directions + frames * directions * layerCount;
		if (data.length < needed) {
			throw new IOException("COF: " + data.length + " bytes, " + needed + " needed");
		}
		// Bytes 4 to 7 are not read.
		int baseA = readIntLE(data, 8);
		int baseB = readIntLE(data, 12);
		int baseC = readIntLE(data, 16);
		int baseD = readIntLE(data, 20);
		int frameSize = (data[24] & 0xFF) | ((data[25] & 0xFF) << 8);
		int pos = 28;

		CofLayer[] layers = new CofLayer[layerCount];
		for (int l = 0; l < layerCount; l++) {
			int componentIndex = data[pos] & 0xFF;
			boolean hasShadow = data[pos + 1] != 0;
			boolean isSelectable = data[pos + 2] != 0;
			boolean isTransparent = data[pos + 3] != 0;
			int blendMode = data[pos + 4] & 0xFF;
			StringBuilder code = new StringBuilder(4);
			// The code ends at the first zero byte or after four bytes, and each byte becomes one
			// char from 0 to 255.
			for (int c = 0; c < 4; c++) {
				// b is still signed here, so only a true zero stops the loop; the mask is applied
				// when appending.
				int b = data[pos + 5 + c];
				if (b == 0) break;
				code.append((char) (b & 0xFF));
			}
			layers[l] = new CofLayer(componentIndex, hasShadow, isSelectable, isTransparent, blendMode, code.toString());
			pos += 9;
		}

		int[] layerOrder = new int[directions];
		for (int d = 0; d < directions; d++) {
			layerOrder[d] = data[pos] & 0xFF;
			pos += 1;
		}

		// After this loop pos equals needed; any bytes beyond it are ignored.
		int[][][] frameLayerIndices = new int[frames][directions][layerCount];
		for (int f = 0; f < frames; f++) {
			for (int d = 0; d < directions; d++) {
				for (int l = 0; l < layerCount; l++) {
					frameLayerIndices[f][d][l] = data[pos] & 0xFF;
					pos += 1;
				}
			}
		}

		return new CofFile(frames, directions, speed, baseA, baseB, baseC, baseD, frameSize,
			layers, layerOrder, frameLayerIndices);
	}

	private static int readIntLE(byte[] data, int offset) {
		// A top byte of 0x80 or more yields a negative int, since nothing is widened to long.
		return (data[offset] & 0xFF)
			| ((data[offset + 1] & 0xFF) << 8)
			| ((data[offset + 2] & 0xFF) << 16)
			| ((data[offset + 3] & 0xFF) << 24);
	}
}
