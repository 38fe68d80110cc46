/*
 * Stand-in for the vendor full-screen canvas com.hellomoto.fullscreen.FullCn, which no registry
 * serves. It is a plain MIDP Canvas that hands each key press and release, with its raw key code,
 * to the KEYPRESSED and KEYRELEASED hooks that the game's canvas overrides.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
