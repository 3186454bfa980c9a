/*
 * Plays a fresh game through the emulator's keys and taps, then checks what play changes: time and
 * needs, touch rows, stats, town and hub, shop and map, pause and continue, and the tutorial's
 * flags. Each test calls newGame first. leaveFor and map are shortcuts built on Emulator.play,
 * which searches the play list's rows for a code. Several tests write game fields directly, such
 * as gameTime, seenEvents or brushSupply, to reach a state without waiting for it, then sleep so
 * the game thread can act before the next check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Free play, each test from a new game in the running MIDlet; all but the tutorial's own test
 * start with the tutorial done.
 */
public class PlayTest {
    private Emulator emulator;
    private GameScreen game;
    private ActorBrain engine;

    @After
    public void exit() throws InterruptedException {
        if (emulator != null) emulator.exit();
    }

    /**
     * With tutorialDone, all 48 flags are set so no tutorial step opens; the tutorial test passes
     * false and checks each flag as it gets set.
     */
    private void newGame(boolean tutorialDone) throws Exception {
        emulator = Emulator.start(true);
        game = emulator.game;
        emulator.toMainMenu();
        emulator.newGame();
        engine = game.playEngine;
        if (tutorialDone) for (int i = 0; i < 48; i++) game.flagsSet[i] = true;
        emulator.closeMessages();
    }

    private void leaveFor(int cell) throws Exception {
        // Code -5 leaves play for the hub, where the given cell is picked once its messages are
        // closed.
        emulator.play(-5);
        emulator.hub(cell);
    }

    /** picks the map's item of the row and index and confirms it, back to play */
    private void map(int row, int index) throws Exception {
        // Code -1 opens the map, screen 24. The searches are capped at five moves right and six
        // down, so a missing item leaves a wrong selection rather than a loop; SELECT picks the
        // item and the left soft key confirms.
        emulator.play(-1);
        emulator.waitForScreen(24);
        emulator.closeMessages();
        for (int i = 0; i < 5 && game.mapScreen.rowIndex != row; i++) emulator.press(Emulator.RIGHT);
        for (int i = 0; i < 6 && game.mapScreen.selectedIndex != index; i++) emulator.press(Emulator.DOWN);
        emulator.press(Emulator.SELECT);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(39);
    }

    @Test
    public void newGameStartsAtHomeWhereTimePassesNeedsDecayAndActionsCount() throws Exception {
        newGame(true);
        assertEquals(4, engine.placeId);
        float start = game.gameTime;
        Thread.sleep(1500);
        // 1.5 seconds of real time must advance gameTime by more than 1.
        assertTrue(game.gameTime > start + 1);
        for (int i = 0; i < 3; i++) {
            // Code 4 is the bath, and each use must open a panel; after three baths mood is 6
            // while opinion stays at 0.
            emulator.play(4);
            assertTrue(game.panelOpen);
            emulator.closeMessages();
        }
        assertEquals(6, game.moodLevel);
        assertEquals(0, game.opinionLevel);
        // the third bath at home is an event
        assertTrue(game.seenEvents[5]);
        // Jumping gameTime ahead by 600 makes the next needs check lower the mood.
        game.gameTime += 600;
        // the needs are checked on even minutes, a second of play at the most away
        Thread.sleep(1500);
        assertTrue(game.moodLevel < 6);
        // feeding needs the food bowl put out
        emulator.play(0);
        // The expected dialog is text 119 with its token replaced by text 46.
        assertEquals(GameScreen.replaceToken(game.str(119), game.str(46)), Emulator.shown(game, "dialogPanel"));
    }

    @Test
    public void touchPicksAnActionRowAndTheRightSoftKeyPauses() throws Exception {
        newGame(true);
        // rows start under the title, the values line and the puppy; the fifth is the bath
        int firstRow = 8 + game.bigLineHeight + game.smallLineHeight + 4 + 40 + game.smallLineHeight;
        // Each row is a third of buttonImage's height, so four rows down from firstRow, plus 10,
        // falls inside the fifth row.
        emulator.tap(120, firstRow + 4 * (game.buttonImage.getHeight() / 3) + 10);
        assertTrue(game.panelOpen);
        assertEquals(0, game.opinionLevel);
        emulator.closeMessages();
        // A tap 10 pixels from the right edge and 5 from the bottom lands on the right soft key,
        // which must open pause, screen 47.
        emulator.tap(game.screenWidth - 10, game.screenHeight - 5);
        emulator.waitForScreen(47);
    }

