import javax.microedition.lcdui.Graphics;

/**
 * GameScreen's play engine (screen 39): the clock, the places and their actions, the items put
 * out from the map, events, bonuses, the tutorial's steps and the challenge rounds.
 * It draws the place plainly in 2D, standing in for the game's 3D renderer, which is not rebuilt;
 * the positions that spawnItem receives are that renderer's and are not used here.
 */
public final class ActorBrain {
    /** the goal of each level: fences to clear, balls to bring back, points to score */
    public static int[] firstChallengeGoals = {3, 4, 5, 6, 7, 8, 9, 10, 12};
    /**
     * All three goal tables have nine levels. answer() relies on that when it uses the first
     * table's length for every row.
     */
    public static int[] secondChallengeGoals = {3, 4, 5, 6, 7, 8, 9, 10, 12};
    public static int[] thirdChallengeGoals = {10, 15, 20, 25, 30, 35, 40, 45, 50};
    /** true where a dog show level wants the ribbon (kind 20), false where the collar (kind 0) */
    public static boolean[] thirdChallengeFlags = {false, false, true, false, true, false, true, true, true};

    /** -1 in free play, otherwise the row of the challenge being played, 0 to 2 */
    public int stage;
    /** the place being played, 0 to 5 */
    public int placeId;
    /** the slot of the item last put out, or -1 */
    public int activeSlot;
    public long startTime;
    public long lastTime;

    // For each action code 0-11: its icon in the ACTIONS sheet, the kind of item it needs put
    // out (-1 none), the text naming that item, the game minutes it takes, and the public supply
    // it uses up (0-3: food, water, brush, ball; -1 none).
    private static final int[] ICON = {0, 1, 1, 2, 2, 3, 0, 4, 5, 5, 6, 7};
    private static final int[] NEED = {2, -1, 3, 14, -1, 16, 9, 4, -1, -1, -1, -1};
    private static final int[] NEED_NAME = {46, 0, 45, 48, 0, 50, 49, 38, 0, 0, 0, 0};
    private static final int[] MINUTES = {30, 30, 30, 20, 30, 10, 10, 120, 60, 60, 60, 30};
    private static final int[] SUPPLY = {0, -1, 3, 2, -1, -1, 1, -1, -1, -1, -1, -1};
    /** the actions each place offers: shop, park, training club, challenges, home, garden */
    private static final int[][] PLACE_ACTIONS = {{}, {8, 9, 1, 2}, {10, 9, 1}, {}, {0, 6, 7, 3, 4, 5}, {2, 11, 1}};
    /** the entries after the actions: map, stats, items, town and leave */
    private static final int[] ENTRIES = {-1, -2, -3, -4, -5};
    private static final int[] ENTRY_NAME = {115, 193, 116, 117, 118};
    /** event e is seen on its third time of its action at its place in one session */
    private static final int[] EVENT_PLACE = {1, 1, 1, 2, 2, 4, 5, 5, 4, 4};
    private static final int[] EVENT_ACTION = {8, 9, 1, 10, 9, 4, 11, 2, 7, 3};
    private static final int[] EVENT_TEXT = {161, 162, 163, 164, 166, 167, 168, 169, 170, 171};
    /** for each challenge row: the three prompts and the three answers, in matching order */
    private static final int[][] PROMPTS = {{229, 230, 231}, {241, 242, 243}, {145, 146, 147}};
    private static final int[][] ANSWERS = {{232, 233, 234}, {244, 245, 247}, {150, 151, 153}};
    private static final int[] COLOURS = {0x7090b0, 0x60a060, 0xa08060, 0x8080a0, 0xc0a080, 0x70b070};

    private GameScreen game;
    /** 0 at the place, 1 on the way there */
    private int mode;
    private int level;
    int[] rows;
    int cursor;
    private int firstRow;
    private boolean arrived;
    private boolean finished;
    private int cue;
    private Object map;
    private int[] slotKinds = {-1, -1, -1, -1};
    private int[] slotValues = new int[4];
    private CommandBuffer zones = new CommandBuffer();
    int score;
    int goal;
    int movesLeft;
    int prompt;

    public ActorBrain(GameScreen game) {
        this.game = game;
        stage = -1;
        activeSlot = -1;
    }

