/*
 * Keeps a fixed set of static image slots filled from one packed resource, img.bin, where each
 * picture's byte range comes from the offset and size tables. Each offset equals the previous
 * offset plus the previous size, as 737 + 490 = 1227, so the two tables must change together. A
 * stage's row in stageImages lists packed indices that loadStage copies into slots 0, 1, 2 and so
 * on. loadImage can also put any packed index into a slot directly. Sprite code draws
 * sub-rectangles of a slot through drawFrame, which clips to the frame and then restores the
 * caller's clip.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank {
	public static final byte imageCount = 10;


	/**
	 * Indexed by slot, not by packed image index; a null entry means nothing is loaded there, and
	 * drawFrame then draws nothing.
	 */
	public static Image images[] = new Image[imageCount];

	/**
	 * These equal 8192 and 16384, the transform values Nokia's DirectGraphics takes for horizontal
	 * and vertical flips; drawFrame passes them through as trans.
	 */
	public static final int flipHorizontal = 2 << 12;
	public static final int flipVertical = 4 << 12;

	public static final int[] widths = {
		79 , 32 , 58 , 36 , 53 , 36 ,
		64 , 48 , 80 , 32 , 64 , 48
	};

	public static final int[] heights = { 
		23, 23, 23, 23, 23, 23, 56, 16, 16, 48, 48, 16};

	public static final int cellSize = 24;
	public static final int cellRows = 40;

	public static final byte[][] tileSlots = {
		{5, 4, -1, 3, -1, -1},
		{4, -1, -1, -1, 5, -1},
		{5, 3, -1, -1, -1, 6},
		{3, -1, -1, -1, 4, -1},
		{-1, -1, 2, -1, 3, -1},
		{-1, -1, 2, -1, -1, -1},
		{-1, -1, 2, -1, -1, -1},
		{-1, -1, 2, -1, -1, -1},
		{1, -1, -1, -1, 2, -1}
	};

	public static final byte[][] spriteSlots = {
		{-1, 6, -1, 7, -1, 5},
		{6, 7, -1, 3, -1, 4},
		{-1, -1, 4, -1, -1, 5},
		{5, -1, -1, -1, 6, 3},
		{1, -1, -1, -1, -1, -1},
		{1, -1, -1, -1, -1, -1},
		{1, -1, -1, -1, -1, -1},
		{1, -1, -1, -1, -1, -1},
	};

	/**
	 * Each row belongs to a stage, and entry i is the packed image that goes into slot i, so a row
	 * must not be longer than imageCount. Stage 8 puts packed images 14 and 15 into slots 0 and 1.
	 */
	public static final int[][] stageImages = {
      {0,12,13,9,7,6,2,4},
      {0,12,13,4,6,10,1,2},
      {0,12,13,7,3,6,11},
      {0,12,13,6,10,1,5},
      {0,1,8,10},
      {0,1,8},
      {0,1,8},
      {0,1,8},
      {14,15},
      {16,6,10},
    };

	// byte length of each image packed in img.bin
	static int imageSizes[] = {737, 490, 704, 497, 642, 489, 1780, 401, 722, 518, 1401, 553, 471, 551, 836, 1410,
			1535};

	// start offset of each image in img.bin
	static int imageOffsets[] = {0, 737, 1227, 1931, 2428, 3070, 3559, 5339, 5740, 6462, 6980, 8381, 8934, 9405, 9956,
			10792, 12202};

	private ImageBank() {
	}

	public static boolean loadStage(int stageId) {



		final int imageTypeCount = stageImages[stageId].length;

		
		boolean loaded = true;
		// &= does not short-circuit, so every slot is still attempted after a failure, and the
		// result is false if any load failed.
		for (int typeId = 0; typeId < imageTypeCount; ++typeId)
			loaded &= loadImage(stageId, typeId, 0, false);
		return loaded;
	}
	
	public static void drawImage(int typeId, Graphics g, int x, int y, int anchor) {
		g.drawImage(images[typeId], x, y, anchor);
	}

	public static boolean loadImage(int stageId, int slot, int forcedIndex, boolean useForced) {
		// Dropping the old image and running the collector before the new buffer is allocated lets
		// the old picture's memory be reused on a small heap.
		images[slot] = null;
		System.gc();
		int v = stageImages[stageId][slot];
		// The stage table is read before this override, so stageId and slot must be in range even
		// when forcedIndex is used.
		if (useForced)
			v = forcedIndex;
		try {
			byte[] buf = new byte[imageSizes[v]];
			Image img = null;

			// A fresh stream is opened for every image and skipped to that image's offset, so no
			// read position is shared between loads.
			DataInputStream is = new DataInputStream((new Object()).getClass().getResourceAsStream("/res/img.bin"));

			// skip and read may return short counts, so both go on until the whole image is in.
			is.skipBytes(imageOffsets[v]);
			is.readFully(buf);
			is.close();
			is = null;
			img = Image.createImage(buf, 0, buf.length);
			buf = null;
			images[slot] = img;
			img = null;
			return true;
		} catch (Exception e) {
			e
			.printStackTrace();
		}
		return false;
	}

	public static void releaseImage(int typeIndex) {
		images[typeIndex] = null;
	}

	public static void releaseAll() {
		for (int i = 0; i < imageCount; ++i)
			images[i] = null;
	}

	public static void drawFrame(int typeId, Graphics g, int x, int y, int src_x, int src_y, int src_width,
			int src_height, int anchor, int trans) {
		if (images[typeId] == null)
			return;

		int currentClipX = g.getClipX();
		int currentClipY = g.getClipY();
		int currentClipWidth = g.getClipWidth();
		int currentClipHeight = g.getClipHeight();

		// Only the clip rectangle is moved in from the left and top edges, while the image is
		// still drawn at x - src_x; x = -5 with a 20-wide frame clips to 15 pixels at 0, and the
		// visible part stays in place.
		int tempX = x;
		int tempY = y;
		if (x < 0) {
			tempX = 0;
			src_width += x;
		}
		if (y < 0) {
			tempY = 0;
			src_height += y;
		}

		// A 20-wide frame at x = 230 on a 240-wide screen is cut to 10.
		if (x + src_width > GameCanvas.screenWidth){
			src_width = GameCanvas.screenWidth - x;
		}


		g.setClip(tempX, tempY, src_width, src_height);

		// A nonzero trans goes through DirectGraphics, which applies the flip that plain drawImage
		// cannot.
		if (trans > 0)
			DirectUtils.getDirectGraphics(g).drawImage(images[typeId], x - src_x, y - src_y, anchor, trans);
		else
			g.drawImage(images[typeId], x - src_x, y - src_y, anchor);

		// Restoring the caller's clip keeps this frame's clip from cutting off later drawing.
		g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
	}
	
	public static Image copyRegion(Image image, int srcX, int srcY, int width, int height) {
		
		// The source is drawn shifted by the negative offset so that (srcX, srcY) lands at the new
		// image's origin; anything outside the source keeps the mutable image's initial white.
		Image frame = Image.createImage(width, height);
		Graphics g  = frame.getGraphics();
		g.drawImage(image, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
		return frame;
	}
	
	
}
