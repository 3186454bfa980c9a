/*
 * Checks, without loading resources, how CommandBuffer hit-tests regions, how GameScreen
 * substitutes text, and GameBase's integer square root and sine; each test builds its inputs
 * inline and asserts exact results.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that the screens rest on and that need no resources.
 */
public class RulesTest {

    @Test
    public void hitTestTakesTheFirstRegionWithInclusiveEdges() {
        CommandBuffer zones = new CommandBuffer();
        zones.addRegion(0, 0, 10, 10, 1);
        zones.addRegion(5, 5, 10, 10, 2);
        // Edges are inclusive, so the region at 0,0 of size 10 covers 0..10; the point 10,10 lies
        // in both regions and the earlier one wins.
        assertEquals(1, zones.hitTest(10, 10));
        // 11,11 is past the first region but inside the second, which covers 5..15.
        assertEquals(2, zones.hitTest(11, 11));
        assertEquals(2, zones.hitTest(15, 15));
        // -100 is the result when no region contains the point.
        assertEquals(-100, zones.hitTest(16, 16));
        zones.clear();
        // clear drops every region, so a formerly covered point misses.
        assertEquals(-100, zones.hitTest(1, 1));
    }

    @Test
    public void sameRegionAddedEveryFrameIsKeptOnce() {
        CommandBuffer zones = new CommandBuffer();
        // Screens register their regions on every paint; only a 257th distinct region overflows.
        for (int frame = 0; frame < 300; frame++) zones.addRegion(0, 0, 4, 4, -11);
        assertEquals(-11, zones.hitTest(4, 4));
    }

    @Test
    public void replaceOnceReplacesOnlyTheFirstMatch() {
        assertEquals("aXb<V>", GameScreen.replaceOnce("a<V>b<V>", "<V>", "X"));
        assertEquals("abX", GameScreen.replaceOnce("ab<V>", "<V>", "X"));
        // With no match the input comes back unchanged.
        assertEquals("ab", GameScreen.replaceOnce("ab", "<V>", "X"));
    }

    @Test
    public void replaceTokenReplacesEveryName() {
        assertEquals("HI BO, BO!", GameScreen.replaceToken("HI %S, %S!", "BO"));
        assertEquals("BOx", GameScreen.replaceToken("%Sx", "BO"));
        // A lone % not followed by S is kept as is.
        assertEquals("100%", GameScreen.replaceToken("100%", "BO"));
    }

    @Test
    public void sqrtRoundsToNearest() {
        // 10 has a root of about 3.16, so it rounds to 3, and 13 has a root of about 3.61, so it
        // rounds to 4.
        assertEquals(3, GameBase.sqrt(10));
        assertEquals(4, GameBase.sqrt(13));
        assertEquals(4, GameBase.sqrt(16));
        assertEquals(0, GameBase.sqrt(-5));
    }

    @Test
    public void sinIsScaledBy256InEveryQuadrant() {
        // 90 gives the peak 255, 30 and 150 give half of it, values past 180 are negative, and 390
        // wraps round to 30.
        assertEquals(127, GameBase.sin(30));
        assertEquals(255, GameBase.sin(90));
        assertEquals(127, GameBase.sin(150));
        assertEquals(-127, GameBase.sin(210));
        assertEquals(-255, GameBase.sin(270));
        assertEquals(-127, GameBase.sin(330));
        assertEquals(127, GameBase.sin(390));
    }
}
