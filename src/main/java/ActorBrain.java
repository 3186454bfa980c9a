import javax.microedition.lcdui.Graphics;

/**
 * GameScreen's play engine (screen 39), declared with the members that GameScreen and ShopMenu
 * use. Its play is not written yet.
 */
public final class ActorBrain {
    public static int[] firstChallengeGoals;
    public static int[] secondChallengeGoals;
    public static int[] thirdChallengeGoals;
    public static boolean[] thirdChallengeFlags;

    /** -1 in free play, otherwise the challenge being played */
    public int stage;
    /** the place being played, 0 to 5 */
    public int anchorId;
    public int activeSlot;
    public long startTime;
    public long lastTime;

    private GameScreen game;

    public ActorBrain(GameScreen game) {
        this.game = game;
        stage = -1;
    }

    public final void setupStage(int place, int mode, int level, int unused) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final int getAnchorX() {
        return 0;
    }

    public final void release(int slot) {
    }

    /**
     * Returns the slot the item takes, or -1 when none is free.
     */
    public final int spawnItem(int value, int level, int kind, float x, float y, float z) {
        return -1;
    }

    public final void playCue(int cue) {
    }

    public final void setMenu(int menu) {
    }
}
