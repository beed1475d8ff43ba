/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP 2.0
 * Canvas that asks for the whole screen, so the game's canvas has no title or command area. It
 * sits on the host's classpath, as a phone's own API does, not inside the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's key constants, such as KEY_SOFTKEY1, are absent here.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas ()
	{
		setFullScreenMode (true);
	}
}