    /**
     * Modes 0 (be at place) and 1 (go to place) are free play; modes 2-4 start level of the
     * challenge rows 0-2, played at the training club.
     */
    public final void setupStage(int place, int mode, int level, int unused) {
        // A new or continued game has a new map, whose items start put away.
        if (game.mapScreen != map) {
            map = game.mapScreen;
            for (int i = 0; i < slotKinds.length; i++) slotKinds[i] = -1;
            activeSlot = -1;
        }
        placeId = place;
        this.mode = mode;
        stage = -1;
        arrived = false;
        finished = false;
        if (mode >= 2) {
            stage = mode - 2;
            this.level = level;
            // Challenges are always played at the training club and start at the place, with no
            // travel.
            this.mode = 0;
            placeId = 2;
            goal = stage == 0 ? firstChallengeGoals[level] : stage == 1 ? secondChallengeGoals[level] : thirdChallengeGoals[level];
            // a right answer in the dog show scores 5 points; three wrong answers are allowed
            movesLeft = (stage == 2 ? goal / 5 : goal) + 3;
            score = 0;
            // The prompt is compared with the answer rows 0-2 in answer(), which are listed in the
            // same order as PROMPTS.
            prompt = game.nextRandom(3);
        }
        startTime = lastTime = System.currentTimeMillis();
        setMenu(0);
    }

    /** back to the list of the place's actions and entries, or of a challenge's answers */
    public final void setMenu(int menu) {
        if (stage >= 0) {
            rows = new int[] {0, 1, 2};
        } else {
            int[] actions = PLACE_ACTIONS[placeId];
            rows = new int[actions.length + ENTRIES.length];
            System.arraycopy(actions, 0, rows, 0, actions.length);
            System.arraycopy(ENTRIES, 0, rows, actions.length, ENTRIES.length);
        }
        cursor = 0;
        firstRow = 0;
    }

    /** slot 12 of the save: the mode that a continued game starts in */
    public final int getSavedMode() {
        // A continued game never starts inside a challenge.
        return stage == -1 ? mode : 0;
    }

    /**
     * Returns the slot the item takes, or -1 when none is free.
     */
    public final int spawnItem(int value, int level, int kind, float x, float y, float z) {
        for (int i = 0; i < slotKinds.length; i++) {
            if (slotKinds[i] == -1) {
                slotKinds[i] = kind;
                slotValues[i] = value;
                return i;
            }
        }
        return -1;
    }

    public final void release(int slot) {
        if (slot >= 0 && slot < slotKinds.length) {
            slotKinds[slot] = -1;
            if (activeSlot == slot) activeSlot = -1;
        }
    }

    /** the puppy jumps for that many frames */
    public final void playCue(int frames) {
        cue = frames;
    }

    private boolean isOut(int kind) {
        for (int i = 0; i < slotKinds.length; i++)
            if (slotKinds[i] == kind || (kind == 4 && slotKinds[i] == 5)) return true;
        return false;
    }

    private void hint(int text) {
        game.noticeId = text;
        game.showMessage(GameScreen.replaceToken(game.str(text), game.playerName));
    }

    public final void update() {
        long now = System.currentTimeMillis();
        // the clock runs two game minutes a second
        game.gameTime += (now - lastTime) / 500.0F;
        lastTime = now;
        game.updateNeeds();
        if (cue > 0) cue--;
        if (finished) {
            // back to the challenge list once the result is closed
            game.selectedRow = stage;
            game.transitionPending = true;
            game.setScreen(32);
            return;
        }
        if (mode == 1) {
            // Travel takes 2 s of real time and is then charged 30 game minutes in arrive().
            if (now - startTime >= 2000) arrive();
            return;
        }
        // In a frame where the tutorial shows a hint, input is not handled.
        if (stage == -1 && game.tutorialsOn && tutorial()) return;
        if (stage == -1) {
            int seen = 0;
            for (int i = 0; i < game.seenEvents.length; i++) if (game.seenEvents[i]) seen++;
            // every three events seen earn the next bonus
            for (int i = 0; i < 3; i++) {
                // While a bonus is due and not yet unlocked, each frame asks for it and skips
                // input.
                if (seen >= 3 * (i + 1) && !game.unlockedFlags[i]) {
                    game.setHintShown(i, false);
                    return;
                }
            }
        }
        input();
    }

