/*
 * Drives a MIDP game's screens as a state machine keyed by the number in state: setScreen loads a
 * screen's images, list and soft keys, update turns key and touch flags into that screen's actions
 * once per tick, and render draws it and registers the touch zones that the next update tests.
 * Screen changes made with transitionPending set first pass through screen 51, while the pause
 * menu (47), the confirm box (50), dialogs, the stats page and notices are laid over the current
 * screen without reloading it. Text comes from per-language string tables drawn with two bitmap
 * fonts, and one shared button list (setupList, updateList, drawList) backs most menus. The
 * simulation values live in fields that updateNeeds and applyAction change over game minutes, and
 * saveProgress and loadProgress copy them to and from numbered setting slots.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// main game screen controller
public final class GameScreen extends GameBase {

    /** current screen id */
    public int state;

    /** last play screen, restored when a game is continued */
    private int lastPlayScreen;

    /** screen that was active when the pause menu was opened */
    private int savedScreen;

    /** frame counter inside the current screen */
    public int frameCount;

    /** sound on/off option */
    private boolean soundOn;

    /** the stored sound answer: 1 on, 2 off */
    private int soundAnswer;

    /** currently playing music slot, or -1 if none */
    private int activeTrack;

    /**
     * Four music slots filled at boot step 5. Only slot 0 is ever started here, by updateMusic,
     * and activeTrack names the slot that stopMusic must release.
     */
    private MidiPlayer[] tracks;

    /** screen to open after the transition screen 51 */
    private int returnScreen;

    /** true when the next screen change should go through the transition screen */
    public boolean transitionPending;

    /**
     * Small font glyph sheet, loaded from FS1 at boot step 1.
     */
    private Image smallFont;
    /**
     * The same small sheet loaded with the FS2 palette; drawText picks it for styles 12 and 20.
     */
    private Image smallFontAlt;
    /**
     * Advance width per character code, read from FS. Codes absent from the file keep 0, so they
     * take no room in textWidth, wrapText or drawText.
     */
    private byte[] smallFontAdvance;
    /**
     * Per code, the x of the glyph's column in the sheet. drawText shifts the whole sheet left by
     * this so the glyph lands at the pen position.
     */
    private short[] smallFontSrcX;
    /**
     * Width of one glyph column, and also the clip width drawText uses, so a glyph wider than its
     * advance still shows up to this width.
     */
    private byte smallCellWidth;
    /**
     * Big font counterpart of smallFontSrcX, filled from FB.
     */
    private short[] bigFontSrcX;
    /**
     * Big font column width, read from the FB header.
     */
    private byte bigCellWidth;
    /**
     * Advance forced onto code 32 after loading, so the header value wins over any pair the file
     * lists for the space.
     */
    private byte smallSpaceWidth;
    /**
     * Height of one small glyph row. Glyphs are stacked this far apart in each column, and layouts
     * use it as a line unit.
     */
    public byte smallLineHeight;
    /**
     * Per code, the y of the glyph in the sheet. The space gets 8000, so drawText shifts the sheet
     * far above its clip and paints nothing for it.
     */
    private short[] smallFontSrcY;
    /**
     * Big font sheet; drawText uses it for style 0.
     */
    private Image bigFont;
    /**
     * Big sheet with the FB2 palette, used for big styles other than 0.
     */
    private Image bigFontAlt;
    /**
     * Big font advances, with the same rules as smallFontAdvance.
     */
    private byte[] bigFontAdvance;
    /**
     * Big font glyph y per code; the space also gets 8000.
     */
    private short[] bigFontSrcY;
    /**
     * Advance forced onto code 32 of the big font.
     */
    private byte bigSpaceWidth;
    /**
     * Height of a big glyph row, used as the line unit for titles and list text.
     */
    public byte bigLineHeight;
    /**
     * All 257 strings of the current language, indexed by id through str. loadTexts refills it
     * when the language changes.
     */
    private String[] texts;
    /**
     * Four strings per language, indexed by language index times 4. Entry +0 is the language's row
     * label, and entry +1 is the title shown while that row is highlighted on screen 7.
     */
    private String[] labels;
    /** selected language index */
    private int languageIndex;
    /**
     * Language in use before screen 7 opened. -1 means none was chosen yet: a choice then goes on
     * to the sound question instead of back to options, and the cancel key is hidden.
     */
    private int previousLanguage;
    /**
     * Locale tag per language index, matching the text files loadTexts opens (0 T_EN, 1 T_FR, 2
     * T_DE, 3 T_ES, 5 T_IT); null entries are not offered. Boot step 0 nulls entries missing from
     * C2M-LangList and always nulls index 4. The tags also build the C2M-URL- and C2M-Label-
     * property names.
     */
    private static String[] localeCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", null, "it-IT", null};
    /**
     * Reader for the current language's text file. loadTexts takes its 257 strings from it in
     * order.
     */
    private DataReader textReader;
    /** shared full-screen background image */
    public Image backgroundImage;
    /** title/logo image drawn by the current screen */
    private Image titleImage;
    /**
     * Screen fill colour, the first int of data file C.
     */
    private int bgColor;
    /**
     * Fill of the bottom bar, drawn only while showBar is set.
     */
    private int barColor;
    /**
     * Colour left current after the bar is filled.
     */
    private int textColor;
    /** generic per-state timer used by several screens */
    public int stateTimer;
    /**
     * Boot progress on screen 0, advanced once per wait. render also uses it to decide how much of
     * the splash to reveal.
     */
    private int loadStep;
    /** height reserved for the bottom soft key bar */
    public int bottomBarHeight;
    /**
     * Set to 8 at boot step 4; the inset for lists and text panels on menu screens.
     */
    public int margin;
    /**
     * Set to 13 at boot step 4; the inset for dialogs and notice panels.
     */
    public int padding;
    /**
     * Soft key texts resolved by setSoftLabels. An empty string means no key on that side, and
     * render draws key images instead of text for a few known labels.
     */
    private String leftSoftLabel;
    private String rightSoftLabel;
    /**
     * Drawn centred in the small font; the transition screen uses it for label 8.
     */
    private String centerLabel;
    /**
     * False when setSoftLabels got no ids at all. render then draws no soft keys, and update
     * ignores taps on the bar.
     */
    private boolean hasSoftLabels;
    /**
     * Action or screen id behind each list row, filled by the screen that builds the list and read
     * as commandIds[selectedRow] when a row is chosen. It is allocated with 16 entries at boot
     * step 3, which bounds every list.
     */
    private int[] commandIds;
    /** currently selected command/list item */
    private int commandIndex;
    /**
     * Text panel shared by most text screens, the confirm box and screen 41's question; each
     * screen calls setup on it again before use.
     */
    public MarqueeText messagePanel;
    /**
     * Label ids last passed to setSoftLabels, used to restore the keys after a confirm box or a
     * dismissed dialog.
     */
    private int leftLabelId;
    private int rightLabelId;
    private int centerLabelId;
    /**
     * showBar as last set by setSoftLabels, restored together with the label ids.
     */
    private boolean showBarSaved;
    /**
     * Label ids that were current when showDialog opened, put back when the dialog closes.
     */
    private int savedLeftId;
    private int savedRightId;
    private int savedCenterId;
    /**
     * Bar flag saved alongside savedLeftId.
     */
    private boolean showBarPrev;
    /**
     * Screen opened by the confirm box's left key; 100 disables that key.
     */
    private int okScreen;
    /**
     * Screen the confirm box's right key returns to; 100 disables that key.
     */
    private int cancelScreen;
    /** cancel re-opens the cancel screen instead of just switching back to it */
    private boolean cancelReloads;
    /**
     * True when screen 58 was reached from the buy entry rather than from exit. Its right key then
     * returns to the main menu, and no timer moves on to screen 57.
     */
    public boolean isBuyMode;
    /** true while the dark bottom bar is drawn */
    private boolean showBar;
    /**
     * Play engine, created on the first entry to screen 39 and kept afterwards. Its stage, placeId
     * and timestamps are read by the pause, save and stats code.
     */
    public ActorBrain playEngine;
    private String versionTag;
    /**
     * Set by attach; used for application properties, platformRequest and Display.
     */
    public MIDlet midlet;
    /** top of the content area below the header */
    public int contentY;
    /**
     * Checker pattern tiled by fillTiles over the meter icons on screen 35 that the current
     * tutorial step refuses.
     */
    private Image checkerImage;
    /** previous-frame pointer state for edge detection */
    public boolean wasTouchDown;
    /**
     * Pointer position at the end of the last update, refreshed together with wasTouchDown.
     */
    public int prevTouchX;
    public int prevTouchY;
    public int spareValueA;
    public int spareValueB;
    /**
     * Touch zones registered by render for the current screen and its soft keys; setSoftLabels and
     * setScreen clear it. Ids used: -1 and -2 for the left and right arrows, -11 and -12 for the
     * left and right soft keys, -13 for the middle key, and 0 or more for cells.
     */
    public CommandBuffer touchZones;
    /**
     * One flag per bonus, 0 to 2. setHintShown sets it the first time and skips the full hint
     * afterwards. Saved in slots 37 to 39.
     */
    public boolean[] unlockedFlags = new boolean[3];
    /**
     * Starting preset row, toggled between 0 and 1 on screen 12 and read by loadProgress for a new
     * game.
     */
    private int presetIndex;
    /**
     * Up to 10 characters are saved, one per slot, in slots 46 to 55. Screen 12 sets str(209 +
     * nextRandom(4)) as the default.
     */
    public String playerName;
    /** minutes since game start */
    public float gameTime;
    /**
     * Kept between 0 and 100 by applyAction and updateNeeds, and drawn as the first stats meter
     * out of 100.
     */
    public int moodLevel;
    /**
     * Raised by the walk and run codes, lowered by updateNeeds, and kept within 0..100.
     */
    private int fitnessLevel;
    /**
     * Raised by action code 10 and capped at 27.
     */
    private int cashLevel;
    /** simulation timestamps (minutes) */
    private int lastFeedTime;
    /**
     * Like the other timestamps, this is in game minutes and drops by 1440 at each day wrap.
     * Action 1 moves it back an hour.
     */
    public int lastMealTime;
    private int lastBallTime;
    private int lastBrushTime;
    private int lastCareTime;
    private int lastSleepTime;
    /**
     * -1 means none is pending. Action 0 sets it and action 7 clears it, and the day wrap shifts
     * it only when it is set.
     */
    public int eventTime;
    private int lastDrinkTime;
    private int lastWalkTime;
    private int lastRunTime;
    /**
     * Hunger bar, clamped to 0..125 and moved through 25-wide bands by updateNeeds.
     */
    private int hungerBar;
    /**
     * Thirst bar, clamped to 0..100.
     */
    private int thirstBar;
    /**
     * Kept in 0..100 after each applyAction; a new game starts it at 50.
     */
    public int opinionLevel;
    /**
     * Stress bar, clamped to 0..100.
     */
    private int stressBar;
    /**
     * Time of the last hunger and thirst step, checked against a two-hour limit.
     */
    private int lastBarsCheck;
    /**
     * Activities counted since the last bar step, via action code 11. Eight or more make the bars
     * rise instead of fall, and then the count is reset.
     */
    private int activityCount;
    /**
     * Time of the last stress step, checked against a four-hour limit.
     */
    private int lastStressCheck;
    /**
     * Needs that lapsed in updateNeeds since the last stress step. It is compared with eventTally
     * to move stressBar.
     */
    private int actionTally;
    /**
     * Care actions counted by applyAction since the last stress step.
     */
    private int eventTally;
    /**
     * Saved, and shifted at the day wrap like the timestamps. A new game sets it to the starting
     * minute.
     */
    public int healthLevel;
    /**
     * Saved as a bit mask in slot 67. Screen 32 uses entries as unlock conditions for the
     * challenges, and the stats page counts them.
     */
    public boolean[] seenEvents = new boolean[10];
    /**
     * Reset to 0 on every loadProgress; not saved.
     */
    public byte[] eventCounters = new byte[10];
    /**
     * Tutorial and progress flags, saved 32 per slot in slots 63 to 65. update and render test
     * fixed indices to gate and mark screen 35's cells.
     */
    public boolean[] flagsSet = new boolean[96];
    public boolean[] difficultyFlags = new boolean[3];
    /**
     * Switches the tutorial messages and the cell gating of screen 35 on or off.
     */
    public boolean tutorialsOn = true;
    /**
     * A minute stamp set when the stats page closes or message 137 appears, and shifted at the day
     * wrap.
     */
    public int pendingTime;
    /**
     * Button sheet of three rows. List rows use row 2 when selected and row 0 otherwise; stats
     * rows use rows 1 and 0.
     */
    protected Image buttonImage;
    /**
     * Two-row bar sheet: row 0 is the empty meter and row 1 the fill drawn over it.
     */
    public Image progressBarImage;
    /**
     * Controller of shop screen 22, created afresh on every entry.
     */
    private ShopScreen shopScreen;
    /**
     * Controller of screen 24, created at boot step 4 and again whenever a game is started or
     * continued. setScreen releases it on every screen change.
     */
    public ShopMenu mapScreen;
    /**
     * Screen that was open before screen 24. Entries through the transition screen keep the value
     * recorded before it.
     */
    public int lastScreenId;
    /**
     * Saved as a bit mask in slot 70.
     */
    public boolean[] achievementFlags = new boolean[17];
    /**
     * Id of the last tutorial or hint text shown, saved in slot 69; -1 when none has been shown.
     */
    public int noticeId;
    /**
     * Saved in slot 15; a new game starts it at 100.
     */
    public int moneyLevel;
    /**
     * Nine-slice sheet drawn by drawCorners for dialog, notice and panel frames.
     */
    public Image backdropImage;
    /** bottom-bar soft key sheet */
    public Image softKeyImage;
    /**
     * Header banner on screen 35: three cells across and two rows, of which row 0 is drawn.
     */
    public Image bannerImage;
    /**
     * Arrow sheet with two columns (normal, pressed) and four rows. Row 0 is the left arrow and
     * row 1 the right.
     */
    private Image scrollImage;
    /**
     * Drawn in the bottom bar of screen 35; screen 39 loads it again if setScreen dropped it.
     */
    public Image logoImage;
    /**
     * 3x3 icon sheet for screen 34.
     */
    public Image iconSheet;
    /**
     * Six icons side by side, one per cell of screen 35.
     */
    private Image meterImage;
    /**
     * Nine-slice frame around each cell on screen 35.
     */
    private Image frameImage;
    /**
     * Frame of the selected cell. selectImageAlt replaces it while the cell is held or being
     * confirmed.
     */
    private Image selectImage;
    private Image selectImageAlt;
    /**
     * When true, screen 35 acts as a place picker: confirming a cell starts play mode 1 at that
     * place instead of opening the cell's screen.
     */
    public boolean pendingExit;
    /** touch highlight timers for the horizontal arrows */
    private int leftArrowTimer;
    private int rightArrowTimer;
    /**
     * Set to 1 when a cell is confirmed on screen 35. update counts it up and acts once it passes
     * 5, so the pressed frame shows for six ticks first.
     */
    private int confirmTimer;
    /**
     * Supply counts saved in slots 56 to 59; a new game starts them at 0.
     */
    public int foodSupply;
    public int waterSupply;
    public int brushSupply;
    public int ballSupply;
    /**
     * Images loaded for help pages 43 and 45; setScreen drops them on the next change.
     */
    public Image[] iconImages;
    /**
     * Body text of dialogs opened by showDialog.
     */
    private MarqueeText dialogPanel;
    /**
     * Title of a dialog that has an action icon.
     */
    private MarqueeText headerPanel;
    /**
     * Screen to open when a dialog closes. 101 means stay on the current screen, and showDialog
     * always sets 101.
     */
    private int pendingReturn;
    /**
     * Cell of the ACTIONS sheet shown in the dialog, or -1 for none.
     */
    private int actionIcon;
    /**
     * True while a showDialog dialog is up. It takes over update and render except on screens 47
     * and 50.
     */
    public boolean panelOpen;
    private Image actionImage;
    /**
     * Place id passed to setupStage, saved in slot 14.
     */
    public int playPlace;
    /**
     * Mode passed to setupStage: 0 for a visit from screen 35, 1 for travel in place-picker mode,
     * and 2 to 4 for the three challenges. Saved in slot 12.
     */
    public int playMode;
    /**
     * Level of the chosen challenge, read from slot 43 plus the row; -1 means not started.
     */
    private int challengeLevel;
    /**
     * Item pictures for screen 56: 3 columns by 5 rows, one per entry of ownedItems.
     */
    public Image itemSheet;
    /**
     * Saved as a bit mask in slot 66.
     */
    public boolean[] ownedItems = new boolean[15];
    /**
     * Sub-state of challenge list screen 32; its values are listed where update handles that
     * screen.
     */
    private int challengeState;
    /**
     * Cleared by onLoaded.
     */
    public boolean[] menuFlags = new boolean[14];
    public short lastKey;
    public boolean keyHeld;
    public int budget;
    /**
     * Ticks left before the first challenge can be played again. update counts it down, and screen
     * 32 shows a wait message while it is above 0.
     */
    public int firstChallengeRest;
    public int secondChallengeRest;
    public int thirdChallengeRest;
    /**
     * Hit zones of the stats and notice overlays, kept apart from touchZones so the screen beneath
     * keeps its own zones.
     */
    private CommandBuffer statsZones = new CommandBuffer();
    private int statsScroll;
    /**
     * Number of stat rows that fit: (screenHeight - 50) / 55, at most 3.
     */
    private int statsVisible;
    /**
     * First stat row shown; rows are drawn 55 pixels apart.
     */
    private int statsOffset;
    /**
     * Selected stat row, 0 to 2.
     */
    private int statsCursor;
    /**
     * Number of seenEvents entries set, counted when the stats page opens.
     */
    private byte seenCount;
    /**
     * Fill of the third stats meter in ninths.
     */
    private byte difficultyLevel;
    /**
     * The stats page is showing, and it takes input before the screen beneath.
     */
    private boolean statsOpen;
    /**
     * A notice panel covers everything, including the stats page, and only its right key closes
     * it.
     */
    private boolean noticeOpen;
    private MarqueeText noticePanel;
    /**
     * Set at boot: true unless the C2M-Demo property holds the expected unlock value. It picks the
     * demo texts and the demo exit path.
     */
    public boolean demoMode;
    /**
     * List rectangle after setupList has inset it for the button caps.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Rows shown at once; firstRow is the first of them.
     */
    private int visibleRows;
    /**
     * Current row of the active list or grid. The pause menu saves it in savedRow.
     */
    public int selectedRow;
    private int savedRow;
    private int firstRow;
    /**
     * y of the first visible row, chosen to centre the visible rows in the list area.
     */
    private int listTop;
    /**
     * Button height (a third of buttonImage) plus rowGap.
     */
    private int rowHeight;
    private int letterSpacing;
    /**
     * drawText style of the selected row, 4, and of the others, 0.
     */
    private int selectedRowStyle;
    private int rowStyle;
    private int rowGap;
    /**
     * 1 centres labels, 2 right-aligns, anything else left-aligns; setupList always sets 1.
     */
    private int alignMode;
    /**
     * Space kept above and below the rows for the scroll glyphs, set to bigLineHeight. It also
     * serves as the line height when centring text on a button.
     */
    private int arrowPadding;
    /**
     * Full text width of each label, before any ellipsis. It decides whether the selected label
     * scrolls.
     */
    private int[] rowTextWidths;
    /**
     * x at which each row label is drawn.
     */
    private int[] rowTextX;
    private String[] rowLabels;
    /**
     * Ticks waited before the selected long label moves or reverses, compared with scrollDelay.
     */
    private int scrollWait;
    private int scrollIdle;
    /**
     * Pixels per tick of the label scroll; its sign flips at each end.
     */
    private int scrollSpeed;
    /**
     * Current shift of the selected label, 0 or negative while scrolling.
     */
    private int scrollOffset;
    /**
     * Scroll speed restored whenever the selection changes.
     */
    private int scrollSpeedStart = 2;
    /**
     * Ticks a long selected label rests at each end before moving.
     */
    private int scrollDelay = 50;
    /** 0 = single row with side arrows, 1 = button list */
    private int listLayoutMode;

    /**
     * Creates the hit-zone buffer and the four text panels before the first screen. setScreen(0)
     * has to come last, because it clears touchZones and calls setSoftLabels, which clears it too.
     */
    public final void onLoaded() {
        frameCount = 0;
        activeTrack = -1;
        touchZones = new CommandBuffer();
        messagePanel = new MarqueeText(this);
        dialogPanel = new MarqueeText(this);
        headerPanel = new MarqueeText(this);
        noticePanel = new MarqueeText(this);
        // -1 means no tutorial text has been shown.
        noticeId = -1;
        int i;
        for (i = 0; i < menuFlags.length; i++) menuFlags[i] = false;
        lastKey = 0;
        keyHeld = false;
        statsOpen = false;
        noticeOpen = false;
        setScreen(0);
    }

    public final void setMidlet(MIDlet m) {
        midlet = m;
    }

    /**
     * Set by attach once loadResources returns.
     */
    public boolean initialized;
    /**
     * Set by setScreen once the new screen is ready.
     */
    public boolean needsRedraw;
    /**
     * Auto-repeat flags for held keys, consumed together with the matching key flags by the list
     * and stats code.
     */
    public boolean upRepeat, downRepeat, leftRepeat, rightRepeat, selectRepeat;

    /** hands over the MIDlet and loads the resources, which starts the first screen */
    public final void attach(start m) {
        setMidlet(m);
        loadResources(m);
        initialized = true;
    }

    /**
     * Returns the label of the buy entry: the localized C2M-Label-<locale> property when it is
     * set, otherwise the full or demo half of text 253.
     */
    private String appLabel() {
        String t;
        if ((t = midlet.getAppProperty("C2M-Label-" + localeCodes[languageIndex])) != null && t != "") {
            if (t.indexOf("\\u") != -1) {
                // Table CH holds a count byte, then three bytes per entry (low, mid, high). The
                // low 16 bits are the code to match, and the high byte is the character that
                // replaces it.
                DataReader unicode = openData("CH");
                int unicodeTable[] = new int[unicode.readByte()];
                for (int i = 0; i < unicodeTable.length; i++) {
                    int low = unicode.data[unicode.position++] & 0xFF;
                    int mid = unicode.data[unicode.position++] & 0xFF;
                    int high = unicode.data[unicode.position++] & 0xFF;
                    unicodeTable[i] = high << 16 | mid << 8 | low;
                }

                StringBuffer sb = new StringBuffer(t);
                int j = 0;
                char hex[] = new char[4];
                do {
                    if (sb.charAt(j++) == '\\' && sb.charAt(j) == 'u') {
                        sb.getChars(j + 1, j + 5, hex, 0);
                        char c = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        // remap the character through the font's unicode table
                        for (int k = 0; k < unicodeTable.length; k++)
                            if (c == (char) (unicodeTable[k] & 0xFFFF)) {
                                c = (char) (unicodeTable[k] >>> 16);
                                break;
                            }

                        sb.setCharAt(j - 1, c);
                        sb.delete(j, j + 5);
                    }
                } while (j < sb.length() - 1);
                t = sb.toString();
            }
            // Property labels are cut to 16 characters and upper-cased, whether or not they held
            // escapes.
            if (t.length() > 16) t = t.substring(0, 16);
            return t.toUpperCase();
        }
        // Text 253 holds two labels split by '*': the part before it is used in the full version
        // and the part after it in demo mode. Example: "BUY*GET" gives BUY or GET.
        String s = str(253);
        int star = s.indexOf('*');
        return s.substring(demoMode ? star + 1 : 0, demoMode ? s.length() : star);
    }

    /**
     * True when C2M-BuySetup allows a buy link at this point and a C2M-URL-<locale> property
     * exists for the current language. The setup property must contain "exit" on screen 57 and on
     * screen 58 outside buy mode, and "menu" everywhere else, so the main menu and the exit
     * screens are switched separately.
     */
    private boolean hasBuyUrl() {
        String t;
        if ((t = midlet.getAppProperty("C2M-BuySetup")) != null && t.indexOf(state == 58 && !isBuyMode || state == 57 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && url != "") {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolves label ids (-1 = none) into the soft key texts and remembers the ids for later
     * restoration. With no centre id, the keys show only when the left or the right id is set; a
     * centre id always turns them on. Clearing touchZones drops stale key zones, which render adds
     * again on the next frame.
     */
    public final void setSoftLabels(int leftId, int rightId, int centerId, boolean bar) {
        showBar = bar;
        hasSoftLabels = false;
        leftLabelId = leftId;
        rightLabelId = rightId;
        centerLabelId = centerId;
        showBarSaved = showBar;
        if (centerId == -1) {
            if (leftId != -1 || rightId != -1) {
                centerLabel = "";
                hasSoftLabels = true;
                if (leftId == -1) leftSoftLabel = "";
                else leftSoftLabel = str(leftId);
                if (rightId == -1) rightSoftLabel = "";
                else rightSoftLabel = str(rightId);
            }
        } else {
            centerLabel = str(centerId);
            if (leftId == -1) leftSoftLabel = "";
            else leftSoftLabel = str(leftId);
            if (rightId == -1) rightSoftLabel = "";
            else rightSoftLabel = str(rightId);
            hasSoftLabels = true;
        }
        touchZones.clear();
    }

    /**
     * Opens a dialog over the current screen. The current label ids are saved for restoring, the
     * keys become a single left key, str(3), and the bar is hidden. pendingReturn is set to 101,
     * so closing leaves the screen unchanged.
     */
    public final void showDialog(String title, String text, int returnScreen, int action) {
        savedLeftId = leftLabelId;
        savedRightId = rightLabelId;
        savedCenterId = centerLabelId;
        showBarPrev = showBarSaved;
        pendingReturn = 101;
        if (pendingReturn != 101) {
            leftSoftLabel = str(1);
            rightSoftLabel = str(2);
        } else {
            leftSoftLabel = str(3);
            rightSoftLabel = "";
        }
        centerLabel = "";
        hasSoftLabels = true;
        showBar = false;
        actionIcon = action;
        if (action != -1) {
            actionImage = loadImage("ACTIONS");
            // The ACTIONS sheet has four icon rows, and 2 pixels are added as a gap. Example:
            // padding 13 puts the title at 39; a 160-pixel sheet gives an icon height of 42, and
            // with small lines of 10 the body starts at 39 + 42 + 30 = 111.
            int iconHeight = actionImage.getHeight() / 4 + 2;
            headerPanel.setup(title, padding, (padding << 1) + padding, screenWidth - (padding << 1), padding + (smallLineHeight << 1), 8, 0, 1, 1);
            dialogPanel.setup(text, padding, (padding << 1) + padding + iconHeight + (smallLineHeight << 1) + smallLineHeight, screenWidth - (padding << 1),
                    screenHeight - ((padding << 1) + padding) - bottomBarHeight - iconHeight - (smallLineHeight << 1) - smallLineHeight, 8, 0, 1, 0);
        } else {
            // Without an icon, the body fills the screen above the bottom bar, inset by padding.
            dialogPanel.setup(text, padding, padding, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight, 8, 0, 1, 0);
        }
        panelOpen = true;
    }

    /**
     * Tutorial and info messages go through here: no title, no icon, and the current screen stays
     * when the dialog closes.
     */
    public final void showMessage(String text) {
        showDialog("", text, 101, -1);
    }

    /**
     * Switches to confirm screen 50 by assigning state directly, so the screen underneath keeps
     * its images and list; update later leaves through okScreen or cancelScreen. The labels are
     * replaced only when at least one of them is non-empty. The text is inset by a tenth of the
     * width on each side, for example 24 pixels on a 240-pixel screen.
     */
    private void showConfirm(String text, String leftLabel, String rightLabel, int ok, int cancel, boolean reloadCancel) {
        if (leftLabel != "" || rightLabel != "") {
            leftSoftLabel = leftLabel;
            rightSoftLabel = rightLabel;
            centerLabel = "";
            hasSoftLabels = true;
        }
        messagePanel.setup(text, screenWidth / 10, padding, screenWidth - screenWidth / 5, screenHeight - padding - bottomBarHeight, 16, 0, 1, 0);
        stateTimer = 0;
        cancelReloads = reloadCancel;
        okScreen = ok;
        cancelScreen = cancel;
        state = 50;
    }

    /**
     * structure of fs.dat and fb.dat
     * [0]      -> space width
     * [1]      -> new line height
     * [2]      -> cell width
     * [3..]    -> pairs: character, advance width; terminate with 255
     */
    private void loadFonts() {
        // Both fonts are read the same way. The header gives space width, line height and column
        // width, then (code, advance) pairs follow until a 255 byte, which a byte holds as -1.
        // Glyphs go down each column in file order, one line apart, and move to the next column at
        // the sheet height. Example: lines of 10 on a 30-pixel sheet put the first three glyphs at
        // y 0, 10 and 20 of column 0 and the fourth at y 0 of column 1.
        smallFont = loadImage("FS1");
        smallFontAlt = loadImageWithPalette("FS1", "FS2");
        DataReader smallData = openData("FS");
        smallSpaceWidth = smallData.readByte();
        smallLineHeight = smallData.readByte();
        smallFontAdvance = new byte[256];
        int smallX = 0;
        smallCellWidth = smallData.readByte();
        smallFontSrcX = new short[256];
        smallFontSrcY = new short[256];
        // Codes missing from the file keep advance 0.
        for (int ch = 0; ch < 256; ch++) smallFontAdvance[ch] = 0;
        int ch = 0;
        int smallY = 0;
        byte key;
        while (ch != -1 && (key = smallData.readByte()) != -1) {
            ch = key & 0xFF;
            smallFontAdvance[ch] = smallData.readByte();
            smallFontSrcY[ch] = (short) smallY;
            smallY += smallLineHeight;
            smallFontSrcX[ch] = (short) smallX;
            if (smallY >= smallFont.getHeight()) {
                smallY = 0;
                smallX += smallCellWidth;
            }
        }
        smallFontAdvance[32] = smallSpaceWidth;
        smallFontSrcY[32] = 8000;
        // The big font repeats the same steps with FB, FB1 and FB2.
        bigFont = loadImage("FB1");
        bigFontAlt = loadImageWithPalette("FB1", "FB2");
        DataReader bigData = openData("FB");
        bigSpaceWidth = bigData.readByte();
        bigLineHeight = bigData.readByte();
        bigFontAdvance = new byte[256];
        bigFontSrcY = new short[256];
        bigCellWidth = bigData.readByte();
        bigFontSrcX = new short[256];
        int bigX = 0;
        for (int bigCh = 0; bigCh < 256; bigCh++) bigFontAdvance[bigCh] = 0;
        int bigCh = 0;
        int bigY = 0;
        byte bigKey;
        while (bigCh != -1 && (bigKey = bigData.readByte()) != -1) {
            bigCh = bigKey & 0xFF;
            bigFontAdvance[bigCh] = bigData.readByte();
            bigFontSrcY[bigCh] = (short) bigY;
            bigY += bigLineHeight;
            bigFontSrcX[bigCh] = (short) bigX;
            if (bigY >= bigFont.getHeight()) {
                bigY = 0;
                bigX += bigCellWidth;
            }
        }
        bigFontAdvance[32] = bigSpaceWidth;
        bigFontSrcY[32] = 8000;
    }

    /**
     * The first load allocates the arrays and reads the 28 language labels, 4 per language. A later
     * one only reloads the 257 texts into the existing array, so the first load has to come first.
     */
    private void loadTexts(boolean first) {
        // The first load reads the 28 labels from L before the language's texts.
        if (first) {
            texts = new String[257];
            labels = new String[28];
            DataReader labelReader = openData("L");
            for (int i = 0; i < 28; i++)
                labels[i] = labelReader.readString();
        } else textReader = null;
        // Indices 4 and 6 have no text file; localeCodes keeps them null, so screen 7 never offers
        // them.
        if (languageIndex == 0) textReader = openData("T_EN");
        if (languageIndex == 1) textReader = openData("T_FR");
        if (languageIndex == 2) textReader = openData("T_DE");
        if (languageIndex == 3) textReader = openData("T_ES");
        if (languageIndex == 5) textReader = openData("T_IT");
        // Strings are read in file order, so the file's order defines every id passed to str.
        for (int j = 0; j < 257; j++) {
            texts[j] = textReader.readString();
        }
    }

    /**
     * Ids run from 0 to 256.
     */
    public final String str(int id) {
        return texts[id];
    }

    /** styles above 4 use the small font (12 and 20 its alternate image), the rest the big font */
    public final void drawText(Graphics g, String text, int x, int y, int spacing, int style, int align, int alignWidth) {
        // Defaults are the small font's tables. The style test below swaps all five tables
        // together, so the advance, sheet position and image always belong to the same font.
        Image font = smallFont;
        int lineHeight = smallLineHeight;
        byte advance[] = smallFontAdvance;
        short srcY[] = smallFontSrcY;
        int length = text.length();
        if (length <= 0) return;
        byte cellWidth = smallCellWidth;
        short srcX[] = smallFontSrcX;
        if (style > 4) {
            if (style == 12 || style == 20)
                font = smallFontAlt;
        } else {
            lineHeight = bigLineHeight;
            advance = bigFontAdvance;
            srcY = bigFontSrcY;
            // Style 0 takes the plain big sheet; other big styles use the alternate palette.
            if (style == 0)
                font = bigFont;
            else
                font = bigFontAlt;
            cellWidth = bigCellWidth;
            srcX = bigFontSrcX;
        }
        // positions are kept in 20.12 fixed point
        int step = spacing << 12;
        // align picks the alignment inside alignWidth: 1 centres, 2 right-aligns, and 3 spreads
        // alignWidth extra pixels over the gaps between characters. Example: alignWidth = 10 over
        // 6 characters adds 2 px per gap, so 8192 in fixed point.
        if (align == 1)
            x += alignWidth >> 1;
        else if (align == 2)
            x += alignWidth;
        else if (align == 3 && length > 1 && (step += (alignWidth << 12) / (length - 1)) < 0) step = 0;
        // Pen position in 20.12 fixed point. Each glyph adds its advance and the step; e.g.
        // spacing 1 (4096) and advance 5 (20480) move the pen 6 pixels.
        int pos = x << 12;
        // Only the low byte of each char indexes the tables. For each glyph the clip is one cell
        // at the pen, and the whole sheet is drawn shifted by the glyph's sheet position, so only
        // that glyph shows; anchor 20 is TOP|LEFT. The clip stays set afterwards, so later drawing
        // has to set its own.
        for (int ch, character, r = 0; r < length; r++) {
            ch = text.charAt(r);
            character = ch & 0xff;
            g.setClip(pos >> 12, y, cellWidth, lineHeight);
            g.drawImage(font, (pos >> 12) - srcX[character], y - srcY[character], 20);
            pos += (advance[character] << 12) + step;
        }
    }

    /** splits text into lines no wider than width; "\N" forces a line break */
    public final String[] wrapText(String text, int width, int style, int spacing) {
        // endx is the spacing added after every glyph; both font branches use the same value.
        int endx = spacing;
        byte byteAdvance[] = smallFontAdvance;
        // Styles below 8 are measured with the big font advances.
        if (style < 8) {
            byteAdvance = bigFontAdvance;
            endx = spacing;
        }
        // The first pass only counts lines to size the result array. The second pass takes the
        // same branches, so each counted line gets a string. A word with no space before it is
        // never split. Example: "HI\NYO" closes a line at the marker, skips the N and ends with
        // two lines, "HI" and "YO".
        int length = text.length();
        boolean newLine = false;
        int x = 0;
        int breakAt = -1, breakWidth = 0;
        int lineCount = 0;
        for (int k = 0; k < length; k++) {
            char c = text.charAt(k);
            int b = byteAdvance[c & 0xff];
            // A space records a possible break point together with the width reached there. Once
            // the line is wider than width, the scan goes back to the last space and that space
            // ends the line.
            if (c == ' ') {
                if (breakAt != -1)
                    if (x > width) {
                        newLine = true;
                        k = breakAt;
                        x = breakWidth;
                        breakAt = -1;
                    } else {
                        breakAt = k;
                        breakWidth = x;
                    }
                else {
                    breakAt = k;
                    breakWidth = x;
                }
            } else if (k == length - 1) {
                if (breakAt != -1 && x + b > width) {
                    newLine = true;
                    k = breakAt;
                    x = breakWidth;
                    breakAt = -1;
                }
            } else if (c == '\\' && k < length - 1 && text.charAt(k + 1) == 'N') {
                if (x > width && breakAt != -1) {
                    newLine = true;
                    k = breakAt;
                    x = breakWidth;
                    breakAt = -1;
                } else {
                    newLine = true;
                    k++;
                    breakAt = -1;
                }
            }
            int next;
            // A closed line resets the running width to 0. Every glyph, including the last, also
            // adds the spacing.
            if (!newLine && k != length - 1)
                next = x + b;
            else {
                lineCount++;
                next = 0;
                newLine = false;
            }
            x = next + endx;
        }

        String lines[] = new String[lineCount];
        x = 0;
        int lineStart = 0;
        int nextStart = 0;
        int spaceAt = -1;
        int spaceWidth = 0;
        int line = 0;
        String current = "";
        boolean lineDone = false;
        // This is the second pass. It rebuilds each line as a string, trimming it back to the last
        // space when backing up. lineStart tracks where the current line began in the text.
        for (int k = 0; k < length; k++) {
            char c = text.charAt(k);
            int b = byteAdvance[c & 0xff];
            if (c == ' ') {
                if (spaceAt != -1)
                    if (x > width) {
                        lineDone = true;
                        // end is the last character before the space. The substring drops the
                        // space and anything scanned after it, and the next line starts just after
                        // the space.
                        int end = spaceAt - 1;
                        nextStart = spaceAt + 1;
                        k = spaceAt;
                        x = spaceWidth;
                        spaceAt = -1;
                        current = current.substring(0, end - lineStart + 1);
                    } else {
                        spaceAt = k;
                        spaceWidth = x;
                    }
                else {
                    spaceAt = k;
                    spaceWidth = x;
                }
            } else if (k == length - 1) {
                if (spaceAt != -1 && x + b > width) {
                    lineDone = true;
                    int end = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    k = spaceAt;
                    x = spaceWidth;
                    spaceAt = -1;
                    current = current.substring(0, end - lineStart + 1);
                }
            } else if (c == '\\' && k < length - 1 && text.charAt(k + 1) == 'N') {
                if (x > width && spaceAt != -1) {
                    lineDone = true;
                    int end = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    k = spaceAt;
                    x = spaceWidth;
                    spaceAt = -1;
                    current = current.substring(0, end - lineStart + 1);
                } else {
                    lineDone = true;
                    // nextStart skips both characters of the \N marker.
                    nextStart = k + 2;
                    k++;
                    spaceAt = -1;
                }
            }
            int next;
            if (!lineDone && k != length - 1) {
                current = current + c;
                next = x + b;
            } else {
                // A line that closes on the final character keeps that character. A line that
                // closes by backing up rescans the characters after the space as part of the next
                // line.
                if (!lineDone) current = current + c;
                lines[line] = current;
                line++;
                next = 0;
                lineDone = false;
                // lineStart is where the next line begins in text; the substring calls subtract it
                // to turn text positions into positions inside current.
                lineStart = nextStart;
                current = "";
            }
            x = next + endx;
        }

        return lines;
    }

    /**
     * The width counts spacing pixels between characters but not after the last one. bigFont
     * selects the big font table.
     */
    public final int textWidth(String text, int spacing, boolean bigFont) {
        // Example: "AB" with advances 5 and 6 and spacing 1 gives 1 + 11 = 12. An empty string
        // yields -spacing. Only the low byte of each char is used, as in drawText.
        int width = (text.length() - 1) * spacing;
        byte advanceTable[] = bigFont ? bigFontAdvance : smallFontAdvance;
        for (int c = 0; c < text.length(); c++) {
            width += advanceTable[text.charAt(c) & 0xff];
        }

        return width;
    }

    /** returns the part of text that is visible when drawn at offset within width pixels */
    public final String clipText(String text, int offset, int spacing, int style, int width) {
        byte byteAdvance[] = smallFontAdvance;
        int length = text.length();
        if (length <= 0) return "";
        String out = "";
        // Styles up to 4 use the big font, the same split drawText makes.
        if (style <= 4) byteAdvance = bigFontAdvance;
        for (int n = 0; n < length; n++) {
            char c = text.charAt(n);
            int w = byteAdvance[c & 0xff] + spacing;
            // Characters that start left of 0 are skipped. From the first one at or right of 0,
            // characters are added while the remaining width covers them. Example: offset -7 with
            // 5-pixel steps skips two characters (at -7 and -2) and starts at 3.
            if (offset >= 0) {
                if ((width -= w) < 0) return out;
                out = out + c;
            }
            offset += w;
        }

        return out;
    }

    /** returns the x offset of the first visible character when drawn at offset */
    public final int clipOffset(String text, int offset, int spacing, int style) {
        byte byteAdvance[] = smallFontAdvance;
        int length = text.length();
        if (length <= 0) return 0;
        if (style <= 4) byteAdvance = bigFontAdvance;
        for (int n = 0; n < length; n++) {
            char c = text.charAt(n);
            int w = byteAdvance[c & 0xff] + spacing;
            // This is the same walk as clipText. With the clipText example it returns 3, which
            // drawList adds to the text x. When every character starts left of 0, the result is 0.
            if (offset >= 0) {
                return offset;
            }
            offset += w;
        }

        return 0;
    }

    /**
     * Switches screens. It drops the previous screen's images, closes any dialog, and resets keys,
     * zones and soft keys. Then it either defers to transition screen 51 or loads the new screen's
     * resources and list.
     */
    public final void setScreen(int screen) {
        frameCount = 0;
        // Entries that come through the transition screen keep the value recorded on the first
        // call, because state is 51 on the second.
        if (screen == 24 && state != 51) lastScreenId = state;
        needsRedraw = false;
        state = screen;
        // Only these screens can be resumed through lastPlayScreen, which saveProgress stores in
        // slot 13.
        if (state == 39 || state == 35 || state == 22 || state == 32 || state == 33) lastPlayScreen = state;
        backgroundImage = null;
        checkerImage = null;
        titleImage = null;
        bannerImage = null;
        scrollImage = null;
        logoImage = null;
        meterImage = null;
        frameImage = null;
        selectImage = null;
        selectImageAlt = null;
        iconImages = null;
        if (mapScreen != null) mapScreen.release();
        if (touchZones != null) touchZones.clear();
        panelOpen = false;
        resetKeys();
        // The collector runs twice around a 100 ms sleep after the images are dropped, before the
        // new screen loads its own.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
        System.gc();
        // stateTimer keeps its value on entry to 47, and to 39 when no transition is pending;
        // every other entry restarts it at 0.
        if ((state != 47 && state != 39) || transitionPending) stateTimer = 0;
        loadStep = 0;
        setSoftLabels(-1, -1, -1, false);
        // With a transition pending, the target is parked in returnScreen, and screen 51 shows
        // only the bottom bar with centre label 8. update calls setScreen(returnScreen) after 5
        // ticks, when transitionPending is already false, so the real loading happens on that
        // second call.
        if (transitionPending) {
            transitionPending = false;
            returnScreen = state;
            state = 51;
            setSoftLabels(-1, -1, 8, true);
            needsRedraw = true;
            return;
        }
        // Item viewer: it starts on the first owned item, or shows text 83 alone when no item is
        // owned (selectedRow -1). Item n's text is str(68 + n).
        if (state == 56) {
            itemSheet = loadImage("SI");
            scrollImage = loadImage("SHAR");
            selectedRow = -1;
            String text = str(83);
            for (int n = 0; n < ownedItems.length; n++) {
                if (ownedItems[n]) {
                    selectedRow = n;
                    text = str(68 + selectedRow);
                    break;
                }
            }

            if (selectedRow == -1) {
                messagePanel.setup(text, padding, padding, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight, 8, 0, 1, 0);
            } else {
                // The text panel starts below one item cell plus four big lines.
                int rowH = itemSheet.getHeight() / 5;
                int top = rowH + (bigLineHeight << 2);
                messagePanel.setup(text, padding, padding + top, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight - top, 8, 0, 1, 0);
            }
            setSoftLabels(-1, 5, -1, false);
            leftArrowTimer = 0;
            rightArrowTimer = 0;
        } else if (state == 34) {
            iconSheet = loadImage("TI");
            scrollImage = loadImage("SHAR");
            selectedRow = 0;
            setSoftLabels(-1, 5, -1, false);
            leftArrowTimer = 0;
            rightArrowTimer = 0;
        } else if (state == 35) {
            backgroundImage = loadImage("B");
            bannerImage = loadImage("SHB");
            scrollImage = loadImage("SHAR");
            logoImage = loadImage("DL");
            meterImage = loadImage("MB");
            frameImage = loadImage("MIF");
            selectImage = loadImage("MSF");
            selectImageAlt = loadImage("MSF2");
            checkerImage = getImage("AB");
            confirmTimer = 0;
            leftArrowTimer = 0;
            rightArrowTimer = 0;
            // flagsSet[0] marks the hub as seen with tutorials on; the hub's first tutorial
            // message waits for it.
            if (!flagsSet[0] && tutorialsOn) flagsSet[0] = true;
            // In place-picker mode, message 176 is shown on arrival.
            if (pendingExit) {
                showMessage(str(176));
            }
            updateMusic(0);
        } else if (state == 24) {
            backgroundImage = loadImage("B");
            mapScreen.loadShop();
        } else if (state == 22) {
            backgroundImage = loadImage("B");
            shopScreen = new ShopScreen(this);
            shopScreen.load(false);
        } else if (state == 39) {
            if (logoImage == null) {
                logoImage = loadImage("DL");
            }
            System.out.println("wchodze onset game");
            if (playEngine == null) {
                playEngine = new ActorBrain(this);
            }
            // Challenge modes 2 to 4 also get the B background.
            if (playMode == 2 || playMode == 3 || playMode == 4) {
                backgroundImage = loadImage("B");
            }
            System.gc();
            try {
                playEngine.setupStage(playPlace, playMode, challengeLevel, 0);
            } catch (Throwable t) {}
        } else if (state == 40) {
            setScreen(39);
        } else if (state == 0) {
            backgroundImage = loadImage("L1");
            contentY = 20;
        } else if (state == 7) {
            int count = 0;
            if (localeCodes[0] != null) {
                count++;
            }
            if (localeCodes[1] != null) {
                count++;
            }
            if (localeCodes[2] != null) {
                count++;
            }
            if (localeCodes[3] != null) {
                count++;
            }
            if (localeCodes[5] != null) {
                count++;
            }
            if (count < 2) {
                languageIndex = 0;
                for (int n = 0; n < localeCodes.length; n++) {
                    if (localeCodes[n] != null) {
                        languageIndex = n;
                    }
                }
                previousLanguage = languageIndex;
                values[1] = 1;
                values[2] = languageIndex;
                saveRecords();
                loadTexts(false);
                setScreen(41);
                return;
            }
            // Rows list the languages in index order, each with labels[4 * index]. commandIds
            // keeps each row's language index, so selectCommandId(languageIndex) preselects the
            // current language.
            String rows[] = new String[count];
            count = 0;
            if (localeCodes[0] != null) {
                commandIds[0] = 0;
                count++;
                rows[0] = labels[0];
            }
            if (localeCodes[1] != null) {
                commandIds[count] = 1;
                rows[count++] = labels[4];
            }
            if (localeCodes[2] != null) {
                commandIds[count] = 2;
                rows[count++] = labels[8];
            }
            if (localeCodes[3] != null) {
                commandIds[count] = 3;
                rows[count++] = labels[12];
            }
            if (localeCodes[5] != null) {
                commandIds[count] = 5;
                rows[count] = labels[20];
            }
            selectCommandId(languageIndex);
            setupList(margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight - (bottomBarHeight >> 2), rows, 0, 1, 0, 4, 1, commandIndex, 1);
            // The right key appears only when a language was chosen before.
            setSoftLabels(3, previousLanguage != -1 ? 5 : -1, -1, false);
        } else if (state == 4) {
            backgroundImage = loadImage("L1");
        } else if (state == 5) {
            backgroundImage = loadImage("L2");
        } else if (state == 6) {
            backgroundImage = loadImage("L3");
        } else if (state == 41) {
            // Slot 3 keeps the sound answer, 1 on and 2 off, and the question starts on it. Stored
            // value 0 means never set, and it defaults to 1.
            if (values[3] == 0) {
                soundAnswer = 1;
                values[3] = soundAnswer;
            } else {
                soundAnswer = values[3];
            }
            // Rows 0 and 1 map to answers 1 and 2, so soundAnswer - 1 is the starting row.
            String rows[] = new String[2];
            rows[0] = str(1);
            commandIds[0] = 1;
            rows[1] = str(2);
            commandIds[1] = 2;
            setupList(margin, 0, screenWidth - (margin << 1), screenHeight, rows, 0, 1, 0, 4, 1, soundAnswer - 1, 1);
            messagePanel.setup(str(0), 0, -(bigLineHeight << 2), screenWidth, screenHeight, 16, 0, 1, 0);
            setSoftLabels(3, -1, -1, false);
        } else if (state == 42) {
            backgroundImage = loadImage("T1");
            updateMusic(0);
        } else if (state == 10) {
            backgroundImage = loadImage("B");
            titleImage = loadImage("L1");
            updateMusic(0);
            int count = 4;
            boolean hasBuy;
            // The buy entry exists only when hasBuyUrl agrees, so the exit command takes index 4
            // or 5. count tracks that position.
            if ((hasBuy = hasBuyUrl())) count++;
            count++;
            String rows[] = new String[count];
            count = 0;
            rows[0] = str(21);
            count++;
            commandIds[0] = 11;
            rows[1] = str(9);
            count++;
            commandIds[1] = 16;
            rows[2] = str(15);
            count++;
            commandIds[2] = 17;
            rows[3] = str(16);
            count++;
            commandIds[3] = 18;
            if (hasBuy) {
                rows[4] = appLabel();
                count++;
                commandIds[4] = 59;
            }
            rows[count] = str(4);
            commandIds[count] = 49;
            messagePanel.setup(str(25), 0, 0, screenWidth, screenHeight, 16, 0, 1, 0);
            selectCommandId(commandIndex);
            // The list starts below the title image and two small lines.
            int top = titleImage.getHeight() + (smallLineHeight << 1);
            setupList(margin, top, screenWidth - (margin << 1), screenHeight - top - bottomBarHeight, rows, 0, 1, 0, 4, 1, commandIndex, 1);
            setSoftLabels(3, -1, -1, false);
        } else if (state == 11) {
            backgroundImage = loadImage("B");
            titleImage = loadImage("L1");
            boolean canContinue = values[8] == 1;
            String rows[] = new String[canContinue ? 2 : 1];
            rows[0] = str(17);
            commandIds[0] = 0;
            if (canContinue) {
                rows[1] = str(18);
                commandIds[1] = 1;
            }
            int top = titleImage.getHeight() + (smallLineHeight << 1);
            setupList(margin, top, screenWidth - (margin << 1), screenHeight - top - bottomBarHeight, rows, 0, 1, 0, 4, 1, 0, 1);
            setSoftLabels(3, 5, -1, false);
        } else if (state == 12) {
            backgroundImage = loadImage("B");
            titleImage = loadImage("L1");
            String rows[] = new String[2];
            playerName = str(nextRandom(4) + 209);
            rows[0] = playerName;
            commandIds[0] = 0;
            presetIndex = 0;
            rows[1] = str(207 + presetIndex);
            commandIds[1] = 1;
            values[8] = 0;
            int top = titleImage.getHeight() + (smallLineHeight << 2);
            setupList(margin, top, screenWidth - (margin << 1), screenHeight - top - bottomBarHeight, rows, 15, 1, 0, 4, 1, 0, 1);
            setSoftLabels(3, 5, -1, false);
        } else if (state == 32) {
            backgroundImage = loadImage("B");
            String rows[] = new String[3];
            rows[0] = str(84);
            commandIds[0] = 2;
            rows[1] = str(85);
            commandIds[1] = 3;
            rows[2] = str(86);
            commandIds[2] = 4;
            setupList(margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, rows, 0, 1, 0, 4, 1, selectedRow, 1);
            challengeState = 0;
            setSoftLabels(3, 20, -1, false);
        } else if (state == 16) {
            int count = 1;
            int languages = 0;
            for (int n = 0; n < localeCodes.length; n++) {
                if (localeCodes[n] != null) {
                    languages++;
                }
            }

            if (languages > 1) {
                count++;
            }
            String rows[] = new String[count];
            rows[0] = (str(10) + ": ") + (str(soundOn ? 11 : 14));
            commandIds[0] = 41;
            if (languages > 1) {
                rows[1] = labels[languageIndex << 2];
                commandIds[1] = 7;
            }
            selectCommandId(commandIndex);
            setupList(margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, rows, 0, 1, 0, 4, 1, commandIndex, 1);
            setSoftLabels(3, 5, -1, false);
        } else if (state == 18) {
            String text = midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + str(36) + " " + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            text = text + replaceOnce(str(22), "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase());
            setSoftLabels(-1, 5, -1, false);
            messagePanel.setup(text, margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, 16, 0, 1, 0);
        } else if (state == 17) {
            String rows[] = new String[4];
            for (int n = 0; n < 4; n++) {
                rows[n] = str(26 + (n << 1));
                commandIds[n] = n + 43;
            }

            selectCommandId(commandIndex);
            setupList(margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, rows, 0, 1, 0, 4, 1, commandIndex, 1);
            setSoftLabels(3, 5, -1, false);
        } else if (state >= 43 && state <= 46) {
            if (state == 43) {
                iconImages = new Image[3];
                iconImages[0] = loadImage("GUIH");
                iconImages[1] = loadImage("GUIP");
                iconImages[2] = loadImage("RED");
            } else if (state == 45) {
                iconImages = new Image[3];
                iconImages[0] = loadImage("GUIP");
                iconImages[1] = loadImage("TA");
                iconImages[2] = loadImage("DT");
            }
            setSoftLabels(-1, 5, -1, false);
            String text = str(27 + ((state - 43) << 1));
            if (state == 46) {
                if (hasBuyUrl()) {
                    String vendorTexts = str(254);
                    int star = vendorTexts.indexOf('*');
                    String vendorText = vendorTexts.substring(demoMode ? star + 1 : 0, demoMode ? vendorTexts.length() : star);
                    text = replaceOnce(replaceOnce(text, "<B>", appLabel()), "<V>", vendorText);
                } else {
                    text = replaceOnce(text, "\\N\\N<B>\\N<V>", "");
                }
            }
            messagePanel.setup(text, margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, 16, 0, 1, 0);
        } else if (state == 59) {
            try {
                midlet.platformRequest(midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
                requestExit();
            } catch (Throwable e) {
                showConfirm(str(252), "", str(4), 100, 49, true);
            }
        } else if (state == 58) {
            backgroundImage = loadImage("B");
            titleImage = loadImage("L1");
            String endTexts = str(255);
            int star = endTexts.indexOf('*');
            int hash = endTexts.indexOf('#');
            boolean hasBuy = hasBuyUrl();
            String text = endTexts.substring(0, star) + endTexts.substring((hasBuy ? star : hash) + 1, hasBuy ? hash : endTexts.length());
            messagePanel.setup(text, margin, smallLineHeight + titleImage.getHeight(), screenWidth - (margin << 1), screenHeight - bottomBarHeight - smallLineHeight - titleImage.getHeight(), 16, 0, 1, 0);
            // The left key, str(250), appears only with a buy link. The right key reads str(5) in
            // buy mode and str(4) otherwise.
            setSoftLabels(hasBuy ? 250 : -1, isBuyMode ? 5 : 4, -1, false);
            stopMusic();
        } else if (state == 57) {
            titleImage = loadImage("L2");
            messagePanel.setup("c 2009 SAMPLE PUBLISHER, INC\\NWWW.PUBLISHER.EXAMPLE", 1, titleImage.getHeight() + 1, screenWidth - 2, screenHeight - titleImage.getHeight() - (bottomBarHeight >> 1) - 2, 8, 0, 1, 0);
            hasSoftLabels = false;
            if (!demoMode && hasBuyUrl()) {
                setSoftLabels(-1, 4, -1, false);
                leftSoftLabel = appLabel();
            }
            stopMusic();
        } else if (state == 49) {
            requestExit();
        }
        needsRedraw = true;
    }

    /**
     * Releases the playing slot; called before another track starts and when leaving the play
     * screens.
     */
    private void stopMusic() {
        if (activeTrack != -1) {
            tracks[activeTrack].release();
            activeTrack = -1;
        }
    }

    /**
     * Keeps the menu music (slot 0) looping while sound is on. It returns at once if slot 0 is
     * already active; otherwise it stops whatever plays and starts slot 0 only when soundAnswer is
     * 1 and soundOn is set.
     */
    private void updateMusic(int i) {
        if (0 == activeTrack) return;
        stopMusic();
        if (activeTrack == -1 && soundAnswer == 1 && soundOn) {
            tracks[0].playLooped(-1);
            activeTrack = 0;
        }
    }

    /**
     * On resume from the play screens (39 with engine stage -1, 22, 24, 35), the game comes back
     * in the pause menu rather than straight into play.
     */
    public final void resumeGame() {
        resetKeys();
        if ((state == 39 && playEngine.stage == -1) || state == 22 || state == 24 || state == 35) {
            openPauseMenu();
        }
    }

    /**
     * On the same screens, music stops and progress and records are saved, so an interruption
     * keeps the current state.
     */
    public final void pauseGame() {
        if ((state == 39 && playEngine.stage == -1) || state == 22 || state == 24 || state == 35) {
            stopMusic();
        }
        if ((state == 39 && playEngine.stage == -1) || state == 22 || state == 24 || state == 35) {
            saveProgress();
            saveRecords();
        }
    }

    /**
     * Takes the same steps as pauseGame when the application stops.
     */
    public final void onStop() {
        if ((state == 39 && playEngine.stage == -1) || state == 22 || state == 24 || state == 35) {
            stopMusic();
        }
        if ((state == 39 && playEngine.stage == -1) || state == 22 || state == 24 || state == 35) {
            saveProgress();
            saveRecords();
        }
    }

    /**
     * Slot numbers written here must match what loadProgress reads back.
     */
    public final void setSetting(int k, int v) {
        values[k] = v;
    }

    public final int getSetting(int k) {
        return values[k];
    }

    /**
     * Progress goes into numbered setting slots, and loadProgress must read the same numbers back.
     */
    private void saveProgress() {
        // Slots 12 and 14 take the engine's values when the engine exists. loadProgress reads them
        // back as playMode and playPlace.
        if (playEngine != null) {
            setSetting(12, playEngine.getSavedMode());
            setSetting(14, playEngine.placeId);
        } else {
            setSetting(12, playMode);
            setSetting(14, playPlace);
        }
        // Slot map: 11 clock, 13 screen, 15 to 18 levels, 19 to 26 timestamps, 28 to 42 bars,
        // counters and flags, 56 to 59 supplies, 69 noticeId. Slots 43 to 45 belong to the
        // challenge rows and aren't written here.
        setSetting(13, lastPlayScreen);
        // gameTime is truncated to whole minutes.
        setSetting(11, (int) gameTime);
        setSetting(15, moneyLevel);
        setSetting(16, moodLevel);
        setSetting(17, fitnessLevel);
        setSetting(18, cashLevel);
        setSetting(19, lastFeedTime);
        setSetting(20, lastBallTime);
        setSetting(21, lastBrushTime);
        setSetting(22, lastCareTime);
        setSetting(23, lastDrinkTime);
        setSetting(24, lastSleepTime);
        setSetting(25, lastWalkTime);
        setSetting(26, lastRunTime);
        setSetting(28, hungerBar);
        setSetting(29, thirstBar);
        setSetting(30, stressBar);
        setSetting(31, lastBarsCheck);
        setSetting(33, activityCount);
        setSetting(32, lastStressCheck);
        setSetting(34, actionTally);
        setSetting(35, eventTally);
        setSetting(36, healthLevel);
        setSetting(37, unlockedFlags[0] ? 1 : 0);
        setSetting(38, unlockedFlags[1] ? 1 : 0);
        setSetting(39, unlockedFlags[2] ? 1 : 0);
        setSetting(40, eventTime);
        setSetting(41, lastMealTime);
        setSetting(56, foodSupply);
        setSetting(57, waterSupply);
        setSetting(58, brushSupply);
        setSetting(59, ballSupply);
        setSetting(42, opinionLevel);
        setSetting(69, noticeId);

        // boolean flags are packed 32 per setting slot
        int bits = 0;
        // Example: flags 0 and 3 set give 1 | 8 = 9 in slot 63.
        for (int n = 0; n < 32; n++)
            bits |= (flagsSet[n] ? 1 : 0) << n;

        setSetting(63, bits);
        bits = 0;

        // Flag n of the second group goes to bit n - 32 of slot 64; the third group uses slot 65
        // the same way.
        for (int n = 32; n < 64; n++)
            bits |= (flagsSet[n] ? 1 : 0) << n - 32;

        setSetting(64, bits);
        bits = 0;
        for (int n = 64; n < 96; n++)
            bits |= (flagsSet[n] ? 1 : 0) << n - 64;

        setSetting(65, bits);
        bits = 0;
        for (int n = 0; n < seenEvents.length; n++)
            bits |= (seenEvents[n] ? 1 : 0) << n;

        setSetting(67, bits);
        bits = 0;
        for (int n = 0; n < achievementFlags.length; n++)
            bits |= (achievementFlags[n] ? 1 : 0) << n;

        setSetting(70, bits);
        // The name takes one character per slot in 46 to 55, zero-filled, and characters past the
        // tenth are not stored. Example: "REX" fills 46 to 48 and zeroes 49 to 55.
        if (playerName != null) {
            for (int n = 0; n < 10; n++)
                if (n < playerName.length())
                    setSetting(46 + n, playerName.charAt(n));
                else
                    setSetting(46 + n, 0);
        }

        // Owned items go to slot 66, one bit per item.
        bits = 0;
        for (int n = 0; n < ownedItems.length; n++)
            bits |= (ownedItems[n] ? 1 : 0) << n;

        setSetting(66, bits);
    }

    /**
     * Slot 8 decides. 0 sets up a fresh game and sets slot 8 to 1, which makes the continue entry
     * appear; otherwise every field is read back from the slots saveProgress wrote. Item ownership
     * and event counters are handled after both branches.
     */
    public final void loadProgress() {
        if (getSetting(8) == 0) {
            setSetting(8, 1);
            playMode = 0;
            // A new game starts at place 4 in mode 0 on the play screen at minute 600, and every
            // timestamp starts there too.
            playPlace = 4;
            lastPlayScreen = 39;
            gameTime = 600F;
            lastFeedTime = (int) gameTime;
            lastBallTime = (int) gameTime;
            lastBrushTime = (int) gameTime;
            lastCareTime = (int) gameTime;
            lastDrinkTime = (int) gameTime;
            lastSleepTime = (int) gameTime;
            lastWalkTime = (int) gameTime;
            lastRunTime = (int) gameTime;
            lastBarsCheck = (int) gameTime;
            lastStressCheck = (int) gameTime;
            healthLevel = (int) gameTime;
            eventTime = -1;
            lastMealTime = (int) gameTime;
            foodSupply = 0;
            waterSupply = 0;
            brushSupply = 0;
            ballSupply = 0;
            moneyLevel = 100;
            moodLevel = 0;
            fitnessLevel = 0;
            cashLevel = 0;
            opinionLevel = 50;
            int statPresets[][] = {{2, 3, 2}, {3, 2, 3}, {3, 3, 2}, {4, 3, 2}, {2, 3, 3}, {2, 4, 2}, {3, 2, 3}, {4, 2, 3}, {3, 4, 3}, {2, 3, 4}};
            // The starting bars come from the preset row for presetIndex, which screen 12 limits to
            // 0 or 1. Each preset step is 20, so a 3 gives 60.
            hungerBar = statPresets[presetIndex][1] * 20;
            // With preset 0 ({2, 3, 2}), hunger starts at 60, thirst at 40 and stress at 40:
            // column 1 feeds hunger, column 0 thirst and column 2 stress.
            thirstBar = statPresets[presetIndex][0] * 20;
            stressBar = statPresets[presetIndex][2] * 20;
            activityCount = 0;
            actionTally = 0;
            eventTally = 0;
            unlockedFlags[0] = false;
            unlockedFlags[1] = false;
            unlockedFlags[2] = false;
            // This clears the per-row challenge progress (slots 43 to 45), along with slots 60 and
            // 61. Screen 32 reads those as its info-seen and repeat-info bit masks.
            setSetting(45, 0);
            setSetting(43, 0);
            setSetting(44, 0);
            setSetting(60, 0);
            setSetting(61, 0);
            for (int i = 0; i < flagsSet.length; i++) flagsSet[i] = false;

            for (int j = 0; j < achievementFlags.length; j++) achievementFlags[j] = false;

            for (int k = 0; k < seenEvents.length; k++) seenEvents[k] = false;

            noticeId = -1;
            firstChallengeRest = 0;
            secondChallengeRest = 0;
            thirdChallengeRest = 0;
        } else {
            playMode = getSetting(12);
            playPlace = getSetting(14);
            lastPlayScreen = getSetting(13);
            gameTime = getSetting(11);
            moneyLevel = getSetting(15);
            moodLevel = getSetting(16);
            fitnessLevel = getSetting(17);
            cashLevel = getSetting(18);
            lastFeedTime = getSetting(19);
            lastBallTime = getSetting(20);
            lastBrushTime = getSetting(21);
            lastCareTime = getSetting(22);
            lastDrinkTime = getSetting(23);
            lastSleepTime = getSetting(24);
            lastWalkTime = getSetting(25);
            lastRunTime = getSetting(26);
            hungerBar = getSetting(28);
            thirstBar = getSetting(29);
            stressBar = getSetting(30);
            lastBarsCheck = getSetting(31);
            activityCount = getSetting(33);
            lastStressCheck = getSetting(32);
            actionTally = getSetting(34);
            eventTally = getSetting(35);
            healthLevel = getSetting(36);
            unlockedFlags[0] = getSetting(37) == 1;
            unlockedFlags[1] = getSetting(38) == 1;
            unlockedFlags[2] = getSetting(39) == 1;
            eventTime = getSetting(40);
            lastMealTime = getSetting(41);
            opinionLevel = getSetting(42);
            foodSupply = getSetting(56);
            waterSupply = getSetting(57);
            brushSupply = getSetting(58);
            ballSupply = getSetting(59);
            noticeId = getSetting(69);
            int bits = getSetting(67);
            // Bit n of each mask restores entry n.
            for (int n = 0; n < seenEvents.length; n++) seenEvents[n] = (bits & 1 << n) != 0;

            bits = getSetting(70);
            for (int n = 0; n < achievementFlags.length; n++) achievementFlags[n] = (bits & 1 << n) != 0;

            bits = getSetting(63);
            int i;

            for (i = 0; i < 32; i++) flagsSet[i] = (bits & 1 << i) != 0;

            bits = getSetting(64);

            // i carries on from 32 and then 64, so each group reads its own slot with its bits
            // shifted back by 32 or 64.
            for (; i < 64; i++) flagsSet[i] = (bits & 1 << i - 32) != 0;

            bits = getSetting(65);

            for (; i < 96; i++) flagsSet[i] = (bits & 1 << i - 64) != 0;

            String name = "";
            // Zero slots are skipped, so the name becomes the non-zero characters in slot order.
            for (int n = 0; n < 10; n++) {
                int ch;
                if ((ch = getSetting(46 + n)) != 0) name = name + (char) ch;
            }

            playerName = name;
        }
        // Ownership is read for a new game too, so it keeps whatever slot 66 holds.
        int bits = getSetting(66);
        for (int n = 0; n < ownedItems.length; n++) ownedItems[n] = (bits & 1 << n) != 0;

        // Event counters always start at 0, since they aren't saved.
        for (int n = 0; n < eventCounters.length; n++) eventCounters[n] = 0;

    }

    /**
     * Replaces only the first occurrence of token; text without it comes back unchanged. Example:
     * ("A<V>B<V>", "<V>", "X") gives "AXB<V>".
     */
    protected static String replaceOnce(String text, String token, String value) {
        int at;
        if ((at = text.indexOf(token)) != -1) {
            String result = text.substring(0, at) + value;
            if ((at += token.length()) < text.length()) result = result + text.substring(at);
            return result;
        } else {
            return text;
        }
    }

    /**
     * Opens pause menu 47 over the current screen by assigning state directly, so the screen's
     * images, engine and timers stay in place; savedScreen and savedRow let update return to it.
     * The rows map to ids 40 (continue), 41 (sound toggle) and 10 (quit). The list fields are
     * shared, so this overwrites any list the screen had.
     */
    public final void openPauseMenu() {
        savedScreen = state;
        savedRow = selectedRow;
        String rows[] = new String[3];
        rows[0] = str(7);
        commandIds[0] = 40;
        rows[1] = str(10) + ": " + str(soundOn ? 11 : 14);
        commandIds[1] = 41;
        rows[2] = str(34);
        commandIds[2] = 10;
        setupList(margin, contentY, screenWidth - (margin << 1), screenHeight - contentY - bottomBarHeight, rows, 0, 1, 0, 4, 1, 0, 1);
        setSoftLabels(3, 5, -1, false);
        state = 47;
    }

    /**
     * Runs one tick: timers first, then the notice overlay, then the stats page, and, only when
     * neither is open or while paused, the dialog and the current screen. Each branch turns touch
     * releases into the key flags the keypad sets and consumes them. The pointer state is copied
     * at the end, so the next tick can spot a release as !pointerDown && wasTouchDown.
     */
    public final void update() {
        // stateTimer is frozen while paused.
        if (state != 47) {
            stateTimer++;
        }
        // Challenge cool-downs run every tick, paused or not.
        if (firstChallengeRest > 0) {
            firstChallengeRest--;
        }
        if (secondChallengeRest > 0) {
            secondChallengeRest--;
        }
        if (thirdChallengeRest > 0) {
            thirdChallengeRest--;
        }
        // While a notice is open it takes all input. A release on its right key zone, or the right
        // key itself, closes it.
        if (noticeOpen) {
            if (!pointerDown && wasTouchDown && statsZones.hitTest(pointerX, pointerY) == -12) {
                softRight = true;
            }
            if (softRight) {
                noticeOpen = false;
                resetKeys();
            }
        } else if (statsOpen && state != 47) {
            // Two tutorial notices appear on the stats page at places 1 and 2: 148 once flag 21 or
            // 22 is set, then 149 after 148 is closed. Each sets its flag, so each shows once.
            if (tutorialsOn && (flagsSet[21] || flagsSet[22]) && (playEngine.placeId == 1 || playEngine.placeId == 2) && !flagsSet[23] && !noticeOpen) {
                noticePanel.setup(str(148), padding, padding, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight, 8, 0, 1, 1);
                noticeId = 148;
                noticeOpen = true;
                flagsSet[23] = true;
            }
            if (tutorialsOn && flagsSet[23] && (playEngine.placeId == 1 || playEngine.placeId == 2) && !flagsSet[24] && !noticeOpen) {
                noticeId = 149;
                noticePanel.setup(str(149), padding, padding, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight, 8, 0, 1, 1);
                noticeOpen = true;
                flagsSet[24] = true;
            }
            int hit;
            // Holding the pointer on a stat row moves the cursor there. Zone ids are row + 1, so 0
            // stays free.
            if (pointerDown && (hit = statsZones.hitTest(pointerX, pointerY)) > 0) {
                statsCursor = hit - 1;
            }
            // On release the zone decides: -13 back, -12 right key, -2 and -1 the scroll glyphs,
            // and a row selects it.
            if (!pointerDown && wasTouchDown) {
                wasTouchDown = false;
                switch (hit = statsZones.hitTest(pointerX, pointerY)) {
                    case -13:
                        backKey = true;
                        break;

                    case -12:
                        softRight = true;
                        break;

                    case -2:
                        downKey = true;
                        break;

                    case -1:
                        upKey = true;
                        break;

                    default:
                        if (hit > 0) {
                            statsCursor = hit - 1;
                            selectKey = true;
                        }
                        break;
                }
            }
            // The cursor stays within rows 0 to 2, and statsOffset follows it so it stays visible.
            // Example: with 2 rows visible, moving to row 2 makes statsOffset 1.
            if (downKey || downRepeat) {
                downRepeat = false;
                downKey = false;

                if (statsCursor < 2)
                    statsCursor++;

                if (statsCursor >= statsVisible + statsOffset)
                    statsOffset++;
            } else if (upKey || upRepeat) {
                upRepeat = false;
                upKey = false;

                if (statsCursor > 0)
                    statsCursor--;

                if (statsCursor < statsOffset) {
                    statsOffset--;
                }
            } else if (selectKey) {
                selectRepeat = false;
                selectKey = false;

                // Rows 0 to 2 open notices str(197) to str(199).
                switch (statsCursor) {
                    case 0:
                    case 1:
                    case 2:
                        noticePanel.setup(str(197 + statsCursor), padding, padding, screenWidth - (padding << 1), screenHeight - padding - bottomBarHeight, 8, 0, 1, 1);
                        noticeOpen = true;
                        break;

                    default:
                        break;
                }
            } else if (backKey) {
                backKey = false;
                statsOpen = false;
                pendingTime = (int) gameTime;
            } else if (softRight) {
                softRight = false;
                openPauseMenu();
            }
        }
        // The rest runs only when no overlay is open, or while paused, so the pause menu works
        // over the stats page.
        if ((!statsOpen && !noticeOpen) || state == 47) {
            // A release in the bottom bar hits a soft key either by its zone or by landing within
            // 4 pixels plus the label's width of that screen edge.
            if (!pointerDown && wasTouchDown && hasSoftLabels && state > 0 && leftSoftLabel != null && rightSoftLabel != null && pointerY >= screenHeight - bottomBarHeight) {
                int hit = touchZones.hitTest(pointerX, pointerY);
                if (leftSoftLabel != "" && (hit == -11 || pointerX < 4 + textWidth(leftSoftLabel, 1, true))) {
                    softLeft = true;
                    pointerDown = false;
                } else if (rightSoftLabel != "" && (hit == -12 || pointerX > screenWidth - 4 - textWidth(rightSoftLabel, 1, true))) {
                    softRight = true;
                    pointerDown = false;
                }
            }
            // An open dialog takes input first, and its text panel updates every tick.
            if (panelOpen && state != 47 && state != 50) {
                dialogPanel.update();
                // Select or the left key closes the dialog and restores the soft keys saved by
                // showDialog. On the play screen, the engine's startTime and lastTime are set to
                // the current time.
                if (selectKey || softLeft) {
                    resetKeys();
                    panelOpen = false;
                    actionImage = null;
                    resetKeys();
                    setSoftLabels(savedLeftId, savedRightId, savedCenterId, showBarPrev);
                    if (state == 39) {
                        playEngine.startTime = System.currentTimeMillis();
                        playEngine.lastTime = System.currentTimeMillis();
                    }
                    if (pendingReturn != 101) {
                        setScreen(pendingReturn);
                    }
                    wasTouchDown = false;
                } else if (softRight && pendingReturn != 101) {
                    softRight = false;
                    panelOpen = false;
                    actionImage = null;
                    resetKeys();
                    setSoftLabels(leftLabelId, rightLabelId, centerLabelId, showBarSaved);
                    wasTouchDown = false;
                }
            }
            // Screen handlers. Screens 47 and 50 also run with a dialog open, since they are drawn
            // over it.
            if (!panelOpen || state == 47 || state == 50) {
                // Item viewer: the arrows step through owned items only and wrap at both ends. The
                // do-while loops need at least one owned item, which selectedRow != -1 guarantees.
                // Example: owning items 2 and 9 with 2 selected, left walks 1, 0, 14 and down to
                // 9.
                if (state == 56) {
                    messagePanel.update();
                    if (leftArrowTimer > 0) {
                        leftArrowTimer--;
                    }
                    if (rightArrowTimer > 0) {
                        rightArrowTimer--;
                    }
                    if (!pointerDown && wasTouchDown) {
                        int hit = touchZones.hitTest(pointerX, pointerY);
                        switch (hit) {
                            case -2:
                                rightKey = true;
                                break;

                            case -1:
                                leftKey = true;
                                break;

                            default:
                                break;
                        }
                    }
                    if (selectedRow != -1) {
                        if (leftKey) {
                            leftKey = false;
                            leftArrowTimer = 5;
                            do {
                                selectedRow--;
                                if (selectedRow < 0) {
                                    selectedRow = ownedItems.length - 1;
                                }
                            } while (!ownedItems[selectedRow]);
                            messagePanel.setText(str(68 + selectedRow));
                        }
                        if (rightKey) {
                            rightKey = false;
                            rightArrowTimer = 5;
                            do {
                                selectedRow++;
                                if (selectedRow >= ownedItems.length) {
                                    selectedRow = 0;
                                }
                            } while (!ownedItems[selectedRow]);
                            messagePanel.setText(str(68 + selectedRow));
                        }
                    }
                    // The right key returns to the play screen by assigning state, keeping the
                    // stage as it was, and drops the sheets this screen loaded.
                    if (softRight) {
                        resetKeys();
                        itemSheet = null;
                        scrollImage = null;
                        setSoftLabels(-1, -1, -1, false);
                        state = 39;
                    }
                } else if (state == 34) {
                    if (leftArrowTimer > 0) {
                        leftArrowTimer--;
                    }
                    if (rightArrowTimer > 0) {
                        rightArrowTimer--;
                    }
                    if (!pointerDown && wasTouchDown) {
                        int hit = touchZones.hitTest(pointerX, pointerY);
                        switch (hit) {
                            case -2:
                                rightKey = true;
                                break;

                            case -1:
                                leftKey = true;
                                break;

                            default:
                                if (hit >= 0) {
                                    if (selectedRow == hit) {
                                        selectKey = true;
                                    }
                                    selectedRow = hit;
                                }
                                break;
                        }
                    }
                    if (leftKey) {
                        leftKey = false;
                        leftArrowTimer = 5;
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 8;
                        }
                    }
                    if (rightKey) {
                        rightKey = false;
                        rightArrowTimer = 5;
                        selectedRow++;
                        if (selectedRow >= 9) {
                            selectedRow = 0;
                        }
                    }
                    // Leaving goes back to the hub through a transition.
                    if (softRight) {
                        pendingExit = false;
                        transitionPending = true;
                        setScreen(35);
                    }
                } else if (state == 35) {
                    if (!flagsSet[8] && flagsSet[0] && tutorialsOn && !panelOpen) {
                        showMessage(str(123));
                        noticeId = 123;
                        flagsSet[8] = true;
                    }
                    if (!flagsSet[9] && flagsSet[8] && tutorialsOn && !panelOpen) {
                        // Message 124 gets the player's name in place of %S.
                        showMessage(replaceToken(str(124), playerName));
                        noticeId = 124;
                        flagsSet[9] = true;
                    }
                    if (tutorialsOn && flagsSet[36] && !flagsSet[37] && !panelOpen) {
                        flagsSet[37] = true;
                        showMessage(str(137));
                        noticeId = 137;
                        pendingTime = (int) gameTime;
                    }
                    if (leftArrowTimer > 0) {
                        leftArrowTimer--;
                    }
                    if (rightArrowTimer > 0) {
                        rightArrowTimer--;
                    }
                    // While confirmTimer runs, input is ignored; the action fires on the tick it
                    // passes 5, six ticks after the press.
                    if (confirmTimer > 0) {
                        // short delay so the pressed cell is visible before leaving
                        if (confirmTimer++ > 5) {
                            confirmTimer = 0;
                            if (pendingExit) {
                                // In place-picker mode, the chosen cell must differ from the
                                // current place, with 4 and 5 counting as the same place. Two
                                // tutorial steps can still hold the player back before play mode 1
                                // starts there.
                                if (playEngine.placeId != selectedRow && (playEngine.placeId != 4 || selectedRow != 5) && (playEngine.placeId != 5 || selectedRow != 4)) {
                                    if (flagsSet[18] && !flagsSet[19] && tutorialsOn && selectedRow != 1 && selectedRow != 2) {
                                        if (!panelOpen) {
                                            showMessage(str(159));
                                        }
                                    } else if (tutorialsOn && flagsSet[24] && !flagsSet[25] && selectedRow != 1 && selectedRow != 2) {
                                        if (!panelOpen) {
                                            showMessage(str(160));
                                        }
                                    } else {
                                        pendingExit = false;
                                        playPlace = selectedRow;
                                        playMode = 1;
                                        transitionPending = true;
                                        setScreen(39);
                                    }
                                } else {
                                    showMessage(str(175));
                                }
                            } else {
                                // Normal mode: cell 0 opens the shop, cell 3 opens the challenge
                                // list, and cells 1, 2, 4 and 5 start a visit (mode 0) at that
                                // place.
                                switch (selectedRow) {
                                    case 0:
                                        transitionPending = true;
                                        setScreen(22);
                                        break;

                                    case 1:
                                    case 2:
                                    case 4:
                                    case 5:
                                        playMode = 0;
                                        playPlace = selectedRow;
                                        transitionPending = true;
                                        setScreen(39);
                                        break;

                                    case 3:
                                        transitionPending = true;
                                        selectedRow = 0;
                                        setScreen(32);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // Touch: arrows and soft keys by zone id. A release on the cell that is
                        // already selected selects it.
                        if (!pointerDown && wasTouchDown) {
                            int hit;
                            switch (hit = touchZones.hitTest(pointerX, pointerY)) {
                                case -12:
                                    softRight = true;
                                    break;

                                case -11:
                                    softLeft = true;
                                    break;

                                case -2:
                                    rightKey = true;
                                    break;

                                case -1:
                                    leftKey = true;
                                    break;

                                default:
                                    if (hit >= 0 && selectedRow == hit) {
                                        selectKey = true;
                                    }
                                    break;
                            }
                        }
                        int hit;
                        // A held pointer moves the selection to the cell under it, so a single tap
                        // both moves the selection and, on release, confirms it.
                        if (pointerDown && (hit = touchZones.hitTest(pointerX, pointerY)) >= 0) {
                            selectedRow = hit;
                        }
                        // The six cells form two columns by three rows: left and right step by 1
                        // and wrap 0..5, up and down step by 2. Example: down from 5 gives 7 % 6 =
                        // 1, and up from 1 gives -1 + 6 = 5.
                        if (leftKey) {
                            leftKey = false;
                            leftArrowTimer = 5;
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 5;
                            }
                        } else if (rightKey) {
                            rightKey = false;
                            rightArrowTimer = 5;
                            selectedRow++;
                            if (selectedRow >= 6) {
                                selectedRow = 0;
                            }
                        } else if (downKey) {
                            downKey = false;
                            selectedRow += 2;
                            if (selectedRow >= 6) {
                                selectedRow %= 6;
                            }
                        } else if (upKey) {
                            upKey = false;
                            selectedRow -= 2;
                            if (selectedRow < 0) {
                                selectedRow = 6 + selectedRow;
                            }
                        }
                        // Confirmation is gated by the tutorial. With flag 12 set and 14 clear,
                        // only cell 4 is accepted (otherwise message 144); with flag 9 set and 10
                        // clear, only cell 0 (141); with flag 24 set and 25 clear, only cells 1
                        // and 2 (160); and cell 3 waits for flag 37 (202).
                        if (softLeft || selectKey) {
                            resetKeys();
                            if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                                if (selectedRow != 4) {
                                    if (!panelOpen) {
                                        showMessage(str(144));
                                    }
                                } else {
                                    confirmTimer++;
                                }
                            } else if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                                if (selectedRow != 0) {
                                    if (!panelOpen) {
                                        showMessage(str(141));
                                    }
                                } else {
                                    confirmTimer++;
                                }
                            } else if (tutorialsOn && flagsSet[24] && !flagsSet[25] && selectedRow != 1 && selectedRow != 2) {
                                if (!panelOpen) {
                                    showMessage(str(160));
                                }
                            } else if (tutorialsOn && !flagsSet[37] && selectedRow == 3) {
                                if (!panelOpen) {
                                    showMessage(str(202));
                                }
                            } else {
                                confirmTimer++;
                            }
                        }
                        if (softRight) {
                            resetKeys();
                            openPauseMenu();
                        }
                    }
                } else if (state == 24) {
                    mapScreen.update();
                } else if (state == 22) {
                    shopScreen.update();
                } else if (state == 39) {
                    if (playEngine != null) {
                        playEngine.update();
                    }
                } else if (state == 47) {
                    updateList(0);
                    if (softLeft || selectKey) {
                        resetKeys();
                        switch (commandIds[selectedRow]) {
                            case 10:
                                saveProgress();
                                saveRecords();
                                showConfirm(str(24), str(1), str(2), 10, 47, false);
                                break;

                            case 40:
                                softRight = true;
                                break;

                            // Turning sound on sets answer 1 and starts the menu music. Turning it
                            // off stops the music only when the answer was 1. The answer is stored
                            // in slot 3 and the row is relabelled.
                            case 41:
                                if (!soundOn) {
                                    soundOn = true;
                                    soundAnswer = 1;
                                    updateMusic(0);
                                } else {
                                    if (soundAnswer == 1) {
                                        stopMusic();
                                        soundAnswer = 2;
                                    }
                                    soundOn = false;
                                }
                                values[3] = soundAnswer;
                                saveRecords();
                                String label = (str(10) + ": ") + (str(soundOn ? 11 : 14));
                                setListItem(selectedRow, label);
                                break;

                            default:
                                break;
                        }
                    }
                    // Screen 32 is rebuilt with setScreen because the pause menu replaced its
                    // list. Other screens get state back directly, with the music ensured and, on
                    // the play screen, the engine's timestamps reset to now.
                    if (softRight) {
                        if (savedScreen == 32) {
                            setScreen(32);
                            selectedRow = savedRow;
                        } else {
                            softRight = false;
                            state = savedScreen;
                            selectedRow = savedRow;
                            updateMusic(0);
                            if (state == 39) {
                                playEngine.startTime = System.currentTimeMillis();
                                playEngine.lastTime = System.currentTimeMillis();
                            }
                            // A dialog still open underneath keeps its single left key.
                            if (panelOpen) {
                                setSoftLabels(3, -1, -1, false);
                            } else {
                                setSoftLabels(-1, -1, -1, false);
                            }
                        }
                    }
                } else if (state == 0) {
                    int frames = 2;
                    if (loadStep == 11) {
                        frames = 60;
                    }
                    if (stateTimer > frames) {
                        stateTimer = 0;
                        // Step 0 reads the application properties (demo mode, the language list
                        // and the buy URL locale), chooses the language, seeds the score tables
                        // once and saves.
                        if (loadStep == 0) {
                            try {
                                String s$ = midlet.getAppProperty("C2M-Demo");
                                demoMode = s$ == null || s$.compareTo("YOUR_UNLOCK_KEY") != 0;
                            } catch (Throwable t) {}
                            String langList;
                            if ((langList = midlet.getAppProperty("C2M-LangList")) != null && langList.length() != 0) {
                                for (int n = 0; n < localeCodes.length; n++) {
                                    // A language stays when C2M-LangList names its tag; index 0
                                    // also stays when the list names en-US.
                                    if (localeCodes[n] != null && langList.indexOf(localeCodes[n]) == -1 && (n > 0 || langList.indexOf("en-US") == -1)) {
                                        localeCodes[n] = null;
                                    }
                                }
                            }
                            String url;
                            // Without a URL for en-GB, index 0 switches to the en-US tag, which
                            // changes the C2M-URL- and C2M-Label- names looked up for it.
                            if (localeCodes[0] != null && ((url = midlet.getAppProperty("C2M-URL-" + localeCodes[0])) == null || url.length() == 0)) {
                                localeCodes[0] = "en-US";
                            }
                            localeCodes[4] = null;
                            // Slot 1 is 0 until a language has been chosen; until then the first
                            // available index is used, otherwise slot 2 holds the saved index.
                            if (values[1] == 0) {
                                languageIndex = 0;
                                if (localeCodes[languageIndex] == null) {
                                    languageIndex = 0;
                                    while (languageIndex < localeCodes.length && localeCodes[languageIndex] == null) {
                                        languageIndex++;
                                    }
                                }
                            } else {
                                languageIndex = values[2];
                            }
                            commandIndex = 0;
                            versionTag = "A";
                            for (int n = 1; n < 5; n++) {
                                versionTag += "_";
                            }
                            // Slot 7 records that both score tables got their eight default
                            // entries, from 10000 down to 3000 points.
                            if (values[7] == 0) {
                                values[7] = 1;
                                for (int table = 0; table < 2; table++) {
                                    insertEntry(10000, "MIKE ", table);
                                    insertEntry(9000, "ANNE ", table);
                                    insertEntry(8000, "TIM  ", table);
                                    insertEntry(7000, "TERRY", table);
                                    insertEntry(6000, "KATE ", table);
                                    insertEntry(5000, "PAUL ", table);
                                    insertEntry(4000, "PETER", table);
                                    insertEntry(3000, "LUCY ", table);
                                }
                            }
                            saveRecords();
                        }
                        // Fonts, then texts, then colours and the list ids, then the shared
                        // images, then music, each on its own step.
                        if (loadStep == 1) {
                            loadFonts();
                        }
                        if (loadStep == 2) {
                            loadTexts(true);
                        }
                        // Data file C holds six ints; only the first three, screen, bar and label
                        // colour, are kept.
                        if (loadStep == 3) {
                            commandIds = new int[16];
                            DataReader colorReader = openData("C");
                            bgColor = colorReader.readInt();
                            barColor = colorReader.readInt();
                            textColor = colorReader.readInt();
                            colorReader.readInt();
                            colorReader.readInt();
                            colorReader.readInt();
                            setSoftLabels(-1, -1, -1, true);
                        }
                        if (loadStep == 4) {
                            buttonImage = loadImage("BUT");
                            progressBarImage = loadImage("PB");
                            backdropImage = loadImage("SHF");
                            softKeyImage = loadImage("SHSK");
                            mapScreen = new ShopMenu(this);
                            // The soft key sheet has five rows, so one row is the bottom bar
                            // height.
                            bottomBarHeight = softKeyImage.getHeight() / 5;
                            margin = 8;
                            padding = 13;
                        }
                        if (loadStep == 5) {
                            tracks = new MidiPlayer[4];
                            tracks[0] = loadMusic("MMENU");
                            tracks[1] = loadMusic("MWIN");
                            tracks[2] = loadMusic("MLOSE");
                            tracks[3] = loadMusic("MINGAME");
                        }
                        if (loadStep == 12) {
                            setScreen(5);
                        }
                        loadStep++;
                    }
                } else if (state == 7) {
                    updateList(0);
                    if (softLeft || selectKey) {
                        resetKeys();
                        transitionPending = true;
                        languageIndex = commandIds[selectedRow];
                        values[1] = 1;
                        values[2] = languageIndex;
                        saveRecords();
                        transitionPending = true;
                        if (previousLanguage == -1) {
                            previousLanguage = languageIndex;
                            loadTexts(false);
                            setScreen(41);
                        } else {
                            previousLanguage = languageIndex;
                            loadTexts(false);
                            commandIndex = 7;
                            setScreen(16);
                        }
                    }
                    // Cancel only works when a language was already set, and it restores that
                    // index without reloading texts.
                    if (softRight) {
                        softRight = false;
                        if (previousLanguage != -1) {
                            languageIndex = previousLanguage;
                            commandIndex = 7;
                            setScreen(16);
                        }
                    }
                } else if (state == 4) {
                    if (stateTimer > 100 || selectKey || !pointerDown && wasTouchDown) {
                        setScreen(5);
                    }
                } else if (state == 5) {
                    if (stateTimer > 100 || selectKey || !pointerDown && wasTouchDown) {
                        setScreen(6);
                    }
                } else if (state == 6) {
                    // The last splash asks for a language when none has been chosen yet; otherwise
                    // it loads the saved language's texts and goes to the sound question.
                    if (stateTimer > 100 || selectKey || !pointerDown && wasTouchDown) {
                        if (values[1] == 0) {
                            previousLanguage = -1;
                            setScreen(7);
                            return;
                        }
                        languageIndex = values[2];
                        loadTexts(false);
                        setScreen(41);
                    }
                } else if (state == 41) {
                    updateList(0);
                    messagePanel.update();
                    if (softLeft || selectKey) {
                        resetKeys();
                        soundOn = commandIds[selectedRow] == 1;
                        values[3] = soundAnswer = commandIds[selectedRow];
                        saveRecords();
                        transitionPending = true;
                        setScreen(42);
                    }
                } else if (state == 42) {
                    if (selectKey || stateTimer > 100 || !pointerDown && wasTouchDown) {
                        setScreen(10);
                    }
                } else if (state == 51) {
                    if (stateTimer > 4) {
                        setScreen(returnScreen);
                    }
                } else if (state == 10) {
                    updateList(0);
                    if (softLeft || selectKey) {
                        selectRepeat = false;
                        selectKey = false;
                        softLeft = false;
                        switch (commandIds[selectedRow]) {
                            case 11:
                                transitionPending = true;
                                setScreen(commandIds[selectedRow]);
                                break;

                            case 16:
                                transitionPending = true;
                                setScreen(commandIds[selectedRow]);
                                break;

                            case 17:
                                transitionPending = true;
                                setScreen(commandIds[selectedRow]);
                                break;

                            case 18:
                                transitionPending = true;
                                setScreen(commandIds[selectedRow]);
                                break;

                            case 49:
                                saveProgress();
                                saveRecords();
                                isBuyMode = false;
                                showConfirm(str(25), str(1), str(2), demoMode ? 58 : 57, state, false);
                                break;

                            case 59:
                                if (demoMode) {
                                    transitionPending = true;
                                    isBuyMode = true;
                                    setScreen(58);
                                    break;
                                }
                                showConfirm(str(251), str(1), str(2), 59, 10, false);
                                break;

                            default:
                                break;
                        }
                    }
                } else if (state == 11) {
                    updateList(0);
                    if (softLeft || selectKey) {
                        resetKeys();
                        switch (commandIds[selectedRow]) {
                            case 0:
                                transitionPending = true;
                                pendingExit = false;
                                selectedRow = 0;
                                if (getSetting(8) == 1) {
                                    showConfirm(str(23), str(3), str(5), 12, state, false);
                                    break;
                                }
                                setScreen(12);
                                break;

                            case 1:
                                transitionPending = true;
                                pendingExit = false;
                                loadProgress();
                                mapScreen.release();
                                mapScreen = new ShopMenu(this);
                                setScreen(lastPlayScreen);
                                selectedRow = 0;
                                break;

                            default:
                                break;
                        }
                    }
                    if (softRight) {
                        resetKeys();
                        transitionPending = true;
                        setScreen(10);
                    }
                } else if (state == 12) {
                    updateList(smallLineHeight);
                    if (selectKey) {
                        resetKeys();
                        switch (commandIds[selectedRow]) {
                            case 0: {
                                // Name entry hands the display to a NameEntryBox with prompt
                                // str(205).
                                NameEntryBox nameBox = new NameEntryBox(this, str(205), "", 10, 0);
                                Display.getDisplay(midlet).setCurrent(nameBox);
                                break;
                            }

                            case 1:
                                // presetIndex switches between 0 and 1. It picks the starting
                                // preset row in loadProgress.
                                presetIndex++;
                                if (presetIndex > 1) {
                                    presetIndex = 0;
                                }
                                setListItem(selectedRow, str(207 + presetIndex));
                                break;

                            default:
                                break;
                        }
                    }
                    if (softRight) {
                        resetKeys();
                        transitionPending = true;
                        setScreen(11);
                    } else if (softLeft) {
                        resetKeys();
                        transitionPending = true;
                        pendingExit = false;
                        selectedRow = 0;
                        loadProgress();
                        saveProgress();
                        saveRecords();
                        mapScreen.release();
                        mapScreen = new ShopMenu(this);
                        setScreen(lastPlayScreen);
                    }
                } else if (state == 32) {
                    // challengeState: 0 is the list, 1 the first-time info, 2 ready to start, 3
                    // the repeat info, and 4 blocked by a lock or a wait. States 2 and 4 only take
                    // input in the else branch.
                    if (challengeState != 2 && challengeState != 4) {
                        // In the list, the middle key zone -13 acts as back.
                        if (challengeState == 0) {
                            if (!pointerDown && wasTouchDown && touchZones.hitTest(pointerX, pointerY) == -13) {
                                backKey = true;
                            }
                            updateList(0);
                        } else {
                            messagePanel.update();
                        }
                        // Select runs from the list or from an info page, and the checks are
                        // recomputed each time.
                        if (selectKey || softLeft) {
                            resetKeys();
                            // values[43 + row] holds the current level of that row, with -1
                            // meaning not started.
                            challengeLevel = values[43 + selectedRow];
                            playMode = commandIds[selectedRow];
                            boolean locked = false;
                            boolean waiting = false;
                            // Challenge 2 unlocks in groups of three levels: every seenEvents
                            // entry of the level's group must be set. Example: level 4 is group 1,
                            // which needs entries 3, 4 and 5; a level of -1 counts as 0.
                            if (playMode == 2) {
                                int group = (challengeLevel < 0 ? 0 : challengeLevel) / 3;
                                for (int n = group * 3; n <= 2 + group * 3; n++) {
                                    if (!seenEvents[n]) {
                                        locked = true;
                                        break;
                                    }
                                }
                                waiting = firstChallengeRest > 0;
                            } else if (playMode == 3) {
                                // Challenge 3 needs events 4 and 2. Challenge 4 needs event 5 plus
                                // a hasKind check on the map controller, chosen by the level's
                                // thirdChallengeFlags entry.
                                locked = !(seenEvents[4] && seenEvents[2]);
                                waiting = secondChallengeRest > 0;
                            } else if (playMode == 4) {
                                locked = !(seenEvents[5] && mapScreen.hasKind(ActorBrain.thirdChallengeFlags[challengeLevel < 0 ? 0 : challengeLevel] ? 20 : 0, 0));
                                waiting = thirdChallengeRest > 0;
                            }
                            // Bit n of slot 60 records that row n's first-time info was shown.
                            boolean infoSeen = (values[60] & 1 << selectedRow) != 0;
                            // Checks run in this order: lock, cool-down, first-time info, start.
                            // The first two show a message and leave only the right key.
                            if (locked) {
                                String text = (str(84 + selectedRow) + "\\N\\N") + str(92 + selectedRow);
                                int top = contentY + smallLineHeight;
                                messagePanel.setup(text, padding, top, screenWidth - (padding << 1), screenHeight - top - bottomBarHeight, 8, 0, 1, 0);
                                challengeState = 4;
                                setSoftLabels(-1, 5, -1, false);
                            } else if (waiting) {
                                String text = (str(84 + selectedRow) + "\\N\\N") + str(91);
                                int top = contentY + smallLineHeight;
                                messagePanel.setup(text, padding, top, screenWidth - (padding << 1), screenHeight - top - bottomBarHeight, 8, 0, 1, 0);
                                challengeState = 4;
                                setSoftLabels(-1, 5, -1, false);
                            } else if (challengeState == 0 && !infoSeen) {
                                String text = (str(84 + selectedRow) + "\\N\\N") + str(98 + selectedRow);
                                int top = contentY + smallLineHeight;
                                messagePanel.setup(text, padding, top, screenWidth - (padding << 1), screenHeight - top - bottomBarHeight, 8, 0, 1, 0);
                                challengeState = 1;
                                values[60] = values[60] | 1 << selectedRow;
                                saveRecords();
                                setSoftLabels(3, 5, -1, false);
                            } else {
                                playPlace = 2;
                                boolean repeatInfo;
                                if (challengeState == 0) {
                                    // From the list, an unstarted challenge whose bit playMode - 2
                                    // is set in slot 61 shows text 89 first; selecting again then
                                    // reaches the start page.
                                    repeatInfo = (values[61] & 1 << playMode - 2) != 0 && challengeLevel == -1;
                                } else {
                                    repeatInfo = false;
                                }
                                String text;
                                if (repeatInfo) {
                                    text = (str(84 + selectedRow) + "\\N\\N") + str(89);
                                    challengeState = 3;
                                } else {
                                    // Starting stores level 0 for an unstarted row. The page shows
                                    // the level as challengeLevel + 1 and fills %1 and %2 in the
                                    // goal text from ActorBrain's tables for that level.
                                    if (challengeLevel == -1) {
                                        challengeLevel = 0;
                                        values[43 + selectedRow] = challengeLevel;
                                        saveRecords();
                                    }
                                    String header = str(84 + selectedRow) + "\\N" + str(90) + " " + (challengeLevel + 1) + "\\N\\N";
                                    String goal = str(95 + selectedRow);
                                    if (playMode == 2) {
                                        goal = replaceOnce(goal, "%1", "" + ActorBrain.firstChallengeGoals[challengeLevel]);
                                    } else if (playMode == 3) {
                                        goal = replaceOnce(goal, "%1", "" + ActorBrain.secondChallengeGoals[challengeLevel]);
                                    } else if (playMode == 4) {
                                        goal = replaceOnce(replaceOnce(goal, "%1", "" + ActorBrain.thirdChallengeGoals[challengeLevel]), "%2", str(ActorBrain.thirdChallengeFlags[challengeLevel] ? 102 : 101));
                                    }
                                    text = header + goal;
                                    challengeState = 2;
                                }
                                int top = contentY + smallLineHeight;
                                messagePanel.setup(text, padding, top, screenWidth - (padding << 1), screenHeight - top - bottomBarHeight, 8, 0, 1, 0);
                                setSoftLabels(3, 5, -1, false);
                            }
                        }
                        // Right key: the pause menu from the list, back to the list from a detail
                        // page.
                        if (softRight) {
                            resetKeys();
                            if (challengeState == 0) {
                                openPauseMenu();
                            } else {
                                challengeState = 0;
                                setSoftLabels(3, 20, -1, false);
                            }
                        }
                        // Back returns to the hub with cell 3 preselected.
                        if (challengeState == 0 && backKey) {
                            resetKeys();
                            selectedRow = 3;
                            pendingExit = false;
                            transitionPending = true;
                            setScreen(35);
                        }
                    } else {
                        messagePanel.update();
                        // Only the start page (2) accepts select; the blocked page (4) waits for
                        // the right key.
                        if (challengeState == 2 && (selectKey || softLeft)) {
                            transitionPending = true;
                            setScreen(39);
                        }
                        if (softRight) {
                            resetKeys();
                            challengeState = 0;
                            setSoftLabels(3, 20, -1, false);
                        }
                    }
                } else if (state == 16) {
                    updateList(0);
                    if (softRight) {
                        transitionPending = true;
                        commandIndex = 16;
                        setScreen(10);
                    }
                    if (softLeft || selectKey) {
                        selectRepeat = false;
                        selectKey = false;
                        softLeft = false;
                        switch (commandIds[selectedRow]) {
                            case 7:
                                transitionPending = true;
                                setScreen(7);
                                break;

                            case 41:
                                if (!soundOn) {
                                    soundOn = true;
                                    soundAnswer = 1;
                                    updateMusic(0);
                                } else {
                                    if (soundAnswer == 1) {
                                        stopMusic();
                                        soundAnswer = 2;
                                    }
                                    soundOn = false;
                                }
                                values[3] = soundAnswer;
                                saveRecords();
                                String label = (str(10) + ": ") + (str(soundOn ? 11 : 14));
                                setListItem(selectedRow, label);
                                break;

                            default:
                                break;
                        }
                    }
                } else if (state == 18) {
                    messagePanel.update();
                    if (softRight) {
                        transitionPending = true;
                        commandIndex = state;
                        loadFonts();
                        setScreen(10);
                    }
                } else if (state == 17) {
                    if (softLeft || selectKey) {
                        resetKeys();
                        transitionPending = true;
                        setScreen(commandIds[selectedRow]);
                    }
                    updateList(0);
                    if (softRight) {
                        transitionPending = true;
                        commandIndex = state;
                        setScreen(10);
                    }
                } else if (state >= 43 && state <= 46) {
                    messagePanel.update();
                    if (softRight) {
                        transitionPending = true;
                        commandIndex = state;
                        setScreen(17);
                    }
                } else if (state == 58) {
                    messagePanel.update();
                    if (softRight || (!isBuyMode && stateTimer > 250)) {
                        transitionPending = true;
                        commandIndex = 59;
                        setScreen(isBuyMode ? 10 : 57);
                    } else if (softLeft) {
                        resetKeys();
                        if (hasBuyUrl()) {
                            setScreen(59);
                        }
                    }
                } else if (state == 57) {
                    messagePanel.update();
                    if (!demoMode || stateTimer > 50) {
                        if ((softRight && hasBuyUrl()) || stateTimer > (demoMode ? 50 : 125)) {
                            stopMusic();
                            requestExit();
                        } else if (softLeft) {
                            resetKeys();
                            if (hasBuyUrl()) {
                                setScreen(59);
                            }
                        }
                    }
                } else if (state == 50) {
                    if (softRight && cancelScreen != 100) {
                        if (cancelReloads) {
                            transitionPending = true;
                            setScreen(cancelScreen);
                            return;
                        }
                        softRight = false;
                        setSoftLabels(leftLabelId, rightLabelId, centerLabelId, showBarSaved);
                        state = cancelScreen;
                    } else if (softLeft && okScreen != 100) {
                        transitionPending = true;
                        setScreen(okScreen);
                    }
                }
            }
            // frameCount only advances on this path, that is, when no overlay blocked the screen.
            wasTouchDown = pointerDown;
            prevTouchX = pointerX;
            prevTouchY = pointerY;
            frameCount++;
            return;
        }
        wasTouchDown = pointerDown;
        prevTouchX = pointerX;
        prevTouchY = pointerY;
    }

    /**
     * drawScreen with the title image shown.
     */
    public final void paintSmall(Graphics g, String title) {
        drawScreen(g, title, true);
    }

    /**
     * Paints the common backdrop: fill, the background tiled across, the title image centred one
     * small line from the top, then the title in big style 4 just above contentY. The title moves
     * down by the title image's height when that image is shown. An empty title stops after the
     * images.
     */
    public final void drawScreen(Graphics g, String title, boolean withTitleImage) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            int x = 0;
            int tileWidth = backgroundImage.getWidth();
            do {
                g.drawImage(backgroundImage, x, 0, 20);
            } while ((x += tileWidth) < screenWidth);
        }
        if (withTitleImage && titleImage != null) {
            g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, smallLineHeight, 20);
        }
        if (title == "") return;
        int titleY = contentY - bigLineHeight - 1;
        if (withTitleImage && titleImage != null) {
            titleY += smallLineHeight + titleImage.getHeight();
        }
        drawText(g, title, (screenWidth - textWidth(title, 1, true)) >> 1, titleY, 1, 4, 0, 0);
    }

    /**
     * This tiles cell (column, row) of a sheet of cellWidth by cellHeight cells from x up to endX.
     * The last tile is clipped to whatever width is left.
     */
    public static final void tileHorizontal(Graphics g, Image image, int x, int y, int cellWidth, int cellHeight, int endX, int column, int row) {
        // Full cells are drawn while one more fits before endX, and the final tile is clipped to
        // endX - x. Example: 10-wide cells from 0 to 25 are drawn at 0 and 10, then a 5-pixel
        // piece at 20.
        for (; x + cellWidth < endX; x += cellWidth) {
            g.setClip(x, y, cellWidth, cellHeight);
            g.drawImage(image, x - cellWidth * column, y - cellHeight * row, 20);
        }

        g.setClip(x, y, endX - x, cellHeight);
        g.drawImage(image, x - cellWidth * column, y - cellHeight * row, 20);
    }

    /**
     * Vertical twin of tileHorizontal, ending at endY.
     */
    public static final void tileVertical(Graphics g, Image image, int x, int y, int cellWidth, int cellHeight, int endY, int column, int row) {
        for (; y + cellHeight < endY; y += cellHeight) {
            g.setClip(x, y, cellWidth, cellHeight);
            g.drawImage(image, x - cellWidth * column, y - cellHeight * row, 20);
        }

        g.setClip(x, y, cellWidth, endY - y);
        g.drawImage(image, x - cellWidth * column, y - cellHeight * row, 20);
    }

    /**
     * Tiles image over the rectangle inside a clip; both the horizontal and the vertical step use
     * the image width.
     */
    private static void fillTiles(Graphics g, int x, int y, int width, int height, Image image) {
        g.setClip(x, y, width, height);
        int right = width + x;
        int bottom = height + y;
        for (; y < bottom; y += image.getWidth()) {
            for (int tileX = x; tileX < right; tileX += image.getWidth()) {
                g.drawImage(image, tileX, y, 20);
            }
        }
    }

    /**
     * A bar whose clip width equals its width, so it is drawn whole.
     */
    public static final void drawRepeatRow(Graphics g, Image image, int x, int y, int width, int frame, int rows) {
        drawSpanFrame(g, image, x, y, width, width, frame, rows);
    }

    /** draws a bar of the given width, clipped to clipWidth, from row frame of a rows-row sheet */
    private static void drawSpanFrame(Graphics g, Image image, int x, int y, int width, int clipWidth, int frame, int rows) {
        // The sheet is read as a left cap (half its width), a repeating middle tile (a tenth) and
        // a right end, and frameHeight is one of its rows. A clipWidth shorter than width shortens
        // the bar, which drawStats uses to lay a partly filled meter over the empty one.
        int capWidth = image.getWidth() / 2;
        int frameHeight = image.getHeight() / rows;
        if (x + capWidth > x + clipWidth) g.setClip(x, y, clipWidth, frameHeight); else g.setClip(x, y, capWidth, frameHeight);
        g.drawImage(image, x, y - frame * frameHeight, 20);
        int middleX = x + capWidth;
        int tileWidth = image.getWidth() / 10;
        int endX;
        // The middle runs up to where the right end starts, or to clipWidth minus a tile when that
        // is shorter, but never starts before the cap ends.
        if ((endX = x + width - tileWidth - image.getWidth() / 4) > x + clipWidth - tileWidth && (endX = x + clipWidth - tileWidth) < middleX) endX = middleX;
        tileHorizontal(g, image, middleX, y, tileWidth, frameHeight, endX, 5, frame);
        // The right end is drawn only when the middle reached its full length, and it is clipped
        // when clipWidth ends inside it.
        if (endX == x + width - tileWidth - image.getWidth() / 4) {
            int endWidth = image.getWidth() / 2 - tileWidth;
            if (x + clipWidth < endX + endWidth) g.setClip(endX, y, x + clipWidth + image.getWidth() / 10 - endX, frameHeight); else g.setClip(endX, y, endWidth, frameHeight);
            g.drawImage(image, endX - image.getWidth() + endWidth, y - frame * frameHeight, 20);
        }
    }

    /** draws a nine-slice frame from a 3x3 sheet */
    public static void drawCorners(Graphics g, Image image, int x, int y, int width, int height) {
        // Corners are drawn once and the edges repeated with tileHorizontal and tileVertical. The
        // centre cell isn't drawn, so the inside keeps whatever was filled before.
        int cellWidth = image.getWidth() / 3;
        int cellHeight = image.getHeight() / 3;
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x, y, 20);
        int middleX = x + cellWidth;
        int rightX = x + width - cellWidth;
        tileHorizontal(g, image, middleX, y, cellWidth, cellHeight, rightX, 1, 0);
        g.setClip(rightX, y, cellWidth, cellHeight);
        g.drawImage(image, rightX - (cellWidth << 1), y, 20);
        int bottomY = y + height - cellHeight;
        g.setClip(x, bottomY, cellWidth, cellHeight);
        g.drawImage(image, x, bottomY - (cellHeight << 1), 20);
        tileHorizontal(g, image, x + cellWidth, bottomY, cellWidth, cellHeight, rightX, 1, 2);
        g.setClip(rightX, bottomY, cellWidth, cellHeight);
        g.drawImage(image, rightX - (cellWidth << 1), bottomY - (cellHeight << 1), 20);
        tileVertical(g, image, x, y + cellHeight, cellWidth, cellHeight, bottomY, 0, 1);
        tileVertical(g, image, rightX, y + cellHeight, cellWidth, cellHeight, bottomY, 2, 1);
    }

    /**
     * Draws the current screen, then the soft keys, and last the stats or notice overlay. Nothing
     * is drawn during a screen's first three frames, except on the play screen. render also
     * registers the touch zones that update tests on the next tick, so a screen's zones exist only
     * after it has been drawn once.
     */
    public final void render(Graphics g) {
        if (frameCount < 3 && state != 39) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // A dialog covers the whole screen except on screens 47 and 50.
        if (panelOpen && state != 47 && state != 50) {
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawCorners(g, backdropImage, 0, 0, screenWidth, screenHeight - bottomBarHeight);
            if (actionIcon != -1) {
                headerPanel.paint(g);
                int iconWidth = actionImage.getWidth() / 2;
                int iconHeight = actionImage.getHeight() / 4;
                int iconX = (screenWidth - iconWidth) >> 1;
                int iconY = headerPanel.getTextY(true) + 2 + (smallLineHeight << 1);
                g.setClip(iconX, iconY, iconWidth, iconHeight);
                // ACTIONS icons sit in two columns: icon n is at column n % 2, row n / 2, so icon
                // 5 is column 1, row 2.
                g.drawImage(actionImage, iconX - actionIcon % 2 * iconWidth, iconY - actionIcon / 2 * iconHeight, 20);
            }
            dialogPanel.paint(g);
        } else if (state == 56) {
            drawScreen(g, "", true);
            touchZones.clear();
            drawCorners(g, backdropImage, 0, 0, screenWidth, screenHeight - bottomBarHeight);
            if (selectedRow != -1) {
                int cellWidth = itemSheet.getWidth() / 3;
                int cellHeight = itemSheet.getHeight() / 5;
                int counterY = padding + (bigLineHeight << 1);
                // The counter reads position out of 15, e.g. 8/15 for item 7.
                String counter = (selectedRow + 1) + "/" + ownedItems.length;
                drawText(g, counter, (screenWidth - textWidth(counter, 1, true)) >> 1, counterY, 1, 0, 0, 0);
                int iy = counterY + ((messagePanel.getTextY(true) - bottomBarHeight - cellHeight) >> 1);
                int cellX = (screenWidth - cellWidth) >> 1;
                g.setClip(cellX, iy, cellWidth, cellHeight);
                // Item n is at column n % 3, row n / 3 of the sheet.
                g.drawImage(itemSheet, cellX - selectedRow % 3 * cellWidth, iy - selectedRow / 3 * cellHeight, 20);
                int owned = 0;
                for (int n = 0; n < ownedItems.length; n++) {
                    if (ownedItems[n]) {
                        owned++;
                    }
                }

                // Arrows appear only with more than one owned item: the left one from sheet row 0
                // and the right one from row 1, shifted one column while pressed. Their zones -1
                // and -2 match update.
                if (owned > 1) {
                    int arrowY = iy + ((cellHeight - (scrollImage.getHeight() >> 2)) >> 1);
                    int aw = scrollImage.getWidth() >> 1;
                    int ah = scrollImage.getHeight() >> 2;
                    int ax = (cellX - aw) >> 1;
                    g.setClip(ax, arrowY, aw, ah);
                    touchZones.addRegion(ax, arrowY, aw, ah, -1);
                    g.drawImage(scrollImage, ax - (leftArrowTimer > 0 ? aw : 0), arrowY, 20);
                    int rx = screenWidth - ax - aw;
                    g.setClip(rx, arrowY, aw, ah);
                    touchZones.addRegion(rx, arrowY, aw, ah, -2);
                    g.drawImage(scrollImage, rx - (rightArrowTimer > 0 ? aw : 0), arrowY - ah, 20);
                }
            }
            messagePanel.paint(g);
        } else if (state == 34) {
            drawScreen(g, "", true);
            touchZones.clear();
            int iconHeight = iconSheet.getHeight() / 3;
            int panelHeight = (backdropImage.getHeight() / 3 << 1) + iconHeight;
            int panelY = screenHeight - bottomBarHeight - panelHeight;
            drawCorners(g, backdropImage, 0, panelY, screenWidth, panelHeight);
            int arrowWidth = scrollImage.getWidth() >> 1;
            int arrowHeight = scrollImage.getHeight() >> 2;
            int inset = (backdropImage.getWidth() / 3) >> 1;
            int arrowY = panelY + ((panelHeight - arrowHeight) >> 1);
            g.setClip(inset, arrowY, arrowWidth, arrowHeight);
            touchZones.addRegion(inset, arrowY, arrowWidth, arrowHeight, -1);
            g.drawImage(scrollImage, inset - (leftArrowTimer > 0 ? arrowWidth : 0), arrowY, 20);
            int rx = screenWidth - arrowWidth - inset;
            g.setClip(rx, arrowY, arrowWidth, arrowHeight);
            touchZones.addRegion(rx, arrowY, arrowWidth, arrowHeight, -2);
            g.drawImage(scrollImage, rx - (rightArrowTimer > 0 ? arrowWidth : 0), arrowY - arrowHeight, 20);
            int iconsLeft = inset + arrowWidth;
            int cellWidth = iconSheet.getWidth() / 3;
            int cellH = iconSheet.getHeight() / 3;
            int cellY = screenHeight - bottomBarHeight - panelHeight + ((panelHeight - cellH) >> 1);
            int gap = (screenWidth - (iconsLeft << 1) - cellWidth * 3) / 4;
            int cellX = iconsLeft + gap;
            int first = selectedRow / 3 * 3;
            for (int n = first; n < first + 3; n++) {
                g.setClip(cellX, cellY, cellWidth, cellH);
                touchZones.addRegion(cellX, cellY, cellWidth, cellH, n);
                // the selected icon blinks
                if (n != selectedRow || (stateTimer & 7) >= 4) {
                    g.drawImage(iconSheet, cellX - cellWidth * (n % 3), cellY - cellH * (n / 3), 20);
                }
                cellX += gap + cellWidth;
            }

        } else if (state == 35) {
            drawScreen(g, "", true);
            touchZones.clear();
            int arrowWidth = scrollImage.getWidth() >> 1;
            int arrowHeight = scrollImage.getHeight() >> 2;
            int headerH = bannerImage.getHeight() >> 1;
            int arrowY = (headerH - arrowHeight) >> 1;
            g.setClip(2, arrowY, arrowWidth, arrowHeight);
            touchZones.addRegion(2, arrowY, arrowWidth, arrowHeight, -1);
            g.drawImage(scrollImage, 2 - (leftArrowTimer > 0 ? arrowWidth : 0), arrowY, 20);
            int rightArrowX = screenWidth - arrowWidth - 2;
            g.setClip(rightArrowX, arrowY, arrowWidth, arrowHeight);
            touchZones.addRegion(rightArrowX, arrowY, arrowWidth, arrowHeight, -2);
            g.drawImage(scrollImage, rightArrowX - (rightArrowTimer > 0 ? arrowWidth : 0), arrowY - arrowHeight, 20);
            int titleRight = screenWidth - 2 - arrowWidth;
            int titleLeft = arrowWidth + 2;
            int capWidth = bannerImage.getWidth() / 3;
            int bannerHeight = bannerImage.getHeight() >> 1;
            g.setClip(titleLeft, 0, capWidth, bannerHeight);
            g.drawImage(bannerImage, titleLeft, 0, 20);
            int rightCapX = titleRight - capWidth;
            int middleX = titleLeft + capWidth;
            tileHorizontal(g, bannerImage, middleX, 0, capWidth, bannerHeight, rightCapX, 1, 0);
            g.setClip(rightCapX, 0, capWidth, bannerHeight);
            g.drawImage(bannerImage, rightCapX - (capWidth << 1), 0, 20);
            tileHorizontal(g, bannerImage, middleX, 0, capWidth, bannerHeight, rightCapX, 1, 0);
            String placeName = str(59 + selectedRow);
            // The place name is str(59 + cell).
            drawText(g, placeName, (screenWidth - textWidth(placeName, 0, false)) >> 1, (bannerHeight - smallLineHeight) >> 1, 0, 8, 0, 0);
            int panelY = bannerHeight + 2;
            int panelWidth = screenWidth - 4;
            int panelHeight = screenHeight - softKeyImage.getHeight() / 5 - 2 - panelY;
            drawCorners(g, backdropImage, 0, panelY, panelWidth, panelHeight);
            int areaX = ((backdropImage.getWidth() / 3) >> 1) + 2;
            int areaY = panelY + (((backdropImage.getHeight() / 3) >> 1) + 2);
            int areaWidth = panelWidth - (areaX << 1);
            int areaHeight = panelHeight - (backdropImage.getHeight() / 3 + 4);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(15000284);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            // Example: an area 200 wide gives half cells (200 - 26) / 2 = 87 wide, and 160 high
            // gives cells (160 - 52) / 3 = 36 high.
            int halfW = (areaWidth - 26) >> 1;
            int cellW = halfW;
            int cellH = (areaHeight - 52) / 3;
            int iconW = meterImage.getWidth() / 6;
            int iconH = meterImage.getHeight();
            // Cells 0 to 3 fill two columns of two rows. Cell 4's frame spans the whole last row,
            // and cell 5 sits on its right half without its own frame; both keep half-width zones
            // and icons.
            for (int cell = 0; cell < 6; cell++) {
                int cellX = areaX + ((cell & 1) == 1 ? cellW + 26 : 0);
                int cellY = areaY + (cell >> 1) * (cellH + 26);
                if (cell >= 4) cellW = areaWidth;
                if (cell <= 4) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(cellX, cellY, cellW, cellH);
                    drawCorners(g, frameImage, cellX, cellY, cellW, cellH);
                }
                int iconY = cellY + ((cellH - iconH) >> 1);
                int iconX;
                if (cell < 4) {
                    iconX = cellX + ((cellW - iconW) >> 1);
                } else {
                    cellW = halfW;
                    iconX = cellX + ((cellW - iconW) >> 1);
                }
                touchZones.addRegion(cellX, cellY, cellW, cellH, cell);
                // The selected cell gets the pressed frame while confirming or while the pointer
                // holds it.
                if (cell == selectedRow) {
                    boolean pressed = confirmTimer > 0;
                    if (!pressed) {
                        pressed = pointerDown && touchZones.hitTest(pointerX, pointerY) == cell;
                    }
                    drawCorners(g, pressed ? selectImageAlt : selectImage, cellX + 2, cellY + 2, cellW - 4, cellH - 4);
                }
                g.setClip(iconX, iconY, iconW, iconH);
                g.drawImage(meterImage, iconX - cell * iconW, iconY, 20);
                // highlight cells that a pending tutorial step points to
                boolean alert = false;
                // The checker lands on cells that the matching gate in update refuses. With flag
                // 12 set and 14 clear, every cell but 4 is covered; with flag 9 set and 10 clear,
                // every cell but 0; and without flag 37, cell 3.
                if (cell == 0) {
                    if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                        alert = true;
                    }
                    if (tutorialsOn && flagsSet[24] && !flagsSet[25]) {
                        alert = true;
                    }
                    if (flagsSet[18] && !flagsSet[19] && tutorialsOn) {
                        alert = true;
                    }
                } else if (cell == 1) {
                    if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                        alert = true;
                    }
                    if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                        alert = true;
                    }
                } else if (cell == 2) {
                    if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                        alert = true;
                    }
                    if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                        alert = true;
                    }
                } else if (cell == 3) {
                    if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                        alert = true;
                    }
                    if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                        alert = true;
                    }
                    if (tutorialsOn && flagsSet[24] && !flagsSet[25]) {
                        alert = true;
                    }
                    if (flagsSet[18] && !flagsSet[19] && tutorialsOn) {
                        alert = true;
                    }
                    if (tutorialsOn && !flagsSet[37]) {
                        alert = true;
                    }
                } else if (cell == 4) {
                    if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                        alert = true;
                    }
                    if (tutorialsOn && flagsSet[24] && !flagsSet[25]) {
                        alert = true;
                    }
                    if (flagsSet[18] && !flagsSet[19] && tutorialsOn) {
                        alert = true;
                    }
                } else if (cell == 5) {
                    if (!flagsSet[14] && flagsSet[12] && tutorialsOn) {
                        alert = true;
                    }
                    if (!flagsSet[10] && flagsSet[9] && tutorialsOn) {
                        alert = true;
                    }
                    if (tutorialsOn && flagsSet[24] && !flagsSet[25]) {
                        alert = true;
                    }
                    if (flagsSet[18] && !flagsSet[19] && tutorialsOn) {
                        alert = true;
                    }
                }
                if (alert) {
                    fillTiles(g, iconX, iconY, iconW, iconH, checkerImage);
                }
            }

            // dashed road markings between the cells
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            for (int side = 0; side < 2; side++) {
                int lx = areaX + halfW + (side == 0 ? -9 : 26);
                int dashX = side == 0 ? areaX : lx + 9;
                for (int row = 0; row < 2; row++) {
                    int rowY = areaY + cellH + row * (cellH + 26);
                    int dashY = rowY + 12;
                    int dashes = (halfW - 9) / 10;
                    for (int d = 0; d < dashes; d++) {
                        g.fillRect(dashX + 5 + d * 10, dashY, 5, 2);
                    }
                    for (int d = 0; d < 6; d++) {
                        g.fillRect(lx, rowY + 2 + (d << 2), 9, 2);
                    }
                }
            }
            int vDashes = (cellH - 9) / 10;
            int vx = areaX + halfW + 12;
            for (int d = 0; d < vDashes; d++) {
                g.fillRect(vx, areaY + 5 + d * 10, 2, 5);
            }
            int vDashes2 = (cellH - 18) / 10;
            int vy = areaY + cellH + 26 + 9;
            for (int d = 0; d < vDashes2; d++) {
                g.fillRect(vx, vy + 5 + d * 10, 2, 5);
            }
            for (int row = 0; row < 3; row++) {
                int hx = areaX + halfW;
                int hy = areaY + cellH + (row == 0 ? -9 : 26 + (row == 1 ? 0 : cellH - 9));
                for (int d = 0; d < 6; d++) {
                    g.fillRect(hx + 2 + (d << 2), hy, 2, 9);
                }
            }
            // Hub soft keys: the left zone -11 is drawn from sheet row 2 and the right zone -12
            // from row 4, each shifted a column while held.
            int keyW = softKeyImage.getWidth() >> 1;
            int keyH = softKeyImage.getHeight() / 5;
            int keyY = screenHeight - keyH;
            g.setClip(0, keyY, keyW, keyH);
            touchZones.addRegion(0, keyY, keyW, keyH, -11);
            int pressL = 0;
            if (pointerDown && touchZones.hitTest(pointerX, pointerY) == -11) {
                pressL = keyW;
            }
            g.drawImage(softKeyImage, 0 - pressL, keyY - (keyH << 1), 20);
            int rkx = screenWidth - keyW;
            g.setClip(rkx, keyY, keyW, keyH);
            touchZones.addRegion(rkx, keyY, keyW, keyH, -12);
            int pressR = 0;
            if (pointerDown && touchZones.hitTest(pointerX, pointerY) == -12) {
                pressR = keyW;
            }
            g.drawImage(softKeyImage, rkx - pressR, keyY - (keyH << 2), 20);
            if (logoImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, (keyW << 1) + ((screenWidth - keyW * 3 - logoImage.getWidth()) >> 1),
                        keyY + ((screenHeight - keyY - logoImage.getHeight()) >> 1), 20);
            }
        } else if (state == 24) {
            mapScreen.drawScreen(g);
        } else if (state == 22) {
            shopScreen.paint(g);
        } else if (state == 39) {
            playEngine.paint(g);
        } else if (state == 47) {
            drawScreen(g, str(6), true);
            drawList(g, 0);
        } else if (state == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int step = loadStep + 1;
            if (step > 12) {
                step = 12;
            }
            int w = backgroundImage.getWidth() * step / 12;
            int splashX = (screenWidth - backgroundImage.getWidth()) >> 1;
            g.setClip(splashX, 0, w, screenHeight);
            g.drawImage(backgroundImage, splashX, (screenHeight - backgroundImage.getHeight()) >> 1, 20);
        } else if (state == 7) {
            // The title is the highlighted language's second label, labels[4 * id + 1].
            String title = labels[(commandIds[selectedRow] << 2) + 1];
            drawScreen(g, title, true);
            drawList(g, 0);
        } else if (state == 4 || state == 5 || state == 6) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1, 20);
        } else if (state == 41) {
            drawScreen(g, "", false);
            drawList(g, 0);
            messagePanel.paint(g);
        } else if (state == 42) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
        } else if (state == 10 || state == 11) {
            drawScreen(g, "", true);
            drawList(g, 0);
            // Demo mode adds text 249 in the bottom bar.
            if (state == 10 && demoMode) {
                drawText(g, str(249), (screenWidth - textWidth(str(249), 1, true)) >> 1, screenHeight - bottomBarHeight + ((bottomBarHeight - bigLineHeight) >> 1), 1, 0, 0, 0);
            }
        } else if (state == 12) {
            drawScreen(g, str(204), true);
            String captions[] = new String[2];
            captions[0] = str(206);
            captions[1] = str(213);
            // Each visible row gets its caption, str(206) or str(213), one small line above it.
            for (int r = 0; r < visibleRows; r++) {
                int captionY = listTop + r * rowHeight - smallLineHeight;
                int row = firstRow + r;
                drawText(g, captions[row], (screenWidth - textWidth(captions[row], 0, false)) >> 1, captionY, 0, 8, 0, 0);
            }

            drawList(g, smallLineHeight);
        } else if (state == 32) {
            drawScreen(g, str(87), false);
            // Challenge detail pages draw their text in a frame. The list view adds the middle
            // key, zone -13 from sheet row 3, used as back.
            if (challengeState != 0) {
                int panelY = contentY + smallLineHeight;
                drawCorners(g, backdropImage, 0, panelY, screenWidth, screenHeight - panelY - bottomBarHeight);
                messagePanel.paint(g);
            } else {
                drawList(g, 0);
                int keyW = softKeyImage.getWidth() >> 1;
                int keyH = softKeyImage.getHeight() / 5;
                int keyY = screenHeight - keyH;
                int keyX = keyW;
                g.setClip(keyX, keyY, keyW, keyH);
                touchZones.addRegion(keyX, keyY, keyW, keyH, -13);
                int press = 0;
                if (pointerDown && touchZones.hitTest(pointerX, pointerY) == -13) {
                    press = keyW;
                }
                g.drawImage(softKeyImage, keyX - press, keyY - keyH * 3, 20);
                drawText(g, "0", keyX + ((keyW * 3) >> 2), keyY + ((keyH * 3) >> 2) - 2, 0, 8, 0, 0);
            }
        } else if (state == 18) {
            drawScreen(g, str(16), true);
            messagePanel.paint(g);
        } else if (state == 17) {
            drawScreen(g, str(15), true);
            drawList(g, 0);
        } else if (state >= 43 && state <= 46) {
            drawScreen(g, str(15), true);
            messagePanel.paint(g);
        } else if (state == 57) {
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, (messagePanel.getTextY(true) - titleImage.getHeight()) >> 1, 20);
            messagePanel.paint(g);
        } else if (state == 50 || state == 58) {
            drawScreen(g, "", true);
            messagePanel.paint(g);
        } else if (state == 16) {
            drawScreen(g, str(9), true);
            drawList(g, 0);
        } else if (state == 51) {
            // The transition screen only sets a clip over the bottom bar, so just the soft key
            // drawing below paints.
            g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }
        // Soft keys: known labels are drawn as key images instead of text: str(3) or str(1) on the
        // left from sheet row 2, and on the right str(5) or str(2) from row 0 and str(20) from row
        // 4. Other labels are drawn as big text, the right one right-aligned.
        if (hasSoftLabels) {
            if (showBar) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(barColor);
                // The bar starts 16 pixels from the bottom and is bottomBarHeight tall.
                g.fillRect(0, screenHeight - 16, screenWidth, bottomBarHeight);
                g.setColor(textColor);
            }
            int labelY = screenHeight - bigLineHeight - 4;
            int labelInset = 4;
            if (leftSoftLabel != "") {
                int leftFrame = -1;
                if (leftSoftLabel.equals(str(3)) || leftSoftLabel.equals(str(1))) {
                    leftFrame = 2;
                }
                if (leftFrame != -1) {
                    int keyW = softKeyImage.getWidth() >> 1;
                    int keyH = softKeyImage.getHeight() / 5;
                    labelInset = 0;
                    labelY = screenHeight - keyH;
                    g.setClip(0, labelY, keyW, keyH);
                    touchZones.addRegion(0, labelY, keyW, keyH, -11);
                    int press = 0;
                    if (pointerDown && touchZones.hitTest(pointerX, pointerY) == -11) {
                        press = keyW;
                    }
                    g.drawImage(softKeyImage, 0 - press, labelY - (keyH << 1), 20);
                } else {
                    drawText(g, leftSoftLabel, 4, labelY, 1, 0, 0, 0);
                }
            }
            if (rightSoftLabel != "") {
                int rightFrame = -1;
                if (rightSoftLabel.equals(str(5)) || rightSoftLabel.equals(str(2))) {
                    rightFrame = 0;
                }
                if (rightSoftLabel.equals(str(20))) {
                    rightFrame = 4;
                }
                if (rightFrame != -1) {
                    int keyW = softKeyImage.getWidth() >> 1;
                    int keyH = softKeyImage.getHeight() / 5;
                    int kx = screenWidth - keyW;
                    int ky = screenHeight - keyH;
                    g.setClip(kx, ky, keyW, keyH);
                    touchZones.addRegion(kx, ky, keyW, keyH, -12);
                    int press = 0;
                    if (pointerDown && touchZones.hitTest(pointerX, pointerY) == -12) {
                        press = keyW;
                    }
                    g.drawImage(softKeyImage, kx - press, ky - keyH * rightFrame, 20);
                } else {
                    // Align 2 with alignWidth = screenWidth - width puts the label's right edge at
                    // the screen edge, less labelInset.
                    drawText(g, rightSoftLabel, -labelInset, labelY, 1, 0, 2, screenWidth - textWidth(rightSoftLabel, 1, true));
                }
            }
            if (centerLabel != "") {
                int centerY = screenHeight - 16 + ((16 - smallLineHeight) >> 1);
                drawText(g, centerLabel, (screenWidth - textWidth(centerLabel, 0, false)) >> 1, centerY, 0, 8, 0, 0);
            }
        }
        // Overlays are drawn last so they cover everything.
        drawStats(g);
    }

    public final void setHintShown(int bonus, boolean again) {
        // A bonus's hint is shown in full once and marks the bonus unlocked. again shows it again
        // without the intro text. An open panel suppresses it.
        if (unlockedFlags[bonus] && !again) return;
        if (panelOpen) return;
        if (!again) {
            unlockedFlags[bonus] = true;
            if (bonus == 0) {
                noticeId = 248;
            } else {
                noticeId = 246;
            }
        }
        // Each bonus has three tip strings starting at str(183 + 3 * bonus), joined with commas
        // and ended with a period; e.g. bonus 1 uses str(186) to str(188).
        String tipText = "";
        if (bonus == 0) {
            for (int n = 0; n < 3; n++) {
                tipText += str(183 + n) + (n == 2 ? "." : ", ");
            }
        } else if (bonus == 1) {
            for (int n = 0; n < 3; n++) {
                tipText += str(186 + n) + (n == 2 ? "." : ", ");
            }
        } else if (bonus == 2) {
            for (int n = 0; n < 3; n++) {
                tipText += str(189 + n) + (n == 2 ? "." : ", ");
            }
        }
        // The full message puts intro str(181) before the bonus name str(178 + bonus). Both forms
        // go on with str(182), the tips, a blank line and str(192).
        if (!again) {
            showMessage(str(181) + str(178 + bonus) + str(182) + tipText + "\\N\\N" + str(192));
        } else {
            showMessage(str(178 + bonus) + str(182) + tipText + "\\N\\N" + str(192));
        }
    }

    /** lays out a button list; the font, alignment and layout arguments are fixed inside */
    private void setupList(int x, int top, int width, int height, String[] labels, int rowGap, int font, int style, int selectedStyle, int align, int initialSelected, int layout) {
        // Half the button sheet's width is the button's left cap, kept outside the text area, and
        // half a cap more is kept on the right.
        int capWidth = buttonImage.getWidth() / 2;
        listX = x + capWidth;
        listY = top;
        listWidth = width - capWidth - capWidth / 2;
        listHeight = height;
        letterSpacing = 1;
        rowStyle = 0;
        selectedRowStyle = 4;
        this.rowGap = rowGap;
        rowLabels = labels;
        alignMode = 1;
        rowTextX = null;
        rowTextWidths = null;
        listLayoutMode = 1;
        if (listLayoutMode == 0) {
            listX += textWidth("< ", letterSpacing, rowStyle <= 4);
            listWidth = listWidth - textWidth("< ", letterSpacing, rowStyle <= 4) - textWidth(" >", letterSpacing, rowStyle <= 4);
        }
        arrowPadding = bigLineHeight;
        // Each row is one third of the button sheet plus rowGap.
        rowHeight = buttonImage.getHeight() / 3 + this.rowGap;
        scrollIdle = 0;
        scrollSpeed = scrollSpeedStart;
        scrollOffset = 0;
        scrollWait = 0;
        selectedRow = initialSelected;
        visibleRows = 0;
        firstRow = 0;
        rowTextX = new int[rowLabels.length];
        rowTextWidths = new int[rowLabels.length];
        // Rows that fit after reserving arrow space above and below, at most all rows; when every
        // row fits without the arrows, all are shown. Example: height 200, arrowPadding 12 and
        // rows 40 high give (200 - 24) / 40 = 4, but with 5 labels and 200 / 40 = 5, all five
        // show.
        visibleRows = listHeight - (arrowPadding << 1);
        visibleRows /= rowHeight;
        visibleRows = visibleRows >= rowLabels.length ? rowLabels.length : visibleRows;
        if (visibleRows + 1 == rowLabels.length && listHeight / rowHeight == rowLabels.length) {
            visibleRows = rowLabels.length;
        }
        // The visible rows are centred in the list height.
        listTop = listY + ((listHeight - visibleRows * rowHeight + this.rowGap) >> 1);
        if (listLayoutMode == 0) {
            listTop = listY + ((listHeight - rowHeight) >> 1);
        }
        for (int row = 0; row < rowLabels.length; row++) {
            String label = rowLabels[row];
            int ellipsisWidth = textWidth("...", letterSpacing, rowStyle <= 4);
            rowTextWidths[row] = textWidth(label, letterSpacing, true);
            // Labels that are too wide are cut to fit with "...", and that shortened width is what
            // gets centred; rowTextWidths keeps the full width.
            if (rowTextWidths[row] >= listWidth) {
                label = clipText(label, 0, letterSpacing, rowStyle, listWidth - ellipsisWidth) + "...";
            }
            if (alignMode == 1) {
                rowTextX[row] = listX + ((listWidth - textWidth(label, letterSpacing, true)) >> 1);
            } else if (alignMode == 2) {
                rowTextX[row] = listX + listWidth - textWidth(label, letterSpacing, true);
            } else {
                rowTextX[row] = listX;
            }
        }
        // An out-of-range start row falls back to 0, and firstRow moves so the start row is
        // visible without running past the end.
        if (selectedRow >= rowLabels.length) {
            selectedRow = 0;
        }
        if (selectedRow >= visibleRows) {
            firstRow = selectedRow;
            if (firstRow + visibleRows >= rowLabels.length) {
                firstRow = rowLabels.length - visibleRows;
            }
        }
    }

    /**
     * Replaces one row's label and recomputes its width and x the same way setupList does.
     */
    public final void setListItem(int row, String label) {
        if (row > rowLabels.length) {
            return;
        }
        rowLabels[row] = label;
        int ellipsisWidth = textWidth("...", letterSpacing, rowStyle <= 4);
        rowTextWidths[row] = textWidth(label, letterSpacing, rowStyle < 8);
        if (rowTextWidths[row] >= listWidth) {
            label = clipText(label, 0, letterSpacing, rowStyle, listWidth - ellipsisWidth) + "...";
        }
        if (alignMode == 1) {
            rowTextX[row] = listX + ((listWidth - textWidth(label, letterSpacing, rowStyle < 8)) >> 1);
            return;
        }
        if (alignMode == 2) {
            rowTextX[row] = listX + listWidth - textWidth(label, letterSpacing, rowStyle < 8);
            return;
        }
        rowTextX[row] = listX;
    }

    /**
     * Moves the selection from keys and touch, then scrolls a selected label that is wider than
     * the list. offset shifts the touch areas of the scroll glyphs, matching the offset drawList
     * gets.
     */
    private void updateList(int offset) {
        // Layout 0: left and right step through the rows and wrap around.
        if (listLayoutMode == 0) {
            if (!leftKey && !leftRepeat) {
                if (rightKey || rightRepeat) {
                    rightKey = false;
                    rightRepeat = false;
                    selectedRow++;
                    scrollWait = 0;
                    scrollOffset = 0;
                    scrollSpeed = scrollSpeedStart;
                    if (selectedRow >= rowLabels.length) {
                        selectedRow = 0;
                    }
                }
            } else {
                leftKey = false;
                leftRepeat = false;
                selectedRow--;
                scrollWait = 0;
                scrollOffset = 0;
                scrollSpeed = scrollSpeedStart;
                if (selectedRow < 0) {
                    selectedRow = rowLabels.length - 1;
                }
            }
        } else {
            // Holding the pointer over a row selects it. Releasing over the centre strip above or
            // below the rows scrolls, and releasing over the rows chooses the selected row.
            if (pointerDown && pointerX >= listX && pointerX < listX + listWidth) {
                if (pointerY >= listTop && pointerY < listTop + visibleRows * rowHeight) {
                    selectedRow = firstRow + (pointerY - listTop) / rowHeight;
                }
            } else if (wasTouchDown && !pointerDown) {
                if (pointerX >= listX + (listWidth >> 1) - arrowPadding && pointerX < listX + (listWidth >> 1) + arrowPadding) {
                    if (firstRow > 0 && pointerY >= listTop - arrowPadding - offset && pointerY < listTop - offset) {
                        upKey = true;
                    }
                    if (firstRow + visibleRows < rowLabels.length && pointerY >= listTop + visibleRows * rowHeight - rowGap + offset && pointerY < listTop + visibleRows * rowHeight - rowGap + arrowPadding + offset) {
                        downKey = true;
                    }
                }
                if (pointerX >= listX && pointerX < listX + listWidth && pointerY >= listTop && pointerY < listTop + visibleRows * rowHeight) {
                    selectKey = true;
                }
            }
            // Down moves one row, scrolls the window when passing its bottom, and wraps to the top
            // after the last row. Up mirrors it, wrapping to the last row with the window at the
            // end.
            if (!upKey && !upRepeat) {
                if (downKey || downRepeat) {
                    downKey = false;
                    downRepeat = false;
                    selectedRow++;
                    scrollWait = 0;
                    scrollOffset = 0;
                    scrollSpeed = scrollSpeedStart;
                    if (selectedRow - firstRow >= visibleRows) {
                        firstRow++;
                    }
                    if (selectedRow >= rowLabels.length) {
                        selectedRow = 0;
                        firstRow = 0;
                    }
                    if (selectedRow >= firstRow + visibleRows) {
                        selectedRow = firstRow + visibleRows - 1;
                    }
                }
            } else {
                upKey = false;
                upRepeat = false;
                selectedRow--;
                scrollWait = 0;
                scrollOffset = 0;
                scrollSpeed = scrollSpeedStart;
                if (selectedRow < firstRow) {
                    firstRow--;
                }
                if (selectedRow < 0) {
                    selectedRow = rowLabels.length - 1;
                    firstRow = rowLabels.length - visibleRows;
                }
                if (selectedRow < firstRow) {
                    selectedRow = firstRow;
                }
            }
        }
        // scroll an over-long selected label back and forth after a delay
        if (rowTextWidths[selectedRow] > listWidth && scrollWait++ > scrollDelay) {
            // Example: a 130-pixel label in a 100-pixel list moves 2 pixels per tick until it
            // passes -30, reverses, rests scrollDelay ticks, then moves back until it passes 0.
            scrollOffset -= scrollSpeed;
            if ((scrollSpeed > 0 && scrollOffset < -(rowTextWidths[selectedRow] - listWidth)) || (scrollSpeed < 0 && scrollOffset > 0)) {
                scrollSpeed = -scrollSpeed;
                scrollWait = 0;
            }
        }
    }

    /**
     * Draws the rows laid out by setupList. In the button layout each visible row is a button bar,
     * and the selected long label shows its scrolled window while the others end in "...".
     * Blinking '{' and '}' glyphs mark hidden rows above and below.
     */
    private void drawList(Graphics g, int offset) {
        if (listLayoutMode == 0) {
            String label = rowLabels[selectedRow];
            int clipX = 0;
            int y = listTop;
            if (rowTextWidths[selectedRow] > listWidth) {
                clipX = clipOffset(label, scrollOffset, letterSpacing, rowStyle);
                label = clipText(rowLabels[selectedRow], scrollOffset, letterSpacing, rowStyle, listWidth);
            }
            drawText(g, label, rowTextX[selectedRow] + clipX, y, letterSpacing, selectedRowStyle, 0, 0);
            if ((stateTimer & 7) > 3 && selectedRow != 0) {
                drawText(g, "<", listX - textWidth("< ", letterSpacing, rowStyle <= 4), listTop, 0, rowStyle, 0, 0);
            }
            if ((stateTimer & 7) > 3 && rowLabels.length - 1 > selectedRow) {
                drawText(g, ">", listX + listWidth + textWidth(" ", letterSpacing, rowStyle <= 4), listTop, 0, rowStyle, 0, 0);
                return;
            }
        } else {
            for (int r = 0; r < visibleRows; r++) {
                int row = firstRow + r;
                int rowY = listTop + r * rowHeight;
                String label = rowLabels[row];
                int capWidth = buttonImage.getWidth() / 2;
                int cellHeight = buttonImage.getHeight() / 3;
                drawRepeatRow(g, buttonImage, listX - capWidth, rowY, capWidth + listWidth + capWidth / 2, row == selectedRow ? 2 : 0, 3);
                // The text is centred on the button using arrowPadding as the line height.
                int textY = rowY + ((cellHeight - arrowPadding) >> 1);
                int clipX = 0;
                if (rowTextWidths[row] > listWidth) {
                    if (row == selectedRow) {
                        clipX = clipOffset(label, scrollOffset, letterSpacing, rowStyle);
                        label = clipText(rowLabels[row], scrollOffset, letterSpacing, rowStyle, listWidth);
                    } else {
                        label = clipText(label, 0, letterSpacing, rowStyle, listWidth - textWidth("...", letterSpacing, rowStyle <= 4)) + "...";
                    }
                }
                if (row == selectedRow) {
                    drawText(g, label, rowTextX[row] + clipX, textY, letterSpacing, selectedRowStyle, 0, 0);
                } else {
                    drawText(g, label, rowTextX[row], textY, letterSpacing, rowStyle, 0, 0);
                }
            }

            if (firstRow > 0 && (stateTimer & 7) > 3) {
                drawText(g, "{", listX + ((listWidth - textWidth("{", letterSpacing, rowStyle <= 4)) >> 1), listTop - arrowPadding - offset, 0, rowStyle, 0, 0);
            }
            if (firstRow + visibleRows < rowLabels.length && (stateTimer & 7) > 3) {
                drawText(g, "}", listX + ((listWidth - textWidth("}", letterSpacing, rowStyle <= 4)) >> 1), listTop + visibleRows * rowHeight - rowGap + offset, 0, rowStyle, 0, 0);
            }
        }
    }

    /**
     * Turns an id into the first row whose commandIds entry equals it and stores that row in
     * commandIndex. When no entry matches, the row is 0.
     */
    private void selectCommandId(int id) {
        for (int row = 0; row < commandIds.length; row++) {
            if (commandIds[row] == id) {
                commandIndex = row;
                return;
            }
        }

        commandIndex = 0;
    }

    /**
     * Opens the stats page. It counts the seen events and reads the first challenge's level from
     * slot 43 for the third meter; a stored -1 gives 9, which fills that meter. Example: a
     * 270-pixel screen fits (270 - 50) / 55 = 4 rows, capped to 3.
     */
    public final void enterStats() {
        statsScroll = 0;
        statsVisible = (screenHeight - 50) / 55;
        if (statsVisible > 3) {
            statsVisible = 3;
        }
        statsOffset = 0;
        statsZones.clear();
        statsOpen = true;
        seenCount = 0;
        for (int i = 0; i < seenEvents.length; i++) if (seenEvents[i]) seenCount++;

        difficultyLevel = 0;
        if (getSetting(43) == -1) {
            difficultyLevel = 9;
            return;
        }
        difficultyLevel = (byte) getSetting(43);
    }

    /**
     * Draws the overlays as render's last step: either a notice page with only the right key, or
     * the stats page with three meters. statsZones is rebuilt every frame, and update reads it on
     * the next tick.
     */
    private void drawStats(Graphics g) {
        if (noticeOpen) {
            g.setColor(bgColor);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawCorners(g, backdropImage, 0, 0, screenWidth, screenHeight - bottomBarHeight);
            noticePanel.paint(g);
            int keyW = softKeyImage.getWidth() >> 1;
            int keyH = softKeyImage.getHeight() / 5;
            int keyX = screenWidth - keyW;
            int ky = screenHeight - keyH;
            g.setClip(keyX, ky, keyW, keyH);
            statsZones.clear();
            statsZones.addRegion(keyX, ky, keyW, keyH, -12);
            int press = 0;
            if (pointerDown && statsZones.hitTest(pointerX, pointerY) == -12) {
                press = keyW;
            }
            g.drawImage(softKeyImage, keyX - press, ky, 20);
            return;
        }
        if (statsOpen && state != 47) {
            statsZones.clear();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int centerX = screenWidth >> 1;
            String title = str(193);
            drawText(g, title, centerX - (textWidth(title, 0, false) >> 1), 10, 0, 8, 0, 0);
            int topY = 10 + (smallLineHeight << 1);
            if (statsCursor > 0 && statsVisible < 3) {
                drawText(g, "{", centerX - (textWidth("{", 1, true) >> 1), topY, 1, 2, 0, 0);
                statsZones.addRegion(centerX - (textWidth("{", 1, true) >> 1), topY, textWidth("{", 1, true), smallLineHeight, -1);
            }
            int barW = screenWidth - (margin << 1);
            // Rows are 55 pixels apart and shifted up by statsOffset rows.
            int rowY0 = topY + (bigLineHeight + smallLineHeight - statsOffset * 55) + 2;
            for (int row = statsOffset; row < statsVisible + statsOffset; row++) {
                drawRepeatRow(g, buttonImage, centerX - (barW >> 1), rowY0 + row * 55, barW, statsCursor == row ? 1 : 0, 3);
                if (row < 3) {
                    String name = str(row + 194);
                    drawText(g, name, centerX - (textWidth(name, 0, false) >> 1) + 12, rowY0 + row * 55 - (smallLineHeight >> 1), 0, 8, 0, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int meterW = barW - (barW >> 2) - (barW >> 3);
                    drawRepeatRow(g, progressBarImage, centerX - (barW >> 2), rowY0 + row * 55 + 20, meterW, 0, 2);
                    // Meter fill: mood out of 100, events seen out of 10, level out of 9. Example:
                    // a 120-pixel meter at mood 50 fills 60 pixels.
                    float fill;
                    if (row == 0) {
                        fill = meterW / 100.0F * moodLevel;
                    } else if (row == 1) {
                        fill = (float) meterW / seenEvents.length * seenCount;
                    } else if (row == 2) {
                        fill = meterW / 9.0F * difficultyLevel;
                    } else {
                        fill = meterW;
                    }
                    drawSpanFrame(g, progressBarImage, centerX - (barW >> 2), rowY0 + row * 55 + 20, meterW, (int) fill, 1, 2);
                } else {
                    String label = row == 4 ? null : str(4);
                    drawText(g, label, centerX - (textWidth(label, 0, false) >> 1) + 12, rowY0 + row * 55 - (smallLineHeight >> 1) + 25, 0, 8, 0, 0);
                }
                // Row zones are row + 1, and update subtracts the 1 again.
                statsZones.addRegion(centerX - (barW >> 1), rowY0 + row * 55, barW, 50, row + 1);
            }
            int bottomY = rowY0 + 55 * (statsVisible + statsOffset);
            if (statsCursor < 2 && statsVisible < 3) {
                drawText(g, "}", centerX - (textWidth("}", 1, true) >> 1), bottomY, 1, 2, 0, 0);
                statsZones.addRegion(centerX - (textWidth("}", 1, true) >> 1), bottomY, textWidth("}", 1, true), smallLineHeight, -2);
            }
            int keyW = softKeyImage.getWidth() >> 1;
            int keyH = softKeyImage.getHeight() / 5;
            int ky = screenHeight - keyH;
            int kx = keyW;
            g.setClip(kx, ky, keyW, keyH);
            statsZones.addRegion(kx, ky, keyW, keyH, -13);
            int middlePress = 0;
            if (pointerDown && statsZones.hitTest(pointerX, pointerY) == -13) {
                middlePress = keyW;
            }
            g.drawImage(softKeyImage, kx - middlePress, ky, 20);
            drawText(g, "0", kx + ((keyW * 3) >> 2), ky + ((keyH * 3) >> 2) - 2, 0, 8, 0, 0);
            int rx = screenWidth - keyW;
            g.setClip(rx, ky, keyW, keyH);
            statsZones.addRegion(rx, ky, keyW, keyH, -12);
            int rightPress = 0;
            if (pointerDown && statsZones.hitTest(pointerX, pointerY) == -12) {
                rightPress = keyW;
            }
            g.drawImage(softKeyImage, rx - rightPress, ky - (keyH << 2), 20);
        }
    }

    /**
     * Applies one action code. Codes 0 to 7 raise mood and stamp their own timer, and all of them
     * except 6 add to eventTally. Code 8 (walk) and 9 (run) raise fitness, 10 raises cash, and 11
     * raises the activity count. Afterwards mood and fitness are capped at 100, cash at 27, and
     * opinion is kept in 0..100.
     */
    public final void applyAction(int code) {
        if (code == 0) {
            moodLevel += 2;
            lastFeedTime = (int) gameTime;
            lastMealTime = (int) gameTime;
            eventTime = (int) gameTime;
            eventTally++;
            opinionLevel++;
        } else if (code == 1) {
            moodLevel += 2;
            // Code 1 moves the meal stamp an hour back instead of setting it to now.
            lastMealTime -= 60;
            eventTally++;
            opinionLevel++;
        } else if (code == 2) {
            moodLevel += 2;
            lastBallTime = (int) gameTime;
            eventTally++;
            opinionLevel += 2;
        } else if (code == 3) {
            lastBrushTime = (int) gameTime;
            moodLevel += 3;
            eventTally++;
            opinionLevel -= 2;
        } else if (code == 4) {
            lastCareTime = (int) gameTime;
            moodLevel += 2;
            eventTally++;
            // Code 4 resets opinion to 0; code 5 takes 10 off it.
            opinionLevel = 0;
        } else if (code == 5) {
            lastCareTime = (int) gameTime;
            moodLevel += 2;
            eventTally++;
            opinionLevel -= 10;
        } else if (code == 6) {
            lastDrinkTime = (int) gameTime;
            moodLevel += 2;
            opinionLevel += 2;
        } else if (code == 7) {
            lastSleepTime = (int) gameTime;
            eventTime = -1;
            eventTally++;
            moodLevel += 4;
            opinionLevel += 4;
        }
        if (code == 8) {
            lastWalkTime = (int) gameTime;
            fitnessLevel += 3;
            opinionLevel++;
        }
        if (code == 9) {
            lastRunTime = (int) gameTime;
            fitnessLevel += 6;
        }
        if (code == 10) {
            cashLevel++;
        }
        if (code == 11) {
            activityCount++;
        }
        if (moodLevel > 100) {
            moodLevel = 100;
        }
        if (fitnessLevel > 100) {
            fitnessLevel = 100;
        }
        if (cashLevel > 27) {
            cashLevel = 27;
        }
        if (opinionLevel > 100) {
            opinionLevel = 100;
        }
        if (opinionLevel < 0) {
            opinionLevel = 0;
        }
    }

    /** replaces every "%S" in text with value */
    public static String replaceToken(String text, String value) {
        // Builds the result pair by pair, so every "%S" becomes value. Example: ("HI %S!", "REX")
        // gives "HI REX!". The final character is appended only when it wasn't consumed as the
        // second half of "%S", and empty text gives "".
        char[] token = {'%', 'S'};
        String out = "";
        int i;
        for (i = 0; i < text.length() - 1; i++) {
            char[] pair = new char[2];
            pair[0] = text.charAt(i);
            pair[1] = text.charAt(i + 1);
            if (pair[0] == token[0] && pair[1] == token[1]) {
                out = out + value;
                i++;
            } else {
                out = out + pair[0];
            }
        }
        if (i < text.length()) {
            out = out + text.charAt(text.length() - 1);
        }
        return out;
    }

    /**
     * Advances the needs simulation for the current game minute. When the clock passes a day it
     * restarts at 0, and every stored time drops by 1440 so elapsed times still hold: a stamp of
     * 1400 becomes -40, still 40 minutes before 0.
     */
    public final void updateNeeds() {
        // wrap the clock after a full day (1440 minutes)
        if (gameTime >= 1440.0F) {
            gameTime = 0.0F;
            lastFeedTime = -(1440 - lastFeedTime);
            lastBallTime = -(1440 - lastBallTime);
            lastBrushTime = -(1440 - lastBrushTime);
            lastWalkTime = -(1440 - lastWalkTime);
            lastRunTime = -(1440 - lastRunTime);
            healthLevel = -(1440 - healthLevel);
            pendingTime = -(1440 - pendingTime);
            if (eventTime != -1) {
                eventTime = -(1440 - eventTime);
            }
            if (lastCareTime > 0) {
                lastCareTime = -(1440 - lastCareTime);
            } else {
                lastCareTime -= 1440;
            }
            if (lastMealTime > 0) {
                lastMealTime = -(1440 - lastMealTime);
            } else {
                lastMealTime -= 1440;
            }
            lastSleepTime = -(1440 - lastSleepTime);
            lastDrinkTime = -(1440 - lastDrinkTime);
            lastBarsCheck = -(1440 - lastBarsCheck);
            lastStressCheck = -(1440 - lastStressCheck);
        }
        // Checks run only while the whole minute is even. A need whose timer is older than its
        // limit (feed 8 h, ball 4, brush 12, care 40, sleep 6, drink 8) costs mood and is
        // restamped; the first five of these also count as lapsed actions for the stress check.
        // Walk and run lapses cost fitness instead.
        if ((int) gameTime % 2 == 0) {
            if (Math.abs(gameTime - lastFeedTime) / 60.0F > 8.0F) {
                moodLevel -= 4;
                lastFeedTime = (int) gameTime;
                actionTally++;
            }
            if (Math.abs(gameTime - lastBallTime) / 60.0F > 4.0F) {
                moodLevel -= 2;
                lastBallTime = (int) gameTime;
                actionTally++;
            }
            if (Math.abs(gameTime - lastBrushTime) / 60.0F > 12.0F) {
                moodLevel -= 2;
                lastBrushTime = (int) gameTime;
                actionTally++;
            }
            if (Math.abs(gameTime - lastCareTime) / 60.0F > 40.0F) {
                moodLevel -= 2;
                lastCareTime = (int) gameTime;
                actionTally++;
            }
            if (Math.abs(gameTime - lastSleepTime) / 60.0F > 6.0F) {
                moodLevel -= 2;
                lastSleepTime = (int) gameTime;
                actionTally++;
            }
            if (Math.abs(gameTime - lastDrinkTime) / 60.0F > 8.0F) {
                moodLevel -= 2;
                lastDrinkTime = (int) gameTime;
            }
            if (Math.abs(gameTime - lastWalkTime) / 60.0F > 4.0F) {
                fitnessLevel -= 3;
                lastWalkTime = (int) gameTime;
            }
            if (Math.abs(gameTime - lastRunTime) / 60.0F > 8.0F) {
                fitnessLevel -= 6;
                lastRunTime = (int) gameTime;
            }
            // Every two hours, hunger and thirst step down by 1 when fewer than 8 activities
            // happened, and up by 1 otherwise. Landing on a multiple of 25 jumps 13 further, into
            // the middle of the next band: falling from 51 to 50 gives 38, rising from 49 to 50
            // gives 63.
            if (Math.abs(gameTime - lastBarsCheck) / 60.0F > 2.0F) {
                if (activityCount < 8) {
                    hungerBar--;
                    thirstBar--;
                    if (hungerBar % 25 == 0) {
                        hungerBar = hungerBar - 25 + 13;
                    }
                    if (thirstBar % 25 == 0) {
                        thirstBar = thirstBar - 25 + 13;
                    }
                } else {
                    hungerBar++;
                    thirstBar++;
                    if (hungerBar % 25 == 0) {
                        hungerBar += 13;
                    }
                    if (thirstBar % 25 == 0) {
                        thirstBar += 13;
                    }
                }
                lastBarsCheck = (int) gameTime;
                activityCount = 0;
            }
            // Every four hours, stress rises when lapses made at most 25% and care events at least
            // 75% of the total; otherwise it falls, with the same band jumps. Shares use integer
            // division: 1 lapse and 3 events give 25 and 75, so stress rises. A zero total is
            // treated as 1.
            if (Math.abs(gameTime - lastStressCheck) / 60.0F > 4.0F) {
                int actionShare = 100 / (actionTally + eventTally == 0 ? 1 : actionTally + eventTally) * actionTally;
                int eventShare = 100 / (actionTally + eventTally == 0 ? 1 : actionTally + eventTally) * eventTally;
                lastStressCheck = (int) gameTime;
                actionTally = 0;
                eventTally = 0;
                if (actionShare <= 25 && eventShare >= 75) {
                    stressBar++;
                    if (stressBar % 25 == 0) {
                        stressBar += 13;
                    }
                } else {
                    stressBar--;
                    if (stressBar % 25 == 0) {
                        stressBar = stressBar - 25 + 13;
                    }
                }
            }
            // Lower clamps for mood and fitness (their caps are in applyAction); hunger stays in
            // 0..125, thirst and stress in 0..100.
            if (moodLevel < 0) {
                moodLevel = 0;
            }
            if (fitnessLevel < 0) {
                fitnessLevel = 0;
            }
            if (hungerBar < 0) {
                hungerBar = 0;
            }
            if (hungerBar > 125) {
                hungerBar = 125;
            }
            if (thirstBar < 0) {
                thirstBar = 0;
            }
            if (thirstBar > 100) {
                thirstBar = 100;
            }
            if (stressBar < 0) {
                stressBar = 0;
            }
            if (stressBar > 100) {
                stressBar = 100;
            }
        }
    }
}
