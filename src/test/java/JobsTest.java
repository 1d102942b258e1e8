/*
 * End-to-end tests that run the game on its own tick thread and work it only through key presses
 * on its canvas, waiting after each press for the field that shows the result. Each test starts a
 * fresh instance, so none depends on another's fields, only on the saved high scores. The states
 * waited for are 1 logo, 2 title, 3 options, 5 play, 6 results, 7 help and 8 about, and each
 * screen's image fields are expected set while it shows and null after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, played with the keys on the game's canvas. */
public class JobsTest {

    /** Title, then start, then row 5 of the options: the play screen. */
    private static Game play() throws Exception {
        return play(Game.title());
    }

    private static Game play(Game game) throws Exception {
        // Select on title entry 0 opens the options; up from row 0 wraps to row 5, where select
        // starts play with the options as they stand.
        game.key(Game.SELECT, "state", 3);
        game.key(Game.UP, "menuSelection", 5);
        game.key(Game.SELECT, "state", 5);
        return game;
    }

    @Test
    public void j1StartShowsTheLogoThenTheTitle() throws Exception {
        Game game = Game.start();
        game.await("state", 1);
        assertNotNull(game.get("logoImage1"));
        game.await("state", 2);
        assertNull(game.get("logoImage1"));
        assertNotNull(game.get("titleImage"));
    }

    @Test
    public void j2TitleMenuWrapsAndLeftSoftStarts() throws Exception {
        Game game = Game.title();
        // The title has four entries, 0 to 3, wrapping both ways: left from 0 reaches 3.
        game.key(Game.RIGHT, "menuSelection", 1);
        game.key(Game.LEFT, "menuSelection", 0);
        game.key(Game.LEFT, "menuSelection", 3);
        game.key(Game.RIGHT, "menuSelection", 0);
        game.key(Game.SOFT_LEFT, "state", 3);
        assertNull(game.get("titleImage"));
        assertNotNull(game.get("optionImage"));
    }

    @Test
    public void j3HelpOpensAndGoesBack() throws Exception {
        Game game = Game.title();
        game.key(Game.RIGHT, "menuSelection", 1);
        // Entry 1 opens help; select and right soft both return to the title.
        game.key(Game.SELECT, "state", 7);
        assertNotNull(game.get("howImage"));
        game.key(Game.SELECT, "state", 2);
        game.key(Game.SELECT, "state", 7);
        game.key(Game.SOFT_RIGHT, "state", 2);
        assertNull(game.get("howImage"));
    }

    @Test
    public void j4AboutOpensAndGoesBack() throws Exception {
        Game game = Game.title();
        // Left twice goes 0, 3, 2, the about entry.
        game.key(Game.LEFT, "menuSelection", 3);
        game.key(Game.LEFT, "menuSelection", 2);
        game.key(Game.SELECT, "state", 8);
        assertNotNull(game.get("about0Image"));
        game.key(Game.SOFT_RIGHT, "state", 2);
        game.key(Game.SELECT, "state", 8);
        game.key(Game.SELECT, "state", 2);
        assertNull(game.get("about0Image"));
    }

    @Test
    public void j5OptionsChangeEachRowAndGoBack() throws Exception {
        Game game = Game.title();
        game.key(Game.SELECT, "state", 3);
        // Rows 0, 1, 2 and 4 change characterIndex, musicIndex, sceneIndex and difficulty; left
        // from musicIndex 0 wraps to 2.
        game.key(Game.RIGHT, "characterIndex", 1);
        game.key(Game.DOWN, "menuSelection", 1);
        game.key(Game.LEFT, "musicIndex", 2);
        game.key(Game.DOWN, "menuSelection", 2);
        game.key(Game.RIGHT, "sceneIndex", 1);
        game.key(Game.DOWN, "menuSelection", 3);
        game.key(Game.DOWN, "menuSelection", 4);
        game.key(Game.LEFT, "difficulty", 1);
        game.key(Game.SOFT_RIGHT, "state", 2);
        assertNull(game.get("optionImage"));
        assertNotNull(game.get("titleImage"));
    }

