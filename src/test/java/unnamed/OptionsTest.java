/*
 * Drives the title menu of a freshly wiped game through its options, help and about entries on the
 * headless phone, then checks the canvas fields, the saved "option" record and the forms shown.
 * menuEntry opens the title menu with the left soft key, moves down the given number of rows and
 * presses FIRE; rows 1, 2 and 4 are used here. The options tests start from the defaults of volume
 * 3 and option bits 6. The restart checks rely on the record stores that the previous launch left
 * behind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J3 options and J4 help and about, from the main menu. */
public class OptionsTest {

    private static Phone menuEntry(Phone p, int row) throws Exception {
        return p.title().press(Phone.LEFT_SOFT).press(p.key(Canvas.DOWN), row).press(p.key(Canvas.FIRE));
    }

    @Test
    public void optionsApplySaveAndSurviveARestart() throws Exception {
        Phone p = menuEntry(Phone.fresh(), 2).await(2);
        // Starting on row 0, DOWN then RIGHT raises the volume from its default 3 to 4. Each later
        // DOWN and FIRE toggles the next row, and the last DOWN wraps from row 3 back to row 0.
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.RIGHT)).press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        // The left soft key keeps the edit and returns to state 1, while the right soft key in the
        // next test throws it away.
        p.press(Phone.LEFT_SOFT);
        assertEquals(1, p.state());
        assertEquals(4, p.game.volumeLevel);
        // Row 2 cleared music (0x02), row 3 cleared sound (0x04), row 0 set auto-discard (0x01).
        assertEquals(1, p.game.optionBits);
        assertArrayEquals(new int[] {1, 4, 1}, Phone.options());
        p.close();
        // This launch does not wipe the stores, so it must read the same volume and bits back from
        // the record.
        Phone again = Phone.launch().title();
        assertEquals(4, again.game.volumeLevel);
        assertEquals(1, again.game.optionBits);
        again.close();
    }

    @Test
    public void rightSoftKeyCancelsTheEdit() throws Exception {
        Phone p = menuEntry(Phone.fresh(), 2).await(2);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.LEFT)).press(Phone.RIGHT_SOFT);
        assertEquals(1, p.state());
        // Volume 3 and bits 6 are the defaults, so the LEFT press made before the right soft key
        // leaves no trace.
        assertEquals(3, p.game.volumeLevel);
        assertEquals(6, p.game.optionBits);
        p.close();
    }

    @Test
    public void aBrokenOptionRecordGivesTheDefaults() throws Exception {
        Phone p = Phone.fresh();
        p.title();
        RecordStore rs = RecordStore.openRecordStore("option", true);
        // Two bytes are fewer than the six that three shorts need, so the next launch must come up
        // with difficulty 1, volume 3 and bits 6.
        rs.addRecord(new byte[] {0, 2}, 0, 2);
        rs.closeRecordStore();
        p.close();
        p = Phone.launch().title();
        assertEquals(1, p.game.difficulty);
        assertEquals(3, p.game.volumeLevel);
        assertEquals(6, p.game.optionBits);
        p.close();
    }

    private static String text(Phone p) {
        return ((StringItem) ((Form) p.screen()).get(0)).getText();
    }

    @Test
    public void helpShowsTheHelpTextAndKeyGuideAndBackReturns() throws Exception {
        Phone p = menuEntry(Phone.fresh(), 1).frames(5);
        HelpForm form = (HelpForm) p.screen();
        assertEquals("帮助", form.getTitle());
        assertTrue(text(p).startsWith("[1] 游戏介绍"));
        assertTrue(text(p).contains("\n[3] 操作说明"));
        // Setting hidden by hand lets the checks below prove that the back command clears it while
        // putting the canvas back on screen.
        p.game.hidden = true;
        form.commandAction(form.backCommand, form);
        p.frames(5);
        assertEquals(p.game, p.screen());
        assertEquals(false, p.game.hidden);
        p.close();
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        Phone p = menuEntry(Phone.fresh(), 4).frames(5);
        assertEquals("关于", ((Form) p.screen()).getTitle());
        assertTrue(text(p).contains("版本"));
        p.close();
    }
}