    @Test
    public void statsFromPlayShowTheRowsTheirInfoAndGoBack() throws Exception {
        newGame(true);
        emulator.play(-2);
        // statsOpen and noticeOpen are private, so they are read through Emulator.field, which
        // searches up the superclasses.
        assertTrue((Boolean) Emulator.field(game, "statsOpen"));
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.SELECT);
        assertTrue((Boolean) Emulator.field(game, "noticeOpen"));
        assertEquals(game.str(198), Emulator.shown(game, "noticePanel"));
        emulator.press(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.field(game, "noticeOpen"));
        emulator.press(Emulator.BACK);
        assertFalse((Boolean) Emulator.field(game, "statsOpen"));
        assertEquals(39, game.state);
    }

    @Test
    public void townLeadsToTheHubAndItemsFoundInPlayShowThenBack() throws Exception {
        newGame(true);
        emulator.play(-4);
        emulator.waitForScreen(34);
        // RIGHT moves the town screen's choice to row 1; the device keys -3 and -4 then move it
        // back and forth.
        emulator.press(Emulator.RIGHT);
        assertEquals(1, game.selectedRow);
        // the device's left and right arrows
        emulator.press(-3);
        assertEquals(0, game.selectedRow);
        emulator.press(-4);
        assertEquals(1, game.selectedRow);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(35);
        // Reaching the hub this way must not leave an exit pending.
        assertFalse(game.pendingExit);
        emulator.hub(5);
        emulator.waitForScreen(39);
        // In the place reached from hub cell 5, code 11 finds item 0, and code -3 later shows it
        // on screen 56.
        emulator.play(11);
        assertTrue(game.ownedItems[0]);
        emulator.closeMessages();
        emulator.play(-3);
        emulator.waitForScreen(56);
        // shown joins lines with spaces, so text 68 is compared with its line markers turned into
        // spaces.
        assertEquals(game.str(68).replace("\\N", " "), Emulator.shown(game, "messagePanel"));
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(39);
    }

    @Test
    public void hubTravelsButNotToTheCurrentPlaceAndTheShopSellsForMoney() throws Exception {
        newGame(true);
        leaveFor(4);
        emulator.closeMessages();
        assertEquals(35, game.state);
        emulator.hub(1);
        emulator.waitForScreen(39);
        // Just after arrival the engine's saved mode is 1; 2.5 seconds later the place is 1 and
        // the mode is back at 0.
        assertEquals(1, engine.getSavedMode());
        Thread.sleep(2500);
        assertEquals(1, engine.placeId);
        assertEquals(0, engine.getSavedMode());

        leaveFor(0);
        emulator.waitForScreen(22);
        emulator.closeMessages();
        ShopScreen shop = (ShopScreen) Emulator.field(game, "shopScreen");
        emulator.press(Emulator.SOFT_LEFT);
        // The left soft key with nothing chosen shows text 57, and a second press closes it.
        assertEquals(game.str(57), Emulator.shown(game, "messagePanel"));
        emulator.press(Emulator.SOFT_LEFT);
        // the kennel costs more than the starting money
        emulator.press(Emulator.LEFT);
        emulator.press(Emulator.DOWN, 5);
        emulator.press(Emulator.SELECT);
        emulator.press(Emulator.SOFT_LEFT);
        // The kennel costs more than the money held, so confirming it shows text 56 instead of
        // buying it.
        assertEquals(game.str(56), Emulator.shown(game, "messagePanel"));
        emulator.press(Emulator.SOFT_LEFT);
        emulator.press(Emulator.SELECT);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.SELECT);
        assertEquals(0, shop.selectedIndex);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.press(Emulator.SOFT_LEFT);
        // After buying the cheaper item, 60 is left of the starting money, and the bought item
        // must then be on the map.
        assertEquals(60, game.moneyLevel);
        assertTrue(game.mapScreen.hasKind(4, 0));
    }

    @Test
    public void mapTabsPutOutAndAwayThenTheBonusTabOnceABonusIsEarned() throws Exception {
        newGame(true);
        leaveFor(0);
        // Buys row 1 index 0 and row 2 indices 0 and 1, then enters play through hub cell 4.
        emulator.buy(new int[][] {{1, 0}, {2, 0}, {2, 1}});
        emulator.hub(4);
        emulator.waitForScreen(39);
        emulator.play(-1);
        emulator.waitForScreen(24);
        emulator.press(Emulator.RIGHT);
        assertEquals(2, game.mapScreen.rowIndex);
        emulator.press(Emulator.BACK);
        emulator.waitForScreen(39);
        map(1, 0);
        assertEquals(0, engine.activeSlot);
        // Picking the same map item twice puts it out and then away: the active slot goes from 0
        // to -1.
        map(1, 0);
        assertEquals(-1, engine.activeSlot);
        // the care item used up while out is dropped from the map and its slot freed
        map(2, 0);
        // Emptying the supply between the two picks is what makes the second pick drop the item.
        game.brushSupply = 0;
        map(2, 0);
        assertEquals(0, engine.activeSlot);
        assertFalse(game.mapScreen.hasKind(14, 2));

        // Seeing the first three events must unlock flag 0 within a second; LEFT is then pressed
        // until row 3, and selecting there opens a panel.
        for (int e = 0; e < 3; e++) game.seenEvents[e] = true;
        Thread.sleep(1000);
        assertTrue(game.unlockedFlags[0]);
        emulator.closeMessages();
        emulator.play(-1);
        emulator.waitForScreen(24);
        for (int i = 0; i < 5 && game.mapScreen.rowIndex != 3; i++) emulator.press(Emulator.LEFT);
        emulator.press(Emulator.SELECT);
        assertTrue(game.panelOpen);
    }

    @Test
    public void pauseResumesTogglesSoundQuitsSavedAndContinueRestores() throws Exception {
        newGame(true);
        leaveFor(1);
        emulator.waitForScreen(39);
        Thread.sleep(2500);
        emulator.play(8);
        emulator.closeMessages();
        // Code 8 in the park must raise opinion to 51, which the continued game must still show
        // after the restart.
        assertEquals(51, game.opinionLevel);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(47);
        // In pause, row 1 toggles the sound so value 3 reads 2, row 0 resumes play, and row 2
        // quits through the question on screen 50 to the main menu.
        emulator.select(1);
        assertEquals(2, game.getValue(3));
        emulator.select(0);
        emulator.waitForScreen(39);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitForScreen(47);
        emulator.select(2);
        emulator.waitForScreen(50);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitForScreen(10);

        emulator.exit();
        // Restarted with the store kept, continuing through row 1 on screen 11 must restore place
        // 1.
        emulator = Emulator.start(false);
        game = emulator.game;
        emulator.toMainMenu();
        emulator.select(0);
        emulator.waitForScreen(11);
        emulator.select(1);
        emulator.waitForScreen(39);
        assertEquals(1, game.playEngine.placeId);
        assertEquals(51, game.opinionLevel);
    }

    @Test
    public void tutorialLeadsFromANewGameToOpenChallenges() throws Exception {
        newGame(false);
        // Without the preset flags, tutorial step 1 is already set once play opens.
        assertTrue(game.flagsSet[1]);
        emulator.play(-5);
        emulator.hub(0);
        emulator.buy(new int[][] {{1, 0}, {0, 0}});
        // Each scripted step is followed by the flag it must set: 12 after the purchase, 14 on
        // returning to play, while 15 must still be unset.
        assertTrue(game.flagsSet[12]);
        emulator.hub(4);
        emulator.waitForScreen(39);
        emulator.closeMessages();
        assertTrue(game.flagsSet[14]);
        assertFalse(game.flagsSet[15]);
        // three hours after its last meal the puppy is hungry
        game.gameTime += 180;
        // One second lets the game thread see the time jump before flag 15 is checked.
        Thread.sleep(1000);
        emulator.closeMessages();
        assertTrue(game.flagsSet[15]);
        map(1, 0);
        emulator.closeMessages();
        assertTrue(game.flagsSet[16]);
        map(0, 0);
        emulator.closeMessages();
        assertTrue(game.flagsSet[18]);
        leaveFor(1);
        emulator.waitForScreen(39);
        Thread.sleep(2500);
        emulator.closeMessages();
        assertTrue(game.flagsSet[21]);
        // Opening stats and pressing the right soft key twice must set flag 24; BACK then closes
        // stats before the trip.
        emulator.play(-2);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(game.flagsSet[24]);
        emulator.press(Emulator.BACK);
        leaveFor(2);
        emulator.waitForScreen(39);
        Thread.sleep(2500);
        emulator.closeMessages();
        assertTrue(game.flagsSet[30]);
        leaveFor(0);
        emulator.buy(new int[][] {{1, 0}});
        assertTrue(game.flagsSet[32]);
        emulator.hub(4);
        emulator.waitForScreen(39);
        // the ball comes after the food bowl bought before it
        map(1, 1);
        emulator.closeMessages();
        assertTrue(game.flagsSet[36]);
        // Leaving play for the hub sets flag 37, the last one the tutorial checks here.
        emulator.play(-5);
        emulator.waitForScreen(35);
        emulator.closeMessages();
        assertTrue(game.flagsSet[37]);
    }
}
