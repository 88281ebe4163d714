import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JFIF JPEG encoder for MIDP images (YCbCr 4:2:0, Annex K
 * quantisation tables scaled by quality, Annex K Huffman tables).
 */
public final class ImageEncoder {

	/** Annex K table K.1, luminance quantisation, natural (row by row) order. */
	private static final int[] LUMA_QUANT = {
		16, 11, 10, 16, 24, 40, 51, 61,
		12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56,
		14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77,
		24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101,
		72, 92, 95, 98, 112, 100, 103, 99
	};

	/** Annex K table K.2, chrominance quantisation, natural order. */
	private static final int[] CHROMA_QUANT = {
		17, 18, 24, 47, 99, 99, 99, 99,
		18, 21, 26, 66, 99, 99, 99, 99,
		24, 26, 56, 99, 99, 99, 99, 99,
		47, 66, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99
	};

	/** Annex K code counts per code length 1..16 (K.3 to K.6). */
	private static final int[] DC_LUMA_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] DC_CHROMA_BITS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	/**
	 * 37 codes of lengths 1 to 15 plus 125 of length 16 make 162; AC_LUMA_SHORT must list exactly
	 * those 37 symbols.
	 */
	private static final int[] AC_LUMA_BITS = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125 };
	/**
	 * 43 shorter codes plus 119 of length 16 make 162; AC_CHROMA_SHORT holds the 43.
	 */
	private static final int[] AC_CHROMA_BITS = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119 };

	/**
	 * Symbols of the Annex K AC tables that have codes shorter than 16 bits, in
	 * table order. All remaining run/size symbols get 16-bit codes and follow in
	 * ascending order (see acValues).
	 */
	private static final int[] AC_LUMA_SHORT = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06,
		0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08,
		0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72,
		0x82
	};
	private static final int[] AC_CHROMA_SHORT = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41,
		0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91,
		0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1,
		0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1
	};

	/** ZIGZAG[k] is the natural index of the k-th coefficient in zigzag order. */
	private static final int[] ZIGZAG = new int[64];

	/** DCT basis: COS[u * 8 + x] = c(u) / 2 * cos((2x + 1) u pi / 16), scaled by 2^14. */
	private static final int[] COS = new int[64];

	static {
		// zigzag: walk the anti-diagonals, alternating direction
		int k = 0;
		// An 8x8 block has 15 anti-diagonals (row + column = d, 0..14). The first entries come out
		// as 0, 1, 8, 16, 9, 2.
		for (int d = 0; d < 15; d++) {
			int lo = d < 8 ? 0 : d - 7;
			int hi = d < 8 ? d : 7;
			for (int i = lo; i <= hi; i++) {
				int row = (d % 2 == 0) ? d - i : i;
				ZIGZAG[k++] = row * 8 + (d - row);
			}
		}
		for (int u = 0; u < 8; u++) {
			double cu = (u == 0) ? Math.sqrt(0.5) : 1.0;
			for (int x = 0; x < 8; x++) {
				double v = cu / 2.0 * Math.cos((2 * x + 1) * u * Math.PI / 16.0) * 16384.0;
				// For example, u = 0 gives sqrt(0.5) / 2 * 16384 = 5792.6, stored as 5793.
				COS[u * 8 + x] = (int) Math.floor(v + 0.5);
			}
		}
	}

	private ByteArrayOutputStream out;
	private int bitBuffer;
	private int bitCount;

	// quantisation tables (natural order) and Huffman codes/lengths by symbol
	private int[] lumaQuant;
	private int[] chromaQuant;
	private int[] dcLumaCode;
	private int[] dcLumaSize;
	private int[] acLumaCode;
	private int[] acLumaSize;
	private int[] dcChromaCode;
	private int[] dcChromaSize;
	private int[] acChromaCode;
	private int[] acChromaSize;

	// per block work areas
	private final int[] block = new int[64];
	private final int[] temp = new int[64];
	private final int[] coef = new int[64];
	private final int[] crBlock = new int[64];

	/**
	 * Encodes the image as a baseline JFIF JPEG. quality runs from 1 (smallest)
	 * to 100 (best); values outside are clamped. Alpha is ignored. Pixels are
	 * read in strips of 16 rows.
	 */
	public byte[] encode(Image image, int quality) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (quality < 1) {
			quality = 1;
		}
		if (quality > 100) {
			quality = 100;
		}
		lumaQuant = scaleQuant(LUMA_QUANT, quality);
		chromaQuant = scaleQuant(CHROMA_QUANT, quality);
		int[] acLumaValues = acValues(AC_LUMA_SHORT);
		int[] acChromaValues = acValues(AC_CHROMA_SHORT);
		int[] dcValues = new int[12];
		for (int i = 0; i < 12; i++) {
			dcValues[i] = i;
		}
		dcLumaCode = new int[256];
		dcLumaSize = new int[256];
		buildCodes(DC_LUMA_BITS, dcValues, dcLumaCode, dcLumaSize);
		dcChromaCode = new int[256];
		dcChromaSize = new int[256];
		buildCodes(DC_CHROMA_BITS, dcValues, dcChromaCode, dcChromaSize);
		acLumaCode = new int[256];
		acLumaSize = new int[256];
		buildCodes(AC_LUMA_BITS, acLumaValues, acLumaCode, acLumaSize);
		acChromaCode = new int[256];
		acChromaSize = new int[256];
		buildCodes(AC_CHROMA_BITS, acChromaValues, acChromaCode, acChromaSize);

		// Only a starting capacity; the stream grows when the output is larger.
		out = new ByteArrayOutputStream(1024 + width * height / 4);
		bitBuffer = 0;
		bitCount = 0;
		writeHeaders(width, height, dcValues, acLumaValues, acChromaValues);

		int[] strip = new int[width * 16];
		int predY = 0;
		int predCb = 0;
		int predCr = 0;
		// One strip holds one row of 16x16 MCUs, as 2x2 luminance sampling needs. The last strip
		// may have fewer than 16 rows.
		for (int y0 = 0; y0 < height; y0 += 16) {
			int rows = height - y0;
			if (rows > 16) {
				rows = 16;
			}
			// When rows < 16 the rest of strip keeps old data, but the block builders clamp rows
			// to rows - 1 and never read it.
			image.getRGB(strip, 0, width, 0, y0, width, rows);
			for (int x0 = 0; x0 < width; x0 += 16) {
				// four luminance blocks, then one Cb and one Cr block
				for (int by = 0; by < 16; by += 8) {
					for (int bx = 0; bx < 16; bx += 8) {
						lumaBlock(strip, width, rows, x0 + bx, by);
						fdctQuant(lumaQuant);
						// The DC predictors start at 0 and carry across all MCUs, since no restart
						// markers are written.
						predY = writeBlock(predY, dcLumaCode, dcLumaSize, acLumaCode, acLumaSize);
					}
				}
				chromaBlocks(strip, width, rows, x0);
				fdctQuant(chromaQuant);
				predCb = writeBlock(predCb, dcChromaCode, dcChromaSize, acChromaCode, acChromaSize);
				// fdctQuant works only on block, so Cr is copied in after Cb has already been
				// coded.
				System.arraycopy(crBlock, 0, block, 0, 64);
				fdctQuant(chromaQuant);
				predCr = writeBlock(predCr, dcChromaCode, dcChromaSize, acChromaCode, acChromaSize);
			}
		}
		strip = null;

		// pad the last byte with 1 bits, then EOI
		if (bitCount > 0) {
			// Seven 1 bits always complete the pending byte; the 1 to 6 bits left over after it
			// are never written.
			writeBits(0x7F, 7);
		}
		out.write(0xFF);
		out.write(0xD9);
		byte[] result = out.toByteArray();
		out = null;
		return result;
	}

	/** IJG quality scaling of a base table, limited to 1..255 for baseline. */
	private static int[] scaleQuant(int[] base, int quality) {
		// For example, quality 50 gives 100 (base table), 75 gives 50, 25 gives 200, 1 gives 5000
		// and 100 gives 0, which clamps every entry to 1.
		int factor = quality < 50 ? 5000 / quality : 200 - quality * 2;
		int[] q = new int[64];
		for (int i = 0; i < 64; i++) {
			// Adding 50 rounds; for example, base 16 at quality 75 gives (800 + 50) / 100 = 8.
			int v = (base[i] * factor + 50) / 100;
			if (v < 1) {
				v = 1;
			}
			if (v > 255) {
				v = 255;
			}
			q[i] = v;
		}
		return q;
	}

	/**
	 * Full list of 162 AC symbols: the given short-code symbols followed by all
	 * other symbols (EOB, ZRL and run 0..15 with size 1..10) in ascending order.
	 */
	private static int[] acValues(int[] shortValues) {
		boolean[] used = new boolean[256];
		int[] values = new int[162];
		int n = 0;
		for (int i = 0; i < shortValues.length; i++) {
			values[n++] = shortValues[i];
			used[shortValues[i]] = true;
		}
		for (int s = 0; s < 256; s++) {
			int size = s & 0x0F;
			// EOB, ZRL and 16 runs times 10 sizes give exactly 162. Every short symbol must be one
			// of these, or n would pass 162.
			boolean valid = (s == 0x00) || (s == 0xF0) || (size >= 1 && size <= 10);
			if (valid && !used[s]) {
				values[n++] = s;
			}
		}
		return values;
	}

	/** Canonical Huffman code assignment (JPEG Annex C). */
	private static void buildCodes(int[] bits, int[] values, int[] code, int[] size) {
		// Codes of one length are consecutive, and the code is doubled when moving to the next
		// length. For DC luminance, symbol 0 gets 00 and the five 3-bit codes are 010 to 110.
		int c = 0;
		int k = 0;
		for (int len = 1; len <= 16; len++) {
			for (int i = 0; i < bits[len - 1]; i++) {
				// values must list the symbols in order of code length, as in the DHT segment.
				int sym = values[k++];
				code[sym] = c;
				size[sym] = len;
				c++;
			}
			c <<= 1;
		}
	}

	private void writeHeaders(int width, int height, int[] dcValues, int[] acLumaValues,
			int[] acChromaValues) {
		// SOI
		writeMarker(0xD8);

		// APP0 JFIF 1.01, no units, 1:1 aspect, no thumbnail
		writeMarker(0xE0);
		// Segment lengths count the two length bytes themselves.
		writeWord(16);
		out.write('J');
		out.write('F');
		out.write('I');
		out.write('F');
		out.write(0);
		out.write(1);
		out.write(1);
		out.write(0);
		writeWord(1);
		writeWord(1);
		out.write(0);
		out.write(0);

		// DQT: both tables, written in zigzag order
		writeMarker(0xDB);
		// Each table takes one precision/id byte plus 64 one-byte values, which is why scaleQuant
		// limits entries to 255.
		writeWord(2 + 2 * 65);
		out.write(0);
		for (int k = 0; k < 64; k++) {
			out.write(lumaQuant[ZIGZAG[k]]);
		}
		out.write(1);
		for (int k = 0; k < 64; k++) {
			out.write(chromaQuant[ZIGZAG[k]]);
		}

		// SOF0: 8 bit, 3 components, Y sampled 2x2, Cb and Cr 1x1
		writeMarker(0xC0);
		// 8 fixed bytes plus 3 bytes for each of the 3 components.
		writeWord(17);
		out.write(8);
		writeWord(height);
		writeWord(width);
		out.write(3);
		out.write(1);
		// 0x22 means 2x2 sampling for Y against 1x1 for Cb and Cr, so the 16x16 MCU and the 4 + 1
		// + 1 block order in encode must match it.
		out.write(0x22);
		out.write(0);
		out.write(2);
		out.write(0x11);
		out.write(1);
		out.write(3);
		out.write(0x11);
		out.write(1);

		// DHT: four tables
		writeMarker(0xC4);
		// Each table has 1 class/id byte and 16 count bytes (4 * 17), then its symbols: 12 + 12 DC
		// and 162 + 162 AC, 418 in all.
		writeWord(2 + 4 * 17 + 12 + 12 + 162 + 162);
		writeHuffmanTable(0x00, DC_LUMA_BITS, dcValues);
		writeHuffmanTable(0x10, AC_LUMA_BITS, acLumaValues);
		writeHuffmanTable(0x01, DC_CHROMA_BITS, dcValues);
		writeHuffmanTable(0x11, AC_CHROMA_BITS, acChromaValues);

		// SOS: Y uses tables 0/0, Cb and Cr use 1/1, full spectrum
		writeMarker(0xDA);
		// 6 fixed bytes plus 2 per component.
		writeWord(12);
		out.write(3);
		out.write(1);
		out.write(0x00);
		out.write(2);
		out.write(0x11);
		out.write(3);
		out.write(0x11);
		// Spectral range 0..63 and approximation 0 are required for baseline sequential JPEG.
		out.write(0);
		out.write(63);
		out.write(0);
	}

	private void writeHuffmanTable(int classAndId, int[] bits, int[] values) {
		out.write(classAndId);
		int total = 0;
		for (int i = 0; i < 16; i++) {
			out.write(bits[i]);
			total += bits[i];
		}
		for (int i = 0; i < total; i++) {
			out.write(values[i]);
		}
	}

	private void writeMarker(int marker) {
		out.write(0xFF);
		out.write(marker);
	}

	private void writeWord(int value) {
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	/** Appends the low len bits of value to the entropy coded data (0xFF is stuffed). */
	private void writeBits(int value, int len) {
		// At most 7 bits are left over from the last call and len is at most 16, so the buffer
		// never needs more than 23 bits.
		bitBuffer = (bitBuffer << len) | (value & ((1 << len) - 1));
		bitCount += len;
		while (bitCount >= 8) {
			int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
			out.write(b);
			// A 0x00 after every 0xFF data byte keeps decoders from reading it as a marker.
			if (b == 0xFF) {
				out.write(0);
			}
			bitCount -= 8;
		}
		// Keeps only the bits not yet written.
		bitBuffer &= (1 << bitCount) - 1;
	}

	/**
	 * Fills block with level shifted luminance of the 8x8 area at (x, y) of the
	 * strip; positions past the right or bottom edge repeat the last pixel.
	 */
	private void lumaBlock(int[] strip, int width, int rows, int x, int y) {
		int i = 0;
		for (int r = 0; r < 8; r++) {
			int py = y + r;
			if (py >= rows) {
				py = rows - 1;
			}
			int rowOff = py * width;
			for (int c = 0; c < 8; c++) {
				int px = x + c;
				if (px >= width) {
					px = width - 1;
				}
				int p = strip[rowOff + px];
				int red = (p >> 16) & 0xFF;
				int green = (p >> 8) & 0xFF;
				int blue = p & 0xFF;
				// Y = 0.299 R + 0.587 G + 0.114 B, in 16.16 fixed point
				block[i++] = ((19595 * red + 38470 * green + 7471 * blue + 32768) >> 16) - 128;
			}
		}
	}

	/**
	 * Fills block with Cb and crBlock with Cr (level shifted) for the 16x16 area at
	 * column x of the strip, each value the mean of a 2x2 pixel group.
	 */
	private void chromaBlocks(int[] strip, int width, int rows, int x) {
		int i = 0;
		for (int r = 0; r < 8; r++) {
			int py0 = 2 * r;
			int py1 = py0 + 1;
			if (py0 >= rows) {
				py0 = rows - 1;
			}
			if (py1 >= rows) {
				py1 = rows - 1;
			}
			int off0 = py0 * width;
			int off1 = py1 * width;
			for (int c = 0; c < 8; c++) {
				int px0 = x + 2 * c;
				int px1 = px0 + 1;
				if (px0 >= width) {
					px0 = width - 1;
				}
				if (px1 >= width) {
					px1 = width - 1;
				}
				int p0 = strip[off0 + px0];
				int p1 = strip[off0 + px1];
				int p2 = strip[off1 + px0];
				int p3 = strip[off1 + px1];
				int red = ((p0 >> 16) & 0xFF) + ((p1 >> 16) & 0xFF) + ((p2 >> 16) & 0xFF) + ((p3 >> 16) & 0xFF);
				int green = ((p0 >> 8) & 0xFF) + ((p1 >> 8) & 0xFF) + ((p2 >> 8) & 0xFF) + ((p3 >> 8) & 0xFF);
				int blue = (p0 & 0xFF) + (p1 & 0xFF) + (p2 & 0xFF) + (p3 & 0xFF);
				// sums of four pixels: divide by 4 (>> 18 instead of >> 16)
				// Cb = -0.168736 R - 0.331264 G + 0.5 B (+128, removed again by the level shift)
				// Cr = 0.5 R - 0.418688 G - 0.081312 B
				block[i] = (-11059 * red - 21709 * green + 32768 * blue + (1 << 17)) >> 18;
				crBlock[i] = (32768 * red - 27439 * green - 5329 * blue + (1 << 17)) >> 18;
				i++;
			}
		}
	}

	/**
	 * Forward DCT of block (integer, separable) followed by quantisation with
	 * the given natural order table; coef receives the result in zigzag order.
	 */
	private void fdctQuant(int[] quant) {
		// rows: temp[y][u] = sum_x block[y][x] * COS[u][x], kept with 3 extra bits
		for (int y = 0; y < 64; y += 8) {
			for (int u = 0; u < 8; u++) {
				int cu = u * 8;
				int s = 0;
				for (int x = 0; x < 8; x++) {
					s += block[y + x] * COS[cu + x];
				}
				// Row sums stay under about 2^23; dropping 11 bits leaves a scale of 2^3, so the
				// column pass (scale 2^14 * 2^3 = 2^17) stays below 2^31.
				temp[y + u] = (s + 1024) >> 11;
			}
		}
		// columns: block[v][u] = sum_y COS[v][y] * temp[y][u], scaled by 2^17
		for (int u = 0; u < 8; u++) {
			for (int v = 0; v < 8; v++) {
				int cv = v * 8;
				int s = 0;
				for (int y = 0; y < 8; y++) {
					s += COS[cv + y] * temp[y * 8 + u];
				}
				block[cv + u] = s;
			}
		}
		for (int k = 0; k < 64; k++) {
			int n = ZIGZAG[k];
			// At most 255 << 17, about 33 million, so this never overflows.
			int div = quant[n] << 17;
			int s = block[n];
			// Rounds half away from zero on both signs, so positive and negative values quantise
			// symmetrically.
			if (s >= 0) {
				coef[k] = (s + (div >> 1)) / div;
			} else {
				coef[k] = -((-s + (div >> 1)) / div);
			}
		}
	}

	/** Huffman codes one block from coef; returns the new DC predictor. */
	private int writeBlock(int pred, int[] dcCode, int[] dcSize, int[] acCode, int[] acSize) {
		int dc = coef[0];
		int diff = dc - pred;
		int cat = category(diff);
		writeBits(dcCode[cat], dcSize[cat]);
		if (cat > 0) {
			// Negative values are sent as value - 1 in cat bits; for example, -3 (cat 2) is sent
			// as the low bits of -4, 00.
			writeBits(diff < 0 ? diff - 1 : diff, cat);
		}
		int run = 0;
		for (int k = 1; k < 64; k++) {
			int v = coef[k];
			if (v == 0) {
				run++;
			} else {
				// Runs longer than 15 need ZRL symbols, but only when a nonzero value follows;
				// trailing zeros are covered by EOB.
				while (run > 15) {
					// ZRL: sixteen zeros
					writeBits(acCode[0xF0], acSize[0xF0]);
					run -= 16;
				}
				cat = category(v);
				int sym = (run << 4) | cat;
				writeBits(acCode[sym], acSize[sym]);
				writeBits(v < 0 ? v - 1 : v, cat);
				run = 0;
			}
		}
		// No EOB is written when coefficient 63 is nonzero, since the block then ends on its own.
		if (run > 0) {
			// EOB
			writeBits(acCode[0x00], acSize[0x00]);
		}
		return dc;
	}

	/** Number of bits needed for the magnitude of v. */
	private static int category(int v) {
		if (v < 0) {
			v = -v;
		}
		int n = 0;
		while (v != 0) {
			n++;
			v >>= 1;
		}
		return n;
	}
}
