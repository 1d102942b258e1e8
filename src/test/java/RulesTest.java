/*
 * Pins the play and menu rules tick by tick: each test holds the game's thread and calls step, so
 * every updateGame sees exactly the keys the test gives. The helpers drive the note timeline
 * through timeStamp: a last spawn far ahead stops spawning, a stamp in the past spawns the next
 * chart note on the next tick, and fallTo, hit and miss then tick that note to a given y or past
 * the keys. activeNotes is read as three ints a note, lane first and y third, lowest note first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules that the jobs rest on, one tick at a time: the game's thread is held and each tick
 * runs updateGame with the keys the test gives.
 */
public class RulesTest {

    /** The play screen at the given difficulty, held, with the song started and no note due. */
    private static Game playHeld(int difficulty) throws Throwable {
        Game game = Game.title();
        game.hold();
        game.step(Game.BIT_SELECT);
        game.step(Game.BIT_UP);
        if (difficulty == 1) {
            // Up to row 4, right sets difficulty 1, down back to row 5.
            game.step(Game.BIT_UP);
            game.step(Game.BIT_RIGHT);
            game.step(Game.BIT_DOWN);
        }
        game.step(Game.BIT_SELECT);
        game.step(0);
        game.step(0);
        assertEquals(5, game.num("state"));
        // A last spawn a billion ms ahead keeps every note's delay from passing, so the track
        // stays empty until a test spawns.
        lastSpawn(game, 1000000000L);
        return game;
    }

    /** Sets the time of the last spawn, in ms from now; the next note is due once its delay has passed. */
    private static void lastSpawn(Game game, long fromNow) throws Throwable {
        game.set("timeStamp", System.currentTimeMillis() + fromNow);
    }

    /** Spawns the next note of the chart at once, and returns its lane. */
    private static int spawn(Game game) throws Throwable {
        int count = game.num("activeNoteCount");
        // 100000 ms in the past passes the next note's delay, so the tick spawns it; the
        // far-future stamp right after stops a second spawn, which the assert checks.
        lastSpawn(game, -100000);
        game.step(0);
        lastSpawn(game, 1000000000L);
        assertEquals(count + 1, game.num("activeNoteCount"));
        // The new note is appended, so its triple starts at count times 3; with one note already
        // on the track that is index 3.
        return game.ints("activeNotes")[count * 3];
    }

    /** Ticks until the lowest note stands at y. */
    private static void fallTo(Game game, int y) throws Throwable {
        // At most 200 ticks; the assert fails if the note jumps past y instead of standing on it.
        for (int i = 0; i < 200 && game.ints("activeNotes")[2] != y; ++i) {
            game.step(0);
        }
        assertEquals(y, game.ints("activeNotes")[2]);
    }

    /** Spawns a note and presses its lane when it stands at y. */
    private static void hit(Game game, int y) throws Throwable {
        int lane = spawn(game);
        fallTo(game, y);
        // The lane's bit is down for one tick only, the one after the note reached y.
        game.step(Game.LANE_BITS[lane]);
    }

    /** Spawns a note and lets it pass the keys. */
    private static void miss(Game game) throws Throwable {
        spawn(game);
        for (int i = 0; i < 200 && game.num("activeNoteCount") > 0; ++i) {
            game.step(0);
        }
        assertEquals(0, game.num("activeNoteCount"));
    }

