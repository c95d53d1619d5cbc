// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui); not the real one.
package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Extra drawing calls, done with plain MIDP 2.0 Graphics calls.
// Translucent and pixel blits go through Image.createRGBImage + drawImage,
// so the Graphics clip and translation apply and alpha is blended.
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_444_RGB = 444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Draws img, mirrored as asked by the flip bits of manipulation.
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// Only the flip bits are read, so the ROTATE_90, ROTATE_180 and ROTATE_270 values are
		// ignored here, while Nokia's DirectGraphics rotates by them.
		int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
		if (flip != 0) {
			int t = flip == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
					: flip == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), t);
		}
		g.drawImage(img, x, y, anchor);
	}

	// Fills a convex polygon with an ARGB colour, blending by its alpha.
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		if (nPoints < 3 || (argbColor >>> 24) == 0) {
			return;
		}
		// Bounding box, cut down to the clip.
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			x0 = Math.min(x0, xPoints[i] + xOffset);
			x1 = Math.max(x1, xPoints[i] + xOffset);
			y0 = Math.min(y0, yPoints[i] + yOffset);
			y1 = Math.max(y1, yPoints[i] + yOffset);
		}
		x0 = Math.max(x0, g.getClipX());
		y0 = Math.max(y0, g.getClipY());
		x1 = Math.min(x1, g.getClipX() + g.getClipWidth());
		y1 = Math.min(y1, g.getClipY() + g.getClipHeight());
		int w = x1 - x0, h = y1 - y0;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] buf = new int[w * h];
		boolean any = false;
		for (int row = 0; row < h; row++) {
			// Sample the edges at the pixel centre of this scanline.
			double yc = y0 + row + 0.5;
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			for (int i = 0; i < nPoints; i++) {
				int j = (i + 1) % nPoints;
				double ax = xPoints[i] + xOffset, ay = yPoints[i] + yOffset;
				double bx = xPoints[j] + xOffset, by = yPoints[j] + yOffset;
				if ((ay <= yc && yc < by) || (by <= yc && yc < ay)) {
					double cx = ax + (yc - ay) * (bx - ax) / (by - ay);
					lo = Math.min(lo, cx);
					hi = Math.max(hi, cx);
				}
			}
			// Pixels whose centre lies in [lo, hi).
			int from = Math.max((int) Math.ceil(lo - 0.5), x0);
			int to = Math.min((int) Math.ceil(hi - 0.5), x1);
			for (int x = from; x < to; x++) {
				buf[row * w + x - x0] = argbColor;
				any = true;
			}
		}
		if (any) {
			blit(buf, x0, y0, w, h, true);
		}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
	}

	// Outlines a triangle in the colour's RGB, keeping the Graphics colour.
	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int old = g.getColor();
		g.setColor(argbColor & 0xFFFFFF);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
		g.setColor(old);
	}

	// Reads back drawn pixels as 444 shorts. Works when the Graphics can
	// hand out its target image (MicroEmulator's getImage()); otherwise
	// pixels stay unchanged. Reflection because the game may see its own
	// copy of the emulator classes.
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		if (format != TYPE_USHORT_444_RGB || width <= 0 || height <= 0) {
			return;
		}
		int ax = x + g.getTranslateX(), ay = y + g.getTranslateY();
		int sx, sy, w, h;
		int[] argb;
		try {
			Object img = call(g, "getImage", new Class<?>[0]);
			int iw = ((Integer) call(img, "getWidth", new Class<?>[0])).intValue();
			int ih = ((Integer) call(img, "getHeight", new Class<?>[0])).intValue();
			// Graphics coordinates to image coordinates, kept inside the image.
			sx = Math.max(ax, 0);
			sy = Math.max(ay, 0);
			w = Math.min(ax + width, iw) - sx;
			h = Math.min(ay + height, ih) - sy;
			if (w <= 0 || h <= 0) {
				return;
			}
			argb = new int[w * h];
			Class<?> I = Integer.TYPE;
			call(img, "getRGB", new Class<?>[] { int[].class, I, I, I, I, I, I }, argb, 0, w, sx, sy, w, h);
		} catch (Exception e) {
			// Not a Graphics we can read from: leave pixels as they are.
			return;
		}
		int base = offset + (sy - ay) * scanlength + (sx - ax);
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				int p = argb[r * w + c];
				pixels[base + r * scanlength + c] = (short) (((p >> 12) & 0xF00) | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF));
			}
		}
	}

	// Draws 444 shorts as opaque pixels. transparency and manipulation are ignored.
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_444_RGB || width <= 0 || height <= 0) {
			return;
		}
		int[] argb = new int[width * height];
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				int p = pixels[offset + r * scanlength + c];
				argb[r * width + c] = 0xFF000000 | ((p & 0xF00) * 0x1100) | ((p & 0xF0) * 0x110) | ((p & 0xF) * 0x11);
			}
		}
		blit(argb, x, y, width, height, false);
	}

	// Draws an ARGB block. MicroEmulator's drawRGB ignores clip, translation
	// and alpha and fails off screen, so go through an RGB image instead.
	private void blit(int[] argb, int x, int y, int w, int h, boolean alpha) {
		g.drawImage(Image.createRGBImage(argb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Calls the public method name(types) on o.
	private static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = o.getClass().getMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}
}
