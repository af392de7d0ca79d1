/*
 * These tests start a fresh Phone, take it through the splash, the title's main menu and exit, and
 * then check the game's menu fields and saved options. Each test builds its own Phone and closes
 * it at the end, except the exit test, where the midlet has already ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J1 launch, J2 main menu, J20 exit. */
public class StartTest {

    @Test
    public void splashGivesWayToTitleWhoseMenuWaitsForTheScroll() throws Exception {
        Phone p = Phone.fresh();
        p.await(100);
        p.press(p.key(Canvas.FIRE)).press(p.key(Canvas.FIRE)).await(1);
        // The soft key pressed right after the splash must not open the menu; it opens only once
        // title() has been reached.
        p.press(Phone.LEFT_SOFT);
        assertFalse("menu opens before the scroll has unrolled", p.game.hasOverlay);
        p.title().press(Phone.LEFT_SOFT);
        assertTrue(p.game.hasOverlay);
        p.close();
    }

    @Test
    public void mainMenuListsItsEntriesMovesAndCloses() throws Exception {
        Phone p = Phone.fresh();
        p.title().press(Phone.LEFT_SOFT);
        // difficulty starts at 1, so the second mode (88) stays hidden.
        assertEquals(6, p.game.itemCount);
        assertEquals(p.game.getString(87), p.game.messages[p.game.visibleEntries[0]]);
        assertEquals(p.game.getString(89), p.game.messages[p.game.visibleEntries[1]]);
        // From row 0, two DOWN presses reach row 2; three UP presses from there go to 1, then 0,
        // then wrap to 5, the last of the 6 entries.
        p.press(p.key(Canvas.DOWN), 2);
        assertEquals(2, p.game.menuRow);
        p.press(p.key(Canvas.UP), 3);
        assertEquals("UP wraps to the last entry", 5, p.game.menuRow);
        p.press(Phone.RIGHT_SOFT);
        assertFalse(p.game.hasOverlay);
        assertEquals(1, p.state());
        p.close();
    }

    @Test
    public void secondModeEntryShowsWithOptionBit2() throws Exception {
        Phone p = Phone.fresh();
        p.title();
        // Raising difficulty from 1 to 3 before the menu opens adds one entry, giving 7 instead of
        // 6, and puts string 88 second.
        p.game.difficulty = 3;
        p.press(Phone.LEFT_SOFT);
        assertEquals(7, p.game.itemCount);
        assertEquals(p.game.getString(88), p.game.messages[p.game.visibleEntries[1]]);
        p.close();
    }

    @Test
    public void exitSavesOptionsAndEndsTheMidlet() throws Exception {
        Phone p = Phone.fresh();
        // UP wraps from row 0 to the last entry, the second LEFT_SOFT picks it, and the five
        // frames let the exit finish.
        p.title().press(Phone.LEFT_SOFT).press(p.key(Canvas.UP)).press(Phone.LEFT_SOFT).frames(5);
        assertTrue(p.ended());
        assertEquals(6, Phone.options()[2]);
    }
}
