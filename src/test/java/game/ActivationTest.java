/*
 * Runs a local HTTP server as the billing service and steps the activation prompt through three
 * outcomes: an unpaid answer, an unreachable server and a paid answer. The handler returns the
 * shared answer field as the body, and the test reads the line after the newline back through
 * HttpClient.getMessage(). Between attempts it stops the server, then rebinds the same port with a
 * handler that always answers paid. Only the paid answer sets activated, and a reload shows that
 * the flag was written to storage.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import engine.core.ui.HttpClient;
import engine.core.ui.Phone;

/**
 * The trial's end: the fourth stage asks for activation; only a paid answer (set here, among the tests) opens it.
 */
public class ActivationTest {
    /** The billing answer this test's server gives. */
    static volatile String answer = "unpaid\n余额不足";
    /**
     * Query string of the last request the handler saw; it is volatile because the handler runs on
     * the server's thread, not the test's.
     */
    static volatile String query;

    /** From the fee notice, activate: the request goes out from state 121. */
    static void activate() throws Exception {
        waitFor(122);
        press(-6);
    }

    @Test
    public void onlyAPaidAnswerOpensTheStagesAfterTheTrial() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from getAddress() for
        // the billing URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property is set before the menu is reached and the request is made; the path /pay
        // still reaches the handler bound to "/".
        System.setProperty("billing.url", "http://localhost:" + server.getAddress().getPort() + "/pay");
        Phone.toMainMenu();
        GameState state = GameScreen.gameState;
        // With three stages won, the map cursor lands on index 3, as the assertion below checks.
        state.stagesWon = 3;
        press(-5);
        waitFor(112);
        Thread.sleep(400);
        press(-5);
        waitFor(91);
        assertEquals(3, state.mapStage);
        press(-5);
        waitFor(120);
        press(-6);
        activate();
        waitFor(120);
        assertEquals("余额不足", HttpClient.getMessage());
        assertTrue(query.contains("cpId=CP_ID"));
        assertFalse(state.activated);
        press(-6);
        // With the server stopped the connection fails, and the game shows its own network message
        // instead of a body line.
        server.stop(0);
        activate();
        waitFor(120);
        assertEquals("no billing service: unpaid, with a message", "网络连接失败，激活未完成。", HttpClient.getMessage());
        press(-6);
        // Rebinding the same port keeps the billing.url set earlier pointing at this new server.
        server = HttpServer.create(new InetSocketAddress("localhost", server.getAddress().getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = "paid\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        activate();
        waitFor(91);
        assertTrue(state.activated);
        // Cleared in memory only, so load() alone has to bring the flag back from storage.
        state.activated = false;
        state.load();
        assertTrue("kept in the RecordStore", state.activated);
        press(-5);
        waitFor(93);
        server.stop(0);
    }
}
