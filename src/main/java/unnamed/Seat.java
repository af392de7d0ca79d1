package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One of the two places at the table: seat 0 is the player at the bottom, seat 1 the computer at
 * the top. Tiles are values 1 to 34: suits 1-9, 10-18 and 19-27, winds 28-31, dragons 32-34.
 * Melded tiles stand first in the hand, three slots a meld.
 */
public final class Seat implements GameListener {

    public MahjongCanvas c;
    public int index;
    public boolean automatic;
    /** Set for the computer: its wins are shown with action 3, the player's with 4. */
    public boolean autoPlay;

    public short[] tiles = new short[14];
    public int tileCount;
    public short[] meldFlags = new short[5];
    public short[] meldData = new short[5];
    public int meldCount;
    public int kongCount;
    public boolean locked;
    /** The lower priority draws its hand first. */
    public int priority;
    public int lockIndex = -1;
    public int selectedIndex;
    public byte[] tileMarks = new byte[14];
    public int drawnCount;

    public int points;
    public int shownPoints;
    public int change;
    public int limit;
    public int wins;
    public int games;
    public int score;
    public int level;
    public int characterId;

    public int flags;
    public byte[] flagStates = new byte[9];
    public short[] effectValues = new short[9];
    public int effectCount;

    public int claim;
    public int pendingEvent;
    public int actionIndex = -1;
    public boolean showTip;
    private int actionTimer;
    public int choice;
    public int choiceCount;
    private int handType;
    /** The last tile offered by setLevel, the one a chow claim takes. */
    private int offered;

    public Seat(MahjongCanvas c, int index, boolean automatic) {
        this.c = c;
        this.index = index;
        this.automatic = automatic;
        this.autoPlay = automatic;
        reset();
    }

    /** Clears everything of the last hand: tiles, melds, claims, ready, marks and effects. */
    public final void reset() {
        for (int i = 0; i < 14; i++) {
            tiles[i] = 0;
            tileMarks[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            flagStates[i] = 0;
        }
        tileCount = 0;
        meldCount = 0;
        kongCount = 0;
        locked = false;
        lockIndex = -1;
        claim = 0;
        pendingEvent = 0;
        actionIndex = -1;
        actionTimer = 0;
        showTip = false;
        choice = 0;
        choiceCount = 0;
        drawnCount = 0;
        flags = 0;
        change = 0;
    }

    /** A type below 0 picks one of the hand types of weights by their points. */
    public final void setHandType(int type) {
        if (type < 0) {
            int r = c.randomInt(c.totalWeight);
            for (int j = 0; j < weights.length; j += 2) {
                if ((r -= weights[j + 1]) < 0) {
                    type = weights[j];
                    break;
                }
            }
        }
        handType = type;
    }

    /**
     * Takes four groups and a pair from the canvas's counts into tiles. A try that cannot be
     * finished gives its tiles back and returns false. The hand's value score is the points that
     * weights gives its type.
     */
    public final boolean generateHand() {
        int n = 0;
        int g = 0;
        for (; g < 5; g++) {
            int type = g == 4 ? 5 : (c.randomInt(3) == 0 ? 2 : 1);
            int start = c.randomInt(34) + 1;
            int tile = -1;
            for (int k = 0; k < 34 && tile < 0; k++) {
                int t = (start + k) % 34 + 1;
                // A run must stay inside one suit.
                if (type == 1 && (t >= 28 || t - suitStart(t) > 6)) {
                    continue;
                }
                if (c.takeMeld(type, t, tiles, n, false)) {
                    tile = t;
                }
            }
            if (tile < 0) {
                break;
            }
            c.takeMeld(type, tile, tiles, n, true);
            meldFlags[g] = (short) type;
            meldData[g] = (short) tile;
            n += type == 5 ? 2 : 3;
        }
        if (g < 5) {
            while (--g >= 0) {
                c.returnMeld(meldFlags[g], meldData[g]);
            }
            return false;
        }
        score = pointsOf(handType);
        tileCount = 14;
        return true;
    }

    private static int pointsOf(int type) {
        for (int j = 0; j < weights.length; j += 2) {
            if (weights[j] == type) {
                return weights[j + 1];
            }
        }
        return 1;
    }

    /** A newly installed hand is whole and concealed. */
    public final void updateHand() {
        tileCount = 14;
        meldCount = 0;
        kongCount = 0;
        lockIndex = -1;
        for (int i = 0; i < 14; i++) {
            tileMarks[i] = 0;
        }
    }

    /** The hand's level from its value: how many of the canvas's thresholds it reaches. */
    public final void evaluate() {
        level = levelOf(score);
    }

    public static int levelOf(int value) {
        int l = 0;
        while (l < MahjongCanvas.thresholds.length && value >= MahjongCanvas.thresholds[l]) {
            l++;
        }
        return l;
    }

    /** Keeps n tiles, giving a 14th back to the wall, and sorts the concealed part. */
    public final void layoutTiles(int n, boolean sort) {
        for (int i = n; i < tileCount; i++) {
            c.addTile(tiles[i]);
            tiles[i] = 0;
        }
        tileCount = n;
        if (sort) {
            sortTiles(tiles, meldCount * 3, tileCount);
        }
    }

    /** Sorts a[from] to a[to - 1] in ascending order. */
    public static void sortTiles(short[] a, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            short v = a[i];
            int j = i - 1;
            for (; j >= from && a[j] > v; j--) {
                a[j + 1] = a[j];
            }
            a[j + 1] = v;
        }
    }

