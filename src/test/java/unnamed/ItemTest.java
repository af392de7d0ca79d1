/*
 * Tests for items used during a match: how the item bar is reached, the stock each use spends, the
 * flags each effect sets on the seats, and when actionState refuses an item. The helpers items and
 * use follow the key path from a free turn through the bar's slot 5 and the list (state 31) to
 * confirming dialog 4. The effect and refusal tests call the private applyEffect and actionState
 * by reflection, so each rule is checked without playing a hand up to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J10 items in a match, and the rules of their effects. */
public class ItemTest {

    /** Opens the bar on the player's turn, moves to slot 5 and opens the item list. */
    private static Phone items(Phone p) throws Exception {
        p.freeTurn();
        p.press(Phone.RIGHT_SOFT);
        // RIGHT steps the bar's activeSlot until it reaches slot 5, the items.
        while (p.game.activeSlot != 5) {
            p.press(p.key(Canvas.RIGHT));
        }
        return p.press(p.key(Canvas.FIRE)).await(31);
    }

    /** Picks list row, confirms dialog 4. */
    private static Phone use(Phone p, int row) throws Exception {
        // DOWN is pressed row times to pick the item, FIRE opens dialog 4, and the second FIRE
        // confirms the use.
        p.press(p.key(Canvas.DOWN), row).press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(4, p.game.menuDialog.slot);
        return p.press(p.key(Canvas.FIRE)).frames(2);
    }

    @Test
    public void itemsSpendStockAndTakeEffect() throws Exception {
        Phone p = MatchTest.challenge();
        items(p);
        // Held: item 0, item 1 and item 4, one each.
        assertEquals(3, p.game.listItemCount);
        use(p, 1);
        assertEquals(17, p.state());
        assertEquals(0, p.game.itemStock[1]);
        // Item 1 spends its stock, sets flag 0x20 on the player's seat and returns play to state
        // 17.
        assertEquals(0x20, p.game.seats[0].flags & 0x20);
        // The stock is refilled so that the second use reaches the refusal for an active item
        // rather than an empty list.
        p.game.itemStock[1] = 1;
        items(p);
        use(p, 1);
        assertEquals("an active item is refused", p.game.getString(110), p.said());
        p.quiet().press(Phone.RIGHT_SOFT).await(17);
        // The wall total is kept so the test can show that item 0's exchange leaves it unchanged.
        int wall = p.game.tileTotal;
        items(p);
        // Item 0 opens state 45 with two tiles marked. FIRE, LEFT, FIRE leaves none marked, and
        // the left soft key ends the item.
        use(p, 0).await(45);
        assertEquals(2, p.game.markCount);
        p.press(p.key(Canvas.FIRE)).press(p.key(Canvas.LEFT)).press(p.key(Canvas.FIRE));
        assertEquals(0, p.game.markCount);
        p.press(Phone.LEFT_SOFT).await(17);
        assertEquals(0, p.game.itemStock[0]);
        assertEquals(wall, p.game.tileTotal);
        // Every value in this hand is held once, and no two suit tiles are within two of each
        // other.
        short[] loose = {1, 4, 7, 11, 14, 17, 20, 23, 26, 28, 29, 30, 31, 32};
        System.arraycopy(loose, 0, p.game.seats[0].tiles, 0, 14);
        p.game.itemStock[6] = 1;
        items(p);
        // Held now: items 1 (active), 4 and 6.
        use(p, 2).await(33);
        // old is the tile under the cursor. In item 6's state 33, FIRE picks that slot and RIGHT
        // moves to a candidateTile. The check allows the new tile to equal the old one.
        short old = p.game.seats[0].tiles[p.game.cursorPath[0]];
        p.press(p.key(Canvas.FIRE)).press(p.key(Canvas.RIGHT));
        int wanted = p.game.candidateTile;
        p.press(p.key(Canvas.FIRE)).await(17);
        boolean held = false;
        for (int i = 0; i < 14; i++) {
            held |= p.game.seats[0].tiles[i] == wanted;
        }
        assertTrue("the new tile is in the hand", held || wanted == old);
        // Item 7 belongs to the dealer, so dealer is set to 0 first. In state 34, DOWN and FIRE
        // choose, and the hand and the wall keep their sizes.
        p.game.itemStock[7] = 1;
        p.game.dealer = 0;
        items(p);
        use(p, 2).await(34);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).await(17);
        assertEquals(14, p.game.seats[0].tileCount);
        assertEquals(wall, p.game.tileTotal);
        p.close();
    }

    private static void effect(Phone p, int seat, int code) throws Exception {
        // applyEffect(seat, code) is private, so it is called by reflection with boxed arguments.
        Method m = MahjongCanvas.class.getDeclaredMethod("applyEffect", new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(p.game, new Object[] {new Integer(seat), new Integer(code)});
    }

    @Test
    public void effectsSetTheirFlagsAndCancelEachOther() throws Exception {
        Phone p = MatchTest.challenge();
        Seat me = p.game.seats[0];
        Seat it = p.game.seats[1];
        p.game.itemStock[5] = 127;
        // On the opponent's seat, flag 2 is a seal and flag 8 a shield. Item 4 on a sealed seat
        // only lifts the seal, and a second use sets the shield. A later seal then takes the
        // shield away and does not land.
        effect(p, 0, 5);
        assertEquals("item 5 seals the opponent", 2, it.flags & 2);
        assertEquals("stock 127 is never spent", 127, p.game.itemStock[5]);
        effect(p, 1, 4);
        assertEquals("item 4 lifts a seal instead of shielding", 0, it.flags & 0xa);
        effect(p, 1, 4);
        assertEquals(8, it.flags & 8);
        effect(p, 0, 5);
        assertEquals("a shield takes the seal", 0, it.flags & 0xa);
        // Seat 1 seals the player, and item 8 lifts that seal. Item 3 sets flag 1 on the opponent,
        // which in Seat.setLevel leaves it claiming only wins.
        effect(p, 1, 5);
        effect(p, 0, 8);
        assertEquals("item 8 lifts a seal and sets flag 4", 4, me.flags & 6);
        effect(p, 0, 3);
        assertEquals(1, it.flags & 1);
        p.close();
    }

    @Test
    public void actionStateRefusesItemsOutOfTheirTime() throws Exception {
        Phone p = MatchTest.challenge();
        // actionState(item) gives 0 when the item may be used now, 1 when it is already active and
        // 2 when it is refused.
        Method state = MahjongCanvas.class.getDeclaredMethod("actionState", new Class[] {int.class});
        state.setAccessible(true);
        p.game.currentPlayer = 0;
        p.game.dealer = 1;
        assertEquals("item 7 only for the dealer", 2, state.invoke(p.game, new Object[] {new Integer(7)}));
        p.game.dealer = 0;
        assertEquals(0, state.invoke(p.game, new Object[] {new Integer(7)}));
        // The setups pile up: a meld refuses item 2, lockIndex 0 marks a ready hand, and
        // flagStates[1] marks item 1 as active.
        p.game.seats[0].meldCount = 1;
        assertEquals("item 2 only before a meld", 2, state.invoke(p.game, new Object[] {new Integer(2)}));
        p.game.seats[0].lockIndex = 0;
        assertEquals("item 6 not once ready", 2, state.invoke(p.game, new Object[] {new Integer(6)}));
        p.game.seats[0].flagStates[1] = 1;
        assertEquals("item 1 is active", 1, state.invoke(p.game, new Object[] {new Integer(1)}));
        p.close();
    }
}
