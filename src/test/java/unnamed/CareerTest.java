/*
 * JUnit tests that drive the game with key presses through the Phone helper and then check the
 * canvas's public fields. They cover a new career's prologue, the map cursor and its captions, the
 * inventory list, saving to a slot and loading it after a restart, and the quit menu. Each test
 * starts from Phone.fresh(), and most go on with career() to reach the map. Presses are chained
 * with await calls on state numbers, so they must come in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J5 new career, J6 map, J14 inventory, J15 slots, J16 quit from the map. */
public class CareerTest {

    @Test
    public void newCareerRollsThePrologueIntoTheMap() throws Exception {
        Phone p = Phone.fresh();
        // The left soft key and two FIREs from the title start a new career; FIRE is pressed once
        // more when the prologue reaches state 4.
        p.title().press(Phone.LEFT_SOFT).press(p.key(Canvas.FIRE)).press(p.key(Canvas.FIRE)).await(4);
        p.press(p.key(Canvas.FIRE));
        assertEquals(1, p.game.dialogStep);
        // FIRE is pressed while the prologue stays in state 4, at most 40 times, so a stuck dialog
        // fails at await(6) instead of looping.
        for (int i = 0; i < 40 && p.state() == 4; i++) {
            p.press(p.key(Canvas.FIRE));
        }
        p.await(6);
        // A new career reaches the map (state 6) with 1000 to spend, one of item 0, phase 0,
        // string 3 as the name, and string 5 equal to string 36.
        assertEquals(1000, p.game.budget);
        assertEquals(1, p.game.itemStock[0]);
        assertEquals(0, p.game.phase);
        assertEquals("无名氏", p.game.getString(3));
        assertEquals(p.game.getString(36), p.game.getString(5));
        p.close();
    }

    @Test
    public void arrowsVisitTheSevenPlacesWithTheirCaptions() throws Exception {
        Phone p = Phone.fresh().career();
        // Each key's expected hoverSlot sits at the same index in slots. The last DOWN keeps slot
        // 2, so a key with nothing in its direction leaves the cursor where it is.
        int[] keys = {Canvas.LEFT, Canvas.UP, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN};
        int[] slots = {1, 4, 5, 3, 6, 0, 2, 2};
        for (int i = 0; i < keys.length; i++) {
            p.press(p.key(keys[i]));
            assertEquals(slots[i], p.game.hoverSlot);
            // The caption is string 13 plus the slot; for example, slot 4 shows string 17.
            assertEquals(p.game.getString(13 + slots[i]), p.game.hoverText);
        }
        p.close();
    }

    @Test
    public void inventoryListsTheItemsAndGoesBack() throws Exception {
        // Map menu row 0 opens the inventory in state 9 with nine rows. The ticker shows string 59
        // for the first row, and DOWN moves it to string 60.
        Phone p = Phone.fresh().career().mapMenu(0).await(9);
        assertEquals(9, p.game.listItemCount);
        assertEquals(p.game.getString(59), p.get("tickerText"));
        p.press(p.key(Canvas.DOWN));
        assertEquals(p.game.getString(60), p.get("tickerText"));
        // The right soft key goes back to the map.
        p.press(Phone.RIGHT_SOFT).await(6);
        p.close();
    }

    @Test
    public void savedSlotShowsItsCardAndLoadsAfterARestart() throws Exception {
        Phone p = Phone.fresh().career();
        p.game.budget = 777;
        // Map menu row 1 opens the slot cards in state 7, where a fresh phone's first slot has no
        // name.
        p.mapMenu(1).await(7);
        assertEquals("", p.game.playerNames[0]);
        // RIGHT, then twelve frames for the cards to move, then FIRE saves into slot 1 and returns
        // to the map.
        p.press(p.key(Canvas.RIGHT)).frames(12).press(p.key(Canvas.FIRE)).await(6).quiet();
        p.mapMenu(1).await(7);
        assertEquals("无名氏", p.game.playerNames[1]);
        assertEquals(777, p.game.slotBudgets[1]);
        // Saving over a named slot asks first; "no" goes back to the cards.
        p.press(p.key(Canvas.RIGHT)).frames(12).press(p.key(Canvas.FIRE));
        assertTrue(p.game.menuDialog.active);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        assertEquals(1, p.game.dialogStep);
        p.close();

        // Phone.launch() starts again on the saved records. On the title, DOWN and FIRE pick load,
        // which shows the slots in state 5.
        p = Phone.launch().title().press(Phone.LEFT_SOFT).press(p.key(Canvas.FIRE)).press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        p.await(5).press(p.key(Canvas.FIRE));
        assertEquals("the first slot is empty and cannot be loaded", 5, p.state());
        // Moving to slot 1 and confirming loads it onto the map with the 777 saved earlier.
        p.press(p.key(Canvas.RIGHT)).frames(12).press(p.key(Canvas.FIRE)).await(6);
        assertEquals(777, p.game.budget);
        p.close();
    }

    @Test
    public void aSlotOfAnotherVersionReadsAsEmpty() throws Exception {
        Phone p = Phone.fresh().career();
        // A six-byte record is added straight to the save store, and the cards must still show
        // slot 0 with an empty name.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("save", true);
        rs.addRecord(new byte[] {0, 0, 1, 1, 0, 0}, 0, 6);
        rs.closeRecordStore();
        p.mapMenu(1).await(7);
        assertEquals("", p.game.playerNames[0]);
        p.close();
    }

    @Test
    public void quitFromTheMapSavesOrLeavesOrStays() throws Exception {
        Phone p = Phone.fresh().career();
        // Quit is map menu row 4. Its row 2 stays on the map, row 0 saves through the cards, and
        // row 1 leaves without writing a record.
        p.mapMenu(4).press(p.key(Canvas.DOWN), 2).press(p.key(Canvas.FIRE));
        assertEquals("cancel stays on the map", 6, p.state());
        // Row 0 goes through the slot cards (state 7), and FIRE there saves and goes on to the
        // title (state 1).
        p.mapMenu(4).press(p.key(Canvas.FIRE)).await(7).press(p.key(Canvas.FIRE)).await(1);
        assertTrue(Phone.record("save") != null);
        p.close();
        // A fresh phone has no save record, so leaving by row 1 must still leave none.
        p = Phone.fresh().career();
        p.mapMenu(4).press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).await(1);
        assertNull(Phone.record("save"));
        p.close();
    }
}
