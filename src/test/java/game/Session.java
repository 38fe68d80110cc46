package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: one game session in MicroEmulator's headless host, started the way the phone
 * starts the MIDlet (the MIDlet class loader, the .jad's attributes). Surefire runs each test class
 * in its own JVM, so each class gets a fresh session. The game's classes live in the emulator's
 * class loader, so the helper reaches them by reflection.
 */
public final class Session {
    private static Object midlet;

    private Session() {
    }

    /** Starts the game once per JVM and waits until the MIDlet exists. */
    public static synchronized void start(String... extraArgs) throws Exception {
        if (midlet != null) {
            return;
        }
        String[] base = {"--propertiesjad", new File("src/main/jad/game.jad").getAbsolutePath(),
                "--classpath", new File("target/classes").toURI().toString()};
        final String[] args = new String[base.length + extraArgs.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extraArgs, 0, args, base.length, extraArgs.length);
        args[args.length - 1] = "com.alvazo.project.GameMIDlet";
        Thread host = new Thread(new Runnable() {
            public void run() {
                try {
                    org.microemu.app.Headless.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null && System.currentTimeMillis() < end) {
            midlet = Class.forName("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            Thread.sleep(100);
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    public static Class<?> gameClass(String name) throws Exception {
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                midlet.getClass().getClassLoader());
    }

    /** Calls a static method of a game class; arguments are ints, booleans or Strings. */
    public static Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    public static Object field(String cls, String name) throws Exception {
        Field f = gameClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int intField(String cls, String name) throws Exception {
        return ((Integer) field(cls, name)).intValue();
    }

    /** The current screen id (the top of the screen history); 0 before the history exists. */
    public static int screen() throws Exception {
        if (field("DisplayUtil", "history") == null) {
            return 0;
        }
        return ((Integer) call("DisplayUtil", "currentScreen")).intValue();
    }

    /** A game constant, e.g. constant("GameConstants", "MENU_STATE"). */
    public static int constant(String cls, String name) throws Exception {
        return intField(cls, name);
    }

    /** Waits until the current screen is id; false on timeout. */
    public static boolean waitForScreen(int id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() == id) {
                return true;
            }
            Thread.sleep(50);
        }
        return screen() == id;
    }

    /** Presses (down) or releases a raw key code on the game's canvas, as the phone delivers keys. */
    public static void send(int code, boolean down) throws Exception {
        Method m = gameClass("com.hellomoto.fullscreen.FullCn").getDeclaredMethod(
                down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(call("GameCanvasScreen", "getInstance"), code);
    }

    /** Presses and releases a raw key code on the game's canvas, as the phone delivers keys. */
    public static void key(int code) throws Exception {
        send(code, true);
        Thread.sleep(100);
        send(code, false);
        // A few frames pass so the queued key reaches its handler.
        Thread.sleep(300);
    }

    /** From the ladder menu: its entry 351 loads the run's next fight. */
    public static void toFight() throws Exception {
        choose(351);
        if (!waitForScreen(constant("GameState", "MATCH"), 10000)) {
            throw new IllegalStateException("no fight");
        }
    }

    /** Plays the ladder fight that is on, the opponent knocked out in each round, until the results. */
    public static void winFight() throws Exception {
        int results = constant("GameState", "RESULTS");
        for (long end = System.currentTimeMillis() + 90000; screen() != results
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (call("GameCanvasScreen", "getInstance")) {
                if (intField("DisplayUtil", "phase") == 2) {
                    ((int[]) field("DisplayUtil", "currentVitality"))[0] = 0;
                }
            }
        }
        if (screen() != results) {
            throw new IllegalStateException("no results");
        }
    }

    /** From a fresh start: the first-run choice, the intro skipped, then the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        if (!waitForScreen(constant("Screens", "FIRST_SETUP"), 20000)) {
            throw new IllegalStateException("no first-run screen");
        }
        waitReady();
        key(FIRE);
        key(FIRE);
        // A key pressed while the intro is still coming up is dropped; the intro then ends by itself.
        if (!waitForScreen(constant("GameConstants", "MENU_STATE"), 15000)) {
            throw new IllegalStateException("no main menu");
        }
    }

    /** From a fresh start to the ladder menu: main menu item 11, then the first fighter on the grid. */
    public static void toLadderMenu() throws Exception {
        toMainMenu();
        choose(11);
        key(FIRE);
    }

    /** A screen id, e.g. id("MENU_STATE"). */
    public static int id(String name) throws Exception {
        return constant("GameConstants", name);
    }

    /** Waits for the end of loading: keys pressed before it are dropped, as on the phone. */
    public static void waitReady() throws Exception {
        Object canvas = call("GameCanvasScreen", "getInstance");
        Field busy = canvas.getClass().getDeclaredField("busy");
        busy.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (busy.getBoolean(canvas) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** The item shown on the current screen. */
    public static int shown() throws Exception {
        return intField("DisplayUtil", "shownItem");
    }

    /** Text ids of the shown menu's entries, in order. */
    public static int[] entries() throws Exception {
        int menu = shown();
        int[] ids = new int[((Integer) call("DisplayUtil", "getEntryCount", menu)).intValue()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) call("DisplayUtil", "getEntryValue", menu, i)).intValue();
        }
        return ids;
    }

    /** Moves the shown menu's selection down to the entry with text id, then confirms it. */
    public static void choose(int textId) throws Exception {
        // The screen id changes a frame before its menu is shown: wait for the entry to be there.
        int[] ids = entries();
        for (long end = System.currentTimeMillis() + 3000; indexOf(ids, textId) < 0
                && System.currentTimeMillis() < end; ids = entries()) {
            Thread.sleep(50);
        }
        // Twice round the menu: a key pressed during a screen change can be dropped.
        for (int n = 0; n < 2 * ids.length; n++) {
            int selected = ((Integer) call("DisplayUtil", "getSelectedIndex", shown())).intValue();
            if (ids[selected] == textId) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new IllegalStateException("no entry " + textId);
    }

    private static int indexOf(int[] ids, int textId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    /** Calls a static game method between two frames (the frame holds the canvas's lock). */
    public static Object callBetweenFrames(String cls, String method, Object... args) throws Exception {
        synchronized (call("GameCanvasScreen", "getInstance")) {
            return call(cls, method, args);
        }
    }

    public static void setField(String cls, String name, Object value) throws Exception {
        Field f = gameClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, CLEAR = -8;
}
