/*
 * These tests check lookups in the game's package (strings, numbers and scripts), %n% placeholder
 * expansion and escapes, and the two TextPanel modes: mode 1 pages through text and mode 0 lists
 * items. One launched Phone is shared by the whole class, and reflection reaches
 * expandPlaceholders and loadScript.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus and dialogs rest on: /1.pkg's strings, numbers and scripts, %n%, TextPanel. */
public class TextTest {

    /**
     * Created once before all tests and closed after them, so a value one test sets, such as
     * labels[0], carries into later tests.
     */
    private static Phone p;

    @BeforeClass
    public static void launch() throws Exception {
        p = Phone.fresh().await(1);
    }

    @AfterClass
    public static void close() {
        p.close();
    }

    /**
     * getDeclaredMethod also finds non-public methods, and setAccessible lets invoke call the
     * method even when it is not public.
     */
    private static String expand(String s) throws Exception {
        Method m = MahjongCanvas.class.getDeclaredMethod("expandPlaceholders", new Class[] {String.class});
        m.setAccessible(true);
        return (String) m.invoke(p.game, new Object[] {s});
    }

    @Test
    public void stringsNumbersAndScriptsComeFromThePackage() throws Exception {
        assertEquals("无名氏", p.game.getString(33));
        assertEquals("阿福", p.game.getString(20));
        assertEquals("是", p.game.getString(182));
        assertEquals(1000, p.game.readNumber(12));
        assertEquals(100, p.game.readNumber(143));
        Method load = MahjongCanvas.class.getDeclaredMethod("loadScript", new Class[] {int.class});
        load.setAccessible(true);
        // Every script number from 0 to 93 must load with at least one stage.
        for (int i = 0; i <= 93; i++) {
            load.invoke(p.game, new Object[] {new Integer(i)});
            assertTrue("script " + i + " has no stage", p.game.stageCount >= 1);
        }
    }

    @Test
    public void placeholdersExpandNestAndEscape() throws Exception {
        // labels[0] holds a placeholder itself, so the expected text for string 120 depends on
        // that inner %21% being expanded too.
        p.game.labels[0] = "%21%";
        assertEquals("要向小翠挑战吗？", p.game.getString(120));
        // %20% becomes getString(20), which is "阿福" as checked above, giving "a阿福b".
        assertEquals("a阿福b", expand("a%20%b"));
        // expand leaves an escaped percent as it is; stripEscapes later turns \% into % but drops
        // \1 along with its backslash.
        assertEquals("5\\%", expand("5\\%"));
        assertEquals("5%", MahjongCanvas.stripEscapes("5\\%"));
        assertEquals("ab", MahjongCanvas.stripEscapes("a\\1b"));
    }

    /**
     * Builds a panel of the given mode on the shared game, with all other configure arguments
     * fixed.
     */
    private static TextPanel panel(int mode) {
        TextPanel t = new TextPanel();
        t.configure(p.game, 0, mode, null, null, 4, 40, 120, 60);
        return t;
    }

    @Test
    public void pagingPanelTurnsPagesThenAsksForTheNextStage() throws Exception {
        TextPanel t = panel(1);
        for (int i = 0; i < 3 * t.visibleLines; i++) {
            t.append("一行\n");
        }
        assertEquals(3 * t.visibleLines, t.lineCount);
        int fire = p.key(Canvas.FIRE);
        // The first FIRE scrolls down one page, and the second reaches the last of the three
        // pages. Only a FIRE pressed on the last page sets pendingRefresh.
        t.handleKey(fire);
        assertEquals(t.visibleLines, t.scrollTop);
        t.handleKey(fire);
        assertFalse(t.pendingRefresh);
        t.handleKey(fire);
        assertTrue(t.pendingRefresh);
    }

    @Test
    public void listPanelMovesOverItemsAndReportsCancel() throws Exception {
        TextPanel t = panel(0);
        t.append("标题");
        t.addItem("是", "是");
        t.addItem("否", "否");
        t.setActive(true);
        assertEquals(2, t.itemCount);
        assertEquals(0, t.selectedItem);
        // DOWN moves from item 0 to item 1, then wraps back to 0.
        t.handleKey(p.key(Canvas.DOWN));
        assertEquals(1, t.selectedItem);
        t.handleKey(p.key(Canvas.DOWN));
        assertEquals("DOWN wraps to the first item", 0, t.selectedItem);
        // RIGHT_SOFT reports cancel as selectedItem 28672 rather than as an item index, and it
        // also deactivates the panel.
        t.handleKey(Phone.RIGHT_SOFT);
        assertEquals(28672, t.selectedItem);
        assertFalse(t.active);
    }
}