    @Test
    public void j6OptionsPauseMenuResumesGoesToTitleAndExits() throws Exception {
        Game game = Game.title();
        game.key(Game.SELECT, "state", 3);
        // Left soft opens the pause menu, whose choices are 0 resume, 1 title and 2 exit; right
        // soft closes it and select on choice 0 resumes, both keeping state 3.
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.DOWN, "menuChoice", 1);
        game.key(Game.SOFT_RIGHT, "paused", false);
        assertEquals(3, game.num("state"));
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.SELECT, "paused", false);
        assertEquals(3, game.num("state"));
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.DOWN, "menuChoice", 1);
        // Left soft also chooses, here the title, and ends the pause too.
        game.key(Game.SOFT_LEFT, "state", 2);
        assertEquals(false, game.get("paused"));
        game.key(Game.SELECT, "state", 3);
        game.key(Game.SOFT_LEFT, "paused", true);
        // Up from choice 0 wraps to 2, exit.
        game.key(Game.UP, "menuChoice", 2);
        game.keyToExit(Game.SELECT);
    }

    @Test
    public void j7PlayLoadsTheChosenChartAndJudgesALaneKey() throws Exception {
        Game game = Game.title();
        game.key(Game.SELECT, "state", 3);
        // Row 4 is difficulty; right from 0 gives 1, then down returns to row 5 to start.
        game.key(Game.UP, "menuSelection", 5);
        game.key(Game.UP, "menuSelection", 4);
        game.key(Game.RIGHT, "difficulty", 1);
        game.key(Game.DOWN, "menuSelection", 5);
        game.key(Game.SELECT, "state", 5);
        // Difficulty 1 loads a 229-note chart, and play starts at life 20.
        assertEquals(229, game.num("noteTotal"));
        assertEquals(20, game.num("life"));
        game.hitOne();
        // Only bounds are checked, since the gain of a hit varies with its judgement and the
        // combo.
        assertTrue(game.num("score") >= 100);
        assertTrue(game.num("combo") >= 1);
    }

    @Test
    public void j8TheSongPlaysToItsEndAndBringsTheResults() throws Exception {
        Game game = play();
        game.await("musicStarted", true);
        assertEquals(Player.STARTED, ((Player) game.get("player")).getState());
        // Here state 6 comes from the real player's end of song, not from endSong.
        game.await("state", 6);
        // Difficulty 0 plays hardNoteData, every note of it before the song ends.
        assertEquals(105, game.num("noteIndex"));
        assertNull(game.get("whiteImage"));
        assertNotNull(game.get("maxImage"));
    }

    @Test
    public void j9PlayPauseMenuRestartsGoesToTitleExitsAndRightSoftAbandons() throws Exception {
        Game game = play();
        game.await("musicStarted", true);
        Player first = (Player) game.get("player");
        game.key(Game.SOFT_LEFT, "paused", true);
        assertNotEquals(Player.STARTED, first.getState());
        // Values a fresh run never has, so the asserts below show that resume reset them.
        game.set("score", 300);
        game.set("missCount", 3);
        game.set("life", 12);
        // Resume restarts the song and the run from note 0; full life is the last thing it sets.
        game.key(Game.SELECT, "life", 20);
        assertEquals(false, game.get("paused"));
        // Resume makes a new player, so the song starts again from its beginning.
        assertNotEquals(first, game.get("player"));
        assertEquals(Player.STARTED, ((Player) game.get("player")).getState());
        assertEquals(0, game.num("noteIndex"));
        assertEquals(0, game.num("score"));
        assertEquals(0, game.num("missCount"));
        game.key(Game.SOFT_LEFT, "paused", true);
        game.set("noteIndex", 7);
        game.set("life", 12);
        // Right soft resumes the same way, restarting from note 0.
        game.key(Game.SOFT_RIGHT, "life", 20);
        assertEquals(false, game.get("paused"));
        assertEquals(0, game.num("noteIndex"));
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.DOWN, "menuChoice", 1);
        game.key(Game.SELECT, "state", 2);
        assertNull(game.get("whiteImage"));

        game = play();
        // Right soft during play goes straight to the title and stops the song, with no pause
        // menu.
        game.key(Game.SOFT_RIGHT, "state", 2);
        assertNotEquals(Player.STARTED, ((Player) game.get("player")).getState());

        game = play();
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.UP, "menuChoice", 2);
        game.keyToExit(Game.SELECT);
    }

    @Test
    public void j10ResultsReplayAndGoToTheTitle() throws Exception {
        Game game = play();
        // Slot 5 holds difficulty 0's best; zeroing it makes sure this run's score raises it.
        game.ints("highScores")[5] = 0;
        game.hitOne();
        int score = game.num("score");
        game.endSong();
        // The results screen raises the best score when it is drawn.
        game.until(() -> game.ints("highScores")[5] == score);
        // The results menu has two entries, 0 again and 1 title, wrapping both ways.
        game.key(Game.LEFT, "menuSelection", 1);
        game.key(Game.RIGHT, "menuSelection", 0);
        // Again plays the song once more.
        game.key(Game.SELECT, "state", 5);
        assertEquals(0, game.num("score"));
        game.endSong();
        game.await("state", 6);
        game.key(Game.RIGHT, "menuSelection", 1);
        game.key(Game.SELECT, "state", 2);

        play(game).endSong();
        game.await("state", 6);
        // Right soft on the results goes straight to the title.
        game.key(Game.SOFT_RIGHT, "state", 2);
    }

    @Test
    public void j11HighScoresAreSavedOnExitAndLoadedAtTheNextStart() throws Exception {
        Game game = play();
        game.hitOne();
        int score = game.num("score");
        game.endSong();
        game.until(() -> game.ints("highScores")[5] >= score);
        // A copy, since the live array belongs to the instance about to end.
        int[] best = game.ints("highScores").clone();
        Thread ticker = (Thread) game.get("ticker");
        game.key(Game.SOFT_LEFT, "paused", true);
        game.key(Game.UP, "menuChoice", 2);
        // Left soft chooses exit in the pause menu, and exiting saves the scores to the record
        // store.
        game.keyToExit(Game.SOFT_LEFT);
        // The ticks end with the game, so no later tick runs the exit again.
        ticker.join(3000);
        assertFalse(ticker.isAlive());
        assertArrayEquals(best, storedScores());

        // A fresh instance loads the record at start, so it sees the saved scores.
        Game restarted = Game.title();
        assertArrayEquals(best, restarted.ints("highScores"));
        restarted.ints("highScores")[3] = 1250;
        restarted.key(Game.LEFT, "menuSelection", 3);
        // Exit from title entry 3 saves as well; 1250 is a multiple of 50, so storedScores'
        // scaling can give it back exactly.
        restarted.keyToExit(Game.SELECT);
        assertEquals(1250, storedScores()[3]);
        assertEquals(1250, Game.title().ints("highScores")[3]);
    }

    /** The ten scores in record 1 of the game's record store. */
    private static int[] storedScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("O2Jam12", false);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] scores = new int[10];
        for (int i = 0; i < 10; ++i) {
            // Each stored int times 50 is the score as highScores holds it; a stored 25 reads as
            // 1250.
            scores[i] = data.readInt() * 50;
        }
        return scores;
    }
}
