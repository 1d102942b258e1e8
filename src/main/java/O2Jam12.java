/*
 * Runs a five-lane falling-note rhythm game on a 128x160 off-screen buffer, driven as one state
 * machine over static fields. Each updateGame call handles input for the current state (logo,
 * title, options, asset load, play, results, help, about), mostly loads a screen's images on entry
 * and nulls them on exit, then calls drawScreen; paintBuffer copies the finished buffer to the
 * screen. During play, spawnNotes releases notes from a lane/gap table on a millisecond clock,
 * moveNotes drops them three pixels at a time, and checkHits judges them against lane key bits to
 * update combo, score and life, with removeNote taking judged notes off the track. drawCombo and
 * drawScore draw numbers from digit-strip images, and ten high-score slots are saved and loaded
 * through a record store. Key bits, pause, the song player and the timing stamp are inherited
 * fields that this class reads and writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Every field below is static, so all game state is shared by the class rather than held per
 * object, even though the methods reach it through this.
 */
public class O2Jam12 extends GameBase {
    private static int levelCount = 1;
    /**
     * drawScreen subtracts this from the x of every lane bar, note, key, banner and hit flash, so
     * a nonzero value shifts the whole play track left while the right-hand background, character
     * and gauge stay put.
     */
    private static int shakeX = 0;

    /**
     * Current screen: 0 load logos and scores, 1 logo pause, 2 title, 3 options, 4 load play
     * assets, 5 play, 6 results, 7 help, 8 about. updateGame and drawScreen both switch on it;
     * drawScreen has no case for 0 or 4, so those steps leave the buffer unchanged.
     */
    private static int state = 0;

    /**
     * Off-screen 128x160 image made in the constructor. drawScreen paints only through
     * backGraphics and paintBuffer copies the whole image in one call, so each frame reaches the
     * screen complete.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;

    /**
     * Image fields are filled when their screen is entered and set to null, followed by
     * System.gc(), when it is left, so only the current screen's artwork plus a few shared buttons
     * stay in memory. Drawing a field that is still null throws, which drawScreen's catch prints.
     */
    private static Image logoImage1;
    private static Image logoImage2;
    private static Image titleImage;
    private static Image startImage;
    private static Image helpImage;
    private static Image exitImage;
    private static Image aboutImage;
    private static Image titleArrowLeft;
    private static Image titleArrowLeftHi;
    private static Image titleArrowRight;
    private static Image titleArrowRightHi;

    private static Image optionArrowLeft;
    private static Image optionArrowRight;

    private static Image howImage;
    private static Image about0Image;

    private static Image optionImage;
    private static Image frameImage;
    /**
     * Six row labels for the options screen, indexed directly by menuSelection 0..5 in drawScreen,
     * so the array length must match the row count.
     */
    private static Image[] optionMenuImages = new Image[6];
    /**
     * Three choices each, indexed by characterIndex, musicIndex and sceneIndex, which the options
     * screen keeps in 0..2 by wrapping.
     */
    private static Image[] partImages = new Image[3];
    private static Image[] musicImages = new Image[3];
    private static Image[] sceneImages = new Image[3];
    /**
     * Indexed by difficulty, which the options screen keeps at 0 or 1.
     */
    private static Image[] easyImages = new Image[2];
    private static Image songImage;
    /**
     * Pause overlay art: even indexes 0, 2, 4 are the plain items for resume, title and quit, and
     * odd indexes 1, 3, 5 are their highlighted versions drawn over them.
     */
    private static Image[] menuImages = new Image[6];
    private static Image arrowImage;

    private static Image whiteImage;
    private static Image blueImage;
    private static Image yellowImage;
    private static Image whiteKeyLeft;
    private static Image whiteKeyLeft2;
    private static Image whiteKeyRight;
    private static Image whiteKeyRight2;
    private static Image blueKeyLeft;
    private static Image blueKeyLeft2;
    private static Image blueKeyRight;
    private static Image blueKeyRight2;
    private static Image yellowKey;
    private static Image yellowKey2;
    private static Image backgroundImage;
    private static Image hpImage;
    private static Image frame1Image;
    private static Image frame2Image;
    private static Image coolImage;
    private static Image goodImage;
    private static Image missImage;
    private static Image barWhiteImage;
    private static Image barBlueImage;
    private static Image barYellowImage;
    private static Image menuButtonImage;
    private static Image backButtonImage;
    private static Image okImage;
    /**
     * peopleImages and musicNoteImages are sized 4 to match peopleCount and noteFrameCount;
     * raising those counts past the array lengths makes the load loops in state 4 throw.
     */
    private static Image[] peopleImages = new Image[4];
    private static Image[] eggImages = new Image[2];
    private static Image[] musicNoteImages = new Image[4];
    /**
     * Holds num1 during play, read by drawCombo in 11-pixel digit cells, and num2 on the results
     * screen, read by drawScore in 5-pixel cells; the transitions into states 4 and 6 swap it.
     */
    private static Image numberImage;
    private static Image[] shineImages = new Image[2];

    private static Image comboImage;

    private static Image maxImage;
    private static Image againImage;
    private static Image scoreImage;
    private static Image maxScoreImage;

    /**
     * Step counter reused per screen: it counts to 31 for the logo pause, cycles 0..100 on options
     * and results, where results use it to blink the arrow, and runs 1..1000 during play, where
     * its parity paces moveNotes and multiples of 3 pace the animations.
     */
    private static int frameTimer = 0;
    /**
     * Highlighted row of whichever screen is active: 0..3 on the title, 0..5 on options and 0..1
     * on results, each range wrapping or toggling in updateGame.
     */
    private static int menuSelection = 0;

    /**
     * Animation frame indexes advanced together on every third play step; peopleFrame and
     * noteFrame wrap back to 0 after their counts, and eggFrame flips between 0 and 1.
     */
    private static int peopleFrame = 0;
    private static int noteFrame = 0;
    private static int eggFrame = 0;

    private static int peopleCount = 4;
    private static int noteFrameCount = 4;

    /**
     * False until the play state has started the song; state 4 clears it so each new game builds a
     * fresh player on its first play step.
     */
    private static boolean musicStarted = false;
    private static int bonusCounter = 0;

    /**
     * Number of lane/gap pairs spawnNotes may read from noteData; it must not exceed half of
     * noteData's length, since pair k reads indexes 2k and 2k+1.
     */
    private static int noteTotal = 0;


    /**
     * 0 or 1, toggled on options row 4. State 4 maps 1 to the 229-pair easyNoteData and 0 to the
     * 105-pair hardNoteData, and drawScore maps 1 to high-score slot 0 and 0 to slot 5.
     */
    private static int difficulty = 0;
    //count 229
    private static int[] easyNoteData = {
    2, 1100, 1, 450, 2, 450, 4, 350, 5, 450, 4, 450, 1, 350, 2, 350, 4, 350
    , 5, 600, 3, 250, 3, 250, 1, 1700, 1, 500, 5, 2000, 5, 500, 2, 1000, 4, 450
    , 2, 450, 1, 350, 5, 450, 1, 450, 4, 350, 2, 350, 3, 350, 3, 400, 3, 4000
    , 3, 400, 1, 400, 2, 200, 4, 200, 5, 450, 2, 500, 5, 400, 4, 200, 2, 200
    , 1, 450, 4, 500, 2, 400, 5, 200, 4, 200, 2, 450, 3, 300, 2, 300, 3, 350
    , 1, 1100, 4, 500, 2, 500, 4, 500, 5, 450, 2, 500, 1, 450, 3, 500, 2
    , 450, 1, 500, 4, 450, 2, 500, 5, 450, 1, 500, 2, 500, 3, 500, 2, 400, 5
    , 500, 1, 450, 3, 500, 4, 450, 3, 500, 1, 450, 2, 500, 1, 450, 4, 500, 5
    , 450, 3, 500, 1, 450, 4, 500, 5, 500, 3, 450, 3, 400, 4, 250, 1, 250, 3
    , 250, 5, 250, 2, 350, 3, 350, 3, 250, 2, 4000, 2, 500, 2, 450, 2, 500, 1
    , 450, 1, 500, 1, 450, 1, 500, 2, 450, 5, 200, 2, 200, 3, 200, 2, 200, 5
    , 850, 2, 200, 2, 200, 1, 200, 3, 200, 1, 850, 2, 200, 3, 200, 4, 200, 5
    , 200, 2, 200, 3, 200, 4, 200, 1, 200, 2, 500, 4, 500, 5, 500, 5, 500, 5
    , 200, 1, 200, 3, 300, 2, 1400, 2, 500, 2, 550, 4, 750, 4, 500, 4, 500, 3
    , 750, 3, 500, 3, 500, 1, 750, 5, 200, 1, 500, 5, 200, 2, 200, 4, 300, 2
    , 400, 1, 350, 3, 250, 4, 250, 5, 350, 4, 850, 5, 250, 3, 250, 2, 250, 1
    , 350, 2, 850, 4, 350, 2, 350, 1, 250, 5, 350, 1, 350, 3, 250, 2, 250, 1
    , 250, 4, 350, 5, 250, 4, 100, 1, 700, 2, 350, 3, 250, 5, 250, 4, 350, 5
    , 850, 4, 250, 3, 250, 1, 250, 2, 350, 4, 850, 2, 350, 4, 350, 5, 250, 1
    , 350, 5, 350, 5, 250, 3, 200, 3, 250, 1, 100, 2, 250, 5, 1000, 4, 450, 2
    , 450, 1, 450, 2, 500, 1, 350, 3, 200, 4, 200, 5, 300, 4, 850, 5, 200, 3
    , 200, 2, 200, 1, 300, 4, 850, 5, 350, 3, 350, 1, 200, 3, 350, 5, 350, 5
    , 200, 4, 200, 4, 200, 5, 350, 4, 300, 1, 700, 2, 350, 3, 200, 5, 200, 4
    , 300, 5, 850, 4, 200, 3, 200, 1, 200, 2, 300, 5, 850, 3, 350, 3, 350, 2
    , 200, 1, 350, 3, 350, 1, 200, 5, 200, 4, 200, 1, 200, 5, 300, 4, 300, 2
    , 200, 1, 200, 2, 200, 4, 350, 3, 350};

