/*
 * Tests that play matches by keys: challenging from the map, the deal, a whole hand, choosing
 * which chow or kong to make, and the three ends of a match. Setups write straight into
 * Seat.tiles, into the canvas's private tiles and tileCounts arrays through p.get, and into
 * p.game.random, so a chosen draw, claim or win comes about every time. challenge() is also used
 * by the other test classes to reach the first turn against opponent 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** J7 challenging, J8 playing a hand and choosing its chows and kongs, J9 the three ends of a match. */
public class MatchTest {

    /** From a new career to the first turn against opponent 0 (map place 1). */
    static Phone challenge() throws Exception {
        Phone p = Phone.fresh().career();
        // LEFT moves to map place 1, and FIRE asks dialog 3. Confirming leads to state 10, whose
        // text is read before waiting for the first turn.
        p.press(p.key(Canvas.LEFT)).press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(3, p.game.menuDialog.slot);
        return p.press(p.key(Canvas.FIRE)).await(10).read().turn();
    }

    @Test
    public void challengeKeepsTheRankGateThenDealsTheMatch() throws Exception {
        Phone p = Phone.fresh().career();
        // The place two UPs away is refused with string 80. After quiet(), place 1 is chosen and
        // DOWN, FIRE declines, so the map stays.
        p.press(p.key(Canvas.UP)).press(p.key(Canvas.UP)).press(p.key(Canvas.FIRE));
        assertEquals(p.game.getString(80), p.said());
        p.quiet().press(p.key(Canvas.DOWN)).press(p.key(Canvas.DOWN)).press(p.key(Canvas.LEFT)).press(p.key(Canvas.FIRE));
        assertEquals(1, p.game.hoverSlot);
        p.press(p.key(Canvas.DOWN)).press(p.key(Canvas.FIRE));
        assertEquals("declined", 6, p.state());
        p.close();
        p = challenge();
        // Both seats start with 300 chips and baseValue is 700. The dealing player holds 14 and
        // the computer 13, which leaves 136 - 27 tiles in the wall.
        assertEquals(300, p.game.seats[0].points);
        assertEquals(300, p.game.seats[1].points);
        assertEquals(700, p.game.baseValue);
        assertEquals(14, p.game.seats[0].tileCount);
        assertEquals(13, p.game.seats[1].tileCount);
        assertEquals(136 - 27, p.game.tileTotal);
        // tileCounts is private, so p.get reads it by name.
        short[] counts = (short[]) p.get("tileCounts");
        for (int t = 1; t <= 34; t++) {
            assertEquals("the deal empties count " + t, 0, counts[t]);
        }
        p.close();
    }

    @Test
    public void generatedHandsTakeFromTheCountsAndGiveThemBackOnFailure() throws Exception {
        Phone p = Phone.fresh().await(1);
        short[] counts = (short[]) p.get("tileCounts");
        // Nine values with three each make 27 tiles, and a hand of four groups and a pair takes
        // 14, so 13 are left.
        for (int t = 1; t <= 34; t++) {
            counts[t] = (short) (t <= 9 ? 3 : 0);
        }
        Seat s = new Seat(p.game, 0, false);
        s.setHandType(-1);
        assertTrue(s.generateHand());
        int left = 0;
        for (int t = 1; t <= 34; t++) {
            left += counts[t];
        }
        assertEquals(27 - 14, left);
        for (int t = 1; t <= 34; t++) {
            // Values 1 to 4 with three each make only 12 tiles, fewer than a hand's 14, so every
            // try fails and has to give back what it took.
            counts[t] = (short) (t <= 4 ? 3 : 0);
        }
        for (int i = 0; i < 20; i++) {
            assertTrue(!s.generateHand());
            assertEquals("a failed try gives its tiles back", 12, counts[1] + counts[2] + counts[3] + counts[4]);
        }
        p.close();
    }

    @Test
    public void aHandIsPlayedByKeysToItsEnd() throws Exception {
        Phone p = challenge();
        int discards = 0;
        // Up to 2000 steps until state 11 or 24 ends the hand. The right soft key passes the claim
        // menu (blockInput 2 in state 15), FIRE answers other prompts and discards in state 17,
        // and otherwise one frame passes.
        for (int i = 0; i < 2000 && p.state() != 11 && p.state() != 24; i++) {
            if (p.game.blockInput == 2 && p.state() == 15) {
                p.press(Phone.RIGHT_SOFT);
            } else if (p.game.blockInput == 1 || p.state() == 17) {
                p.press(p.key(Canvas.FIRE));
            } else {
                p.frames(1);
            }
            discards = Math.max(discards, p.game.discardIndex);
            int state = p.state();
            int held = p.game.seats[0].tileCount;
            // In the play states 14 to 20 the player holds 13 tiles between turns and 14 after a
            // draw.
            if (state >= 14 && state <= 20 && state == p.state()) {
                assertTrue("holds " + held, held >= 13 && held <= 14);
            }
        }
        assertTrue("nobody discarded", discards > 0);
        assertTrue("state " + p.state(), p.state() == 11 || p.state() == 24);
        p.close();
    }

