import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, the way the program is started, and drives
 * it through its keys while its own game thread runs.
 */
final class Emulator {
    static final int UP = -1, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, SOFT_LEFT = 112, SOFT_RIGHT = 113, BACK = 48;
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator/test");

    final MIDlet midlet;
    final GameScreen game;
    final Thread loop;

    /** fresh: with no record store left from an earlier start */
    static Emulator start(boolean fresh) throws Exception {
        if (fresh) delete(STORE);
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--id", "test",
                "--resizableDevice", "240", "320", "start", "--propertiesjad", "src/main/jad/game.jad"});
        MIDlet midlet = null;
        for (int i = 0; i < 100 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous); i++) Thread.sleep(50);
        Object current = null;
        for (int i = 0; i < 100 && !((current = Display.getDisplay(midlet).getCurrent()) instanceof GameScreen); i++) Thread.sleep(50);
        return new Emulator(midlet, (GameScreen) current);
    }

    private Emulator(MIDlet midlet, GameScreen game) throws InterruptedException {
        this.midlet = midlet;
        this.game = game;
        for (int i = 0; i < 100 && game.gameThread == null; i++) Thread.sleep(50);
        loop = game.gameThread;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** a key held for three frames, then three frames more */
    void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(150);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        Thread.sleep(150);
        game.pointerReleased(x, y);
        Thread.sleep(200);
    }

    void waitForScreen(int state) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (game.state == state && game.frameCount > 3) return;
            Thread.sleep(50);
        }
        fail("screen " + state + " expected, screen " + game.state + " shown");
    }

    /** from the logos to the main menu, answering the language question when it is asked */
    void toMainMenu() throws InterruptedException {
        waitForScreen(5);
        press(SELECT);
        waitForScreen(6);
        press(SELECT);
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

    /** moves the list's selection to row, then selects it */
    void select(int row) throws InterruptedException {
        while (game.selectedRow != row) press(game.selectedRow < row ? DOWN : UP);
        press(SELECT);
    }

    boolean ended() throws InterruptedException {
        loop.join(10000);
        return !loop.isAlive();
    }

    void exit() throws InterruptedException {
        if (loop.isAlive()) {
            game.requestExit();
            loop.join(5000);
        }
    }
}