    //count 105
    private static int[] hardNoteData = {
    2, 2000, 4, 1200, 1, 1200, 5, 1200, 1, 2200,1, 500, 5, 2000, 5, 500, 2
    , 1000, 1, 1200, 4, 1200, 3, 1100, 3, 4000, 1, 800, 2, 900, 5, 800, 4, 900
    , 2, 800, 3, 900, 1, 2000, 2, 1000, 5, 1000, 1, 1000, 2, 1000, 4, 1000
    , 5, 1000, 2, 1000, 2, 900, 1, 1000, 4, 1000, 1, 1000, 1, 1000, 5, 1000
    , 1, 1000, 5, 1000, 4, 1100, 3, 1700, 2, 4000, 2, 1000, 1, 1000, 1, 1000
    , 2, 1000, 5, 1650, 1, 1650, 5, 800, 1, 800, 4, 1000, 5, 1000, 3, 700, 2
    , 1400, 2, 500, 2, 500, 4, 750, 4, 1000, 3, 750, 3, 500, 3, 500, 1, 750, 1
    , 700, 4, 500, 2, 500, 3, 600, 5, 600, 4, 850, 3, 500, 1, 600, 2, 850, 2
    , 700, 5, 600, 3, 600, 1, 500, 4, 700, 1, 700, 3, 600, 4, 600, 5, 850, 3
    , 500, 2, 600, 4, 850, 4, 700, 1, 600, 5, 600, 2, 800, 5, 1000, 2, 900, 2
    , 1000, 4, 750, 4, 1150, 2, 600, 4, 1150, 1, 900, 5, 900, 5, 750, 1, 1000
    , 5, 750, 5, 1150, 1, 600, 5, 1150, 3, 700, 1, 550, 1, 550, 1, 600, 4
    , 1000, 2, 600, 3, 600};


    /**
     * Next pair to release from noteData: pair k sits at noteData[2k] (lane 1..5) and
     * noteData[2k+1] (gap in milliseconds).
     */
    private static int noteIndex = 0;
    /**
     * Number of notes on the track. Their triples fill activeNotes from index 0 in spawn order,
     * and since all move together the lowest slot holds the note farthest down the screen.
     */
    private static int activeNoteCount = 0;

    /**
     * Set by every hit and miss while gameActive and cleared when life changes. checkHits tests
     * the combo and miss-streak conditions for every note on every step, so this flag makes a
     * combo of 10 or a streak of 2 move life only once.
     */
    private static boolean scoreDirty = false;

    /**
     * Option choices picked on the options screen and read by state 4 and drawScreen to choose
     * file names and sprite positions; each stays in 0..2.
     */
    private static int characterIndex = 0;
    private static int musicIndex = 0;
    private static int sceneIndex = 0;
    private static int songIndex = 0;
    /**
     * Row of the three-item pause overlay: 0 resume, 1 back to the title, 2 quit. The options,
     * play and results screens share it and reset it to 0 whenever the overlay closes.
     */
    private static int menuChoice = 0;

    /**
     * Points at easyNoteData or hardNoteData once state 4 has run. Each table is a flat list of
     * pairs, lane 1..5 then a gap in milliseconds from the moment the previous note appeared; the
     * first hard pair 2, 2000 puts a note in lane 2 two seconds after the song's start stamp.
     */
    private static int[]noteData;
    /**
     * Flat triples, one per note on the track: lane, the gap copied from noteData, and current y.
     * States 4 and 5 allocate 100 ints, room for 33 notes at once.
     */
    private static int[] activeNotes;

    /**
     * Judgment banners: 0 is off. checkHits sets one to 1 and zeroes the other two, updateGame
     * counts it up to 7 and then back to 0, and drawScreen shows it only for values 2..6.
     */
    private static int coolFeedback = 0;
    private static int goodFeedback = 0;
    private static int missFeedback = 0;
    /**
     * combo counts consecutive hits and a miss resets it to 0; missStreak counts consecutive
     * misses and a hit resets it to 0.
     */
    private static int combo = 0;
    private static int missStreak = 0;

    /**
     * Lane 1..5 of the latest hit for the shine flash, or 0 for none; effectFrame chooses shine
     * image 0 or 1 and drawScreen advances it.
     */
    private static int hitEffectLane = 0;
    private static int effectFrame = 0;

    /**
     * Totals shown by drawScore on the results screen. checkHits changes the counts and score only
     * while gameActive; maxCombo simply follows the highest combo reached.
     */
    private static int maxCombo = 0;
    private static int coolCount = 0;
    private static int goodCount = 0;
    private static int missCount = 0;
    private static int score = 0;

    /**
     * Life runs from 0 to maxLife. The gauge in drawScreen and the cap in checkHits both read
     * maxLife.
     */
    private final int maxLife = 20;
    /**
     * Starts at maxLife in state 4. checkHits adds 1 for each combo step of 10 and takes 1 for
     * each second miss in a row, and reaching 0 ends scoring for the rest of the song.
     */
    private static int life;
    private final int startOffset = 0;

    /**
     * The gauge is a black cover over the hp image at x 67, gaugeWidth wide, growing down from
     * gaugeTop as life falls; gaugeBottom - gaugeTop gives a 131-pixel range.
     */
    private static int gaugeWidth = 5;
    private static int gaugeTop = 22;
    private static int gaugeBottom = 153;

    /**
     * True from state 4 until life reaches 0. While false, notes still fall and banners still
     * show, but score, counts and combo stop changing and drawScreen shows the egg instead of the
     * character.
     */
    private static boolean gameActive = false;

