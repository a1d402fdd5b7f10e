/*
 * Stand-in for Nokia's UI API FullCanvas (device API, not served): a canvas that takes the whole
 * screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no soft-key constants.
 */
public abstract class FullCanvas extends Canvas{
	protected FullCanvas(){
		setFullScreenMode(true);
	}
}
