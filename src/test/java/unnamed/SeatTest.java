/*
 * Exercises Seat's hand rules directly, with no game behind them: hand builds a seat from raw tile
 * numbers, and each test asks it about wins, claims, ready hands, discards and how melds are
 * stored. The assertion messages fix the tile layout these rules assume: a run may not pass from 9
 * to 10, and the tiles from 28 on form no runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hand rules of Seat that the match rests on. */
public class SeatTest {

    private static Seat hand(int... tiles) {
        // Tiles are written from index 0 and tileCount is set by hand, so the seat holds exactly
        // the listed tiles in that order.
        Seat s = new Seat(null, 0, false);
        for (int i = 0; i < tiles.length; i++) {
            s.tiles[i] = (short) tiles[i];
        }
        s.tileCount = tiles.length;
        return s;
    }

    @Test
    public void winsNeedFourGroupsAndOnePairInsideTheSuits() {
        assertEquals(1, hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33, 33).checkWin(0));
        // With 13 tiles, the argument is the tile that completes the hand: 33 joins the lone 33 as
        // the pair. With 0, the held tiles are judged as they stand, so the 13-tile hand below
        // cannot win.
        assertEquals(1, hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33).checkWin(33));
        assertEquals("no pair", 0, hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33, 34).checkWin(0));
        assertEquals("8-9-10 crosses a suit", 0, hand(8, 9, 10, 4, 5, 6, 11, 11, 11, 28, 28, 28, 33, 33).checkWin(0));
        assertEquals("28-29-30 are winds, no run", 0, hand(28, 29, 30, 4, 5, 6, 11, 11, 11, 1, 1, 1, 33, 33).checkWin(0));
        assertEquals("13 tiles are no hand", 0, hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33).checkWin(0));
    }

    @Test
    public void anOfferedTileShowsEachClaimItAllows() {
        // pendingEvent holds one bit per claim: 1 chow, 2 pung, 4 kong, 8 win. Tile 4 joins 2-3 or
        // 3-5. Tile 5 meets the three held 5s, giving 4|2 = 6. Tile 30 meets the pair of 30s. Tile
        // 27 fits nothing next to 20-21-22.
        Seat s = hand(2, 3, 5, 5, 5, 10, 11, 20, 21, 22, 30, 30, 33);
        s.setLevel((short) 4);
        assertEquals("chow", 1, s.pendingEvent);
        s.setLevel((short) 5);
        assertEquals("kong and pung", 6, s.pendingEvent);
        s.setLevel((short) 30);
        assertEquals("pung", 2, s.pendingEvent);
        s.setLevel((short) 27);
        assertEquals("nothing", 0, s.pendingEvent);
        Seat w = hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33);
        w.setLevel((short) 33);
        assertEquals("win", 8, w.pendingEvent);
        // Flag bit 2, and later a set lockIndex, each narrow the claims that the same offered tile
        // would otherwise allow.
        w.flags |= 2;
        w.setLevel((short) 33);
        assertEquals("flag 2 blocks the win", 0, w.pendingEvent);
        s.lockIndex = 3;
        s.setLevel((short) 30);
        assertEquals("a ready hand claims only wins", 0, s.pendingEvent);
    }

    @Test
    public void readyKongAndDiscardChoices() {
        Seat s = hand(1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33, 34);
        assertTrue(s.canDeclareReady());
        // Dropping either 33 or 34 leaves the pair-waiting hand of the win test, so either slot is
        // a correct answer.
        int slot = s.findDiscard(false);
        assertTrue(s.tiles[slot] == 33 || s.tiles[slot] == 34);
        Seat loose = hand(1, 4, 7, 11, 14, 17, 20, 23, 26, 28, 29, 30, 31, 32);
        assertFalse(loose.canDeclareReady());
        // When no discard leaves a ready hand, findDiscard(false) gives -1, while
        // findDiscard(true) still names a slot.
        assertEquals(-1, loose.findDiscard(false));
        int any = loose.findDiscard(true);
        assertTrue(any >= 0 && any < 14);
        Seat k = hand(5, 5, 5, 5, 1, 2, 3, 10, 11, 12, 20, 20, 30, 31);
        assertEquals(1, k.kongOptions());
        // Meld type 3 with tile 5 turns the four 5s into a kong kept as three tiles at the front.
        // tileCount drops from 14 to 13, and tiles[3] becomes the 1 that followed them.
        k.meld(3, 5, 0);
        assertEquals(1, k.meldCount);
        assertEquals(1, k.kongCount);
        assertEquals(13, k.tileCount);
        assertEquals(5, k.tiles[0]);
        assertEquals(1, k.tiles[3]);
    }

    @Test
    public void aClaimedTileFormsTheMeldInFront() {
        Seat s = hand(2, 3, 5, 5, 9, 10, 11, 12, 20, 21, 22, 30, 30);
        // Claiming 4 as a chow puts 2-3-4 in front and shifts the rest, so 5 moves to index 3 and
        // the hand grows from 13 to 14 tiles. A pung of 30 likewise fronts 30-30-30 and pushes 2
        // to index 3.
        s.meld(1, 4, 4);
        assertEquals(2, s.tiles[0]);
        assertEquals(4, s.tiles[2]);
        assertEquals(5, s.tiles[3]);
        assertEquals(14, s.tileCount);
        Seat p = hand(2, 3, 5, 5, 9, 10, 11, 12, 20, 21, 22, 30, 30);
        p.meld(2, 30, 30);
        assertEquals(30, p.tiles[2]);
        assertEquals(2, p.tiles[3]);
        assertEquals(14, p.tileCount);
    }
}
