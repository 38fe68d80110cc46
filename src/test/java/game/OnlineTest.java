package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * J13: the online account against the stand-in server (started here on a free local port; the
 * client reads its address from the jad's Game-Server property).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new standin.OnlineServer());
        server.start();
        Session.start("--propertiesjad", jad(server.getAddress().getPort()).getAbsolutePath());
        Session.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** The game's jad with Game-Server pointing at port. */
    static File jad(int port) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: FightGame,,com.alvazo.project.GameMIDlet\nMIDlet-Name: FightGame\n"
                + "MIDlet-Vendor: Unknown\nMIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nLocale: EN\nGame-Server: http://localhost:" + port + "\n");
        out.close();
        return jad;
    }

    /**
     * Types digits with the keypad into the focused field, as a player does: a second press of the
     * same key within the multi-tap time would cycle its group instead of adding a digit.
     */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && digits.charAt(i) == digits.charAt(i - 1)) {
                Thread.sleep(1100);
            }
            Session.key(digits.charAt(i));
        }
    }

    static int readInt(int record, int offset) throws Exception {
        return ((Integer) Session.call("DisplayUtil", "readInt", record, offset)).intValue();
    }

    static String text2(int field) throws Exception {
        return (String) Session.call("DisplayUtil", "textOf", field);
    }

    static String text(int id) throws Exception {
        return (String) Session.call("DisplayUtil", "stringAt", id);
    }

    /** Fills the open login or register dialog, submits it and waits for the server's status line. */
    static String submit(String name, String pass) throws Exception {
        // Each field takes its text while it has the focus.
        type(name);
        Session.key(Session.DOWN);
        type(pass);
        Session.key(Session.DOWN);
        Session.key(Session.FIRE);
        assertEquals("the wait screen", 69, Session.screen());
        long end = System.currentTimeMillis() + 5000;
        while (text(380).length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String status = text(380);
        // The next frames draw the status line on the wait screen.
        Thread.sleep(300);
        assertEquals("the wait screen's status label is drawn", Session.intField("DisplayUtil", "statusLabel"),
                Session.intField("DisplayUtil", "cachedTextId"));
        assertTrue("with its lines", ((Short) Session.field("DisplayUtil", "lineCount")).intValue() > 0);
        Session.key(Session.RIGHT_SOFT);
        return status;
    }

    /** Leaves the dialog by its cancel option. */
    static void cancel() throws Exception {
        for (int n = 0; n < 4 && state() != 3; n++) {
            Session.key(Session.DOWN);
        }
        Session.key(Session.FIRE);
    }

    static int state() throws Exception {
        return ((Byte) Session.call("DisplayUtil", "readByte", Session.shown(), 19)).intValue();
    }

    /** Another player's account on the server, with a best score. */
    static void player(String name, int score) throws Exception {
        int port = server.getAddress().getPort();
        ask(port, "/register?name=" + name + "&pass=x");
        ask(port, "/rank?name=" + name + "&pass=x&score=" + score);
    }

    static String ask(int port, String path) throws Exception {
        java.util.Scanner in = new java.util.Scanner(
                new java.net.URL("http://localhost:" + port + path).openStream(), "UTF-8");
        String reply = in.useDelimiter("\\A").next();
        in.close();
        return reply;
    }

    static String[] rows() throws Exception {
        return (String[]) Session.field("SpritePool", "entries");
    }

    /** Waits for the ranking rows to arrive. */
    static String[] rowsArrived() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (rows()[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return rows();
    }

    static int playerRow() throws Exception {
        Object canvas = Session.call("GameCanvasScreen", "getInstance");
        Object pool = canvas.getClass().getField("spritePool").get(canvas);
        return pool.getClass().getField("playerRow").getInt(pool);
    }

    @Test
    public void a_registerLoginAndAWrongPassword() throws Exception {
        Session.choose(66);
        assertEquals(Session.constant("GameConstants", "OPTIONS_MENU"), Session.screen());
        Session.choose(121);
        assertEquals("register dialog", 41, ((Integer) Session.call("DisplayUtil", "getItemType", Session.shown())).intValue());
        assertEquals("registered 266", submit("266", "791"));
        assertTrue("the account is on this server", ask(server.getAddress().getPort(), "/login?name=266&pass=791").startsWith("OK"));
        assertEquals("266", text(375));
        assertEquals("name taken", submit("266", "792"));
        cancel();
        assertEquals(Session.constant("GameConstants", "OPTIONS_MENU"), Session.screen());

        player("262", 500);
        Session.choose(120);
        assertEquals("login dialog", 21, ((Integer) Session.call("DisplayUtil", "getItemType", Session.shown())).intValue());
        assertEquals("wrong name or password", submit("262", "223"));
        assertEquals("a refused login keeps the account", "266", text(375));
        assertEquals("logged in 266", submit("266", "791"));
        cancel();

        // Back deletes from the focused field, then closes the dialog once the field is empty.
        Session.choose(120);
        int name = readInt(Session.shown(), 20);
        type("12");
        assertEquals("12", text2(name));
        Session.key(Session.RIGHT_SOFT);
        assertEquals("1", text2(name));
        Session.key(Session.RIGHT_SOFT);
        assertEquals("", text2(name));
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.constant("GameConstants", "OPTIONS_MENU"), Session.screen());

        // The account went to the Gamarama store: loading the stores brings it back.
        Session.callBetweenFrames("DisplayUtil", "setBuilderText", 375, "");
        Session.callBetweenFrames("DisplayUtil", "loadState");
        assertEquals("266", text(375));
        assertEquals("791", text(376));
    }

    @Test
    public void b_rankingsFromTheServerSortedByScore() throws Exception {
        player("29", 100);
        // The player's score (the fighters' scores summed) goes with the ranking request.
        Session.callBetweenFrames("DisplayUtil", "setExperience", 0, 300);
        Session.choose(3);
        assertEquals(Session.constant("GameConstants", "RANKING_SCREEN"), Session.screen());
        String[] rows = rowsArrived();
        assertEquals("[1, 262, 500, 2, 266, 300, 3, 29, 100, null]",
                java.util.Arrays.asList(rows).subList(0, 10).toString());
        assertEquals("the player's row is marked", 2, playerRow());
        Session.key(Session.RIGHT_SOFT);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.constant("GameConstants", "MENU_STATE"), Session.screen());

        // The top ten, from the extras menu (the first visit passes the first-launch page).
        Session.choose(2);
        if (Session.screen() == Session.constant("GameConstants", "FIRST_LAUNCH_SCREEN")) {
            Session.key(Session.FIRE);
        }
        Session.choose(3);
        assertEquals(Session.constant("GameConstants", "EXTRAS_FIRST_TARGET"), Session.screen());
        Thread.sleep(500);
        assertEquals("[1, 262, 500, 2, 266, 300, 3, 29, 100, null]",
                java.util.Arrays.asList(rowsArrived()).subList(0, 10).toString());
    }
}
