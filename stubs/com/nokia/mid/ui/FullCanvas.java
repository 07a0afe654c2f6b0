/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no package registry serves
 * and which a Nokia phone supplies itself: an abstract MIDP 2.0 Canvas that takes the whole
 * screen, with only what RpgCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
