package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import mahjong.MyMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless phone, as the README starts it: keys go in through the
 * emulator's display, the canvas's state and the record stores come out.
 */
public final class Phone {

    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;

    public final MyMIDlet midlet;
    public final MahjongCanvas game;

    private Phone(MyMIDlet midlet) {
        this.midlet = midlet;
        this.game = midlet.game;
    }

    /** Wipes the record stores, then launches. */
    public static Phone fresh() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return launch();
    }

    /** Launches the MIDlet again on what the record stores hold. */
    public static Phone launch() throws Exception {
        return launch("mahjong.jad");
    }

    /** Launches with the descriptor jad. */
    public static Phone launch(String jad) throws Exception {
        MIDlet before = current();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--device", "mahjong/device.xml",
            "--propertiesjad", jad, "mahjong.MyMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (current() == before || ((MyMIDlet) current()).game.thread == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone((MyMIDlet) current());
    }

    private static MIDlet current() {
        try {
            return MIDletBridge.getCurrentMIDlet();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Record 1 of a record store, or null. */
    public static byte[] record(String store) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The three shorts of the "option" record: unlock bits, volume, switches. */
    public static int[] options() {
        byte[] b = record("option");
        return new int[] {b[0] << 8 | b[1] & 255, b[2] << 8 | b[3] & 255, b[4] << 8 | b[5] & 255};
    }

    /** Ends this launch's game loop without the MIDlet destroying itself. */
    public void close() {
        game.thread = null;
    }

    public boolean ended() {
        return game.thread == null;
    }

    /** Presses a key, holds it for two frames, releases it and lets the game run two more. */
    public Phone press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        frames(2);
        if (!ended()) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        }
        return frames(2);
    }

    public Phone press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    /** Key code of a game action (Canvas.UP, FIRE...) on this phone. */
    public int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    public Phone frames(int n) throws Exception {
        Thread.sleep(60L * n);
        return this;
    }

    public Displayable screen() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    public int state() {
        return game.currentState;
    }

    /** Waits up to 15 s until done holds, else fails with why. */
    Phone until(BooleanSupplier done, Supplier<String> why) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(why.get());
            }
            Thread.sleep(20);
        }
        return this;
    }

    /** Waits until the game is in state s. */
    public Phone await(int s) throws Exception {
        return until(() -> game.currentState == s,
            () -> "state " + game.currentState + ", step " + game.dialogStep + " instead of " + s).frames(2);
    }

    /** Waits for the player's turn with no menu up; the turn menu of a winning deal is passed by. */
    public Phone freeTurn() throws Exception {
        await(17);
        if (game.blockInput != 0) {
            press(RIGHT_SOFT);
        }
        return until(() -> game.currentState == 17 && game.blockInput == 0, () -> "no free turn");
    }

    /** Waits until the question of dialog slot is up. */
    public Phone asked(int slot) throws Exception {
        return until(() -> game.menuDialog != null && game.menuDialog.active && game.menuDialog.slot == slot,
            () -> "dialog " + slot + " is not asked").frames(1);
    }

    /** Waits for a message box and gives its text. */
    public String said() throws Exception {
        return until(() -> game.messageBox != null, () -> "no message").game.messageBox.text.trim();
    }

    /** Pages through the script panel with FIRE until it closes. */
    public Phone read() throws Exception {
        for (int i = 0; i < 20 && game.busy; i++) {
            press(key(javax.microedition.lcdui.Canvas.FIRE));
        }
        return quiet();
    }

    /** Waits until no message box or script panel is up. */
    public Phone quiet() throws Exception {
        return until(() -> game.messageBox == null && !game.busy, () -> "a message stays up");
    }

    /** From launch to the title with its scroll unrolled. */
    public Phone title() throws Exception {
        await(1);
        while (!((Boolean) get("animDone")).booleanValue()) {
            frames(1);
        }
        return this;
    }

    /** From launch through a new career, skipping the prologue, to the map. */
    public Phone career() throws Exception {
        title().press(LEFT_SOFT).press(key(javax.microedition.lcdui.Canvas.FIRE)).press(key(javax.microedition.lcdui.Canvas.FIRE));
        await(4).press(key(javax.microedition.lcdui.Canvas.DOWN)).press(key(javax.microedition.lcdui.Canvas.FIRE));
        return await(6);
    }

    /** Waits for the first turn of a hand. */
    public Phone turn() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (state() != 17 && state() != 18 && state() != 23 && System.currentTimeMillis() < end) {
            frames(1);
        }
        return this;
    }

    /** Opens the map menu and picks its entry of row. */
    public Phone mapMenu(int row) throws Exception {
        return press(LEFT_SOFT).press(key(javax.microedition.lcdui.Canvas.DOWN), row).press(key(javax.microedition.lcdui.Canvas.FIRE));
    }

    public Object get(String field) throws Exception {
        Field f = MahjongCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(game);
    }

    public void set(String field, Object value) throws Exception {
        Field f = MahjongCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(game, value);
    }
}
