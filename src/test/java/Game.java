/*
 * Drives the emulated game for the tests: start boots the emulator once and later reloads the
 * game's MIDlet, and get, num, ints and set reach its fields by reflection along the class chain.
 * Keys go through the emulator's display access, so they pass GameBase's canvas handlers, and
 * await and until poll the fields until the game catches up. After hold has stopped the tick
 * thread, step does the work of one tick itself by setting keysDown and keyEvents and calling
 * updateGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it, headless: each start loads O2Jam12 anew through the
 * emulator's MIDlet class loader, so no field of an earlier run is left over, while the record
 * store lives on for the whole JVM. The game is read through its own fields and driven by key
 * presses on its canvas, or, once held, tick by tick through updateGame.
 */
final class Game {
    /**
     * Raw key codes as the canvas receives them; the soft-key codes are the ones GameBase checks
     * for, the others reach the game through getGameAction.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** The key bits that updateGame reads. */
    static final int BIT_UP = 1;
    static final int BIT_DOWN = 2;
    static final int BIT_LEFT = 4;
    static final int BIT_RIGHT = 8;
    static final int BIT_SELECT = 16;
    static final int EVENT_LEFT = 131072;
    static final int EVENT_RIGHT = 262144;
    /** Lane bits of lanes 1 to 5, which keypad 1 to 5 press. */
    static final int[] LANE_BITS = {0, 256, 128, 512, 1024, 2048};

    /**
     * The game of the last start, whose player the next start closes before the emulator reloads
     * the MIDlet.
     */
    private static Game current;

    final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game as the emulator does, closing the song of the game before it. */
    static synchronized Game start() throws Exception {
        if (current == null) {
            // The first start boots the headless emulator with the named MIDlet; later starts
            // reuse that emulator.
            Headless.main(new String[] {"O2Jam12"});
        } else {
            Player player = (Player) current.get("player");
            if (player != null) {
                player.close();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        current = new Game(MIDletBridge.getMIDletContext().getMIDlet());
        return current;
    }

    /** Starts the game and waits for its title. */
    static Game title() throws Exception {
        Game game = start();
        game.await("state", 2);
        return game;
    }

    Object get(String name) throws Exception {
        return field(name).get(this.midlet);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(this.midlet, value);
    }

    private Field field(String name) throws NoSuchFieldException {
        // Starts at the runtime class and walks up, so GameBase's fields such as keysDown and
        // ticker are found as well as the game's own.
        for (Class<?> type = this.midlet.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a key on the game's canvas, as the emulator's keypad does. */
    void key(int keyCode) {
        // Both calls run on the test thread; the press stays in keysPressed until the next tick,
        // so the immediate release does not lose it.
        MIDletAccess access = MIDletBridge.getMIDletAccess(this.midlet);
        access.getDisplayAccess().keyPressed(keyCode);
        access.getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key and waits for the field to take the value. */
    void key(int keyCode, String name, Object value) throws Exception {
        key(keyCode);
        await(name, value);
    }

    /** Waits, with a generous time-out, for a field to take a value. */
    void await(String name, Object value) throws Exception {
        // Objects.equals compares boxed values, so value must have the field's box type, Integer
        // for an int field and Boolean for a boolean one.
        until(() -> Objects.equals(get(name), value));
        assertEquals(name, value, get(name));
    }

    /** A condition on the running game. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits, with a generous time-out, for the condition to hold. */
    void until(Condition condition) throws Exception {
        // 180000 ms is three minutes; the condition is polled every 5 ms, and fail ends the wait
        // with an AssertionError.
        long end = System.currentTimeMillis() + 180000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Presses a key and waits for the emulator to end the game. */
    void keyToExit(int keyCode) throws Exception {
        key(keyCode);
        // The game counts as ended once the emulator's current MIDlet is no longer this one.
        until(() -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }

    /** The player's END_OF_MEDIA, as the song's end reports it. */
    void endSong() throws Exception {
        ((PlayerListener) this.midlet).playerUpdate((Player) get("player"), PlayerListener.END_OF_MEDIA, null);
    }

    /** Presses each lane when the lowest note nears the keys, until a note is judged a hit. */
    void hitOne() throws Exception {
        // The y of the last press, so a note still standing at that y between polls is not pressed
        // again.
        int[] pressedAt = {-1};
        until(() -> {
            int[] notes = ints("activeNotes");
            // activeNotes holds three ints a note, lane first and y third, lowest note first; the
            // window opens below the judged ys of 130 to 136 because a press is read only at the
            // next tick.
            if (num("activeNoteCount") > 0 && notes[2] >= 124 && notes[2] <= 133 && notes[2] != pressedAt[0]) {
                key(Canvas.KEY_NUM0 + notes[0]);
                pressedAt[0] = notes[2];
            }
            return num("goodCount") + num("coolCount") > 0;
        });
    }

    /** Stops the tick thread, so that the test runs the ticks itself. */
    void hold() throws Exception {
        Thread ticker = (Thread) get("ticker");
        // pauseApp sets ticker to null; join waits for the loop to finish its tick and sleep,
        // after which only the test calls updateGame.
        MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
        ticker.join(60000);
    }

    /** One tick with these keys down and soft-key events raised. */
    void step(int keys, int events) throws Throwable {
        set("keysDown", keys);
        set("keyEvents", num("keyEvents") | events);
        // A method handle, since the reflection classes that Java spins after some calls
        // cannot be loaded by the emulator's MIDlet class loader.
        MethodHandles.publicLookup().findVirtual(this.midlet.getClass(), "updateGame", MethodType.methodType(int.class))
                .invoke(this.midlet);
        set("keysDown", 0);
    }

    void step(int keys) throws Throwable {
        step(keys, 0);
    }
}
