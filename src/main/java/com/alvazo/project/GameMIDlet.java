/*
 * Runs the game as a MIDlet: the constructor records the singleton instance, builds the canvas and
 * gets the display. The first startApp starts a worker thread whose run method shows the canvas
 * and initializes it, shutting down at once if that fails, then repaints and sleeps 10 ms while
 * running is true. stopRunning, which destroyApp calls, only clears the flag; the loop then exits,
 * and shutdown releases canvas resources and calls notifyDestroyed. Later startApp calls, after a
 * pause, just request a redraw.
 */
package com.alvazo.project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasScreen;

public class GameMIDlet extends MIDlet implements Runnable {


    private static Thread worker;
    private static GameMIDlet instance;
    public static GameMIDlet getInstance() {
        return instance;
    }

    private boolean notStarted = true;
    private GameCanvasScreen canvas;
    private Display display;
    /**
     * Written by stopRunning on the lifecycle thread and read by the worker loop, hence volatile.
     */
    public volatile boolean running = false;

    public GameMIDlet() {
        instance = this;
        canvas = new GameCanvasScreen(this);

        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        stopRunning();
    }

    public String getProperty(String name) {
        return this.getAppProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        // getAppProperty returns null when the property is not defined
        String result =  this.getAppProperty(name);
        if (result == null) {
            return defaultValue;
        }
        return result;
    }

    public int getIntProperty(String name, int defaultValue) {
        try {
            // A missing property passes null to parseInt, which throws NumberFormatException just
            // as non-numeric text does, so both cases return the default.
            return Integer.parseInt(this.getAppProperty(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private synchronized void shutdown() {
        try {
            Thread.yield();
            canvas.releaseResources();
        } catch (Exception ex) {
        }
        notifyDestroyed();
    }

    public void stopRunning() {
        if (!running) return;
        running = false;
    }

    public synchronized void startApp() {
        if (!notStarted) {
            canvas.requestRedraw();
            return;
        }
        notStarted = false;
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    public void pauseApp() {
        try {
            canvas.pauseGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyPaused();
    }

    public void run() {
        display.setCurrent(canvas);
        if (!canvas.initialize(false)) {
            shutdown();
            return;
        }

        while (running) {
            try {
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(10);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        shutdown();
    }
}
