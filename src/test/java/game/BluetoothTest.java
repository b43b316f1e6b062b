/*
 * Starts BlueCove's emulator server on a free port, points this JVM at it through system
 * properties, and launches a second JVM running Peer with the same three flags so both use the
 * same emulated radio. The host walks the menus into the lobby while the peer discovers it and
 * joins. The two sides exchange test data only through the peer's standard output, which line()
 * scans for "PEER ..." prefixes. The host compares the peer's reported stake, wall hash, tile
 * counts and first discard with its own state, and destroys the peer process in finally even when
 * an assertion fails.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

import engine.core.ui.Phone;
import mahjong.GameModel;

/**
 * Two game instances over BlueCove's emulator stack: this JVM hosts, a second JVM ({@link Peer}) joins;
 * the deal (command 12) and a turn (command 14) reach the peer.
 */
public class BluetoothTest {
    /** The joining phone: finds the host, connects, and reports what the commands brought. */
    public static class Peer {
        /**
         * Any failure is printed to stdout, where the host reads it, and exit is forced so that
         * threads still running cannot keep the process alive.
         */
        public static void main(String[] args) throws Exception {
            try {
                join();
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
            System.exit(0);
        }

        static void join() throws Exception {
            Phone.toMainMenu();
            GameState state = GameScreen.gameState;
            synchronized (Phone.lock()) {
                state.isHost = false;
                GameScreen.changeState(111);
            }
            waitFor(79);
            // Polls up to 100 times, 100 ms apart (about 10 s), until the inquiry lists a device;
            // the 4 s sleep after that gives the inquiry time to end before a device is chosen.
            for (int i = 0; i < 100 && BluetoothSession.getDevices(GameScreen.network).size() == 0; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(4000);
            press(2); // only one device: key 2 picks none
            press(-6);
            waitFor(111);
            // Waits up to about 10 s for peerReady before printing the host's name and stake that
            // the connection brought.
            for (int i = 0; i < 100 && !state.peerReady; i++) {
                Thread.sleep(100);
            }
            System.out.println("PEER connected " + state.remoteName + " " + state.remoteStake);
            waitFor(81);
            System.out.println("PEER wall " + Arrays.hashCode(GameModel.wall) + " tiles "
                + GameModel.total(state.players[1].handBits) + " " + GameModel.total(state.players[0].handBits));
            // Presses select every 100 ms, for at most about 20 s, until a discard has arrived,
            // but leaves the screen alone while it is in state 32 or 46.
            for (int i = 0; i < 200 && GameModel.discardCount == 0; i++) {
                Thread.sleep(100);
                if (GameScreen.currentState != 32 && GameScreen.currentState != 46) {
                    press(-5);
                }
            }
            System.out.println("PEER discard " + GameModel.discardTiles[0] + " by " + GameModel.discardOwners[0]);
        }
    }

    /**
     * Echoes each peer line to this JVM's output and returns the rest of the first line that
     * starts with prefix; if the stream ends first, the peer has exited and the test fails.
     * Example: "PEER connected player 1" with the prefix "PEER connected " gives "player 1".
     */
    static String line(BufferedReader in, String prefix) throws Exception {
        for (String s; (s = in.readLine()) != null;) {
            System.out.println(s);
            if (s.startsWith(prefix)) {
                return s.substring(prefix.length());
            }
        }
        throw new AssertionError("peer ended before " + prefix);
    }

    @Test
    public void aPeerJoinsAndGetsTheDealAndATurn() throws Exception {
        int port;
        // The socket is opened and closed only to learn a free port number for the emulator's RMI
        // registry.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File props = File.createTempFile("bluecove", ".properties");
        try (FileWriter w = new FileWriter(props)) {
            // A two-second inquiry with no random delay keeps device discovery short and
            // repeatable; the file path is handed to BlueCove through
            // bluecove.emulator.properties.
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        }
        System.setProperty("bluecove.emulator.properties", props.getPath());
        String[] bt = { "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + port };
        EmuServer.main(new String[] { "--port", String.valueOf(port) });
        // Turns each "-Dkey=value" flag into a system property in this JVM, so the host uses the
        // same stack settings that the child gets on its command line.
        for (String p : bt) {
            System.setProperty(p.substring(2, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        Phone.toMainMenu();
        GameState state = GameScreen.gameState;
        synchronized (Phone.lock()) {
            GameScreen.changeState(76);
        }
        waitFor(76);
        // Edits made in state 76 before the lobby; the first assertion below expects the stake
        // emptied here to reach the peer as 1.
        press(-2);
        press(-7);
        press(-7);
        waitFor(64);
        synchronized (Phone.lock()) {
            state.isHost = true;
            GameScreen.changeState(111);
        }
        waitFor(79);
        Thread.sleep(1000);
        // The child gets this JVM's class path and the three emulator flags; its stderr is merged
        // into stdout so that a stack trace also passes through line().
        Process peer = new ProcessBuilder("java", "-Djava.awt.headless=true", bt[0], bt[1], bt[2], "-cp",
            System.getProperty("java.class.path"), Peer.class.getName()).redirectErrorStream(true).start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
            // Peer prints remoteName, a space, then remoteStake, so "player 1" means the name
            // "player" with a stake of 1.
            assertEquals("the stake emptied in the profile arrives as 1", "player 1", line(in, "PEER connected "));
            waitFor(111);
            for (int i = 0; i < 100 && !state.peerReady; i++) {
                Thread.sleep(100);
            }
            assertTrue(state.peerReady);
            press(-6);
            waitFor(81);
            String dealt = line(in, "PEER wall ");
            // The peer prints its wall hash and then the tile totals of its players[1] and
            // players[0]; an equal hash means both sides hold the same wall, and "13 13" means
            // each seat was dealt 13 tiles.
            assertEquals("the same wall, each seat's 13 tiles seen from the other side",
                Arrays.hashCode(GameModel.wall) + " tiles 13 13", dealt);
            FreePlayTest.fromDealToPlay();
            waitFor(32);
            Thread.sleep(500);
            press(-5);
            waitFor(46);
            String discard = line(in, "PEER discard ");
            // The host's own first discard slot is compared with the peer's, which must record it
            // under seat 0.
            assertEquals("the host's discard, owned by seat 0 on the peer", GameModel.discardTiles[0] + " by 0", discard);
        } finally {
            peer.destroy();
        }
    }
}
