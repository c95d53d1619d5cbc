// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui); not the real one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// A Canvas that always covers the whole screen.
public abstract class FullCanvas extends Canvas {
	public FullCanvas() {
		setFullScreenMode(true);
	}
}