    /** The first value of v's suit (1, 10 or 19); an honour is its own start. */
    public static int suitStart(int v) {
        int s = 0;
        for (int i = 0; i < suitStarts.length && suitStarts[i] <= v; i++) {
            s = suitStarts[i];
        }
        return s;
    }

    private int[] counts(int extra) {
        int[] n = new int[35];
        for (int i = meldCount * 3; i < tileCount; i++) {
            n[tiles[i]]++;
        }
        if (extra > 0) {
            n[extra]++;
        }
        return n;
    }

    /** True when the counts split into groups of three and exactly one pair. */
    private static boolean complete(int[] n, boolean pair) {
        int t = 1;
        while (t <= 34 && n[t] == 0) {
            t++;
        }
        if (t > 34) {
            return !pair;
        }
        if (n[t] >= 3) {
            n[t] -= 3;
            boolean ok = complete(n, pair);
            n[t] += 3;
            if (ok) {
                return true;
            }
        }
        if (pair && n[t] >= 2) {
            n[t] -= 2;
            boolean ok = complete(n, false);
            n[t] += 2;
            if (ok) {
                return true;
            }
        }
        if (t < 28 && t - suitStart(t) <= 6 && n[t + 1] > 0 && n[t + 2] > 0) {
            n[t]--;
            n[t + 1]--;
            n[t + 2]--;
            boolean ok = complete(n, pair);
            n[t]++;
            n[t + 1]++;
            n[t + 2]++;
            return ok;
        }
        return false;
    }

    /** 1 when the hand, with tile extra added (0 for none), is a winning hand, else 0. */
    public final int checkWin(int extra) {
        return (tileCount + (extra > 0 ? 1 : 0)) % 3 == 2 && complete(counts(extra), true) ? 1 : 0;
    }

    /** A slot whose discard leaves the hand one tile from a win, or -1. */
    private int readyDiscard() {
        for (int i = meldCount * 3; i < tileCount; i++) {
            short keep = tiles[i];
            tiles[i] = tiles[tileCount - 1];
            tileCount--;
            boolean ready = false;
            for (int t = 1; t <= 34 && !ready; t++) {
                ready = checkWin(t) != 0;
            }
            tileCount++;
            tiles[tileCount - 1] = tiles[i];
            tiles[i] = keep;
            if (ready) {
                return i;
            }
        }
        return -1;
    }