    /** The player, holding 3 4 6 7, discards a 20; the computer draws a 34 and discards its lone 5. */
    private static void offerFive(Phone p) throws Exception {
        p.freeTurn();
        // With an offered 5, the tiles 3 4 6 7 make three runs: 3-4-5, 4-5-6 and 5-6-7. The
        // computer's 5 is its only suit tile, so that is what it discards.
        short[] mine = {3, 4, 6, 7, 11, 12, 13, 21, 22, 23, 31, 31, 31, 20};
        short[] its = {5, 28, 28, 28, 29, 29, 29, 30, 30, 30, 32, 33, 34};
        Seat me = p.game.seats[0];
        System.arraycopy(mine, 0, me.tiles, 0, 14);
        // The 20 goes under the cursor, and the tile it replaces moves to slot 13, so the FIRE
        // below discards the 20.
        me.tiles[13] = me.tiles[p.game.cursorPath[0]];
        me.tiles[p.game.cursorPath[0]] = 20;
        System.arraycopy(its, 0, p.game.seats[1].tiles, 0, 13);
        p.game.seats[1].tileCount = 13;
        // nextInt always gives 50, and wall slot 50 mod tileTotal holds a 34, so the computer
        // draws a 34.
        p.game.random = new Random() {
            public int nextInt() {
                return 50;
            }
        };
        ((short[]) p.get("tiles"))[50 % p.game.tileTotal] = 34;
        p.press(p.key(Canvas.FIRE));
        p.until(() -> p.game.blockInput == 2, () -> "no claim menu");
    }

    @Test
    public void aChowOfSeveralRunsIsChosenByKeysOrDropped() throws Exception {
        Phone p = challenge();
        offerFive(p);
        // FIRE claims the chow. Three runs are possible, so state 22 asks which one to make.
        p.press(p.key(Canvas.FIRE)).await(22);
        Seat me = p.game.seats[0];
        assertEquals(3, me.choiceCount);
        short[] held = Arrays.copyOf(me.tiles, 13);
        // The right soft key drops the choice, and the 13 held tiles stay as they were.
        p.press(Phone.RIGHT_SOFT).await(17);
        assertEquals("dropped like a pass", 0, me.meldCount);
        assertTrue(Arrays.equals(held, Arrays.copyOf(me.tiles, 13)));
        offerFive(p);
        p.press(p.key(Canvas.FIRE)).await(22);
        // Each mark is 2, so a sum of 4 means both slots are marked. The first run, 3-4-5, marks
        // slots 0 and 1, and RIGHT moves to 4-5-6, which marks slots 1 and 2.
        assertEquals("3 and 4 marked", 4, me.tileMarks[0] + me.tileMarks[1]);
        p.press(p.key(Canvas.RIGHT));
        assertEquals("4 and 6 marked", 0, me.tileMarks[0] + me.tileMarks[3]);
        assertEquals(4, me.tileMarks[1] + me.tileMarks[2]);
        // The meld 4 5 6 fills slots 0 to 2 and the rest follows sorted, so 3 is at slot 3. The
        // offered 5 joins without a draw, which gives 14 tiles, and the marks are cleared.
        p.press(p.key(Canvas.FIRE)).await(17);
        assertEquals(1, me.meldCount);
        assertEquals(4, me.tiles[0]);
        assertEquals(6, me.tiles[2]);
        assertEquals("3 and 7 stay", 3, me.tiles[3]);
        assertEquals(14, me.tileCount);
        assertEquals(0, me.tileMarks[1]);
        p.close();
    }

