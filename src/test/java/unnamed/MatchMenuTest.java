/*
 * Tests for the menu that the left soft key opens during a match, for the quick save it offers,
 * and for the second mode chosen on the title. menu() waits for the player's free turn and picks a
 * row, so each row number is an index into that menu. A quick save ends the program, and the next
 * launch offers to continue from its record once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J11 the match menu, J12 quick save and continue, J17 the second mode. */
public class MatchMenuTest {

    private static Phone menu(Phone p, int row) throws Exception {
        // DOWN is pressed row times after the menu opens, then FIRE picks the row.
        p.freeTurn();
        return p.press(Phone.LEFT_SOFT).press(p.key(Canvas.DOWN), row).press(p.key(Canvas.FIRE));
    }

    @Test
    public void statusScreenAndLeavingTheTableKeepChipsUpToTheStake() throws Exception {
        Phone p = MatchTest.challenge();
        // Row 0 shows the status screen (state 48), and FIRE returns to play.
        menu(p, 0).await(48).press(p.key(Canvas.FIRE)).await(17);
        // The player holds 450 chips against a 300 stake. Leaving by row 3 and confirming dialog 5
        // adds only 300 to the 700 budget, and DOWN then FIRE there stays at the table.
        p.game.seats[0].points = 450;
        menu(p, 3).frames(2);
        assertEquals(5, p.game.menuDialog.slot);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        assertEquals(17, p.state());
        menu(p, 3).press(p.key(Canvas.FIRE)).await(6);
        assertEquals("winnings stay on the table", 700 + 300, p.game.budget);
        p.close();
    }

    @Test
    public void quickSaveEndsTheGameAndContinuesOnce() throws Exception {
        Phone p = MatchTest.challenge();
        p.game.seats[0].points = 123;
        p.game.seats[1].points = 456;
        // Row 4 saves and ends the program. On the next launch, the title menu has three items,
        // with continue picked by the first FIRE.
        menu(p, 4).press(p.key(Canvas.FIRE)).frames(5);
        assertTrue(p.ended());
        p = Phone.launch().title().press(Phone.LEFT_SOFT).press(p.key(Canvas.FIRE));
        assertEquals(3, p.game.menuDialog.itemCount);
        p.press(p.key(Canvas.FIRE)).turn();
        assertEquals(123, p.game.seats[0].points);
        assertEquals(456, p.game.seats[1].points);
        // Continuing deletes the quicksave record, so the launch after it offers two items.
        assertNull(Phone.record("quicksave"));
        p.close();
        p = Phone.launch().title().press(Phone.LEFT_SOFT).press(p.key(Canvas.FIRE));
        assertEquals("continue is offered once", 2, p.game.menuDialog.itemCount);
        p.close();
    }

    @Test
    public void aResumeWithoutItsRecordSaysSo() throws Exception {
        Phone p = MatchTest.challenge();
        menu(p, 4).press(p.key(Canvas.FIRE)).frames(5);
        p = Phone.launch().title().press(Phone.LEFT_SOFT).press(p.key(Canvas.FIRE));
        // The record is deleted after the title has offered continue, so FIRE shows string 157 and
        // stays on the title (state 1).
        RecordStore.deleteRecordStore("quicksave");
        p.press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(p.game.getString(157), p.said());
        assertEquals(1, p.state());
        p.close();
    }

    @Test
    public void secondModePlaysFreeMatchesAndMayMeetTheHiddenOpponent() throws Exception {
        Phone p = Phone.fresh().title();
        // difficulty 3 is set before DOWN on the title picks the second mode, where mode is 1.
        p.game.difficulty = 3;
        p.press(Phone.LEFT_SOFT).press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).await(5);
        assertEquals(1, p.game.mode);
        p.press(p.key(Canvas.FIRE)).await(6);
        // With nextInt always giving 0, the match chosen after dialog 6 meets opponent 5, and the
        // panel text starts with that mode's heading.
        p.game.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        p.press(p.key(Canvas.LEFT)).press(p.key(Canvas.FIRE)).press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(6, p.game.menuDialog.slot);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE)).await(10);
        assertEquals(5, p.game.opponentIndex);
        assertTrue(p.game.actionPanel.text.startsWith("自由对局"));
        p.close();
    }
}
