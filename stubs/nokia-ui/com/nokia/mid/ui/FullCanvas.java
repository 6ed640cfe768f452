/*
 * Stand-in for the Nokia UI API's FullCanvas, a device API that no registry serves.
 * It is a plain MIDP 2.0 Canvas that turns full-screen mode on, and nothing more:
 * the game uses no other member of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