    /**
     * Ten saved slots. drawScore reads and raises slot 0 for difficulty 1 and slot 5 for
     * difficulty 0 when songIndex is 0; saveScore and loadScore carry all ten.
     */
    private static int[] highScores = new int[10];


/**
 * Sets state 0 so the first updateGame loads the logos and high scores, and creates the back
 * buffer that every drawScreen call paints into.
 */
public O2Jam12() {
    try {
        this.state = 0;
    } catch (Exception e) {
        System.out.println("O2Jam Error!" + e);
    }

    this.backBuffer = Image.createImage(128, 160);
    this.backGraphics = this.backBuffer.getGraphics();
}

/**
 * Copies the whole back buffer to the given graphics at its top-left corner; anchor 20 is
 * Graphics.TOP | Graphics.LEFT, the anchor used for every drawImage in this class. It draws
 * nothing when either the graphics or the buffer is null.
 */
public final void paintBuffer(Graphics graphics) {
    try {
        if (graphics != null && this.backBuffer != null) {
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
    } catch (Exception e) {
        System.out.println("Draw_Synch Erroe!" + e);
    }

}

/**
 * Runs one step of the current state: reads keysDown, keysHeld and keyEvents, loads or releases
 * images on transitions, and calls drawScreen (first, in play). It returns 0 in every case, and an
 * exception from any state is printed and ends that step.
 */
public int updateGame() {
    // A set stateChanged flag is consumed here: during unpaused play it becomes loadPending, which
    // the play case turns into the move to the results screen; in any other state, or while
    // paused, gameOver is cleared instead.
    if (this.stateChanged) {
        if (this.state == 5) {
            if (!super.paused) {
                this.loadPending = true;
            } else {
                this.gameOver = false;
            }
        } else {
            this.gameOver = false;
        }

        this.stateChanged = false;
    }

    try {
        switch (this.state) {
            // Logos load first so state 1 can show them, then the high scores come in from the
            // record store; a failed image load is only printed and the logo screen draws without
            // it.
            case 0:
                try {
                    this.logoImage1 = Image.createImage("/logo3.png");
                    this.logoImage2 = Image.createImage("/logo4.png");
                } catch (Exception e) {
                    System.out.println("TASK_LOAD Erroe!" + e);
                }

                loadScore();
                this.state += 1;
                break;
            // The logo pause lasts 31 steps: frameTimer counts from 0 and the title artwork
            // replaces the logos when it passes 30. The menu, back and ok button images loaded
            // here are not released by any state, since the title, options, play, results, help
            // and about screens all draw them.
            case 1:
                this.drawScreen();
                ++this.frameTimer;
                if (this.frameTimer > 30) {
                    this.logoImage1 = null;
                    this.logoImage2 = null;
                    this.frameTimer = 0;

                    try {
                        this.titleImage = Image.createImage("/title.png");
                        this.startImage = Image.createImage("/start.png");
                        this.helpImage = Image.createImage("/help.png");
                        this.exitImage = Image.createImage("/exit.png");
                        this.aboutImage = Image.createImage("/about.png");
                        this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                        this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                        this.titleArrowRight = Image.createImage("/titleArrowR.png");
                        this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                        this.menuButtonImage = Image.createImage("/menu.png");
                        this.backButtonImage = Image.createImage("/back.png");
                        this.okImage = Image.createImage("/ok.png");
                    } catch (Exception e) {
                        System.out.println("TASK_LOGO Error!" + e);
                    }

                    // Asks the VM to reclaim the dropped logos before the title runs; the same
                    // null-then-gc pattern recurs at each screen change to keep peak image memory
                    // low.
                    System.gc();
                    this.state += 1;
                }
                break;
            // Title menu: bits 4 and 8 of keysDown step menuSelection through 0..3, wrapping at
            // both ends; bit 16, or keyEvents bit 131072, opens the item drawn for that index.
            case 2:
                if ((this.keysDown & 4) != 0) {
                    if (this.menuSelection > 0) {
                        --this.menuSelection;
                    } else {
                        this.menuSelection = 3;
                    }
                }

                if ((this.keysDown & 8) != 0) {
                    if (this.menuSelection < 3) {
                        ++this.menuSelection;
                    } else {
                        this.menuSelection = 0;
                    }
                }

                if ((this.keysDown & 16) != 0 || (this.keyEvents & 131072) != 0) {
                    // Start swaps the title artwork for the options artwork and moves to state 3
                    // with row 0 selected. songImage is named from songIndex, which no options row
                    // changes, so it stays as loaded here.
                    if (this.menuSelection == 0) {
                        this.menuSelection = 0;
                        this.titleImage = null;
                        this.startImage = null;
                        this.helpImage = null;
                        this.exitImage = null;
                        this.aboutImage = null;
                        this.titleArrowLeft = null;
                        this.titleArrowLeftHi = null;
                        this.titleArrowRight = null;
                        this.titleArrowRightHi = null;

                        try {
                            this.optionImage = Image.createImage("/option.png");
                            this.frameImage = Image.createImage("/frame.png");
                            int i;

                            for (i = 0; i < 6; ++i) {
                                this.optionMenuImages[i] = Image.createImage("/optionMenu" + i + ".png");
                            }

                            for (i = 0; i < 3; ++i) {
                                this.partImages[i] = Image.createImage("/part" + i + ".png");
                                this.musicImages[i] = Image.createImage("/music" + i + ".png");
                                this.sceneImages[i] = Image.createImage("/scene" + i + ".png");
                            }

                            for (i = 0; i < 6; ++i) {
                                this.menuImages[i] = Image.createImage("/menu" + i + ".png");
                            }

                            this.easyImages[0] = Image.createImage("/easy0.png");
                            this.easyImages[1] = Image.createImage("/easy1.png");
                            this.songImage = Image.createImage("/song" + this.songIndex + ".png");
                            this.optionArrowLeft = Image.createImage("/optionArrowL.png");
                            this.optionArrowRight = Image.createImage("/optionArrowR.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        System.gc();
                        ++this.state;
                    }

                    // Help and about keep the title artwork loaded, so states 7 and 8 can drop
                    // back to state 2 without reloading it.
                    if (this.menuSelection == 1) {
                        this.howImage = Image.createImage("/how.png");
                        this.state = 7;
                    }

                    if (this.menuSelection == 2) {
                        this.about0Image = Image.createImage("/about0.png");
                        this.state = 8;
                    }

                    // Exit writes the ten high-score slots before notifyDestroyed, so scores
                    // raised by drawScore in this session are kept.
                    if (this.menuSelection == 3) {
                        saveScore();
                        this.notifyDestroyed();
                    }

                    // Clears the soft-key events so the press that chose an item is not read again
                    // by the next state.
                    this.keyEvents = 0;
                }

                this.drawScreen();
                break;
            // Options: unpaused, bits 1 and 2 move over six rows (0 characterIndex, 1 musicIndex,
            // 2 sceneIndex, 3 song, 4 difficulty, 5 start), and bits 8 and 4 step the value on
            // rows 0, 1, 2 and 4; rows 3 and 5 ignore left and right.
            case 3:
                if (!super.paused) {
                    // Keyevent bit 131072 opens the pause overlay; clearing keyEvents here keeps
                    // the same press from also choosing an overlay item on the next step.
                    if ((this.keyEvents & 131072) != 0) {
                        this.keyEvents = 0;
                        super.paused = true;
                    }

                    if (this.frameTimer < 100) {
                        ++this.frameTimer;
                    } else {
                        this.frameTimer = 0;
                    }

                    if ((this.keysDown & 1) != 0) {
                        if (this.menuSelection > 0) {
                            --this.menuSelection;
                        } else {
                            this.menuSelection = 5;
                        }
                    }

                    if ((this.keysDown & 2) != 0) {
                        if (this.menuSelection < 5) {
                            ++this.menuSelection;
                        } else {
                            this.menuSelection = 0;
                        }
                    }

                    if ((this.keysDown & 8) != 0) {
                        if (this.menuSelection == 0) {
                            // Values wrap: right on 2 gives 0 and left on 0 gives 2; difficulty
                            // wraps inside 0..1 the same way.
                            ++this.characterIndex;
                            if (this.characterIndex > 2) {
                                this.characterIndex = 0;
                            }
                        }

                        if (this.menuSelection == 1) {
                            ++this.musicIndex;
                            if (this.musicIndex > 2) {
                                this.musicIndex = 0;
                            }
                        }

                        if (this.menuSelection == 2) {
                            ++this.sceneIndex;
                            if (this.sceneIndex > 2) {
                                this.sceneIndex = 0;
                            }
                        }

                        if (this.menuSelection == 4) {
                            ++this.difficulty;
                            if (this.difficulty > 1) {
                                this.difficulty = 0;
                            }
                        }
                    }

                    if ((this.keysDown & 4) != 0) {
                        if (this.menuSelection == 0) {
                            --this.characterIndex;
                            if (this.characterIndex < 0) {
                                this.characterIndex = 2;
                            }
                        }

                        if (this.menuSelection == 1) {
                            --this.musicIndex;
                            if (this.musicIndex < 0) {
                                this.musicIndex = 2;
                            }
                        }

                        if (this.menuSelection == 2) {
                            --this.sceneIndex;
                            if (this.sceneIndex < 0) {
                                this.sceneIndex = 2;
                            }
                        }

                        if (this.menuSelection == 4) {
                            --this.difficulty;
                            if (this.difficulty < 0) {
                                this.difficulty = 1;
                            }
                        }
                    }

                    // Back (keyEvents bit 262144) drops the options artwork, reloads the title
                    // artwork and returns to state 2 with row 0 selected, keeping the chosen
                    // option values for the next visit.
                    if ((this.keyEvents & 262144) != 0) {
                        this.arrowImage = null;
                        this.optionImage = null;
                        this.frameImage = null;
                        this.optionArrowLeft = null;
                        this.optionArrowRight = null;

                        for (int i = 0; i < 6; ++i) {
                            this.optionMenuImages[i] = null;
                        }

                        for (int i = 0; i < 3; ++i) {
                            this.partImages[i] = null;
                            this.musicImages[i] = null;
                            this.sceneImages[i] = null;
                        }

                        this.easyImages[0] = null;
                        this.easyImages[1] = null;
                        this.songImage = null;
                        System.gc();

                        try {
                            this.titleImage = Image.createImage("/title.png");
                            this.startImage = Image.createImage("/start.png");
                            this.helpImage = Image.createImage("/help.png");
                            this.exitImage = Image.createImage("/exit.png");
                            this.aboutImage = Image.createImage("/about.png");
                            this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                            this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                            this.titleArrowRight = Image.createImage("/titleArrowR.png");
                            this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        System.gc();
                        this.menuSelection = 0;
                        this.frameTimer = 0;
                        this.state = 2;
                        this.keyEvents = 0;
                    }

                    // Select on row 5 drops the options artwork and moves to state 4, which loads
                    // play assets named from the chosen characterIndex, musicIndex, sceneIndex and
                    // difficulty.
                    if ((this.keysDown & 16) != 0) {
                        if (this.menuSelection == 5) {
                            this.frameTimer = 0;
                            this.arrowImage = null;
                            this.optionImage = null;
                            this.frameImage = null;
                            this.optionArrowLeft = null;
                            this.optionArrowRight = null;

                            for (int i = 0; i < 6; ++i) {
                                this.optionMenuImages[i] = null;
                            }

                            for (int i = 0; i < 3; ++i) {
                                this.partImages[i] = null;
                                this.musicImages[i] = null;
                                this.sceneImages[i] = null;
                            }

                            this.easyImages[0] = null;
                            this.easyImages[1] = null;
                            this.songImage = null;
                            System.gc();
                            ++this.state;
                            this.menuSelection = 0;
                            this.frameTimer = 0;
                        }
                    }
                } else {
                    // Pause overlay on the options screen: bits 1 and 2 cycle menuChoice over
                    // 0..2, wrapping at both ends.
                    if ((this.keysDown & 1) != 0) {
                        if (this.menuChoice > 0) {
                            --this.menuChoice;
                        } else {
                            this.menuChoice = 2;
                        }
                    }

                    if ((this.keysDown & 2) != 0) {
                        if (this.menuChoice < 2) {
                            ++this.menuChoice;
                        } else {
                            this.menuChoice = 0;
                        }
                    }

                    // Back just closes the overlay and leaves the options screen as it was.
                    if ((this.keyEvents & 262144) != 0) {
                        super.paused = false;
                        this.menuChoice = 0;
                        this.keyEvents = 0;
                    }

                    // Choice 0 closes the overlay, choice 1 swaps to the title artwork and state
                    // 2, and choice 2 calls notifyDestroyed without saving high scores.
                    if ((this.keyEvents & 131072) != 0 || (this.keysDown & 16) != 0) {
                        if (this.menuChoice == 0) {
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;
                        } else if (this.menuChoice == 1) {
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;
                            this.arrowImage = null;
                            this.optionImage = null;
                            this.frameImage = null;
                            this.optionArrowLeft = null;
                            this.optionArrowRight = null;

                            int i;
                            for (i = 0; i < 6; ++i) {
                                this.optionMenuImages[i] = null;
                            }

                            for (i = 0; i < 3; ++i) {
                                this.partImages[i] = null;
                                this.musicImages[i] = null;
                                this.sceneImages[i] = null;
                            }

                            this.easyImages[0] = null;
                            this.easyImages[1] = null;
                            this.songImage = null;
                            System.gc();

                            try {
                                this.titleImage = Image.createImage("/title.png");
                                this.arrowImage = Image.createImage("/arrow.png");
                                this.startImage = Image.createImage("/start.png");
                                this.helpImage = Image.createImage("/help.png");
                                this.exitImage = Image.createImage("/exit.png");
                                this.aboutImage = Image.createImage("/about.png");
                                this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                                this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                                this.titleArrowRight = Image.createImage("/titleArrowR.png");
                                this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }

                            System.gc();
                            this.menuSelection = 0;
                            this.frameTimer = 0;
                            this.state = 2;
                        } else if (this.menuChoice == 2) {
                            this.notifyDestroyed();
                        }
                    }
                }

                this.drawScreen();
                break;
            // Loads the play artwork, picks the note table and resets every per-game counter in
            // one step, then enters play. Result images are nulled first because the results
            // screen comes back here through Again.
            case 4:
                try {
                    this.maxImage = null;
                    this.againImage = null;
                    this.scoreImage = null;
                    this.maxScoreImage = null;
                    this.arrowImage = null;
                    this.exitImage = null;
                    this.numberImage = null;
                    this.whiteImage = Image.createImage("/white.png");
                    this.blueImage = Image.createImage("/blue.png");
                    this.yellowImage = Image.createImage("/yellow.png");
                    this.whiteKeyLeft = Image.createImage("/white_key_l.png");
                    this.whiteKeyLeft2 = Image.createImage("/white_key_l2.png");
                    this.whiteKeyRight = Image.createImage("/white_key_r.png");
                    this.whiteKeyRight2 = Image.createImage("/white_key_r2.png");
                    this.blueKeyLeft = Image.createImage("/blue_key_l.png");
                    this.blueKeyLeft2 = Image.createImage("/blue_key_l2.png");
                    this.blueKeyRight = Image.createImage("/blue_key_r.png");
                    this.blueKeyRight2 = Image.createImage("/blue_key_r2.png");
                    this.yellowKey = Image.createImage("/yellow_key.png");
                    this.yellowKey2 = Image.createImage("/yellow_key2.png");
                    // File names follow the options: sceneIndex picks the background,
                    // characterIndex the four character frames and musicIndex the four note-sprite
                    // frames; characterIndex 2 loads people2_0 through people2_3.
                    this.backgroundImage = Image.createImage("/bg" + this.sceneIndex + ".png");
                    this.hpImage = Image.createImage("/hp.png");
                    this.frame1Image = Image.createImage("/frame1.png");
                    this.frame2Image = Image.createImage("/frame2.png");
                    this.coolImage = Image.createImage("/cool.png");
                    this.goodImage = Image.createImage("/good.png");
                    this.missImage = Image.createImage("/miss.png");
                    this.barWhiteImage = Image.createImage("/bar_white.png");
                    this.barBlueImage = Image.createImage("/bar_blue.png");
                    this.barYellowImage = Image.createImage("/bar_yellow.png");

                    int i;
                    for (i = 0; i < this.peopleCount; ++i) {
                        this.peopleImages[i] = Image.createImage("/people" + this.characterIndex + "_" + i + ".png");
                    }

                    for (i = 0; i < this.noteFrameCount; ++i) {
                        this.musicNoteImages[i] = Image.createImage("/music" + this.musicIndex + "_" + i + ".png");
                    }

                    for (i = 0; i < 2; ++i) {
                        this.eggImages[i] = Image.createImage("/egg" + i + ".png");
                    }

                    this.numberImage = Image.createImage("/num1.png");

                    for (i = 0; i < 2; ++i) {
                        this.shineImages[i] = Image.createImage("/shine" + i + ".png");
                    }

                    this.comboImage = Image.createImage("/combo.png");
                    // Only songIndex 0 has note tables; difficulty 1 selects the 229-pair
                    // easyNoteData and difficulty 0 the 105-pair hardNoteData, with noteTotal set
                    // to match.
                    if (this.songIndex == 0) {
                        if (this.difficulty == 1) {
                            this.noteTotal = 229;
                            this.noteData = easyNoteData;
                        } else {
                            this.noteTotal = 105;
                            this.noteData = hardNoteData;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("TASK_GAMELOAD Error!" + e);
                }

                // These resets sit outside the try, so even after a failed image load the game
                // starts from clean counters and an empty track.
                this.scoreDirty = true;
                this.musicStarted = false;
                this.activeNotes = new int[100];
                this.noteIndex = 0;
                this.activeNoteCount = 0;
                this.maxCombo = 0;
                this.coolFeedback = 0;
                this.goodFeedback = 0;
                this.missFeedback = 0;
                this.missStreak = 0;
                this.hitEffectLane = 0;
                this.combo = 0;
                this.coolCount = 0;
                this.goodCount = 0;
                this.missCount = 0;
                this.score = 0;
                // Life starts full at 20, which gives the gauge cover a height of 0.
                this.life = this.maxLife;
                this.gameActive = true;
                ++this.state;
                break;
            // Play: the first step starts the MIDI song and stamps timeStamp, from which
            // spawnNotes measures the first gap. drawScreen runs before this step's input and note
            // logic, so each frame shows the state left by the previous step.
            case 5:
                if (!this.musicStarted) {
                    try {
                        // The song resource is named from songIndex, "0.mid" for song 0, and
                        // opened relative to this class's package. A failed start is printed and
                        // play continues silently, with notes still timed from timeStamp.
                        super.player = Manager.createPlayer(this.getClass().getResourceAsStream("" + this.songIndex + ".mid"), "audio/midi");
                        super.player.deallocate();
                        super.player.addPlayerListener(this);
                        super.player.prefetch();
                        super.player.start();
                    } catch (Exception e) {
                        System.out.println("Sound Play!" + e);
                    }

                    this.timeStamp = System.currentTimeMillis();
                    this.musicStarted = true;
                }

                this.drawScreen();
                if (!super.paused) {
                    // Pausing stops and closes the player. Any way of leaving the pause menu
                    // back into play builds a new player and restarts the song and notes from the
                    // beginning.
                    if ((this.keyEvents & 131072) != 0) {
                        this.keyEvents = 0;

                        try {
                            super.player.stop();
                            super.player.close();
                        } catch (Exception e) {
                            System.out.println("Sound Stop!" + e);
                        }

                        super.paused = true;
                        this.menuChoice = 0;
                    }

                    // Back quits to the title unless gameOver is set: the player stops and closes,
                    // the play artwork is released and the title artwork loaded. The remaining
                    // steps of this case still run once in this call before state 2 takes over.
                    if ((this.keyEvents & 262144) != 0 && !this.gameOver) {
                        this.keyEvents = 0;

                        try {
                            super.player.stop();
                            super.player.close();
                        } catch (Exception e) {
                            System.out.println("Sound Stop!" + e);
                        }

                        this.whiteImage = null;
                        this.blueImage = null;
                        this.yellowImage = null;
                        this.whiteKeyLeft = null;
                        this.whiteKeyLeft2 = null;
                        this.whiteKeyRight = null;
                        this.whiteKeyRight2 = null;
                        this.blueKeyLeft = null;
                        this.blueKeyLeft2 = null;
                        this.blueKeyRight = null;
                        this.blueKeyRight2 = null;
                        this.yellowKey = null;
                        this.yellowKey2 = null;
                        this.backgroundImage = null;
                        this.hpImage = null;
                        this.frame1Image = null;
                        this.frame2Image = null;
                        this.barWhiteImage = null;
                        this.barBlueImage = null;
                        this.barYellowImage = null;
                        this.maxImage = null;
                        this.coolImage = null;
                        this.goodImage = null;
                        this.missImage = null;
                        this.comboImage = null;

                        int i;
                        for (i = 0; i < this.peopleCount; ++i) {
                            this.peopleImages[i] = null;
                        }

                        for (i = 0; i < this.noteFrameCount; ++i) {
                            this.musicNoteImages[i] = null;
                        }

                        for (i = 0; i < 2; ++i) {
                            this.eggImages[i] = null;
                        }

                        this.numberImage = null;

                        for (i = 0; i < 2; ++i) {
                            this.shineImages[i] = null;
                        }

                        System.gc();
                        this.state = 2;

                        try {
                            this.titleImage = Image.createImage("/title.png");
                            this.arrowImage = Image.createImage("/arrow.png");
                            this.startImage = Image.createImage("/start.png");
                            this.helpImage = Image.createImage("/help.png");
                            this.exitImage = Image.createImage("/exit.png");
                            this.aboutImage = Image.createImage("/about.png");
                            this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                            this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                            this.titleArrowRight = Image.createImage("/titleArrowR.png");
                            this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        this.coolFeedback = 0;
                        this.goodFeedback = 0;
                        this.missFeedback = 0;
                        this.hitEffectLane = 0;
                    }

                    // frameTimer wraps from 1000 to 1 rather than 0, so steps keep alternating
                    // even and odd across the wrap and moveNotes keeps its every-other-step pace.
                    if (this.frameTimer < 1000) {
                        ++this.frameTimer;
                    } else {
                        this.frameTimer = 1;
                    }

                    // Every third step advances the character, the note sprite and the egg by one
                    // frame; with four character frames the loop repeats every 12 steps.
                    if (this.frameTimer % 3 == 0) {
                        if (this.peopleFrame < this.peopleCount - 1) {
                            ++this.peopleFrame;
                        } else {
                            this.peopleFrame = 0;
                        }

                        if (this.noteFrame < this.noteFrameCount - 1) {
                            ++this.noteFrame;
                        } else {
                            this.noteFrame = 0;
                        }

                        if (this.eggFrame == 0) {
                            this.eggFrame = 1;
                        } else {
                            this.eggFrame = 0;
                        }
                    }

                    // At most one note spawns per step, and moveNotes runs on even steps only, so
                    // every y value after the first lasts two steps. Starting at y 1 and moving by
                    // 3, a note lands exactly on 130, 133, 136 and 139 (130 = 1 + 43*3), the
                    // values checkHits compares against; the good window spans four steps and the
                    // cool window two.
                    this.spawnNotes();
                    if (this.frameTimer % 2 == 0) {
                        this.moveNotes();
                    }

                    // A banner set to 1 by checkHits becomes 2 right here, so the next drawScreen
                    // shows it. Traced: it shows at 2, 3, 4, 5 and 6 over five draws, and the step
                    // that reaches 7 resets it to 0.
                    this.checkHits();
                    if (this.coolFeedback >= 1 && this.coolFeedback < 7) {
                        ++this.coolFeedback;
                    }

                    if (this.coolFeedback >= 7) {
                        this.coolFeedback = 0;
                    }

                    if (this.goodFeedback >= 1 && this.goodFeedback < 7) {
                        ++this.goodFeedback;
                    }

                    if (this.goodFeedback >= 7) {
                        this.goodFeedback = 0;
                    }

                    if (this.missFeedback >= 1 && this.missFeedback < 7) {
                        ++this.missFeedback;
                    }

                    if (this.missFeedback >= 7) {
                        this.missFeedback = 0;
                    }

                    // loadPending ends play: the song stops and the play artwork is dropped except
                    // coolImage, goodImage, missImage and maxImage, which the results screen draws
                    // as labels; then the results artwork with the num2 digit strip loads and
                    // state 6 begins. These loads have no inner try, so a failure goes to the
                    // outer catch.
                    if (this.loadPending) {
                        try {
                            super.player.stop();
                            super.player.close();
                        } catch (Exception e) {
                            System.out.println("Sound Stop!" + e);
                        }

                        this.whiteImage = null;
                        this.blueImage = null;
                        this.yellowImage = null;
                        this.whiteKeyLeft = null;
                        this.whiteKeyLeft2 = null;
                        this.whiteKeyRight = null;
                        this.whiteKeyRight2 = null;
                        this.blueKeyLeft = null;
                        this.blueKeyLeft2 = null;
                        this.blueKeyRight = null;
                        this.blueKeyRight2 = null;
                        this.yellowKey = null;
                        this.yellowKey2 = null;
                        this.backgroundImage = null;
                        this.hpImage = null;
                        this.frame1Image = null;
                        this.frame2Image = null;
                        this.barWhiteImage = null;
                        this.barBlueImage = null;
                        this.barYellowImage = null;

                        int i;
                        for (i = 0; i < this.peopleCount; ++i) {
                            this.peopleImages[i] = null;
                        }

                        for (i = 0; i < this.noteFrameCount; ++i) {
                            this.musicNoteImages[i] = null;
                        }

                        for (i = 0; i < 2; ++i) {
                            this.eggImages[i] = null;
                        }

                        this.numberImage = null;

                        for (i = 0; i < 2; ++i) {
                            this.shineImages[i] = null;
                        }

                        this.comboImage = null;
                        System.gc();
                        this.maxImage = Image.createImage("/max.png");
                        this.againImage = Image.createImage("/again.png");
                        this.scoreImage = Image.createImage("/score.png");
                        this.maxScoreImage = Image.createImage("/maxScore.png");
                        this.arrowImage = Image.createImage("/arrow.png");
                        this.exitImage = Image.createImage("/exit2.png");
                        this.numberImage = Image.createImage("/num2.png");
                        this.loadPending = false;
                        ++this.state;
                    }
                } else {
                    // Pause overlay during play: bits 1 and 2 cycle menuChoice over 0..2. Both
                    // back and choice 0 rebuild the player and repeat state 4's counter reset
                    // while keeping the loaded artwork and frameTimer.
                    if ((this.keysDown & 1) != 0) {
                        if (this.menuChoice > 0) {
                            --this.menuChoice;
                        } else {
                            this.menuChoice = 2;
                        }
                    }

                    if ((this.keysDown & 2) != 0) {
                        if (this.menuChoice < 2) {
                            ++this.menuChoice;
                        } else {
                            this.menuChoice = 0;
                        }
                    }

                    // scoreDirty is cleared here while state 4 sets it; with combo and missStreak
                    // both 0 neither value can change life on the first judged note.
                    if ((this.keyEvents & 262144) != 0) {
                        super.paused = false;
                        this.menuChoice = 0;
                        this.keyEvents = 0;

                        try {
                            super.player = Manager.createPlayer(this.getClass().getResourceAsStream("" + this.songIndex + ".mid"), "audio/midi");
                            super.player.deallocate();
                            super.player.addPlayerListener(this);
                            super.player.prefetch();
                            super.player.start();
                        } catch (Exception e) {
                            System.out.println("Sound Play!" + e);
                        }

                        this.timeStamp = System.currentTimeMillis();
                        this.activeNotes = new int[100];
                        this.noteIndex = 0;
                        this.activeNoteCount = 0;
                        this.maxCombo = 0;
                        this.scoreDirty = false;
                        this.coolFeedback = 0;
                        this.goodFeedback = 0;
                        this.missFeedback = 0;
                        this.missStreak = 0;
                        this.hitEffectLane = 0;
                        this.combo = 0;
                        this.coolCount = 0;
                        this.goodCount = 0;
                        this.missCount = 0;
                        this.score = 0;
                        this.life = this.maxLife;
                        this.gameActive = true;
                    }

                    if ((this.keyEvents & 131072) != 0 || (this.keysDown & 16) != 0) {
                        if (this.menuChoice == 0) {
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;

                            try {
                                super.player = Manager.createPlayer(this.getClass().getResourceAsStream("" + this.songIndex + ".mid"), "audio/midi");
                                super.player.deallocate();
                                super.player.addPlayerListener(this);
                                super.player.prefetch();
                                super.player.start();
                            } catch (Exception e) {
                                System.out.println("Sound Play!" + e);
                            }

                            this.timeStamp = System.currentTimeMillis();
                            this.activeNotes = new int[100];
                            this.noteIndex = 0;
                            this.activeNoteCount = 0;
                            this.maxCombo = 0;
                            this.scoreDirty = false;
                            this.coolFeedback = 0;
                            this.goodFeedback = 0;
                            this.missFeedback = 0;
                            this.missStreak = 0;
                            this.hitEffectLane = 0;
                            this.combo = 0;
                            this.coolCount = 0;
                            this.goodCount = 0;
                            this.missCount = 0;
                            this.score = 0;
                            this.life = this.maxLife;
                            this.gameActive = true;
                        } else if (this.menuChoice == 1) {
                            // The player was already stopped and closed when pausing, so going to
                            // the title from the overlay only releases the artwork and reloads the
                            // title images.
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;
                            this.whiteImage = null;
                            this.blueImage = null;
                            this.yellowImage = null;
                            this.whiteKeyLeft = null;
                            this.whiteKeyLeft2 = null;
                            this.whiteKeyRight = null;
                            this.whiteKeyRight2 = null;
                            this.blueKeyLeft = null;
                            this.blueKeyLeft2 = null;
                            this.blueKeyRight = null;
                            this.blueKeyRight2 = null;
                            this.yellowKey = null;
                            this.yellowKey2 = null;
                            this.backgroundImage = null;
                            this.hpImage = null;
                            this.frame1Image = null;
                            this.frame2Image = null;
                            this.barWhiteImage = null;
                            this.barBlueImage = null;
                            this.barYellowImage = null;
                            this.maxImage = null;
                            this.coolImage = null;
                            this.goodImage = null;
                            this.missImage = null;
                            this.comboImage = null;

                            int i;
                            for (i = 0; i < this.peopleCount; ++i) {
                                this.peopleImages[i] = null;
                            }

                            for (i = 0; i < this.noteFrameCount; ++i) {
                                this.musicNoteImages[i] = null;
                            }

                            for (i = 0; i < 2; ++i) {
                                this.eggImages[i] = null;
                            }

                            for (i = 0; i < this.peopleCount; ++i) {
                                this.peopleImages[i] = null;
                            }

                            for (i = 0; i < 2; ++i) {
                                this.shineImages[i] = null;
                            }

                            System.gc();
                            this.state = 2;

                            try {
                                this.titleImage = Image.createImage("/title.png");
                                this.arrowImage = Image.createImage("/arrow.png");
                                this.startImage = Image.createImage("/start.png");
                                this.helpImage = Image.createImage("/help.png");
                                this.exitImage = Image.createImage("/exit.png");
                                this.aboutImage = Image.createImage("/about.png");
                                this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                                this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                                this.titleArrowRight = Image.createImage("/titleArrowR.png");
                                this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }

                            this.coolFeedback = 0;
                            this.goodFeedback = 0;
                            this.missFeedback = 0;
                            this.hitEffectLane = 0;
                        } else if (this.menuChoice == 2) {
                            // Quitting from the play overlay calls notifyDestroyed without
                            // saveScore.
                            this.notifyDestroyed();
                        }
                    }
                }
                break;
            // Results: bits 4 or 8 toggle menuSelection between Again (0) and Exit (1). Select
            // drops the result artwork and either replays through state 4 with the same options or
            // returns to the title.
            case 6:
                if (!super.paused) {
                    // Back from results goes to the title with row 0 selected and the title
                    // artwork reloaded.
                    if ((this.keyEvents & 262144) != 0) {
                        this.state = 2;

                        try {
                            this.titleImage = Image.createImage("/title.png");
                            this.arrowImage = Image.createImage("/arrow.png");
                            this.startImage = Image.createImage("/start.png");
                            this.helpImage = Image.createImage("/help.png");
                            this.exitImage = Image.createImage("/exit.png");
                            this.aboutImage = Image.createImage("/about.png");
                            this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                            this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                            this.titleArrowRight = Image.createImage("/titleArrowR.png");
                            this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        this.menuSelection = 0;
                        this.frameTimer = 0;
                    }

                    // Keyevent bit 131072 opens the pause overlay, with keyEvents cleared so the
                    // same press is not read as an overlay choice.
                    if ((this.keyEvents & 131072) != 0) {
                        super.paused = true;
                        this.menuChoice = 0;
                        this.keyEvents = 0;
                    }

                    // When gameOver is set, results close straight to the title and the flag is
                    // cleared here; the header of this method also clears it on a state change
                    // outside unpaused play.
                    if (this.gameOver) {
                        this.maxImage = null;
                        this.coolImage = null;
                        this.goodImage = null;
                        this.missImage = null;
                        this.againImage = null;
                        this.exitImage = null;
                        this.arrowImage = null;
                        this.scoreImage = null;
                        this.maxScoreImage = null;
                        this.numberImage = null;
                        System.gc();
                        this.state = 2;

                        try {
                            this.titleImage = Image.createImage("/title.png");
                            this.arrowImage = Image.createImage("/arrow.png");
                            this.startImage = Image.createImage("/start.png");
                            this.helpImage = Image.createImage("/help.png");
                            this.exitImage = Image.createImage("/exit.png");
                            this.aboutImage = Image.createImage("/about.png");
                            this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                            this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                            this.titleArrowRight = Image.createImage("/titleArrowR.png");
                            this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                        } catch (Exception e) {
                            System.out.println("TASK_LOGO Error!" + e);
                        }

                        this.gameOver = false;
                    }

                    // frameTimer cycles 0..100 and drawScreen shows the arrow only when frameTimer
                    // % 10 is 6..9, a blink of four steps on and six off.
                    if (this.frameTimer < 100) {
                        ++this.frameTimer;
                    } else {
                        this.frameTimer = 0;
                    }

                    // With two items, left and right both just flip the selection.
                    if ((this.keysDown & 4) != 0 || (this.keysDown & 8) != 0) {
                        if (this.menuSelection == 0) {
                            this.menuSelection = 1;
                        } else {
                            this.menuSelection = 0;
                        }
                    }

                    if ((this.keysDown & 16) != 0) {
                        this.maxImage = null;
                        this.coolImage = null;
                        this.goodImage = null;
                        this.missImage = null;
                        this.againImage = null;
                        this.exitImage = null;
                        this.arrowImage = null;
                        this.scoreImage = null;
                        this.maxScoreImage = null;
                        this.numberImage = null;
                        System.gc();
                        if (this.menuSelection == 0) {
                            // Again goes to state 4, which reloads the play artwork and the note
                            // table for the same options and resets all counters.
                            this.state = 4;
                        } else {
                            this.state = 2;

                            try {
                                this.titleImage = Image.createImage("/title.png");
                                this.arrowImage = Image.createImage("/arrow.png");
                                this.startImage = Image.createImage("/start.png");
                                this.helpImage = Image.createImage("/help.png");
                                this.exitImage = Image.createImage("/exit.png");
                                this.aboutImage = Image.createImage("/about.png");
                                this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                                this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                                this.titleArrowRight = Image.createImage("/titleArrowR.png");
                                this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }
                        }

                        this.menuSelection = 0;
                        this.frameTimer = 0;
                    }
                } else {
                    // Results pause overlay: same controls as the other screens, except that
                    // quitting here saves high scores first.
                    if ((this.keysDown & 1) != 0) {
                        if (this.menuChoice > 0) {
                            --this.menuChoice;
                        } else {
                            this.menuChoice = 2;
                        }
                    }

                    if ((this.keysDown & 2) != 0) {
                        if (this.menuChoice < 2) {
                            ++this.menuChoice;
                        } else {
                            this.menuChoice = 0;
                        }
                    }

                    if ((this.keyEvents & 262144) != 0) {
                        super.paused = false;
                        this.menuChoice = 0;
                        this.keyEvents = 0;
                    }

                    if ((this.keyEvents & 131072) != 0 || (this.keysDown & 16) != 0) {
                        if (this.menuChoice == 0) {
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;
                        } else if (this.menuChoice == 1) {
                            super.paused = false;
                            this.menuChoice = 0;
                            this.keyEvents = 0;
                            this.state = 2;

                            try {
                                this.titleImage = Image.createImage("/title.png");
                                this.arrowImage = Image.createImage("/arrow.png");
                                this.startImage = Image.createImage("/start.png");
                                this.helpImage = Image.createImage("/help.png");
                                this.exitImage = Image.createImage("/exit.png");
                                this.aboutImage = Image.createImage("/about.png");
                                this.titleArrowLeft = Image.createImage("/titleArrowL.png");
                                this.titleArrowLeftHi = Image.createImage("/titleArrowL1.png");
                                this.titleArrowRight = Image.createImage("/titleArrowR.png");
                                this.titleArrowRightHi = Image.createImage("/titleArrowR1.png");
                            } catch (Exception e) {
                                System.out.println("TASK_LOGO Error!" + e);
                            }

                            this.menuSelection = 0;
                            this.frameTimer = 0;
                        } else if (this.menuChoice == 2) {
                            // drawScore has already raised the shown high-score slot for this
                            // game, so saving here keeps it.
                            this.saveScore();
                            this.notifyDestroyed();
                        }
                    }
                }

                this.drawScreen();
                break;
            // Help and about close on select or back, dropping only their own image; the title
            // artwork is still loaded from state 2.
            case 7:
                if ((this.keysDown & 16) != 0 || (this.keyEvents & 262144) != 0) {
                    this.howImage = null;
                    System.gc();
                    this.state = 2;
                    this.keyEvents = 0;
                }

                this.drawScreen();
                break;
            case 8:
                if ((this.keysDown & 16) != 0 || (this.keyEvents & 262144) != 0) {
                    this.about0Image = null;
                    System.gc();
                    this.state = 2;
                    this.keyEvents = 0;
                }

                this.drawScreen();
        }
    } catch (Exception e) {
        System.out.println("Game_Synch Erroe!" + e);
    }

    return 0;
}

/**
 * Paints the current state into the back buffer. States 0 and 4 have no case and leave the buffer
 * as it was; any exception, such as drawing a null image, is printed and ends that frame's drawing
 * early.
 */
private void drawScreen() {
    try {
        switch (this.state) {
            // The logos are drawn on a white fill that clears the whole 128x160 buffer.
            case 1:
                this.backGraphics.setColor(255, 255, 255);
                this.backGraphics.fillRect(0, 0, 128, 160);
                this.backGraphics.drawImage(this.logoImage1, 4, 35, 20);
                this.backGraphics.drawImage(this.logoImage2, 9, 107, 20);
                break;
            case 2:
                this.backGraphics.setColor(255, 255, 255);
                this.backGraphics.fillRect(0, 0, 128, 160);
                this.backGraphics.drawImage(this.titleImage, 0, 0, 20);
                // The arrows switch to their highlighted images while bit 4 or 8 is down, and the
                // item image at 46,92 follows menuSelection: 0 start, 1 help, 2 about, 3 exit, the
                // same order updateGame acts on.
                if ((this.keysDown & 4) != 0) {
                    this.backGraphics.drawImage(this.titleArrowLeftHi, 33, 93, 20);
                } else {
                    this.backGraphics.drawImage(this.titleArrowLeft, 33, 93, 20);
                }

                if ((this.keysDown & 8) != 0) {
                    this.backGraphics.drawImage(this.titleArrowRightHi, 87, 93, 20);
                } else {
                    this.backGraphics.drawImage(this.titleArrowRight, 87, 93, 20);
                }

                if (this.menuSelection == 0) {
                    this.backGraphics.drawImage(this.startImage, 46, 92, 20);
                } else if (this.menuSelection == 1) {
                    this.backGraphics.drawImage(this.helpImage, 46, 92, 20);
                } else if (this.menuSelection == 2) {
                    this.backGraphics.drawImage(this.aboutImage, 46, 92, 20);
                } else if (this.menuSelection == 3) {
                    this.backGraphics.drawImage(this.exitImage, 46, 92, 20);
                }

                this.backGraphics.drawImage(this.okImage, 2, 148, 20);
                break;
            // Options draw no fill before option.png. A chosen value's image sits at x 45 +
            // index*26 in its row, and on the selected row frameImage sits 2 pixels left of it:
            // index 2 puts the image at x 97 and the frame at x 95.
            case 3:
                this.backGraphics.drawImage(this.optionImage, 0, 0, 20);
                this.backGraphics.drawImage(this.partImages[this.characterIndex], 45 + this.characterIndex * 26, 35, 20);
                this.backGraphics.drawImage(this.musicImages[this.musicIndex], 45 + this.musicIndex * 26, 56, 20);
                this.backGraphics.drawImage(this.sceneImages[this.sceneIndex], 45 + this.sceneIndex * 26, 79, 20);
                this.backGraphics.drawImage(this.songImage, 52, 103, 20);
                this.backGraphics.drawImage(this.easyImages[this.difficulty], 52, 123, 20);
                if (this.menuSelection == 0) {
                    this.backGraphics.drawImage(this.frameImage, 43 + this.characterIndex * 26, 33, 20);
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 12, 37, 20);
                }

                if (this.menuSelection == 1) {
                    this.backGraphics.drawImage(this.frameImage, 43 + this.musicIndex * 26, 54, 20);
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 12, 59, 20);
                }

                if (this.menuSelection == 2) {
                    this.backGraphics.drawImage(this.frameImage, 43 + this.sceneIndex * 26, 77, 20);
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 12, 81, 20);
                }

                // On row 4 the two arrows bracket the difficulty image drawn at x 52, at x 44 and
                // x 76.
                if (this.menuSelection == 4) {
                    this.backGraphics.drawImage(this.optionArrowLeft, 44, 124, 20);
                    this.backGraphics.drawImage(this.optionArrowRight, 76, 124, 20);
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 12, 122, 20);
                }

                if (this.menuSelection == 3) {
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 12, 102, 20);
                }

                if (this.menuSelection == 5) {
                    this.backGraphics.drawImage(this.optionMenuImages[this.menuSelection], 92, 125, 20);
                }

                // Unpaused, the menu and back buttons sit in the bottom corners; paused, the three
                // overlay items are drawn plain from menuImages 0, 2 and 4 and the chosen one
                // again from 1, 3 or 5 on top, with ok and back below.
                if (!super.paused) {
                    this.backGraphics.drawImage(this.menuButtonImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                } else {
                    this.backGraphics.drawImage(this.menuImages[0], 29, 30, 20);
                    this.backGraphics.drawImage(this.menuImages[2], 21, 60, 20);
                    this.backGraphics.drawImage(this.menuImages[4], 47, 90, 20);
                    if (this.menuChoice == 0) {
                        this.backGraphics.drawImage(this.menuImages[1], 29, 30, 20);
                    } else if (this.menuChoice == 1) {
                        this.backGraphics.drawImage(this.menuImages[3], 21, 60, 20);
                    } else if (this.menuChoice == 2) {
                        this.backGraphics.drawImage(this.menuImages[5], 47, 90, 20);
                    }

                    this.backGraphics.drawImage(this.okImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                }
                break;
            // Play is drawn back to front: black fill, lit lane bars, notes, keys, banner, combo,
            // background on the right half, character or egg, life gauge, frame, hit flash, then
            // buttons or overlay; later images cover earlier ones.
            case 5:
                this.backGraphics.setColor(0, 0, 0);
                this.backGraphics.fillRect(0, 0, 128, 160);
                
                // Lane key bits: 256 lane 1, 128 lane 2, 512 lane 3, 1024 lane 4, 2048 lane 5, the
                // same mapping checkHits uses. A lane's bar lights while its bit is set in either
                // keysDown or keysHeld.
                if ((this.keysDown & 256) != 0 || (this.keysHeld & 256) != 0) {
                    this.backGraphics.drawImage(this.barWhiteImage, 0 - this.shakeX, 87, 20);
                }
                if ((this.keysDown & 128) != 0 || (this.keysHeld & 128) != 0) {
                    this.backGraphics.drawImage(this.barBlueImage, 14 - this.shakeX, 86, 20);
                }
                if ((this.keysDown & 1024) != 0 || (this.keysHeld & 1024) != 0) {
                    this.backGraphics.drawImage(this.barBlueImage, 40 - this.shakeX, 86, 20);
                }
                if ((this.keysDown & 512) != 0 || (this.keysHeld & 512) != 0) {
                    this.backGraphics.drawImage(this.barYellowImage, 24 - this.shakeX, 88, 20);
                }
                if ((this.keysDown & 2048) != 0 || (this.keysHeld & 2048) != 0) {
                    this.backGraphics.drawImage(this.barWhiteImage, 50 - this.shakeX, 87, 20);
                }
                
                // Each note is drawn at its lane's x and its current y; notes spawn at y 1, so the
                // y > 0 test passes for every note on the track.
                for (int i = 0; i < this.activeNoteCount; ++i) {
                    if (this.activeNotes[i * 3 + 2] > 0) {
                        switch (this.activeNotes[i * 3]) {
                            case 1:
                                this.backGraphics.drawImage(this.whiteImage, 1 - this.shakeX, this.activeNotes[i * 3 + 2], 20);
                                break;
                            case 2:
                                this.backGraphics.drawImage(this.blueImage, 14 - this.shakeX, this.activeNotes[i * 3 + 2], 20);
                                break;
                            case 3:
                                this.backGraphics.drawImage(this.yellowImage, 25 - this.shakeX, this.activeNotes[i * 3 + 2], 20);
                                break;
                            case 4:
                                this.backGraphics.drawImage(this.blueImage, 40 - this.shakeX, this.activeNotes[i * 3 + 2], 20);
                                break;
                            case 5:
                                this.backGraphics.drawImage(this.whiteImage, 51 - this.shakeX, this.activeNotes[i * 3 + 2], 20);
                                break;
                        }
                    }
                }
                
                // Each key shows its pressed image under the same keysDown or keysHeld test as its
                // bar, at the bottom row y 137.
                if ((this.keysDown & 256) == 0 && (this.keysHeld & 256) == 0) {
                    this.backGraphics.drawImage(this.whiteKeyLeft, 0 - this.shakeX, 137, 20);
                } else {
                    this.backGraphics.drawImage(this.whiteKeyLeft2, 0 - this.shakeX, 137, 20);
                }

                if ((this.keysDown & 128) == 0 && (this.keysHeld & 128) == 0) {
                    this.backGraphics.drawImage(this.blueKeyLeft, 14 - this.shakeX, 137, 20);
                } else {
                    this.backGraphics.drawImage(this.blueKeyLeft2, 14 - this.shakeX, 137, 20);
                }

                if ((this.keysDown & 1024) == 0 && (this.keysHeld & 1024) == 0) {
                    this.backGraphics.drawImage(this.blueKeyRight, 32 - this.shakeX, 137, 20);
                } else {
                    this.backGraphics.drawImage(this.blueKeyRight2, 32 - this.shakeX, 137, 20);
                }

                if ((this.keysDown & 512) == 0 && (this.keysHeld & 512) == 0) {
                    this.backGraphics.drawImage(this.yellowKey, 24 - this.shakeX, 137, 20);
                } else {
                    this.backGraphics.drawImage(this.yellowKey2, 24 - this.shakeX, 137, 20);
                }

                if ((this.keysDown & 2048) == 0 && (this.keysHeld & 2048) == 0) {
                    this.backGraphics.drawImage(this.whiteKeyRight, 50 - this.shakeX, 137, 20);
                } else {
                    this.backGraphics.drawImage(this.whiteKeyRight2, 50 - this.shakeX, 137, 20);
                }

                // Only values 2..6 show, and at most one banner is nonzero at a time because
                // checkHits zeroes the other two when setting one.
                if (this.coolFeedback >= 2) {
                    this.backGraphics.drawImage(this.coolImage, 20 - this.shakeX, 73, 20);
                }

                if (this.goodFeedback >= 2) {
                    this.backGraphics.drawImage(this.goodImage, 20 - this.shakeX, 73, 20);
                }

                if (this.missFeedback >= 2) {
                    this.backGraphics.drawImage(this.missImage, 20 - this.shakeX, 73, 20);
                }
                
                this.drawCombo();
                this.backGraphics.drawImage(this.backgroundImage, 64, 0, 20);
                
                // The character's position depends on both musicIndex and characterIndex; once
                // life reaches 0 the egg animation replaces both the character and the note
                // sprite.
                if (this.gameActive) {
                    if (this.musicIndex == 1) {
                        if (this.characterIndex == 0) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 81, 53, 20);
                        } else if (this.characterIndex == 1) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 84, 56, 20);
                        } else if (this.characterIndex == 2) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 84, 55, 20);
                        }
                        this.backGraphics.drawImage(this.musicNoteImages[this.noteFrame], 78, 78, 20);
                    } else if (this.musicIndex == 0) {
                        if (this.characterIndex == 0) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 87, 52, 20);
                        } else if (this.characterIndex == 1) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 90, 55, 20);
                        } else if (this.characterIndex == 2) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 90, 54, 20);
                        }
                        this.backGraphics.drawImage(this.musicNoteImages[this.noteFrame], 81, 78, 20);
                    } else if (this.musicIndex == 2) {
                        if (this.characterIndex == 0) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 88, 54, 20);
                        } else if (this.characterIndex == 1) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 91, 56, 20);
                        } else if (this.characterIndex == 2) {
                            this.backGraphics.drawImage(this.peopleImages[this.peopleFrame], 91, 55, 20);
                        }
                        this.backGraphics.drawImage(this.musicNoteImages[this.noteFrame], 73, 64, 20);
                    }
                } else {
                    this.backGraphics.drawImage(this.eggImages[this.eggFrame], 85, 73, 20);
                }
                
                this.backGraphics.drawImage(this.hpImage, 63, 0, 20);
                this.backGraphics.setColor(0, 0, 0);
                // Cover height is (maxLife - life) * 131 / maxLife, integer division: life 15
                // gives 5 * 131 / 20 = 32 pixels, life 20 gives 0, and life 0 covers all 131.
                this.backGraphics.fillRect(67, this.gaugeTop, this.gaugeWidth, (this.maxLife - this.life) * (this.gaugeBottom - this.gaugeTop) / this.maxLife);
                // Restores the full clip so the frame and flash below draw unclipped whatever clip
                // the earlier calls left.
                this.backGraphics.setClip(0, 0, 128, 160);
                this.backGraphics.drawImage(this.frame2Image, 0, 136, 20);
                
                // The hit flash lasts two drawn frames, using shineImages 0 then 1, and then
                // clears itself. Its x follows the lane recorded in hitEffectLane.
                if (this.hitEffectLane > 0) {
                    switch (this.hitEffectLane) {
                        case 1:
                            this.backGraphics.drawImage(this.shineImages[this.effectFrame], 0 - this.shakeX, 130, 20);
                            break;
                        case 2:
                            this.backGraphics.drawImage(this.shineImages[this.effectFrame], 11 - this.shakeX, 130, 20);
                            break;
                        case 3:
                            this.backGraphics.drawImage(this.shineImages[this.effectFrame], 24 - this.shakeX, 130, 20);
                            break;
                        case 4:
                            this.backGraphics.drawImage(this.shineImages[this.effectFrame], 37 - this.shakeX, 130, 20);
                            break;
                        case 5:
                            this.backGraphics.drawImage(this.shineImages[this.effectFrame], 50 - this.shakeX, 130, 20);
                            break;
                    }
                    ++this.effectFrame;
                    if (this.effectFrame == 2) {
                        this.hitEffectLane = 0;
                        this.effectFrame = 0;
                    }
                }

                // Buttons or pause overlay, drawn last so they sit above the track and background.
                if (!super.paused) {
                    this.backGraphics.drawImage(this.menuButtonImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                } else {
                    this.backGraphics.drawImage(this.menuImages[0], 29, 30, 20);
                    this.backGraphics.drawImage(this.menuImages[2], 21, 60, 20);
                    this.backGraphics.drawImage(this.menuImages[4], 47, 90, 20);
                    if (this.menuChoice == 0) {
                        this.backGraphics.drawImage(this.menuImages[1], 29, 30, 20);
                    } else if (this.menuChoice == 1) {
                        this.backGraphics.drawImage(this.menuImages[3], 21, 60, 20);
                    } else if (this.menuChoice == 2) {
                        this.backGraphics.drawImage(this.menuImages[5], 47, 90, 20);
                    }

                    this.backGraphics.drawImage(this.okImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                }
                break;

            // The labels are fixed images; drawScore prints each number right-aligned at x 100 on
            // its label's row: cool 22, good 37, miss 52, max combo 67, score 82, best 97.
            case 6:
                this.backGraphics.setColor(0, 20, 0);
                this.backGraphics.fillRect(0, 0, 128, 160);
                this.backGraphics.drawImage(this.maxImage, 14, 67, 20);
                this.backGraphics.drawImage(this.coolImage, 32, 22, 20);
                this.backGraphics.drawImage(this.goodImage, 32, 37, 20);
                this.backGraphics.drawImage(this.missImage, 25, 52, 20);
                this.backGraphics.drawImage(this.scoreImage, 31, 82, 20);
                this.backGraphics.drawImage(this.maxScoreImage, 21, 97, 20);
                this.backGraphics.drawImage(this.againImage, 42, 112, 20);
                this.backGraphics.drawImage(this.exitImage, 92, 112, 20);
                // The arrow sits at x 30 or 80, just left of Again at 42 or Exit at 92.
                if (this.frameTimer % 10 > 5) {
                    this.backGraphics.drawImage(this.arrowImage, 30 + this.menuSelection * 50, 111, 20);
                }
                this.drawScore();
                if (!super.paused) {
                    this.backGraphics.drawImage(this.menuButtonImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                } else {
                    this.backGraphics.drawImage(this.menuImages[0], 29, 30, 20);
                    this.backGraphics.drawImage(this.menuImages[2], 21, 60, 20);
                    this.backGraphics.drawImage(this.menuImages[4], 47, 90, 20);
                    if (this.menuChoice == 0) {
                        this.backGraphics.drawImage(this.menuImages[1], 29, 30, 20);
                    } else if (this.menuChoice == 1) {
                        this.backGraphics.drawImage(this.menuImages[3], 21, 60, 20);
                    } else if (this.menuChoice == 2) {
                        this.backGraphics.drawImage(this.menuImages[5], 47, 90, 20);
                    }

                    this.backGraphics.drawImage(this.okImage, 2, 148, 20);
                    this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                }
                break;
            // Help and about each show one image on black with only the back button, matching the
            // select-or-back exit in updateGame.
            case 7:
                this.backGraphics.setColor(0, 0, 0);
                this.backGraphics.fillRect(0, 0, 128, 160);
                this.backGraphics.drawImage(this.howImage, 4, 20, 20);
                this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
                break;
            case 8:
                this.backGraphics.setColor(0, 0, 0);
                this.backGraphics.fillRect(0, 0, 128, 160);
                this.backGraphics.drawImage(this.about0Image, 4, 20, 20);
                this.backGraphics.drawImage(this.backButtonImage, 104, 148, 20);
        }
    } catch (Exception e) {
        System.out.println("Draw_Game Error!" + e);
    }

}