    public final boolean canDeclareReady() {
        return tileCount % 3 == 2 && readyDiscard() >= 0;
    }

    /** How many values the concealed hand holds four of. */
    public final int kongOptions() {
        int k = 0;
        while (kongValue(k) > 0) {
            k++;
        }
        return k;
    }

    /** The which-th value (from 0) that the concealed hand holds four of, or 0. */
    public final int kongValue(int which) {
        int[] n = counts(0);
        for (int t = 1; t <= 34; t++) {
            if (n[t] == 4 && which-- == 0) {
                return t;
            }
        }
        return 0;
    }

    /** How many runs the offered tile completes with two held tiles. */
    public final int chowOptions() {
        int k = 0;
        while (chowStart(counts(0), offered, k) > 0) {
            k++;
        }
        return k;
    }

    /**
     * The slot to discard: one that leaves the hand ready, else with any set the tile with the
     * fewest neighbours, else -1. A ready hand discards the tile it drew.
     */
    public final int findDiscard(boolean any) {
        if (lockIndex >= 0) {
            return tileCount - 1;
        }
        int slot = readyDiscard();
        if (slot >= 0 || !any) {
            return slot;
        }
        int[] n = counts(0);
        int best = -1;
        for (int i = meldCount * 3; i < tileCount; i++) {
            int t = tiles[i];
            int w = n[t] * 3;
            if (t < 28) {
                w += (t > suitStart(t) ? n[t - 1] : 0) + (t - suitStart(t) < 8 ? n[t + 1] : 0);
            }
            if (best < 0 || w < best) {
                best = w;
                slot = i;
            }
        }
        return slot;
    }

    /** Offers tile t: pendingEvent gets 1 chow, 2 pung, 4 kong and 8 win where the hand allows. */
    public final void setLevel(short t) {
        pendingEvent = 0;
        offered = t;
        int[] n = counts(0);
        if (checkWin(t) != 0 && (flags & 2) == 0) {
            pendingEvent |= 8;
        }
        // A ready hand, or one under the opponent's item 3 (flag 1), claims only wins.
        if (lockIndex >= 0 || locked || (flags & 1) != 0) {
            return;
        }
        if (n[t] >= 2) {
            pendingEvent |= 2;
        }
        if (n[t] >= 3) {
            pendingEvent |= 4;
        }
        if (t < 28 && chowStart(n, t, 0) > 0) {
            pendingEvent |= 1;
        }
    }

    /** The lowest tile of the which-th run (from 0, lowest first) that t completes with two held tiles, or 0. */
    public static int chowStart(int[] n, int t, int which) {
        int s = suitStart(t);
        for (int a = t - 2; a <= t; a++) {
            if (a >= s && a + 2 < s + 9 && (a == t || n[a] > 0) && (a + 1 == t || n[a + 1] > 0) && (a + 2 == t || n[a + 2] > 0) && which-- == 0) {
                return a;
            }
        }
        return 0;
    }

    /** The computer's claim: a win always, a pung or kong half the time. */
    public final void autoPlay() {
        if ((pendingEvent & 8) != 0) {
            claim = 5;
        } else if ((pendingEvent & 6) != 0 && c.randomInt(2) == 0) {
            claim = (pendingEvent & 4) != 0 ? 3 : 2;
        } else {
            claim = 0;
        }
    }

    /** Shows action code's tip for delay milliseconds; update() ends it. */
    public final void startAction(int code, int delay) {
        actionIndex = code;
        actionTimer = delay / 50;
    }

    /** State 21: the choice-th kong value, its four tiles marked. */
    public final void setChoice(int i) {
        choice = i;
        mark(taken(3, kongValue(i), 0));
    }

    /** State 22: the choice-th run of the offered tile, its two held tiles marked. */
    public final void setTarget(int i) {
        choice = i;
        mark(taken(1, chowStart(counts(0), offered, i), offered));
    }

