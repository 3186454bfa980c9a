/*
 * Starts a fresh MIDlet only to use its data reader and its text measure, then compares each of
 * the five language blocks' 257 texts against the English block. For each text, whether it is
 * empty and which placeholders it holds must match English, and every character must have a
 * positive width in both fonts. The 28 strings of block L are checked for width only. exit runs in
 * finally, so the game thread stops even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pack's texts as the running game reads them: every language fills the same texts with the
 * same placeholders, and both fonts hold every character they use.
 */
public class PackTest {
    private static final String[] LANGUAGES = {"T_EN", "T_FR", "T_DE", "T_ES", "T_IT"};
    private static final String[] PLACEHOLDERS = {"%1", "%2", "%S", "<V>", "<B>", "*", "#"};

    @Test
    public void everyLanguageFillsTheSameTextsInCharactersOfBothFonts() throws Exception {
        Emulator emulator = Emulator.start(true);
        try {
            emulator.waitForScreen(5);
            GameScreen game = emulator.game;
            String[] english = texts(game, "T_EN", 257);
            for (String language : LANGUAGES) {
                String[] texts = texts(game, language, 257);
                for (int i = 0; i < 257; i++) {
                    // Comparing isEmpty means a text left blank in one language must be blank in
                    // all of them.
                    assertEquals(language + " " + i, english[i].isEmpty(), texts[i].isEmpty());
                    for (String placeholder : PLACEHOLDERS)
                        assertEquals(language + " " + i + " " + placeholder, english[i].contains(placeholder), texts[i].contains(placeholder));
                    assertDrawable(game, language + " " + i, texts[i]);
                }
            }
            for (String label : texts(game, "L", 28)) assertDrawable(game, "L", label);
        } finally {
            emulator.exit();
        }
    }

    private static String[] texts(GameScreen game, String name, int count) {
        // Reads the first count strings in order, so texts[i] is the i-th string of the named
        // block.
        DataReader reader = game.openData(name);
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) texts[i] = reader.readString();
        return texts;
    }

    /** every character but spaces, line breaks and the help pages' picture markers */
    private static void assertDrawable(GameScreen game, String where, String text) {
        // The two characters backslash and N are removed before measuring, because they are not
        // drawn as characters.
        text = text.replace("\\N", "");
        for (char c : text.toCharArray()) {
            if (c == ' ' || (c >= '\u00f0' && c <= '\u00f7')) continue;
            String s = String.valueOf(c);
            // The two calls differ only in the boolean, taken here as the two fonts; a zero width
            // in either fails with the language, the index and the character.
            assertTrue(where + " '" + c + "'", game.textWidth(s, 0, false) > 0 && game.textWidth(s, 0, true) > 0);
        }
    }
}
