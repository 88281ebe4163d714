import javax.microedition.lcdui.Image;

/**
 * Resizes and rotates MIDP images by working on their ARGB pixels
 * (Image.getRGB / Image.createRGBImage), keeping the alpha channel.
 */
public final class ImageScaler {

	/** Most samples taken along one axis for one target pixel when shrinking. */
	private static final int MAX_SAMPLES = 4;

	/**
	 * Most source pixels read by one getRGB call: MicroEmulator decodes a
	 * loaded photo again on every getRGB, so one call per row took seconds.
	 */
	private static final int BAND_PIXELS = 1 << 20;

	/**
	 * Scales the image to exactly w x h pixels (sizes below 1 become 1).
	 * Enlarging picks the nearest source pixel; shrinking averages up to
	 * 4 x 4 evenly spread source samples per target pixel (alpha weighted).
	 * The source is read in bands of whole rows, up to BAND_PIXELS pixels.
	 */
	public static Image resize(Image img, int w, int h) {
		if (w < 1) {
			w = 1;
		}
		if (h < 1) {
			h = 1;
		}
		int srcW = img.getWidth();
		int srcH = img.getHeight();
		int samplesX = sampleCount(srcW, w);
		int samplesY = sampleCount(srcH, h);
		int[] xPos = samplePositions(srcW, w, samplesX);
		int[] yPos = samplePositions(srcH, h, samplesY);
		// For example, a 1600 pixel wide source reads 655 rows per call. Very wide sources still
		// read at least one row.
		int bandRows = Math.max(1, Math.min(srcH, BAND_PIXELS / srcW));
		int[] row = new int[srcW * bandRows];
		int[] dst = new int[w * h];
		// Starting one band above row 0 forces a load on the first lookup.
		int loadedRow = -bandRows;

		if (samplesX == 1 && samplesY == 1) {
			// nearest neighbour
			for (int y = 0; y < h; y++) {
				int sy = yPos[y];
				// Sample rows only increase, so each band is read at most once.
				if (sy < loadedRow || sy >= loadedRow + bandRows) {
					loadedRow = loadBand(img, row, sy, bandRows);
				}
				int off = y * w;
				int base = (sy - loadedRow) * srcW;
				for (int x = 0; x < w; x++) {
					dst[off + x] = row[base + xPos[x]];
				}
			}
		} else {
			// average of samplesX * samplesY samples, colours weighted by alpha
			int[] sumA = new int[w];
			int[] sumR = new int[w];
			int[] sumG = new int[w];
			int[] sumB = new int[w];
			int count = samplesX * samplesY;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					sumA[x] = 0;
					sumR[x] = 0;
					sumG[x] = 0;
					sumB[x] = 0;
				}
				for (int j = 0; j < samplesY; j++) {
					int sy = yPos[y * samplesY + j];
					if (sy < loadedRow || sy >= loadedRow + bandRows) {
						loadedRow = loadBand(img, row, sy, bandRows);
					}
					int p = 0;
					int base = (sy - loadedRow) * srcW;
					for (int x = 0; x < w; x++) {
						for (int i = 0; i < samplesX; i++) {
							int c = row[base + xPos[p++]];
							// The unsigned shift keeps alpha in 0..255; a signed shift would make
							// alpha of 128 and above negative.
							int a = (c >>> 24);
							sumA[x] += a;
							sumR[x] += ((c >> 16) & 0xFF) * a;
							sumG[x] += ((c >> 8) & 0xFF) * a;
							sumB[x] += (c & 0xFF) * a;
						}
					}
				}
				int off = y * w;
				for (int x = 0; x < w; x++) {
					int a = sumA[x];
					// Fully transparent samples give transparent black.
					if (a == 0) {
						dst[off + x] = 0;
					} else {
						int half = a >> 1;
						int r = (sumR[x] + half) / a;
						int g = (sumG[x] + half) / a;
						int b = (sumB[x] + half) / a;
						// Colours are alpha-weighted means, so transparent samples add no colour,
						// while alpha is the plain mean over all samples.
						int outA = (a + (count >> 1)) / count;
						dst[off + x] = (outA << 24) | (r << 16) | (g << 8) | b;
					}
				}
			}
		}
		row = null;
		return Image.createRGBImage(dst, w, h, true);
	}

	/** Reads up to bandRows rows from row top on into band; returns top. */
	private static int loadBand(Image img, int[] band, int top, int bandRows) {
		int srcW = img.getWidth();
		// The last band may hold fewer rows than bandRows.
		img.getRGB(band, 0, srcW, 0, top, srcW, Math.min(bandRows, img.getHeight() - top));
		return top;
	}

	/**
	 * Scales the image proportionally to the given height
	 * (width = source width * height / source height, at least 1).
	 */
	public static Image scale(Image img, int height) {
		if (height < 1) {
			height = 1;
		}
		int srcW = img.getWidth();
		int srcH = img.getHeight();
		// long keeps srcW * height from overflowing int.
		int w = (int) ((long) srcW * height / srcH);
		if (w < 1) {
			w = 1;
		}
		return resize(img, w, height);
	}

	/**
	 * Scales the image to the largest size that fits inside maxW x maxH while
	 * keeping its proportions (this may enlarge it).
	 */
	public static Image scaleTo(Image img, int maxW, int maxH) {
		if (maxW < 1) {
			maxW = 1;
		}
		if (maxH < 1) {
			maxH = 1;
		}
		int srcW = img.getWidth();
		int srcH = img.getHeight();
		int w;
		int h;
		// Compares the aspect ratios by cross multiplication, so there is no rounding. For
		// example, 640x480 into 176x208 is limited by width and gives 176x132.
		if ((long) srcW * maxH <= (long) maxW * srcH) {
			// height is the limit
			h = maxH;
			w = (int) ((long) srcW * maxH / srcH);
		} else {
			// width is the limit
			w = maxW;
			h = (int) ((long) srcH * maxW / srcW);
		}
		if (w < 1) {
			w = 1;
		}
		if (h < 1) {
			h = 1;
		}
		return resize(img, w, h);
	}

	/**
	 * Rotates the image by the given angle in degrees, positive meaning clockwise
	 * on screen. The result is the bounding box of the rotated image; pixels not
	 * covered by it get the ARGB colour background. Multiples of 90 degrees are
	 * exact pixel moves (90 and 270 swap width and height).
	 */
	public static Image rotate(Image img, int degrees, int background) {
		// Negative angles wrap around, so -90 becomes 270.
		int angle = degrees % 360;
		if (angle < 0) {
			angle += 360;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		if (angle % 90 == 0) {
			return rotateQuarters(img, w, h, angle / 90);
		}

		double rad = Math.toRadians(angle);
		double sin = Math.sin(rad);
		double cos = Math.cos(rad);
		double absSin = Math.abs(sin);
		double absCos = Math.abs(cos);
		// the small margin keeps rounding noise from adding a pixel
		int dw = (int) Math.ceil(w * absCos + h * absSin - 0.001);
		int dh = (int) Math.ceil(w * absSin + h * absCos - 0.001);
		if (dw < 1) {
			dw = 1;
		}
		if (dh < 1) {
			dh = 1;
		}

		int[] src = new int[w * h];
		img.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[dw * dh];

		// For each target pixel centre, go back to the source by the inverse
		// rotation (16.16 fixed point, stepping along the row):
		// sx = px * cos + py * sin + w / 2, sy = -px * sin + py * cos + h / 2
		int cos16 = (int) Math.floor(cos * 65536.0 + 0.5);
		int sin16 = (int) Math.floor(sin * 65536.0 + 0.5);
		double px0 = 0.5 - dw / 2.0;
		int limitX = w << 16;
		int limitY = h << 16;
		int off = 0;
		for (int y = 0; y < dh; y++) {
			double py = y + 0.5 - dh / 2.0;
			int fx = (int) Math.floor((px0 * cos + py * sin + w / 2.0) * 65536.0);
			int fy = (int) Math.floor((py * cos - px0 * sin + h / 2.0) * 65536.0);
			for (int x = 0; x < dw; x++) {
				// The checks come before the shift, so negative positions never index the source.
				if (fx >= 0 && fx < limitX && fy >= 0 && fy < limitY) {
					dst[off] = src[(fy >> 16) * w + (fx >> 16)];
				} else {
					dst[off] = background;
				}
				off++;
				fx += cos16;
				fy -= sin16;
			}
		}
		src = null;
		return Image.createRGBImage(dst, dw, dh, true);
	}

	/** Number of samples per target pixel along one axis. */
	private static int sampleCount(int src, int dst) {
		if (dst >= src) {
			return 1;
		}
		// Rounds src / dst up; for example, 1600 to 176 gives 10, which is capped to 4.
		int n = (src + dst - 1) / dst;
		return n > MAX_SAMPLES ? MAX_SAMPLES : n;
	}

	/**
	 * Source coordinates of the samples: target pixel i is split into n equal
	 * parts and the source pixel under the centre of each part is used.
	 */
	private static int[] samplePositions(int src, int dst, int n) {
		int total = dst * n;
		int[] pos = new int[total];
		long den = 2L * total;
		for (int i = 0; i < total; i++) {
			// Centre of part i, rounded down. For example, src 7 with 8 parts gives 0, 1, 2, 3, 3,
			// 4, 5, 6.
			int p = (int) ((2L * i + 1) * src / den);
			pos[i] = p < src ? p : src - 1;
		}
		return pos;
	}

	/** Exact rotation by quarters * 90 degrees clockwise, reading row by row. */
	private static Image rotateQuarters(Image img, int w, int h, int quarters) {
		int[] dst = new int[w * h];
		if (quarters == 0) {
			img.getRGB(dst, 0, w, 0, 0, w, h);
			return Image.createRGBImage(dst, w, h, true);
		}
		// Only one source row is held besides dst.
		int[] row = new int[w];
		for (int sy = 0; sy < h; sy++) {
			img.getRGB(row, 0, w, 0, sy, w, 1);
			if (quarters == 1) {
				// source (sx, sy) -> target (h - 1 - sy, sx), target width h
				int col = h - 1 - sy;
				for (int sx = 0; sx < w; sx++) {
					dst[sx * h + col] = row[sx];
				}
			} else if (quarters == 2) {
				// source (sx, sy) -> target (w - 1 - sx, h - 1 - sy)
				int off = (h - 1 - sy) * w + w - 1;
				for (int sx = 0; sx < w; sx++) {
					dst[off - sx] = row[sx];
				}
			} else {
				// source (sx, sy) -> target (sy, w - 1 - sx), target width h
				for (int sx = 0; sx < w; sx++) {
					dst[(w - 1 - sx) * h + sy] = row[sx];
				}
			}
		}
		// Only the half turn keeps the width and height.
		if (quarters == 2) {
			return Image.createRGBImage(dst, w, h, true);
		}
		return Image.createRGBImage(dst, h, w, true);
	}
}