    @Test
    public void aKongOfSeveralValuesIsChosenByKeysOrKept() throws Exception {
        Phone p = challenge().await(17);
        Seat me = p.game.seats[0];
        // Four 2s and four 9s give two kong values. The wall is filled with 34s so that the
        // replacement draw is known.
        short[] hand = {2, 2, 2, 2, 9, 9, 9, 9, 11, 14, 17, 21, 25, 30};
        System.arraycopy(hand, 0, me.tiles, 0, 14);
        Arrays.fill((short[]) p.get("tiles"), 0, p.game.tileTotal, (short) 34);
        p.press(Phone.RIGHT_SOFT);
        // The right soft key opens the bar on slot 2, the kong.
        assertEquals(2, p.game.activeSlot);
        p.press(p.key(Canvas.FIRE)).await(21);
        assertEquals(2, me.choiceCount);
        // The first choice is the 2s, so slot 3, the fourth 2, is marked.
        assertEquals(2, me.tileMarks[3]);
        p.press(Phone.RIGHT_SOFT).await(17);
        assertTrue("kept", Arrays.equals(hand, me.tiles));
        assertEquals(0, me.tileMarks[3]);
        p.press(Phone.RIGHT_SOFT).press(p.key(Canvas.FIRE)).await(21);
        // RIGHT moves to the 9s, and slot 4, the first 9, is marked.
        p.press(p.key(Canvas.RIGHT));
        assertEquals(2, me.tileMarks[4]);
        // The kong of 9s takes slots 0 to 2, three slots for four tiles, and the four 2s follow
        // sorted from slot 3. The replacement draw keeps the hand at 14.
        p.press(p.key(Canvas.FIRE)).await(17);
        assertEquals(1, me.kongCount);
        assertEquals(9, me.tiles[0]);
        assertEquals(2, me.tiles[3]);
        assertEquals(14, me.tileCount);
        p.press(Phone.RIGHT_SOFT);
        assertEquals("one kong left is made at once", 2, p.game.activeSlot);
        // With only one kong value left there is no choice state, so FIRE makes it and play
        // returns to state 17.
        p.press(p.key(Canvas.FIRE)).frames(2);
        assertEquals(17, p.state());
        assertEquals(2, me.kongCount);
        p.close();
    }

    /** Gives the player a won hand on its turn and declares it through the bar. */
    private static void winHand(Phone p) throws Exception {
        p.await(17);
        // 1-2-3, 4-5-6, three 10s, three 28s and a pair of 33s form a complete hand, so bar slot 4
        // offers the win.
        short[] won = {1, 2, 3, 4, 5, 6, 10, 10, 10, 28, 28, 28, 33, 33};
        System.arraycopy(won, 0, p.game.seats[0].tiles, 0, 14);
        p.press(Phone.RIGHT_SOFT);
        assertEquals(4, p.game.activeSlot);
        p.press(p.key(Canvas.FIRE)).await(23);
        // SoundTest.field reads the music object's currentTrack: 2 for the player's win and 3 for
        // the computer's.
        assertEquals("your win jingle", 2, SoundTest.field(p.game.music, "currentTrack"));
        p.await(24);
        // FIRE passes the result screens in states 24 and 25.
        while (p.state() == 24 || p.state() == 25) {
            p.press(p.key(Canvas.FIRE));
        }
    }

    @Test
    public void beatingTheOpponentReturnsToTheMapWithTheChips() throws Exception {
        Phone p = challenge();
        // The computer has only 10 chips, so the win ends the match. The player's 300 plus the 10
        // won return to the 700 budget, and bit 0 of visitedOpponents records opponent 0.
        p.game.seats[1].points = 10;
        winHand(p);
        p.await(6);
        assertEquals(700 + 310, p.game.budget);
        assertEquals(1, p.game.visitedOpponents & 1);
        p.close();
    }

    /** The computer waits on 5 and the player discards it. */
    private static void loseHand(Phone p) throws Exception {
        p.await(17);
        // 1-2-3, 11-12-13, 21-22-23, a pair of 31s and 4 6 wait on the 5. The 5 is put under the
        // player's cursor, and FIRE discards it, so the computer wins on it.
        short[] waits = {1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 31, 4, 6};
        System.arraycopy(waits, 0, p.game.seats[1].tiles, 0, 13);
        p.game.seats[1].tileCount = 13;
        p.game.seats[0].tiles[p.game.cursorPath[0]] = 5;
        p.press(p.key(Canvas.FIRE)).await(23);
        assertEquals(1, p.game.lastActor);
        assertEquals("the computer's jingle", 3, SoundTest.field(p.game.music, "currentTrack"));
        while (p.state() >= 23 && p.state() <= 25) {
            p.press(p.key(Canvas.FIRE));
        }
    }

    @Test
    public void goingBrokeAtTheTablePlaysTheLossScript() throws Exception {
        Phone p = challenge();
        // With 10 chips the player goes broke. The map comes back busy with the budget still 700,
        // the loss script is read, dialog 3 is confirmed and a new match is dealt.
        p.game.seats[0].points = 10;
        loseHand(p);
        p.await(6);
        assertTrue(p.game.busy);
        assertEquals(700, p.game.budget);
        p.read().press(p.key(Canvas.FIRE)).asked(3).press(p.key(Canvas.FIRE)).await(10).read().turn();
        assertEquals("the next match's dealer holds 14, though the computer won the last hand", 14, p.game.seats[0].tileCount);
        assertEquals(13, p.game.seats[1].tileCount);
        p.close();
    }

    @Test
    public void losingAllTheMoneyEndsTheGame() throws Exception {
        Phone p = challenge();
        p.game.seats[0].points = 10;
        // baseValue 0 leaves no money at all, so the lost hand goes through state 43 to the title
        // (state 1).
        p.game.baseValue = 0;
        loseHand(p);
        p.await(43).read().await(1);
        p.close();
    }
}
