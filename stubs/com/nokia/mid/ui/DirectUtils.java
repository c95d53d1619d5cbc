// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui); not the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	// Wraps a MIDP Graphics so the extra drawing calls work on it.
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