    private void arrive() {
        game.gameTime += 30;
        // The shop and the challenges have no action list of their own, so arriving there hands
        // over to screens 22 and 32.
        if (placeId == 0 || placeId == 3) {
            game.transitionPending = true;
            game.setScreen(placeId == 0 ? 22 : 32);
            return;
        }
        mode = 0;
        arrived = true;
        setMenu(0);
    }

    /** the tutorial's steps that play sets; returns true when it showed one */
    private boolean tutorial() {
        boolean[] flags = game.flagsSet;
        // an arrival counts in the first frame after it only
        boolean justArrived = arrived;
        // The flag is cleared whether or not any step fires, so a later step cannot see an old
        // arrival.
        arrived = false;
        // Each step needs the previous step's flag, so the hints appear in this order. Only one
        // hint is shown per frame.
        if (!flags[1]) {
            flags[1] = true;
            hint(126);
        } else if (flags[12] && !flags[14] && placeId == 4) {
            flags[14] = true;
            hint(127);
        } else if (flags[14] && !flags[15] && placeId == 4 && Math.abs(game.gameTime - game.lastMealTime) >= 180.0F) {
            // the food bowl goes out once the puppy is hungry, as the map allows it
            flags[15] = true;
            hint(128);
        } else if (flags[15] && !flags[16] && isOut(2)) {
            flags[16] = true;
            hint(129);
        } else if (flags[16] && !flags[18] && isOut(4)) {
            flags[18] = true;
            hint(130);
        } else if (flags[18] && !flags[19] && (placeId == 1 || placeId == 2)) {
            flags[19] = true;
            flags[placeId == 1 ? 21 : 22] = true;
            hint(131);
        } else if (flags[24] && !flags[25] && justArrived && (placeId == 1 || placeId == 2)) {
            flags[25] = true;
            flags[30] = true;
            hint(132);
        } else if (flags[32] && !flags[36] && isOut(3)) {
            flags[36] = true;
            hint(135);
        } else {
            return false;
        }
        return true;
    }

    private void input() {
        int hit;
        // A tap acts when the pointer is released. While the pointer is held, it only moves the
        // cursor. The codes -11 to -13 are the soft key regions added in paint.
        if (!game.pointerDown && game.wasTouchDown) {
            switch (hit = zones.hitTest(game.pointerX, game.pointerY)) {
                case -13:
                    game.backKey = true;
                    break;
                case -12:
                    game.softRight = true;
                    break;
                case -11:
                    game.softLeft = true;
                    break;
                default:
                    if (hit >= 0) {
                        cursor = hit;
                        game.selectKey = true;
                    }
                    break;
            }
        } else if (game.pointerDown && (hit = zones.hitTest(game.pointerX, game.pointerY)) >= 0) {
            cursor = hit;
        }
        if (game.upKey || game.upRepeat) {
            game.upKey = game.upRepeat = false;
            // The cursor wraps at both ends of the list.
            if (--cursor < 0) cursor = rows.length - 1;
        } else if (game.downKey || game.downRepeat) {
            game.downKey = game.downRepeat = false;
            if (++cursor >= rows.length) cursor = 0;
        } else if (game.selectKey || game.softLeft) {
            game.resetKeys();
            if (stage >= 0) answer(rows[cursor]);
            else choose(rows[cursor]);
        } else if (game.softRight) {
            game.resetKeys();
            game.openPauseMenu();
        } else if (game.backKey && stage == -1) {
            game.resetKeys();
            // In free play, back works like the leave entry. In a challenge it does nothing.
            choose(-5);
        }
    }

    private void choose(int entry) {
        if (entry >= 0) {
            act(entry);
            return;
        }
        if (entry == -2) {
            game.enterStats();
            return;
        }
        game.pendingExit = entry == -5;
        game.transitionPending = true;
        // The entries map to screens as follows: map to 24, items to 56, town to 34, and leave to
        // 35. Only leave sets pendingExit.
        game.setScreen(entry == -1 ? 24 : entry == -3 ? 56 : entry == -4 ? 34 : 35);
    }

