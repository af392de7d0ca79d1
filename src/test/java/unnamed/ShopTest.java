/*
 * Plays the shop from a new career's map, where the left then right soft key and FIRE open menu
 * dialog 12 in state 44. pick first waits until no message or script is up and dialog 12 is asked
 * again, because each shop action ends in one of those. The tests set budgets and stock through
 * the canvas fields to reach each limit without earning coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J13 the shop: buying, upgrading, ranking up, and the limits each of them keeps. */
public class ShopTest {

    private static Phone shop() throws Exception {
        Phone p = Phone.fresh().career().press(Phone.LEFT_SOFT).press(Phone.RIGHT_SOFT);
        p.press(p.key(Canvas.FIRE)).await(44).frames(2);
        assertEquals(12, p.game.menuDialog.slot);
        return p;
    }

    /** Picks row of the shop menu (dialog 12). */
    private static Phone pick(Phone p, int row) throws Exception {
        p.quiet().asked(12);
        return p.press(p.key(Canvas.DOWN), row).press(p.key(Canvas.FIRE)).frames(2);
    }

    @Test
    public void buysUpgradesAndRanksUpAndTheInventoryShowsIt() throws Exception {
        Phone p = shop();
        // Row 0 buys. FIRE opens quantity step 9, RIGHT raises the amount to 2, and FIRE with the
        // confirm dialog 14 spends it.
        pick(p, 0).press(p.key(Canvas.FIRE)).press(p.key(Canvas.RIGHT)).frames(2);
        assertEquals(9, p.game.dialogStep);
        assertEquals(2, p.game.betAmount);
        p.press(p.key(Canvas.FIRE)).asked(14).press(p.key(Canvas.FIRE));
        assertEquals(3, p.game.itemStock[0]);
        assertEquals(800, p.game.budget);
        pick(p, 1).press(p.key(Canvas.FIRE)).asked(15).press(p.key(Canvas.FIRE));
        assertEquals(1, p.game.itemLevels[0]);
        assertEquals(600, p.game.budget);
        // Rank-up costs 500 here, taking the budget from 600 to 100, and raises phase from 0 to 1.
        pick(p, 2).asked(13).press(p.key(Canvas.FIRE));
        assertEquals(1, p.game.phase);
        assertEquals(100, p.game.budget);
        assertEquals("升为学徒！", p.said());
        // Row 4 leaves through a script. On the map, menu row 0 opens the item list in state 9,
        // whose first entry shows the stock of 3.
        pick(p, 4).read();
        p.await(6).mapMenu(0).await(9);
        assertEquals(3, p.game.itemStock[p.game.listItems[0]]);
        p.close();
    }

    private static String script(Phone p) {
        return p.game.busy ? p.game.actionPanel.text : "";
    }

    @Test
    public void buyingKeepsOneCoinAndTheCapacity() throws Exception {
        Phone p = shop();
        p.game.budget = 250;
        pick(p, 0).press(p.key(Canvas.FIRE));
        // With 250 coins the quantity tops out at 2, which labels[1] shows. RIGHT beyond 2 and
        // LEFT below 1 change nothing.
        assertEquals("2", p.game.labels[1]);
        p.press(p.key(Canvas.RIGHT), 3).press(p.key(Canvas.LEFT)).press(p.key(Canvas.RIGHT), 4);
        assertEquals(2, p.game.betAmount);
        p.press(p.key(Canvas.LEFT), 3);
        assertEquals(1, p.game.betAmount);
        p.press(Phone.RIGHT_SOFT).frames(2);
        // At 100 a purchase would leave no coin, at 50 not even one item is affordable, and a
        // stock of 5 is full. Each case gives its own script instead of the quantity step.
        p.game.budget = 100;
        p.press(p.key(Canvas.FIRE));
        assertTrue(script(p).startsWith("买了就身无分文了"));
        p.read().frames(2);
        p.game.budget = 50;
        p.press(p.key(Canvas.FIRE));
        assertTrue(script(p).startsWith("钱不够买一个"));
        p.read().frames(2);
        p.game.itemStock[0] = 5;
        p.press(p.key(Canvas.FIRE));
        assertTrue(script(p).startsWith("换牌符已经带满了"));
        p.close();
    }

    @Test
    public void upgradeStopsAtTheTopLevelAndRankUpNeedsMoreThanItsPrice() throws Exception {
        Phone p = shop();
        // Six DOWN presses reach an item already at its top level, which is answered with string
        // 177.
        pick(p, 1).press(p.key(Canvas.DOWN), 6).press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(p.game.getString(177), p.said());
        p.quiet().press(Phone.RIGHT_SOFT);
        // Rank-up took 500 in the first test, yet a budget of exactly 500 is refused with string
        // 132 and phase stays 0.
        p.game.budget = 500;
        pick(p, 2);
        assertEquals(p.game.getString(132), p.said());
        assertEquals(0, p.game.phase);
        p.close();
    }
}
