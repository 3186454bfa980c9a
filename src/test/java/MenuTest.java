/*
 * Walks the main menu's branches end to end: the first-start questions, score-table insertion,
 * options, help, about, naming and saving a new game, exit, and buy. start first ends any running
 * emulator, so a single test can restart the MIDlet partway through. With fresh set, the record
 * store is deleted; start(false) keeps what the previous run saved, which lets a test check that a
 * choice survives a restart. Every key press is followed by a wait for a screen number, because
 * the game loop runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The menus, each through the running MIDlet from its start; the record store is kept from
 * one start to the next unless a test starts fresh.
 */
public class MenuTest {
    private Emulator emulator;
    private GameScreen game;

    @After
    public void exit() throws InterruptedException {
        if (emulator != null) emulator.exit();
    }

    /**
     * The old game thread is asked to end and is joined before a new MIDlet is launched;
     * Emulator.start then waits until the current MIDlet differs from the previous one.
     */
    private void start(boolean fresh) throws Exception {
        exit();
        emulator = Emulator.start(fresh);
        game = emulator.game;
    }

    @Test
    public void firstStartAsksLanguageAndSoundSecondOnlySound() throws Exception {
        start(true);
        emulator.pastLogos();
        emulator.waitForScreen(7);
        // Row 2 of the language list makes text 9 read OPTIONEN.
        emulator.select(2);
        emulator.waitForScreen(41);
        emulator.press(Emulator.SELECT);
        emulator.waitForScreen(42);
        emulator.press(Emulator.SELECT);
        emulator.waitForScreen(10);
        assertEquals("OPTIONEN", game.str(9));
        // the pack's 20 frames a second, not more
        int frames = game.frameCount;
        Thread.sleep(2000);
        // At 20 frames a second, 2 seconds give 40 frames; the bound of 44 leaves 4 frames of
        // slack for the timing of the two reads.
        assertTrue(game.frameCount - frames <= 44);

        // With the store kept, the language screen 7 is skipped and screen 41 follows the logos,
        // while the language chosen before still holds.
        start(false);
        emulator.pastLogos();
        emulator.waitForScreen(41);
        assertEquals("OPTIONEN", game.str(9));
    }

    @Test
    public void scoreTablesStartFilledAndKeepDescendingOrder() throws Exception {
        start(true);
        emulator.waitForScreen(5);
        // insertEntry returns the rank a score takes, or -1 when it is too low: in table 0, 9500
        // lands at 1 and then 10000 at 0.
        assertEquals(1, game.insertEntry(9500, "ZOE", 0));
        assertEquals(0, game.insertEntry(10000, "TOP", 0));
        // In table 1, 2999 is refused while 3000 still enters at 7, so the prefilled table's
        // bottom lies between them.
        assertEquals(-1, game.insertEntry(2999, "LOW", 1));
        assertEquals(7, game.insertEntry(3000, "LAST", 1));
    }

    @Test
    public void optionsToggleSoundAndChangeLanguageBothRemembered() throws Exception {
        start(true);
        emulator.toMainMenu();
        emulator.select(1);
        emulator.waitForScreen(16);
        emulator.select(0);
        // Row 0 of the options screen toggles the sound, after which value 3 reads 2.
        assertEquals(2, game.getValue(3));
        // away and back with the sound off, no music comes back; turned on, it plays again
        game.hideNotify();
        Thread.sleep(300);
        assertTrue(game.currentMusic == null || Emulator.field(game.currentMusic, "player") == null);
        // A second toggle turns the sound on, which must create a player for the current music.
        emulator.select(0);
        assertNotNull(Emulator.field(game.currentMusic, "player"));
        // Toggles once more, then row 1 opens the language list, screen 7, where row 1 gives the
        // French texts checked back on screen 16.
        emulator.select(0);
        emulator.select(1);
        emulator.waitForScreen(7);
        emulator.select(1);
        emulator.waitForScreen(16);
        assertEquals("NOUVELLE PARTIE", game.str(17));

        start(false);
        emulator.pastLogos();
        emulator.waitForScreen(41);
        assertEquals("NOUVELLE PARTIE", game.str(17));
        // After the restart the question on screen 41 starts at row 1, so the sound choice is
        // remembered along with the language.
        assertEquals(1, game.selectedRow);
    }

