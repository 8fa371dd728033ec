/*
 * Checks the options menu: Sound toggles byte 0 of optionBytes and of the ropt record, Language
 * steps byte 1 through seven languages and applies on select, and Reset high scores asks first,
 * then puts every table back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class OptionsTest {
    /**
     * Reads a string straight from the German file, language 1, to compare with what the game
     * loaded; null where the index is absent.
     */
    static String german(int index) throws Exception {
        for (String line : Files.readAllLines(Paths.get("res/strings/de.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith(index + "=")) {
                return line.substring(line.indexOf('=') + 1);
            }
        }
        return null;
    }

    @Test
    public void soundLanguageAndResetHighScores() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose(32);
        // The field's own array comes back, so later presses show in it.
        byte[] options = (byte[]) Phone.get("optionBytes");

        // Sound toggles, into the options record
        assertEquals(39, Phone.label(0));
        Phone.press(Phone.SELECT);
        assertEquals(1, options[0]);
        assertEquals(1, GameCanvas.loadRecord("ropt")[0]);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameCanvas.loadRecord("ropt")[0]);

        // Language: left and right run through the seven, select applies
        Phone.press(Phone.DOWN);
        // Left from English, 0, wraps to 6; two presses right go to 0, then 1.
        Phone.press(Phone.LEFT);
        assertEquals(6, options[1]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, options[1]);
        assertEquals("Options", GameCanvas.strings[32]);
        Phone.press(Phone.SELECT);
        assertEquals(german(32), GameCanvas.strings[32]);
        assertEquals(german(7), GameCanvas.strings[7]);
        // what the next start reads
        assertEquals(1, GameCanvas.loadRecord("ropt")[1]);

        // Reset high scores asks first; Yes puts all five tables back
        GameCanvas.addHighScore(1, "Zed", -1000, 0, 0, null);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue((Boolean) Phone.get("dialogOpen"));
        // The question joins strings 33 and 24, with 24's %1 taken out.
        assertEquals(german(33) + german(24).replace("%1", ""), GameCanvas.dialogText);
        Phone.press(Phone.SOFT_LEFT);
        // Each table must match defaultScore row by row, so the Zed row added to table 1 is gone.
        for (int table = 0; table < 5; table++) {
            GameCanvas.loadHighScores(table);
            for (int row = 0; row < 10; row++) {
                assertEquals(GameCanvas.defaultScore(table, row), GameCanvas.highScoreData[row]);
                assertEquals("Ace", GameCanvas.highScoreNames[row]);
            }
        }
    }
}
