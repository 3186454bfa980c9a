import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, the way the program is started, and drives
 * it through its keys while its own game thread runs.
 */
final class Emulator {
    /**
     * DOWN, LEFT, RIGHT, SELECT and BACK are the number keys 8, 4, 6, 5 and 0, whose MIDP key
     * codes are their characters; UP is the device arrow -1.
     */
    static final int UP = -1, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, SOFT_LEFT = 112, SOFT_RIGHT = 113, BACK = 48;
    /**
     * The record store of the emulator started as "test"; a fresh start deletes it all.
     */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator/test");

    final MIDlet midlet;
    final GameScreen game;
    final Thread loop;

    /** fresh: with no record store left from an earlier start */
    static Emulator start(boolean fresh) throws Exception {
        if (fresh) delete(STORE);
        // Kept so that the wait below takes only a MIDlet newer than one left by an earlier start.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--id", "test",
                "--resizableDevice", "240", "320", "start", "--propertiesjad", "src/main/jad/game.jad"});
        MIDlet midlet = null;
        // This wait and the next each give up after 100 tries of 50 ms, five seconds.
        for (int i = 0; i < 100 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous); i++) Thread.sleep(50);
        Object current = null;
        for (int i = 0; i < 100 && !((current = Display.getDisplay(midlet).getCurrent()) instanceof GameScreen); i++) Thread.sleep(50);
        return new Emulator(midlet, (GameScreen) current);
    }

    private Emulator(MIDlet midlet, GameScreen game) throws InterruptedException {
        this.midlet = midlet;
        this.game = game;
        // The screen starts its game thread only after it is shown, so this waits up to five
        // seconds for it.
        for (int i = 0; i < 100 && game.gameThread == null; i++) Thread.sleep(50);
        loop = game.gameThread;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, since File.delete leaves a directory that is not empty; listFiles
        // gives null for a plain file or a missing path.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** a key held for five frames, so that a busy frame does not miss it, then three frames more */
    void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(250);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    /** a touch held for five frames, then released */
    void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        Thread.sleep(250);
        game.pointerReleased(x, y);
        Thread.sleep(300);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    void waitForScreen(int state) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // 300 tries of 50 ms give a screen 15 seconds to appear.
            if (game.state == state && game.frameCount > 3) return;
            Thread.sleep(50);
        }
        fail("screen " + state + " expected, screen " + game.state + " shown");
    }

    /** past the two logos that follow the loading screen */
    void pastLogos() throws InterruptedException {
        waitForScreen(5);
        press(SELECT);
        waitForScreen(6);
        press(SELECT);
    }

    /** from the logos to the main menu, answering the language question when it is asked */
    void toMainMenu() throws InterruptedException {
        pastLogos();
        // The language question (7) comes only while no language is saved; otherwise the sound
        // question (41) is first.
        for (int i = 0; i < 100 && game.state != 7 && game.state != 41; i++) Thread.sleep(50);
        if (game.state == 7) {
            waitForScreen(7);
            press(SELECT);
        }
        waitForScreen(41);
        press(SELECT);
        waitForScreen(42);
        press(SELECT);
        waitForScreen(10);
    }

    /** a private field of the screens, read as a test reads what is shown */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so this walks up the superclasses and
        // rethrows once none is left.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    /** the lines a text panel of the owner shows */
    static String shown(Object owner, String panel) throws Exception {
        // Joining with spaces turns each wrapped line break into a single space.
        Field lines = MarqueeText.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join(" ", (String[]) lines.get(field(owner, panel)));
    }

    /** closes each message, waiting for the next, until none comes for a while */
    void closeMessages() throws InterruptedException {
        // Six quiet checks of 100 ms end it, so 0.6 seconds pass with no panel; each closed panel
        // starts the count again.
        for (int quiet = 0; quiet < 6; quiet++) {
            Thread.sleep(100);
            if (game.panelOpen) {
                press(SELECT);
                quiet = 0;
            }
        }
    }

    /** from the main menu, with no saved game, into a new game's play */
    void newGame() throws InterruptedException {
        select(0);
        waitForScreen(11);
        select(0);
        waitForScreen(12);
        press(SOFT_LEFT);
        waitForScreen(39);
    }

    /** picks the play list's row of that action code or entry */
    void play(int code) throws InterruptedException {
        // Gives up after 20 presses down.
        for (int i = 0; game.playEngine.rows[game.playEngine.cursor] != code; i++) {
            if (i == 20) fail("no play row " + code);
            press(DOWN);
        }
        press(SELECT);
    }

    /** buys the shop's items at these rows and indices, then leaves the shop for the hub */
    void buy(int[][] items) throws Exception {
        waitForScreen(22);
        closeMessages();
        for (int[] item : items) {
            ShopScreen shop = (ShopScreen) field(game, "shopScreen");
            // The row tab is tried with 3 presses at most and the index with 6.
            for (int i = 0; i < 3 && shop.rowIndex != item[0]; i++) press(RIGHT);
            for (int i = 0; i < 6 && shop.selectedIndex != item[1]; i++) press(DOWN);
            press(SELECT);
        }
        // The first soft left brings up a message panel and the second answers it.
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        closeMessages();
        press(BACK);
    }

    /** picks a cell of the hub once its messages are closed */
    void hub(int cell) throws InterruptedException {
        waitForScreen(35);
        closeMessages();
        // The hub's cells are stepped through with RIGHT and read through selectedRow, failing
        // after 10.
        for (int i = 0; game.selectedRow != cell; i++) {
            if (i == 10) fail("no hub cell " + cell);
            press(RIGHT);
        }
        press(SELECT);
    }

    /** moves the list's selection to row, then selects it */
    void select(int row) throws InterruptedException {
        for (int i = 0; game.selectedRow != row; i++) {
            if (i == 20) fail("no list row " + row);
            // Steps up or down, whichever comes nearer to the row.
            press(game.selectedRow < row ? DOWN : UP);
        }
        press(SELECT);
    }

    boolean ended() throws InterruptedException {
        // Waits up to ten seconds for the game thread to end.
        loop.join(10000);
        return !loop.isAlive();
    }

    void exit() throws InterruptedException {
        if (loop.isAlive()) {
            // Stops the game thread and waits up to five seconds so the next start does not run
            // beside it.
            game.requestExit();
            loop.join(5000);
        }
    }
}