    @Test
    public void helpPagesOpenAndGoBack() throws Exception {
        start(true);
        emulator.toMainMenu();
        emulator.select(2);
        emulator.waitForScreen(17);
        for (int page = 0; page < 4; page++) {
            emulator.select(page);
            // Each help page is screen 43 plus its row, and going back must leave the cursor on
            // the row it came from.
            emulator.waitForScreen(43 + page);
            emulator.press(Emulator.SOFT_RIGHT);
            emulator.waitForScreen(17);
            assertEquals(page, game.selectedRow);
        }
        emulator.select(3);
        emulator.waitForScreen(46);
        // the demo's buy label and vendor text stand in the last page
        assertTrue(Emulator.shown(game, "messagePanel").contains("GET THE FULL GAME"));
        assertTrue(Emulator.shown(game, "messagePanel").contains("NO TIME LIMIT."));
    }

    @Test
    public void aboutShowsTheDescriptorsNameVersionAndVendor() throws Exception {
        start(true);
        emulator.toMainMenu();
        emulator.select(3);
        emulator.waitForScreen(18);
        String about = Emulator.shown(game, "messagePanel");
        assertTrue(about, about.startsWith("PUPPY LIFE VERSION 1.0.0"));
        assertTrue(about, about.contains("MADE BY SAMPLE PUBLISHER."));
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(10);
    }

    /**
     * Selecting row 0 makes a NameEntryBox the current Displayable; its text is set and its OK
     * command is fired directly instead of by keys. The method then waits until the game is
     * current again and unpaused, plus 200 ms for its first frames.
     */
    private void enterName(String name) throws Exception {
        emulator.select(0);
        for (int i = 0; i < 100 && !(Display.getDisplay(emulator.midlet).getCurrent() instanceof NameEntryBox); i++) Thread.sleep(50);
        NameEntryBox box = (NameEntryBox) Display.getDisplay(emulator.midlet).getCurrent();
        box.setString(name);
        box.commandAction(new Command("", Command.OK, 0), box);
        // the game resumes on its first paint after the box
        for (int i = 0; i < 100 && (Display.getDisplay(emulator.midlet).getCurrent() != game || game.paused); i++) Thread.sleep(50);
        Thread.sleep(200);
    }

    @Test
    public void newGameIsNamedSavedAndContinuedAndAskedBeforeItIsReplaced() throws Exception {
        start(true);
        emulator.toMainMenu();
        emulator.select(0);
        emulator.waitForScreen(11);
        emulator.select(0);
        emulator.waitForScreen(12);
        enterName("ab-c 1");
        // Only letters and digits are kept, in upper case, so "ab-c 1" becomes ABC1, and the
        // dialog shows text 238.
        assertEquals("ABC1", game.playerName);
        assertEquals(game.str(238), Emulator.shown(game, "dialogPanel"));
        emulator.press(Emulator.SELECT);
        // A name with no letter or digit leaves the previous name in place and shows text 237
        // instead.
        enterName("!?");
        assertEquals("ABC1", game.playerName);
        assertEquals(game.str(237), Emulator.shown(game, "dialogPanel"));
        emulator.press(Emulator.SELECT);
        // Row 1 picks the second preset, and the left soft key starts play.
        emulator.select(1);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(39);
        assertEquals(1, game.getValue(8));
        // the second preset starts hunger at 2 steps of 20
        assertEquals(40, game.getValue(28));

        // Restarted with the store kept, row 1 on screen 11 continues the saved game straight into
        // play, with the name kept.
        start(false);
        emulator.toMainMenu();
        emulator.select(0);
        emulator.waitForScreen(11);
        emulator.select(1);
        emulator.waitForScreen(39);
        assertEquals("ABC1", game.playerName);

        // On a third start a save exists, so row 0 first asks on screen 50; the left soft key
        // confirms and leads on to naming, screen 12.
        start(false);
        emulator.toMainMenu();
        emulator.select(0);
        emulator.waitForScreen(11);
        emulator.select(0);
        emulator.waitForScreen(50);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(12);
    }

    @Test
    public void exitConfirmsThenShowsTheDemosScreensAndEnds() throws Exception {
        start(true);
        emulator.toMainMenu();
        // Row 5 asks on screen 50; confirming passes through screens 58 and 57, after which the
        // game thread must end within the ten seconds that ended waits.
        emulator.select(5);
        emulator.waitForScreen(50);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(58);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(57);
        assertTrue(emulator.ended());
        assertTrue(game.exitRequested);
    }

    @Test
    public void buyRequestsTheDescriptorsUrlThenEnds() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener is added before the MIDlet starts so that every message text the emulator
        // shows is collected, including the one carrying the requested address.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        start(true);
        emulator.toMainMenu();
        emulator.select(4);
        emulator.waitForScreen(58);
        emulator.press(Emulator.SOFT_LEFT);
        assertTrue(emulator.ended());
        assertTrue(game.exitRequested);
        // Gives the message time to arrive after the thread ends, then looks for the descriptor's
        // buy address carrying the English language tag.
        Thread.sleep(500);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/buy?lang=en-GB"));
    }
}
