/*
 * Checks the game's sound from three sides: the track the map starts and how switching music off
 * stops it, the return value of the canvas's private playTrack for combinations of option bits,
 * and MidiPlayer's stepwise fades. Private fields and methods are reached by reflection. field and
 * set look fields up on the object's own runtime class, not on its superclasses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** J21 music and sound: the tracks the game plays, the option bits that gate them, the fades. */
public class SoundTest {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    @Test
    public void theMapLoopsTrackOneUntilMusicIsSwitchedOff() throws Exception {
        Phone p = Phone.fresh().career();
        assertEquals(1, field(p.game.music, "currentTrack"));
        assertEquals(-1, field(p.game.music, "loopCount"));
        Player old = p.game.music.player;
        // Playing track 2 replaces the player. The CLOSED event then delivered for the old player
        // must not reset the current track.
        p.game.music.play(2, 0, -1);
        p.game.music.playerUpdate(old, PlayerListener.CLOSED, null);
        assertEquals("the replaced player's close leaves the new track", 2, field(p.game.music, "currentTrack"));
        // Map menu row 3 opens the options in state 2. DOWN twice and FIRE clear music, and the
        // left soft key applies the change.
        p.mapMenu(3).await(2).press(p.key(Canvas.DOWN), 2).press(p.key(Canvas.FIRE)).press(Phone.LEFT_SOFT);
        assertNull("music off stops it at once", p.game.music.player);
        p.close();
    }

    @Test
    public void optionBitsGateTheTracks() throws Exception {
        Phone p = Phone.fresh().title();
        Method playTrack = MahjongCanvas.class.getDeclaredMethod("playTrack", new Class[] {int.class, int.class, int.class});
        playTrack.setAccessible(true);
        // Each row holds the option bits, the track and the expected return value. Clearing 0x02
        // refuses track 1, clearing 0x04 refuses track 4, track 3 still goes through with only
        // 0x02, and track 0 gives -1 even with both bits set.
        int[][] cases = {{6, 1, 0}, {4, 1, -1}, {4, 4, 0}, {2, 4, -1}, {2, 3, 0}, {6, 0, -1}};
        for (int i = 0; i < cases.length; i++) {
            p.game.optionBits = (short) cases[i][0];
            Object r = playTrack.invoke(p.game, new Object[] {new Integer(cases[i][1]), new Integer(0), new Integer(1)});
            assertEquals("flags " + cases[i][0] + ", track " + cases[i][1], cases[i][2], ((Integer) r).intValue());
        }
        p.close();
    }

    @Test
    public void fadesReachTheirLevel() throws Exception {
        // fadeworking 1 heads for newlevel 70 and fadeworking 2 heads for 0. Nine steps are enough
        // for oldlevel to arrive and for fadeworking to drop back to 0.
        MidiPlayer m = new MidiPlayer();
        set(m, "newlevel", 70);
        set(m, "fadeworking", 1);
        for (int i = 0; i < 9; i++) {
            m.fadeStep();
        }
        assertEquals(70, field(m, "oldlevel"));
        assertEquals(0, field(m, "fadeworking"));
        set(m, "newlevel", 0);
        set(m, "fadeworking", 2);
        for (int i = 0; i < 9; i++) {
            m.fadeStep();
        }
        assertEquals(0, field(m, "oldlevel"));
        assertEquals(0, field(m, "fadeworking"));
    }
}