    @Test
    public void keypadOneToFiveHoldTheirLanesUntilReleased() throws Throwable {
        Game game = Game.title();
        for (int lane = 1; lane <= 5; ++lane) {
            // Real key events with the tick thread running, since keysHeld is set by keyPressed,
            // not by a tick.
            MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM0 + lane);
            game.await("keysHeld", Game.LANE_BITS[lane]);
            MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyReleased(Canvas.KEY_NUM0 + lane);
            game.await("keysHeld", 0);
        }
    }

    @Test
    public void aLaneKeyJudgesGoodAt130And133AndCoolAt136() throws Throwable {
        Game game = playHeld(0);
        // Combo 39 becomes 40 on the good at 130, and the hit scores 200.
        game.set("combo", 39);
        hit(game, 130);
        assertEquals(1, game.num("goodCount"));
        assertEquals(40, game.num("combo"));
        assertEquals(200, game.num("score"));

        hit(game, 133);
        assertEquals(2, game.num("goodCount"));
        assertEquals(200 + 200, game.num("score"));

        // At combo 18 a cool at 136 also adds 200, while at combo 24 it adds 300, so the gain
        // depends on combo as well as judgement.
        game.set("combo", 18);
        hit(game, 136);
        assertEquals(1, game.num("coolCount"));
        assertEquals(2, game.num("goodCount"));
        assertEquals(19, game.num("combo"));
        assertEquals(400 + 200, game.num("score"));
        game.set("combo", 24);
        hit(game, 136);
        assertEquals(600 + 300, game.num("score"));
        assertEquals(0, game.num("activeNoteCount"));
    }

    @Test
    public void aHitTakesTheNotesItJudgesWhateverTheirSlot() throws Throwable {
        Game game = playHeld(0);
        // Two notes of other lanes 3 px apart, both in the good window; the higher one is hit.
        int lower = spawn(game);
        int higher = spawn(game);
        fallTo(game, 133);
        // Index 5 is the second note's y, set to 130 so it stands 3 px above the first at 133.
        game.ints("activeNotes")[5] = 130;
        game.step(Game.LANE_BITS[higher]);
        assertEquals(1, game.num("goodCount"));
        assertEquals(1, game.num("activeNoteCount"));
        assertEquals(lower, game.ints("activeNotes")[0]);
        game.step(Game.LANE_BITS[lower]);
        assertEquals(0, game.num("activeNoteCount"));

        // Both lanes pressed in one tick take both notes, and neither is missed later.
        int first = spawn(game);
        int second = spawn(game);
        fallTo(game, 133);
        game.ints("activeNotes")[5] = 130;
        game.step(Game.LANE_BITS[first] | Game.LANE_BITS[second]);
        assertEquals(0, game.num("activeNoteCount"));
        assertEquals(4, game.num("goodCount") + game.num("coolCount"));
        assertEquals(0, game.num("missCount"));
    }

    @Test
    public void aWrongLaneOrANoteFarFromTheKeysJudgesNothing() throws Throwable {
        Game game = playHeld(0);
        int lane = spawn(game);
        // At 127 the own lane is too early; at 130 and 136 only other lanes are pressed: lane % 5
        // + 1 is the next lane, 5 wrapping to 1, and (lane + 1) % 5 + 1 the one after, so lane 4
        // gives 5 and 1.
        fallTo(game, 127);
        game.step(Game.LANE_BITS[lane]);
        fallTo(game, 130);
        game.step(Game.LANE_BITS[lane % 5 + 1]);
        fallTo(game, 136);
        game.step(Game.LANE_BITS[lane % 5 + 1] | Game.LANE_BITS[(lane + 1) % 5 + 1]);
        assertEquals(0, game.num("goodCount") + game.num("coolCount") + game.num("missCount"));
        // The note is still on the track, judged neither hit nor miss.
        assertEquals(1, game.num("activeNoteCount"));
        assertEquals(0, game.num("score"));
    }

    @Test
    public void aMissTakes100PointsFlooredAt0AndEndsTheCombo() throws Throwable {
        Game game = playHeld(0);
        // 250 minus 100 is 150; from 50 the loss stops at 0 rather than going negative.
        game.set("score", 250);
        game.set("combo", 7);
        miss(game);
        assertEquals(1, game.num("missCount"));
        assertEquals(150, game.num("score"));
        assertEquals(0, game.num("combo"));
        game.set("score", 50);
        miss(game);
        assertEquals(0, game.num("score"));
        assertEquals(2, game.num("missCount"));
    }

    @Test
    public void lifeIsLostOnEverySecondMissInARowAndRestoredEveryTenCombo() throws Throwable {
        Game game = playHeld(0);
        // Two misses in a row cost one point: the first leaves 20, the second 19.
        miss(game);
        assertEquals(20, game.num("life"));
        miss(game);
        assertEquals(19, game.num("life"));
        // A hit between two misses costs no life.
        hit(game, 136);
        miss(game);
        hit(game, 130);
        // Hit, miss, hit, miss: no two misses are adjacent, so life stays 19.
        miss(game);
        assertEquals(19, game.num("life"));
        // This miss follows the last, the second in a row, leaving 18; the count then starts
        // again, so of the next two only the second costs, leaving 17.
        miss(game);
        assertEquals(18, game.num("life"));
        miss(game);
        miss(game);
        assertEquals(17, game.num("life"));

        // Combo 8 goes to 9 with no gain, then to 10, which restores one; 15 is no multiple of
        // ten, and 20 at full life stays at 20.
        game.set("combo", 8);
        hit(game, 130);
        assertEquals(17, game.num("life"));
        hit(game, 130);
        assertEquals(18, game.num("life"));
        game.set("combo", 14);
        hit(game, 130);
        assertEquals(18, game.num("life"));
        game.set("combo", 19);
        game.set("life", 20);
        hit(game, 136);
        assertEquals(20, game.num("life"));
    }

    @Test
    public void atLifeZeroTheRunStopsScoringAndPlaysOn() throws Throwable {
        Game game = playHeld(0);
        // At life 1 the first miss of a row costs nothing; the second takes life to 0 and ends
        // gameActive, the two misses having taken 700 to 500.
        game.set("life", 1);
        game.set("score", 700);
        miss(game);
        assertEquals(true, game.get("gameActive"));
        miss(game);
        assertEquals(0, game.num("life"));
        assertEquals(false, game.get("gameActive"));
        assertEquals(500, game.num("score"));
        // After that a hit counts no cool and a miss neither scores nor counts, yet play stays in
        // state 5.
        hit(game, 136);
        miss(game);
        assertEquals(500, game.num("score"));
        assertEquals(0, game.num("coolCount"));
        assertEquals(2, game.num("missCount"));
        assertEquals(0, game.num("life"));
        assertEquals(5, game.num("state"));
    }

    @Test
    public void difficultyOnePlaysEveryNoteOfEasyNoteDataEachOnceItsDelayHasPassed() throws Throwable {
        Game game = playHeld(1);
        // Difficulty 1 plays easyNoteData as the same array, two ints a note: lane, then delay in
        // ms.
        assertSame(game.get("easyNoteData"), game.get("noteData"));
        int[] chart = game.ints("noteData");
        assertEquals(229 * 2, chart.length);
        assertEquals(229, game.num("noteTotal"));
        for (int i = 0; i < 229; ++i) {
            // With the last spawn now, the note's delay has not passed and nothing spawns; a stamp
            // that delay in the past then spawns it with the chart's lane.
            lastSpawn(game, 0);
            game.step(0);
            assertEquals(i, game.num("noteIndex"));
            lastSpawn(game, -chart[i * 2 + 1]);
            game.step(0);
            assertEquals(i + 1, game.num("noteIndex"));
            assertEquals(chart[i * 2], game.ints("activeNotes")[(game.num("activeNoteCount") - 1) * 3]);
            game.step(0);
            game.step(0);
        }
        // Past the last note nothing spawns, however long ago the last spawn was.
        lastSpawn(game, -100000);
        game.step(0);
        assertEquals(229, game.num("noteIndex"));
    }

    @Test
    public void everyMenuChoiceWrapsBothWaysAndUnusedKeysChangeNothing() throws Throwable {
        Game game = Game.title();
        game.hold();
        game.step(Game.BIT_LEFT);
        assertEquals(3, game.num("menuSelection"));
        game.step(Game.BIT_RIGHT);
        assertEquals(0, game.num("menuSelection"));
        // Up, down, a lane bit and the right soft event change nothing on the title.
        game.step(Game.BIT_UP | Game.BIT_DOWN | Game.LANE_BITS[1], Game.EVENT_RIGHT);
        assertEquals(0, game.num("menuSelection"));
        assertEquals(2, game.num("state"));

        game.step(Game.BIT_SELECT);
        game.step(Game.BIT_UP);
        assertEquals(5, game.num("menuSelection"));
        game.step(Game.BIT_DOWN);
        assertEquals(0, game.num("menuSelection"));
        String[] values = {"characterIndex", "musicIndex", "sceneIndex"};
        for (String value : values) {
            // Rows 0 to 2 each have three values: left from 0 gives 2, right gives 0, right again
            // leaves 1 before down moves to the next row.
            game.step(Game.BIT_LEFT);
            assertEquals(value, 2, game.num(value));
            game.step(Game.BIT_RIGHT);
            assertEquals(value, 0, game.num(value));
            game.step(Game.BIT_RIGHT);
            game.step(Game.BIT_DOWN);
        }
        // Row 3 has no left/right, and lane keys do nothing on the options.
        game.step(Game.BIT_LEFT | Game.LANE_BITS[3]);
        game.step(Game.BIT_RIGHT | Game.LANE_BITS[5]);
        for (String value : values) {
            assertEquals(value, 1, game.num(value));
        }
        assertEquals(0, game.num("difficulty"));
        // Row 4's difficulty has two values, so left and right both toggle it.
        game.step(Game.BIT_DOWN);
        game.step(Game.BIT_LEFT);
        assertEquals(1, game.num("difficulty"));
        game.step(Game.BIT_RIGHT);
        assertEquals(0, game.num("difficulty"));
        assertEquals(4, game.num("menuSelection"));
        assertEquals(3, game.num("state"));

        // Left soft opens the pause menu on the options, right soft closes it.
        game.step(0, Game.EVENT_LEFT);
        assertPauseMenuWraps(game);
        game.step(0, Game.EVENT_RIGHT);
        game.step(Game.BIT_DOWN);
        game.step(Game.BIT_SELECT);
        game.step(0);
        game.step(0);
        assertEquals(5, game.num("state"));
        game.step(0, Game.EVENT_LEFT);
        assertPauseMenuWraps(game);
        game.step(0, Game.EVENT_RIGHT);

        // endSong sets stateChanged; the next tick shows the results, state 6.
        game.endSong();
        game.step(0);
        assertEquals(6, game.num("state"));
        game.step(0, Game.EVENT_LEFT);
        assertPauseMenuWraps(game);
        // Right soft closes the results' pause menu and left soft chooses in it.
        game.step(0, Game.EVENT_RIGHT);
        assertEquals(false, game.get("paused"));
        assertEquals(6, game.num("state"));
        game.step(0, Game.EVENT_LEFT);
        // Choice 1, chosen with left soft, goes to the title and ends the pause.
        game.step(Game.BIT_DOWN);
        game.step(0, Game.EVENT_LEFT);
        assertEquals(2, game.num("state"));
        assertEquals(false, game.get("paused"));
    }

    /**
     * The pause menu's three choices wrap both ways: up from 0 gives 2, three downs return to 0,
     * two ups give 1, all without leaving the pause.
     */
    private static void assertPauseMenuWraps(Game game) throws Throwable {
        assertEquals(true, game.get("paused"));
        game.step(Game.BIT_UP);
        assertEquals(2, game.num("menuChoice"));
        game.step(Game.BIT_DOWN);
        assertEquals(0, game.num("menuChoice"));
        game.step(Game.BIT_DOWN);
        game.step(Game.BIT_DOWN);
        game.step(Game.BIT_DOWN);
        assertEquals(0, game.num("menuChoice"));
        game.step(Game.BIT_UP);
        game.step(Game.BIT_UP);
        assertEquals(1, game.num("menuChoice"));
        assertEquals(true, game.get("paused"));
    }

    @Test
    public void theResultsRaiseSlot0ForDifficultyOneAndNeverLowerIt() throws Throwable {
        Game game = playHeld(1);
        int[] best = game.ints("highScores");
        // Slot 0 is difficulty 1's best and slot 5 difficulty 0's; 300 is below the run's 500,
        // while 1000 belongs to the other difficulty.
        best[0] = 300;
        best[5] = 1000;
        game.set("score", 500);
        game.endSong();
        game.step(0);
        game.step(0);
        assertEquals(6, game.num("state"));
        assertEquals(500, best[0]);
        assertEquals(1000, best[5]);
        // A lower score on a later results tick leaves 500.
        game.set("score", 200);
        game.step(0);
        assertEquals(500, best[0]);
    }
}