/**
 * Releases at most one note per call: when the time since timeStamp reaches the next pair's gap,
 * that lane joins activeNotes at y 1 and timeStamp restarts. Traced on the hard table: lane 2 at
 * 2000 ms, then lane 4 1200 ms later, then lane 1 1200 ms after that.
 */
private void spawnNotes() {
    int elapsed = (int) (System.currentTimeMillis() - this.timeStamp);
    if (noteIndex < noteTotal && elapsed >= noteData[noteIndex * 2 + 1]) {
        activeNotes[activeNoteCount * 3] = noteData[noteIndex * 2];
        activeNotes[activeNoteCount * 3 + 1] = noteData[noteIndex * 2 + 1];
        activeNotes[activeNoteCount * 3 + 2] = 1;
        ++noteIndex;
        ++activeNoteCount;
        // Restarting from now drops any time past the gap, so each gap counts from the step that
        // actually released the previous note.
        this.timeStamp = System.currentTimeMillis();
    }
}

/**
 * Drops every note on the track by 3 pixels; updateGame calls it only on even frameTimer steps, so
 * notes fall 3 pixels per two steps.
 */
private void moveNotes() {
    for (int i = 0; i < activeNoteCount; ++i) {
        activeNotes[i * 3 + 2] += 3;
    }

}