    private void act(int code) {
        // The checks run in order: item out, meal spacing, supply. Only after all three pass does
        // the action take effect.
        if (NEED[code] != -1 && !isOut(NEED[code])) {
            game.showMessage(GameScreen.replaceToken(game.str(119), game.str(NEED_NAME[code])));
            return;
        }
        // the puppy eats three hours after its last meal at the earliest
        if (code == 0 && Math.abs(game.gameTime - game.lastMealTime) < 180.0F) {
            game.showMessage(game.str(203));
            return;
        }
        if (SUPPLY[code] != -1) {
            // A change of 0 only reads the supply, so a refused action uses nothing up.
            if (supply(SUPPLY[code], 0) <= 0) {
                game.showMessage(game.str(172));
                return;
            }
            supply(SUPPLY[code], -1);
        }
        game.applyAction(code);
        game.gameTime += MINUTES[code];
        // Action texts start at 214 and titles at 103, both indexed by the action code. paint uses
        // 103 as well for the row names.
        String text = game.str(214 + code);
        for (int e = 0; e < EVENT_PLACE.length; e++) {
            // The counter only rises for an unseen event matching both place and action, and stops
            // once the event is seen.
            if (EVENT_PLACE[e] == placeId && EVENT_ACTION[e] == code && !game.seenEvents[e] && ++game.eventCounters[e] >= 3) {
                game.seenEvents[e] = true;
                text = game.str(122) + game.str(EVENT_TEXT[e]);
            }
        }
        // digging always turns up the next thing not found yet
        if (code == 11) {
            // When every item is already owned, digging shows the plain action text.
            for (int i = 0; i < game.ownedItems.length; i++) {
                if (!game.ownedItems[i]) {
                    game.ownedItems[i] = true;
                    text = game.str(121) + game.str(68 + i);
                    break;
                }
            }
        }
        playCue(20);
        game.showDialog(game.str(103 + code), text, 101, ICON[code]);
    }

    /** adds change to public supply i (0-3: food, water, brush, ball) and returns it */
    private int supply(int i, int change) {
        if (i == 0) return game.foodSupply += change;
        if (i == 1) return game.waterSupply += change;
        if (i == 2) return game.brushSupply += change;
        return game.ballSupply += change;
    }

    private void answer(int choice) {
        // A move is used up by a right answer too.
        movesLeft--;
        if (choice == prompt) {
            score += stage == 2 ? 5 : 1;
            playCue(10);
        }
        prompt = game.nextRandom(3);
        if (score >= goal) {
            // For example, level 3 pays 20 + 30 = $50. Setting 15 holds the money.
            int prize = 20 + 10 * level;
            game.moneyLevel += prize;
            game.setSetting(15, game.moneyLevel);
            // the last level won marks the row complete (-1) and its bit in slot 61
            if (level + 1 >= firstChallengeGoals.length) {
                // Settings 43-45 hold the next level of rows 0-2.
                game.setSetting(43 + stage, -1);
                game.setSetting(61, game.getSetting(61) | 1 << stage);
            } else {
                game.setSetting(43 + stage, level + 1);
            }
            end(GameScreen.replaceOnce(game.str(154), "%1", "$" + prize));
        } else if (movesLeft <= 0) {
            end(game.str(155));
        }
    }

    private void end(String text) {
        // a rest of a minute of frames before the same challenge again
        if (stage == 0) game.firstChallengeRest = 1200;
        else if (stage == 1) game.secondChallengeRest = 1200;
        else game.thirdChallengeRest = 1200;
        game.saveRecords();
        finished = true;
        game.showDialog(game.str(84 + stage), text, 101, 6);
    }

