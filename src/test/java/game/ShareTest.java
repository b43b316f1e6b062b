/*
 * Points sms.outbox at a path that does not exist yet, walks from the Bluetooth lobby to number
 * entry, and checks that a one-digit number is refused with a popup and nothing written. An
 * eleven-digit number is then sent and appears as a single line made of the number, a tab and the
 * text.
 */
package game;

import static engine.core.ui.Phone.press;
import static engine.core.ui.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import engine.core.ui.Phone;

/**
 * Sharing the game by text message from the Bluetooth lobby; the stand-in writes the outbox.
 */
public class ShareTest {
    @Test
    public void aNumberIsTypedAndTheTextGoesOut() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // The file is deleted so that its absence can show nothing was sent for the short number.
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.toMainMenu();
        MenuTest.pick(2);
        waitFor(64);
        Thread.sleep(400);
        press(-5);
        Thread.sleep(400);
        for (int i = 0; i < 3; i++) {
            press(-2);
        }
        press(-5);
        waitFor(108);
        // 49 is '1'. The digit stays in the field after the refusal, so the ten digits typed next
        // make 13800138000.
        press(49);
        press(-6);
        Thread.sleep(300);
        assertTrue("too short: refused with a popup", GameScreen.popupLines != null);
        assertTrue(!outbox.exists());
        press(-5);
        Thread.sleep(400);
        for (char c : "3800138000".toCharArray()) {
            press(c);
        }
        press(-6);
        waitFor(110);
        Thread.sleep(800);
        press(-5);
        waitFor(108);
        List<String> lines = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("13800138000\t"));
        assertTrue(lines.get(0).endsWith("XXXXXX"));
    }
}
