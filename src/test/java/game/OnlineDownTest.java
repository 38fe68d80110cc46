/*
 * Checks that login and the ranking fail cleanly when the game's server address points at a local
 * port where nothing listens. Before the class, a port is bound and released at once, and the game
 * starts with a jad naming that port. The test then shows one status string is reused for both
 * failed requests, no account name is stored, and the menus still navigate.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J13 error path: no server answers at the Game-Server address. The request ends with the error
 * shown on the wait screen, nothing is stored, and the menus stay usable.
 */
public class OnlineDownTest {
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket right away leaves it with
        // no listener.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // This call must come before toMainMenu, which calls start() with no arguments and would
        // otherwise launch with the default jad.
        Session.start("--propertiesjad", OnlineTest.jad(port).getAbsolutePath());
        Session.toMainMenu();
    }

    @Test
    public void loginAndRankingWithTheServerDown() throws Exception {
        Session.choose(66);
        Session.choose(120);
        // An empty status would mean the five-second wait in submit ran out without any reply.
        String status = OnlineTest.submit("266", "791");
        assertTrue("an error is shown: " + status, status.length() > 0);
        // Text id 375 holds the stored account name.
        assertEquals("no account is stored", "", OnlineTest.text(375));
        OnlineTest.cancel();
        assertEquals(Session.constant("GameConstants", "OPTIONS_MENU"), Session.screen());

        Session.choose(3);
        assertEquals(Session.constant("GameConstants", "RANKING_SCREEN"), Session.screen());
        long end = System.currentTimeMillis() + 5000;
        // The ranking request reports through the same status text id 380, polled here for up to
        // five seconds.
        while (OnlineTest.text(380).length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the ranking request failed too", status, OnlineTest.text(380));
        // A null first entry means no ranking row was filled.
        assertEquals("no rows", null, OnlineTest.rows()[0]);
        Session.key(Session.RIGHT_SOFT);
        Session.key(Session.RIGHT_SOFT);
        assertEquals(Session.constant("GameConstants", "MENU_STATE"), Session.screen());
        Session.choose(6);
        assertEquals("the menus still work", Session.constant("GameConstants", "SETTINGS_MENU"), Session.screen());
    }
}
