/*
 * Drives the running MIDlet through Emulator's scripted keys into the challenge list, plays
 * rounds, and checks the levels, money and rest counters each round leaves behind. Every test
 * begins with toChallenges, which starts with a fresh record store, so nothing carries over
 * between tests. A round always takes start first, then play. The After method stops the game
 * thread even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The challenges played from screen 32, in a new game with the tutorial done.
 */
public class ChallengeTest {
    /**
     * Null until toChallenges has run, which is why exit checks it before stopping anything.
     */
    private Emulator emulator;
    private GameScreen game;
    private ActorBrain engine;

    @After
    public void exit() throws InterruptedException {
        if (emulator != null) emulator.exit();
    }

    private void toChallenges() throws Exception {
        emulator = Emulator.start(true);
        game = emulator.game;
        emulator.toMainMenu();
        emulator.newGame();
        engine = game.playEngine;
        // Sets all 48 flags so that no tutorial step interrupts the key script; PlayTest's
        // newGame(true) does the same.
        for (int i = 0; i < 48; i++) game.flagsSet[i] = true;
        emulator.closeMessages();
        // Picks the play row whose code is -4, waits for screen 34, and leaves it with the right
        // soft key; hub cell 3 then leads to the challenge list, screen 32.
        emulator.play(-4);
        emulator.waitForScreen(34);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.hub(3);
        emulator.waitForScreen(32);
    }

    /** selects the row until its round starts, past its first-time info */
    private void start(int row) throws Exception {
        emulator.select(row);
        // A challengeState of 1 is the first-time info shown before a row's round, and one more
        // SELECT moves past it; state 2 must hold either way before the round is opened.
        if ((Integer) Emulator.field(game, "challengeState") == 1) emulator.press(Emulator.SELECT);
        assertEquals(2, Emulator.field(game, "challengeState"));
        emulator.press(Emulator.SELECT);
        // Screen 39 is play, and the engine's stage must equal the row, which proves the selected
        // round is the one that started.
        emulator.waitForScreen(39);
        assertEquals(row, engine.stage);
    }

    /** answers each prompt, rightly or wrongly, until the round ends back at the list */
    private void play(boolean right) throws Exception {
        // The 30-step cap stops a round that never ends from hanging the test; the loop then falls
        // through to waitForScreen, which fails after about 15 seconds.
        for (int i = 0; i < 30 && game.state == 39; i++) {
            // An open panel only takes SELECT to close it; a prompt is answered only when no panel
            // is open.
            if (game.panelOpen) {
                emulator.press(Emulator.SELECT);
                continue;
            }
            // A wrong answer is the next of the three choices, wrapping around: prompt 2 gives (2
            // + 1) % 3 = 0, which can never equal the prompt.
            int answer = right ? engine.prompt : (engine.prompt + 1) % 3;
            while (engine.cursor != answer) emulator.press(Emulator.DOWN);
            emulator.press(Emulator.SELECT);
        }
        emulator.waitForScreen(32);
    }

    @Test
    public void eachChallengeIsWonRaisingItsLevelPayingAndWaiting() throws Exception {
        toChallenges();
        // Marks the first ten events as seen so the conditions of all three rows are met; the
        // other tests mark only three, enough for row 0.
        for (int e = 0; e < 10; e++) game.seenEvents[e] = true;
        // the dog show's first level wants the collar on the map
        emulator.press(Emulator.BACK);
        emulator.hub(0);
        // Buys the shop item at row 0, index 2, then returns to the hub and back to the list.
        emulator.buy(new int[][] {{0, 2}});
        emulator.hub(3);
        emulator.waitForScreen(32);
        for (int row = 0; row < 3; row++) {
            // The money held before each round; a won round must add exactly 20.
            int money = game.moneyLevel;
            start(row);
            play(true);
            // Values 43, 44 and 45 hold the levels of rows 0, 1 and 2.
            assertEquals(1, game.getValue(43 + row));
            assertEquals(money + 20, game.moneyLevel);
            // Each row keeps its own rest counter, chosen here by index; a value above zero after
            // the round means the row now waits.
            assertTrue(new int[] {game.firstChallengeRest, game.secondChallengeRest, game.thirdChallengeRest}[row] > 0);
        }
    }

    @Test
    public void aLostChallengeKeepsItsLevelAndWaits() throws Exception {
        toChallenges();
        for (int e = 0; e < 3; e++) game.seenEvents[e] = true;
        start(0);
        play(false);
        // A lost round leaves the level at 0 and the money at 100 with nothing bought, yet the row
        // still has to wait.
        assertEquals(0, game.getValue(43));
        assertEquals(100, game.moneyLevel);
        assertTrue(game.firstChallengeRest > 0);
    }

    @Test
    public void lockedAndWaitingChallengesSayWhyAndOpenOnceTheirConditionIsMet() throws Exception {
        toChallenges();
        // Row 0 is selected before any event is seen, so instead of opening a round it shows a
        // panel ending in text 92.
        emulator.select(0);
        assertTrue(Emulator.shown(game, "messagePanel").endsWith(game.str(92)));
        emulator.press(Emulator.SOFT_RIGHT);
        // the park's walk, run and tag, three times each, are the first three events
        emulator.press(Emulator.BACK);
        emulator.hub(1);
        emulator.waitForScreen(39);
        // Gives the arrival in the park time to finish before rows are searched; Emulator.play
        // fails after 20 presses if a code is missing.
        Thread.sleep(2500);
        // Codes 8, 9 and 1 are each played three times, and the messages each one shows are
        // closed.
        for (int code : new int[] {8, 9, 1}) {
            for (int i = 0; i < 3; i++) {
                emulator.play(code);
                emulator.closeMessages();
            }
        }
        assertTrue(game.seenEvents[0] && game.seenEvents[1] && game.seenEvents[2]);
        emulator.play(-4);
        emulator.waitForScreen(34);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.hub(3);
        emulator.waitForScreen(32);
        start(0);
        // A lost round also makes row 0 wait, so selecting it now shows text 91 instead of 92.
        play(false);
        emulator.select(0);
        assertTrue(Emulator.shown(game, "messagePanel").endsWith(game.str(91)));
        emulator.press(Emulator.SOFT_RIGHT);
        // With the rest counter forced to 1, row 0 must open again after half a second; start
        // fails unless challengeState reaches 2 and the stage matches.
        game.firstChallengeRest = 1;
        Thread.sleep(500);
        start(0);
    }

    @Test
    public void theLevelReachedShowsInTheStats() throws Exception {
        toChallenges();
        for (int e = 0; e < 3; e++) game.seenEvents[e] = true;
        start(0);
        play(true);
        emulator.press(Emulator.BACK);
        emulator.hub(4);
        emulator.waitForScreen(39);
        emulator.closeMessages();
        emulator.play(-2);
        // The expected 1 is cast to byte so that the boxed Byte returned by field compares equal
        // under assertEquals(Object, Object).
        assertEquals((byte) 1, Emulator.field(game, "difficultyLevel"));
    }
}