    public final void paint(Graphics g) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        g.setClip(0, 0, w, h);
        if (stage >= 0 && game.backgroundImage != null) {
            g.drawImage(game.backgroundImage, 0, 0, 20);
        } else {
            g.setColor(COLOURS[placeId]);
            g.fillRect(0, 0, w, h);
        }
        String title = stage >= 0 ? game.str(84 + stage) + " - " + game.str(90) + " " + (level + 1) : game.str(59 + placeId);
        game.drawText(g, title, (w - game.textWidth(title, 1, true)) >> 1, 4, 1, 0, 0, 0);
        int y = 8 + game.bigLineHeight;
        int minutes = (int) game.gameTime;
        // Formats the time as HH:MM. For example, 754 minutes gives "12:34". The hours are not
        // taken modulo 24 here.
        String clock = minutes / 600 + "" + minutes / 60 % 10 + ":" + minutes % 60 / 10 + minutes % 10;
        String line = stage >= 0 ? game.str(226) + " " + score + "/" + goal + "  " + game.str(227) + " " + movesLeft
                : clock + "  $" + game.moneyLevel + "  " + game.str(194) + " " + game.moodLevel + "  " + game.str(133) + " " + game.opinionLevel;
        game.drawText(g, line, (w - game.textWidth(line, 0, false)) >> 1, y, 0, 8, 0, 0);
        y += game.smallLineHeight + 4;
        // the puppy, and what it has in front of it
        g.setClip(0, 0, w, h);
        g.setColor(0x604020);
        // While cue counts down, cue & 4 lifts the puppy by 4 pixels in alternating runs of 4
        // frames.
        g.fillArc((w >> 1) - 20, y + 6 - (cue & 4), 40, 26, 0, 360);
        String under = mode == 1 ? GameScreen.replaceToken(game.str(120), game.str(59 + placeId))
                : stage >= 0 ? game.str(PROMPTS[stage][prompt])
                : activeSlot >= 0 && slotKinds[activeSlot] != -1 ? game.str(slotValues[activeSlot]) : "";
        game.drawText(g, under, (w - game.textWidth(under, 0, false)) >> 1, y + 36, 0, 8, 0, 0);
        y += 40 + game.smallLineHeight;
        // The regions are rebuilt on every paint, so input hit-tests what the last paint drew.
        zones.clear();
        if (mode == 0) {
            // the list scrolls to keep the cursor's row in view
            int rowH = game.buttonImage.getHeight() / 3;
            int visible = (h - game.bottomBarHeight - y) / rowH;
            if (cursor < firstRow) firstRow = cursor;
            if (cursor >= firstRow + visible) firstRow = cursor - visible + 1;
            int x = game.margin;
            int rowW = w - (game.margin << 1);
            for (int r = firstRow; r < rows.length && r < firstRow + visible; r++) {
                int rowY = y + (r - firstRow) * rowH;
                GameScreen.drawRepeatRow(g, game.buttonImage, x, rowY, rowW, r == cursor ? 2 : 0, 3);
                // Entry codes -1 to -5 map to ENTRY_NAME index 0 to 4.
                String name = stage >= 0 ? game.str(ANSWERS[stage][rows[r]]) : rows[r] >= 0 ? game.str(103 + rows[r]) : game.str(ENTRY_NAME[-rows[r] - 1]);
                game.drawText(g, name, x + ((rowW - game.textWidth(name, 1, true)) >> 1), rowY + ((rowH - game.bigLineHeight) >> 1), 1, r == cursor ? 4 : 0, 0, 0);
                // The region's code is the row index, which input() uses as the new cursor.
                zones.addRegion(x, rowY, rowW, rowH, r);
            }
        }
        // soft keys as the map draws them: select, back (0) and the pause menu
        int keyW = game.softKeyImage.getWidth() >> 1;
        int keyH = game.softKeyImage.getHeight() / 5;
        int keyY = h - keyH;
        int[] keyX = {0, keyW, w - keyW};
        int[] code = {-11, -13, -12};
        int[] frame = {2, 0, 4};
        for (int k = 0; k < 3; k++) {
            g.setClip(keyX[k], keyY, keyW, keyH);
            zones.addRegion(keyX[k], keyY, keyW, keyH, code[k]);
            // Testing against the regions added so far in this paint includes this key's own
            // region.
            int pressed = game.pointerDown && zones.hitTest(game.pointerX, game.pointerY) == code[k] ? keyW : 0;
            g.drawImage(game.softKeyImage, keyX[k] - pressed, keyY - keyH * frame[k], 20);
        }
        // The "0" label goes on the middle key, the back key.
        game.drawText(g, "0", keyW + (keyW * 3 >> 2), keyY + (keyH * 3 >> 2) - 2, 0, 8, 0, 0);
    }
}