/**
 * Judges every note on the track against this step's keysDown: y 130 or 133 with the lane's bit
 * set is a good, y 136 a cool, and y 139 or more a miss. Hits raise combo and score, misses lower
 * score and break the combo, and life moves with combo steps and miss streaks.
 */
private void checkHits() {
    // Every active note is checked, and each note judged in this call leaves the track, whichever
    // slot it holds: with two notes near the keys, a hit on the higher one must not take the lower.
    for (int i = 0; i < activeNoteCount; ++i) {
        boolean judged = false;
        
        // good hit: note at y 130 or 133
        if (activeNotes[i * 3 + 2] == 133 || activeNotes[i * 3 + 2] == 130) {
            // A good adds 100 plus 50 for each full 20 in the new combo: the 20th hit in a row
            // gives 150 and the 45th gives 200.
            switch (activeNotes[i * 3]) {
                case 1: {
                    if ((keysDown & 256) != 0) {
                        goodFeedback = 1; coolFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 1; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++goodCount; score += 100 + (combo / 20 * 50); }
                    }
                    break;
                }
                case 2: {
                    if ((keysDown & 128) != 0) {
                        goodFeedback = 1; coolFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 2; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++goodCount; score += 100 + (combo / 20 * 50); }
                    }
                    break;
                }
                case 3: {
                    if ((keysDown & 512) != 0) {
                        goodFeedback = 1; coolFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 3; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++goodCount; score += 100 + (combo / 20 * 50); }
                    }
                    break;
                }
                case 4: {
                    if ((keysDown & 1024) != 0) {
                        goodFeedback = 1; coolFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 4; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++goodCount; score += 100 + (combo / 20 * 50); }
                    }
                    break;
                }
                case 5: {
                    if ((keysDown & 2048) != 0) {
                        goodFeedback = 1; coolFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 5; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++goodCount; score += 100 + (combo / 20 * 50); }
                    }
                    break;
                }
            }
        }
        
        // cool hit: note exactly at y 136
        if (activeNotes[i * 3 + 2] == 136) {
            // A cool adds 200 plus 100 for each full 20 in the new combo: the 19th hit in a row
            // gives 200 and the 20th gives 300.
            switch (activeNotes[i * 3]) {
                case 1: {
                    if ((keysDown & 256) != 0) {
                        coolFeedback = 1; goodFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 1; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++coolCount; score += 200 + (combo / 20 * 100); }
                    }
                    break;
                }
                case 2: {
                    if ((keysDown & 128) != 0) {
                        coolFeedback = 1; goodFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 2; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++coolCount; score += 200 + (combo / 20 * 100); }
                    }
                    break;
                }
                case 3: {
                    if ((keysDown & 512) != 0) {
                        coolFeedback = 1; goodFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 3; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++coolCount; score += 200 + (combo / 20 * 100); }
                    }
                    break;
                }
                case 4: {
                    if ((keysDown & 1024) != 0) {
                        coolFeedback = 1; goodFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 4; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++coolCount; score += 200 + (combo / 20 * 100); }
                    }
                    break;
                }
                case 5: {
                    if ((keysDown & 2048) != 0) {
                        coolFeedback = 1; goodFeedback = 0; missFeedback = 0; judged = true;
                        hitEffectLane = 5; 
                        if (gameActive) { scoreDirty = true; missStreak = 0; ++combo; ++coolCount; score += 200 + (combo / 20 * 100); }
                    }
                    break;
                }
            }
        }
        
        // Every tenth hit in a row adds one life, at combo 10, 20, 30 and on. Since this runs for
        // each note in the loop, scoreDirty limits it to once per hit, and the cap keeps life at
        // 20 when it is already full.
        if (gameActive) {
        if (combo >= 10 && combo % 10 == 0 && scoreDirty) {
        ++life;
        scoreDirty = false;
        }
        
        if (life >= maxLife) {
        life = maxLife;
            }
        }
        
        // Kept outside the gameActive test; combo itself stops changing once scoring ends, so
        // maxCombo does too.
        if (combo > maxCombo) maxCombo = combo;
          
        // note passed the keys without being hit
        if (activeNotes[i * 3 + 2] >= 139) {
            missFeedback = 1; coolFeedback = 0; goodFeedback = 0; judged = true;
            if (gameActive) { 
                scoreDirty = true; 
                // Score drops by 100 but not below 0: 350 becomes 250, and 100 or 50 becomes 0.
                // Every change to score is a multiple of 50, so score stays a multiple of 50.
                if(score - 100 > 0) {score -= 100;} else {score = 0;}; 
                combo = 0; 
                ++missCount; 
                ++missStreak; 
            }
            if (gameActive) {
                // Every second miss in a row costs one life, at streak 2, 4, 6 and on. From 20
                // with no hits, the 40th straight miss brings life to 0 and ends scoring.
                if (missStreak >= 2 && missStreak % 2 == 0 && scoreDirty) {
                    --life;
                    scoreDirty = false;
                    }
                // Reaching 0 clears gameActive, which freezes score, counts and combo for the rest
                // of the song and shows the egg.
                if (life <= 0) {
                    life = 0;
                    gameActive = false;
                }
            }
        }
        // A judged note leaves the track at once. The next note moves into its slot, so the slot
        // is checked again.
        if (judged) {
            this.removeNote(i);
            --i;
        }
    }
    // After scoring has ended life stays pinned at 0, so the gauge remains fully covered.
    if (!gameActive) life = 0;
    }

    /**
     * Drops the note in slot index and shifts the triples above it down by one. It must not be
     * called with activeNoteCount 0, or the count goes negative.
     */
    private void removeNote(int index) {
        // Shifts each later triple down one slot to keep spawn order: with 4 notes and index 1,
        // slots 2 and 3 move to 1 and 2 and the count becomes 3; the old slot 3 is left as is but
        // lies past the count and is not read.
        for (int i = index + 1; i < this.activeNoteCount; ++i) {
            this.activeNotes[(i - 1) * 3] = this.activeNotes[i * 3];
            this.activeNotes[(i - 1) * 3 + 1] = this.activeNotes[i * 3 + 1];
            this.activeNotes[(i - 1) * 3 + 2] = this.activeNotes[i * 3 + 2];
        }
        --this.activeNoteCount;
    }

    /**
     * Shows the combo once it exceeds 1, one 11x16 cell per digit from the num1 strip: the clip
     * opens one cell and the strip is shifted left by glyph*11 so that glyph lands in it. The
     * glyphs come from combo - 1: combo 7 uses glyph 6, combo 25 uses 2 then 4, combo 123 uses 1,
     * 2 and 2.
     */
    private void drawCombo() {
        if (combo > 1) {
            this.backGraphics.drawImage(this.comboImage, 19, 25, 20);
            // Up to 10 a single centred cell is used, for glyphs 1..9 (combo 2..10).
            if (combo <= 10) {
                this.backGraphics.setClip(26, 36, 11, 16);
                this.backGraphics.drawImage(this.numberImage, 26 - (combo - 1) * 11, 36, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
            } else if (combo <= 100) {
                // Two cells for combos 11..100: tens glyph (combo - 1) / 10 and units glyph (combo
                // - 1) % 10; combo 100 uses 9 and 9.
                this.backGraphics.setClip(20, 36, 11, 16);  //11*16 only
                this.backGraphics.drawImage(this.numberImage, 20 - (combo - 1) / 10 * 11, 36, 20);
                this.backGraphics.setClip(33, 36, 11, 16);
                this.backGraphics.drawImage(this.numberImage, 33 - (combo - 1) % 10 * 11, 36, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
            } else {
                // Three cells above 100: hundreds, tens and units of combo - 1, each clipped to
                // its own 11-pixel cell before the clip is reset.
                this.backGraphics.setClip(13, 36, 11, 16);
                this.backGraphics.drawImage(this.numberImage, 13 - (combo - 1) / 100 * 11, 36, 20);
                this.backGraphics.setClip(26, 36, 11, 16);
                this.backGraphics.drawImage(this.numberImage, 26 - (combo - 1) % 100 / 10 * 11, 36, 20);
                this.backGraphics.setClip(39, 36, 11, 16);
                this.backGraphics.drawImage(this.numberImage, 39 - (combo - 1) % 100 % 10 * 11, 36, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
            }
        }
    }

    /**
     * Draws six result numbers right-aligned: the last digit at x 100 and each earlier one 6
     * pixels further left, using 5x8 cells of num2 in which digit d sits at x d*5. Score 350 draws
     * 0 at x 100, 5 at x 94 and 3 at x 88.
     */
    private void drawScore() {
        int digit = 0;
        int maxComboValue = maxCombo;
        int coolValue = coolCount;
        int goodValue = goodCount;
        int missValue = missCount;
        int scoreValue = score;
        int highScore = 0;
        // Only songIndex 0 has high-score slots: difficulty 1 uses slot 0 and difficulty 0 slot 5.
        // Raising the slot here means the best value already includes this game, and a later
        // saveScore keeps it; for any other song the best shown is 0.
        if (songIndex == 0) {
            if (difficulty == 1) {
                if (score > highScores[0]) {
                    highScores[0] = score;
                }

                highScore = highScores[0];
            } else {
                if (score > highScores[5]) {
                    this.highScores[5] = score;
                }

                highScore = this.highScores[5];
            }
        }

        // The loop draws the lowest digit and divides by 10 until one digit is left, which the
        // lines after it draw; a value below 10, including 0, takes the single-cell branch. Max
        // combo 47 draws 7 at x 100 and 4 at x 94.
        if (maxComboValue >= 10) {
            while (maxComboValue >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 67, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - maxComboValue % 10 * 5, 67, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                maxComboValue /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 67, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - maxComboValue % 10 * 5, 67, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 67, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - maxComboValue * 5, 67, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }

        // Cool count on the y 22 row, same digit method.
        digit = 0;
        if (coolValue >= 10) {
            while (coolValue >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 22, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - coolValue % 10 * 5, 22, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                coolValue /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 22, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - coolValue % 10 * 5, 22, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 22, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - coolValue * 5, 22, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }

        // Good count on the y 37 row, same digit method.
        digit = 0;
        if (goodValue >= 10) {
            while (goodValue >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 37, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - goodValue % 10 * 5, 37, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                goodValue /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 37, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - goodValue % 10 * 5, 37, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 37, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - goodValue * 5, 37, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }

        // Miss count on the y 52 row, same digit method.
        digit = 0;
        if (missValue >= 10) {
            while (missValue >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 52, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - missValue % 10 * 5, 52, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                missValue /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 52, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - missValue % 10 * 5, 52, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 52, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - missValue * 5, 52, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }

        // This game's score on the y 82 row; a score of 0 shows as a single 0 at x 100.
        digit = 0;
        if (scoreValue >= 10) {
            while (scoreValue >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 82, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - scoreValue % 10 * 5, 82, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                scoreValue /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 82, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - scoreValue % 10 * 5, 82, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 82, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - scoreValue * 5, 82, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }

        // Best score on the y 97 row, from the slot chosen above.
        digit = 0;
        if (highScore >= 10) {
            while (highScore >= 10) {
                this.backGraphics.setClip(100 - digit * 6, 97, 5, 8);
                this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - highScore % 10 * 5, 97, 20);
                this.backGraphics.setClip(0, 0, 128, 160);
                highScore /= 10;
                ++digit;
            }

            this.backGraphics.setClip(100 - digit * 6, 97, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - digit * 6 - highScore % 10 * 5, 97, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        } else {
            this.backGraphics.setClip(100, 97, 5, 8);
            this.backGraphics.drawImage(this.numberImage, 100 - highScore * 5, 97, 20);
            this.backGraphics.setClip(0, 0, 128, 160);
        }
    }


    /**
     * Writes all ten slots as one 40-byte record, four bytes per int, into the record store named
     * O2Jam12, creating the store if needed. The first save adds the record, which is record 1 in
     * a new store; later saves overwrite record 1, the id loadScore reads.
     */
    private void saveScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("O2Jam12", true);
            int recordCount = store.getNumRecords();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // scores are stored divided by 50
            for (int i = 0; i < 10; ++i) {
                // Scores are multiples of 50, so the division loses nothing: 1250 is stored as 25
                // and loadScore turns it back into 1250.
                dataStream.writeInt(highScores[i] / 50);
            }

            byte[] rec = byteStream.toByteArray();
            // An empty store gets the record added; otherwise record 1 is replaced, keeping a
            // single record.
            if (recordCount <= 0) {
                store.addRecord(rec, 0, rec.length);
            } else {
            store.setRecord(1, rec, 0, rec.length);
            }

            // The streams and the store are closed only on the normal path; an exception skips
            // straight to the print.
            byteStream.close();
            dataStream.close();
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        System.out.println("Saving error!");
        e.printStackTrace();
        }
    }


    /**
     * Fills highScores from record 1, multiplying each stored int by 50, or zeros every slot when
     * the store has no records. State 0 calls it once, before the title appears.
     */
    private void loadScore() {
        try {
        RecordStore store = RecordStore.openRecordStore("O2Jam12", true);
            // A store that has just been created has no records, so a first run starts with all
            // ten slots at 0.
            if (store.getNumRecords() <= 0) {
                for(int i = 0; i < 10; ++i) {
                    highScores[i] = 0;
                }
        } else {
            // Reads ten ints in the order saveScore wrote them; a record shorter than 40 bytes
            // makes readInt throw EOFException, which is printed, and slots not yet read keep
            // their earlier values.
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);

            for(int i = 0; i < 10; ++i) {
                this.highScores[i] = dataStream.readInt() * 50;
                }

            byteStream.close();
            dataStream.close();
            }
        
        // The store is closed on both branches, so the next saveScore can open it again.
        store.closeRecordStore();
        store = null;

        } catch (Exception e) {
        System.out.println("Loading error!");
        e.printStackTrace();
        }

    }


}