    /** A choice is over: it goes back to 0 and its marks are cleared. */
    public final void endChoice() {
        choice = 0;
        choiceCount = 0;
        mark(new int[35]);
    }

    /** Marks one concealed tile for each count in need, and clears the other marks. */
    private void mark(int[] need) {
        for (int i = 0; i < 14; i++) {
            boolean marked = i >= meldCount * 3 && i < tileCount && need[tiles[i]]-- > 0;
            tileMarks[i] = (byte) (marked ? 2 : 0);
        }
    }

    public final void update() {
        if (actionTimer > 0 && --actionTimer == 0) {
            actionIndex = -1;
        }
        if (shownPoints != points) {
            int d = (points - shownPoints) / 4;
            shownPoints += d != 0 ? d : (points > shownPoints ? 1 : -1);
        }
    }

    private int top() {
        return index == 0 ? 123 : 4;
    }

    /** Clears the seat's band of the table to the backdrop. */
    public final void drawBackground(Graphics g) {
        g.setClip(0, top() - 4, 128, 37);
        c.drawBackdrop(g, false);
    }

    /**
     * Seat 0's tiles face up in two rows (rowSizes[0] slots, then the rest), seat 1's face down
     * in one row until the hand is over. The cursor slot of seat 0 is lifted, marked slots are
     * drawn in state 1.
     */
    public final void drawHand(Graphics g) {
        int sheet = index == 0 ? 0 : 1;
        int w = c.digitImages[sheet].getWidth() / 9;
        int h = c.digitImages[sheet].getHeight() / 4;
        boolean open = index == 0 || c.currentState >= 23 && c.currentState <= 25;
        int step = index == 0 ? w : Math.min(w, 126 / 14);
        for (int i = 0; i < tileCount; i++) {
            int row = index == 0 && i >= rowSizes[0] ? 1 : 0;
            int x = 1 + (row == 0 ? i : i - rowSizes[0]) * step;
            int y = top() + row * (h + 1);
            boolean melded = i < meldCount * 3;
            if (index == 0 && i == c.cursorPath[0] && (c.currentState == 17 || c.currentState == 33 || c.currentState == 45)) {
                y -= 3;
            }
            c.drawTileFace(g, x, y, tiles[i], sheet, open || melded ? (tileMarks[i] == 2 || melded ? 1 : 0) : 0);
        }
    }
    /**
     * Lays a meld in front of the concealed tiles: type 1 a chow from tile, 2 a pung, 3 a kong
     * (kept in three slots). offered is the claimed tile, 0 when all come from the hand; a chow
     * of an offered tile takes the run in choice (the lowest unless the player chose another).
     */
    public final void meld(int type, int tile, int offered) {
        int[] n = counts(0);
        if (type == 1 && offered > 0) {
            tile = chowStart(n, offered, choice);
        }
        int[] need = taken(type, tile, offered);
        int at = meldCount * 3;
        for (int k = 0; k < 3; k++) {
            tiles[at + k] = (short) (type == 1 ? tile + k : tile);
        }
        int end = at + 3;
        for (int t = 1; t <= 34; t++) {
            for (int k = 0; k < n[t] - need[t]; k++) {
                tiles[end++] = (short) t;
            }
        }
        for (int i = end; i < 14; i++) {
            tiles[i] = 0;
        }
        tileCount = end;
        meldCount++;
        if (type == 3) {
            kongCount++;
        }
    }

    /** How many of each value a meld of type from tile takes from the hand (offered, if any, is not held). */
    private static int[] taken(int type, int tile, int offered) {
        int[] need = new int[35];
        for (int k = 0; k < (type == 3 ? 4 : 3); k++) {
            need[type == 1 ? tile + k : tile]++;
        }
        if (offered > 0) {
            need[offered]--;
        }
        return need;
    }
}
