package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener {
    public static final int[] colors = {4210752, 15769600, 15728640, 16777215};
    public short boardRows;
    public short[] entryOffsets;
    public static final String[] recordStoreNames = {"save", "extra"};
    public int dialogWidth2;
    public Dialog dialog2;
    public int discardIndex;
    public int phase;
    public short statusBits;
    public boolean busy;
    public Dialog actionPanel;
    public Dialog dialog3;
    public static final short[] dialogArgs = {104, 139, 104, 0};
    public byte[] scratchBytes = new byte[8];
    public int tick = 0;
    public int busyFlags;
    public int subState;
    public boolean keyLocked = false;
    public static int fontHeight = MahjongCanvas.menuFont.getHeight();
    public int scrollOffset = 0;
    public int[] cursorPath;
    public int posX;
    public int posY;
    public boolean needsRedraw;
    private int messageIndex = 0;
    private String messageText;
    public byte[] cellValues = new byte[9];
    public int releasedKey = 0;
    public int boardOffset = 0;
    public boolean[] menuEnabled;
    public int activeSlot = 0;
    private Player simPlayer = null;
    private byte[][] sampleTiles;
    private byte[][] sampleMelds;
    private byte[][] sampleMeldTypes;
    private int[] sampleScores;
    public Image menuImage = null;
    private int timer;
    public MyMIDlet midlet;
    public short unlockedMask;
    public int menuType;
    public int menuIndex;
    private short messageScroll = 0;
    private short messageWidth = 0;
    public int dealer;
    public int claimer;
    public int activePlayer;
    public int discardCount;
    private short[] tileCounts;
    private short[] discardTiles;
    private short[][] playerDiscards;
    private short[] playerDiscardCounts;
    private short[] discardOwners;
    public volatile Thread thread = null;
    public Player[] players = null;
    public int dialogStep = 0;
    public int currentState = 0;

    // Builds the given number of distinct sample hands from the remaining tiles.
    private void generateSampleHands(int count) {
        sampleTiles = new byte[count][];
        sampleMelds = new byte[count][];
        sampleMeldTypes = new byte[count][];
        for (int hand = 0; hand < count; hand++) {
            sampleTiles[hand] = new byte[14];
            sampleMelds[hand] = new byte[5];
            sampleMeldTypes[hand] = new byte[5];
        }
        sampleScores = new int[count];
        simPlayer = new Player(this, dealer, players[dealer].computer);
        simPlayer.init();
        int[] counts = new int[35];
        fillTileCounts(counts);
        for (int t = 0; t < 14; t++) {
            // The active player's 14 tiles are added back to the counts, so sample hands may reuse
            // them.
            counts[players[activePlayer].tiles[t]]++;
        }
        int hand = 0;
        while (hand < count) {
            boolean duplicate = false;
            buildSampleHand(counts, hand);
            // A duplicate rebuilds the hand in the same slot; the hand index only advances once a
            // distinct hand is produced.
            for (int other = 0; other < hand - 1; other++) {
                boolean same = true;
                for (int t = 0; t < 14; t++) {
                    if (sampleTiles[hand][t] != sampleTiles[other][t]) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                hand++;
            }
        }
        // The counts changed by building the sample hands are written back as the shared tile
        // counts, from index 0 through 34.
        for (int tile = 0; tile <= 34; tile++) {
            tileCounts[tile] = (short) counts[tile];
        }
    }

    private boolean dealHands() {
        int[] order = new int[2];
        for (int p = 0; p < 2; p++) {
            players[p].reset(-1);
            order[p] = p;
        }
        boolean swapped;
        do {
            swapped = false;
            for (int k = 0; k < 1; k++) {
                // Sorts the two players by ascending priority, so the lower priority draws its
                // hand first.
                if (players[order[k]].priority > players[order[k + 1]].priority) {
                    int tmp = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped);
        for (int k = 0; k < 2; k++) {
            int attempts = 0;
            int[] countsCopy = new int[35];
            for (int tile = 1; tile <= 34; tile++) {
                countsCopy[tile] = tileCounts[tile];
            }
            // After more than three failed draws the player is reset and tries again.
            while (!players[order[k]].drawHand()) {
                if (++attempts > 3) {
                    attempts = 0;
                    players[order[k]].reset(-1);
                }
            }
        }
        arrangeTiles();
        for (int p = 0; p < 2; p++) {
            players[p].sortTiles();
            // The active player holds 14 tiles and the other holds 13.
            players[p].setTileCount(p == activePlayer ? 14 : 13, true);
        }
        for (int tile = 1; tile < 34; tile++) {
            tileCounts[tile] = 0;
        }
        activePlayer = dealer;
        return true;
    }

    private int undoDiscard() {
        // Returns -1 when there is nothing to undo. Otherwise it returns the last tile and removes
        // it from its owner's count.
        if (discardCount == 0) {
            return -1;
        }
        short tile = discardTiles[discardCount - 1];
        playerDiscardCounts[discardOwners[discardCount - 1]]--;
        discardCount--;
        needsRedraw = true;
        return tile;
    }

    public final void addDiscard(int tile, int player) {
        // At most 60 discards are kept, and further discards are dropped without any change.
        if (discardCount < 60) {
            discardTiles[discardCount] = (short) tile;
            discardOwners[discardCount] = (short) player;
            playerDiscards[player][playerDiscardCounts[player]] = (short) tile;
            playerDiscardCounts[player]++;
            discardCount++;
            // Asks for a redraw each time a player's discard count reaches a multiple of 8, such
            // as 8 or 16.
            if (playerDiscardCounts[player] % 8 == 0 && playerDiscardCounts[player] >= 8) {
                needsRedraw = true;
            }
        }
    }

    // Checks whether a meld of the given type starting at tile can be taken from the counts;
    // when apply is set, the tiles are removed and written to out.
    public final boolean takeMeld(int type, int tile, short[] out, int offset, boolean apply) {
        boolean possible = true;
        switch (type) {
            case 1:
                // A run needs tile, tile + 1 and tile + 2, so the caller must keep tile at 32 or
                // below to stay inside the 35 counts.
                if (tileCounts[tile] >= 1 && tileCounts[tile + 1] >= 1 && tileCounts[tile + 2] >= 1) {
                    if (apply) {
                        tileCounts[tile]--;
                        tileCounts[tile + 1]--;
                        tileCounts[tile + 2]--;
                        out[offset] = (short) tile;
                        out[offset + 1] = (short) (tile + 1);
                        out[offset + 2] = (short) (tile + 2);
                    }
                    break;
                }
                possible = false;
                break;
            case 2:
                if (tileCounts[tile] < 3) {
                    possible = false;
                    break;
                }
                if (apply) {
                    tileCounts[tile] -= 3;
                    short value = (short) tile;
                    out[offset + 2] = value;
                    out[offset + 1] = value;
                    out[offset] = value;
                }
                break;
            case 5:
                if (tileCounts[tile] < 2) {
                    possible = false;
                    break;
                }
                if (apply) {
                    tileCounts[tile] -= 2;
                    short value = (short) tile;
                    out[offset + 1] = value;
                    out[offset] = value;
                }
                break;
            case 6:
                if (tileCounts[tile] < 1) {
                    possible = false;
                    break;
                }
                tileCounts[tile]--;
                out[offset] = (short) tile;
                break;
            // Unknown types report the meld as possible and change nothing.
            default:
                break;
        }
        return possible;
    }

    public final void returnMeld(int type, int tile) {
        // Tiles outside 1 to 34 are ignored. A run also adds to tile + 1 and tile + 2.
        if (tile >= 1 && tile < 35) {
            switch (type) {
                case 1:
                    tileCounts[tile]++;
                    tileCounts[tile + 1]++;
                    tileCounts[tile + 2]++;
                    break;
                case 2:
                    tileCounts[tile] += 3;
                    return;
                case 5:
                    tileCounts[tile] += 2;
                    return;
                case 6:
                    tileCounts[tile]++;
                    return;
                default:
                    break;
            }
            return;
        }
    }

    public MahjongCanvas(MyMIDlet midlet) {
        this.midlet = midlet;
        ((Canvas) this).setFullScreenMode(true);
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    private void drawMenuBar(Graphics graphics) {
        int width = menuImage.getWidth();
        int rowHeight = menuImage.getHeight() / 5;
        graphics.setClip(0, 65, width, rowHeight);
        graphics.drawImage(menuImage, 0, 65, 20);
        for (int slot = 0; slot < 6; slot++) {
            // Slots are 17 pixels wide from x 5, and the last slot takes whatever width remains.
            graphics.setClip(5 + slot * 17, 65, slot == 5 ? width - slot * 17 : 17, rowHeight);
            // The image stacks five rows of equal height. Shifting the draw up by one or two rows
            // shows the disabled or enabled look inside the clip: with rows of 20 pixels, an
            // enabled slot draws at y 25.
            graphics.drawImage(menuImage, 0, 65 - rowHeight * (menuEnabled[slot] ? 2 : 1), 20);
        }
        if (activeSlot >= 0) {
            graphics.setClip(0 + activeSlot * 17, 65, width, rowHeight);
            // Slot 5 uses the fifth image row as its highlight, and the other slots use the
            // fourth.
            graphics.drawImage(menuImage, 0 + activeSlot * 17, 65 - rowHeight * (activeSlot == 5 ? 4 : 3), 20);
        }
    }

    private void handleMenuKey(int keyCode) {
        int action = keyAction(keyCode);
        boolean confirm = false;
        switch (keyCode) {
            // Key code -22 closes the menu without confirming, and -21 confirms after the arrow
            // handling.
            case -22:
                closeMenu(false);
                break;
            case -21:
                confirm = true;
                break;
            default:
                break;
        }
        switch (action) {
            case 2:
                if (activeSlot >= 0) {
                    for (int step = 0; step < 6; step++) {
                        // Steps back cyclically to the previous enabled slot. After six steps with
                        // none enabled, it ends on the slot it started from.
                        activeSlot = (activeSlot + 6 - 1) % 6;
                        if (menuEnabled[activeSlot]) {
                            break;
                        }
                    }
                }
                break;
            case 5:
                if (activeSlot >= 0) {
                    for (int step = 0; step < 6; step++) {
                        // Steps forward cyclically. If no slot is enabled, six steps bring it back
                        // to the starting slot.
                        activeSlot = (activeSlot + 1) % 6;
                        if (menuEnabled[activeSlot]) {
                            break;
                        }
                    }
                }
                break;
            case 8:
                confirm = true;
                break;
            default:
                break;
        }
        if (confirm) {
            closeMenu(true);
        }
    }

    private void openMenu(int mode) {
        // While this stays nonzero, keyReleased ignores every key.
        boardOffset = mode;
        // A nonzero mode selects the highest enabled slot among 0 to 4. Otherwise slot 5 is chosen
        // if it is enabled, or -1 for no selection.
        activeSlot = menuEnabled[5] ? 5 : -1;
        if (boardOffset != 0) {
            for (int slot = 4; slot >= 0; slot--) {
                if (menuEnabled[slot]) {
                    activeSlot = slot;
                    return;
                }
            }
        } else {
            needsRedraw = true;
        }
    }

    private void showClaimMenu(int mask) {
        clearMenu();
        // Each mask bit enables one slot: 8 enables slot 4, 4 enables slot 2, 2 enables slot 1 and
        // 1 enables slot 0. Mask 10 enables slots 4 and 1. Slot 3 is never enabled here.
        if ((mask & 8) != 0) {
            menuEnabled[4] = true;
        }
        if ((mask & 4) != 0) {
            menuEnabled[2] = true;
        }
        if ((mask & 2) != 0) {
            menuEnabled[1] = true;
        }
        if ((mask & 1) != 0) {
            menuEnabled[0] = true;
        }
        // Slot 5 stays disabled, so claim mode falls back to the highest enabled claim slot.
        menuEnabled[5] = false;
        openMenu(2);
    }

    private void showTurnMenu() {
        clearMenu();
        if ((players[activePlayer].flags & 2) == 0 && players[activePlayer].checkWin(0) != 0) {
            menuEnabled[4] = true;
        }
        // Ready and kong options are offered only while the player has no locked index and is not
        // locked.
        if (players[activePlayer].lockedIndex < 0 && !players[activePlayer].locked) {
            if (players[activePlayer].canDeclareReady()) {
                menuEnabled[3] = true;
            }
            if (players[activePlayer].kongOptions() > 0) {
                menuEnabled[2] = true;
            }
        }
        // Slot 5 is always available on the player's own turn.
        menuEnabled[5] = true;
        openMenu(1);
    }

    private void loadMessage() {
        // The text id is 59 plus the current cell value. Scrolling restarts at zero for each new
        // message.
        messageText = getText(59 + cellValues[messageIndex]);
        messageText = formatText(messageText);
        messageWidth = (short) stringWidth(messageText);
        messageScroll = 0;
    }

    private void showPage() {
        int base = 0;
        switch (menuType) {
            case 1:
                base = 63;
                break;
            default:
                break;
        }
        showText(base + menuIndex);
        setState(11);
    }

    private void selectPage(int index) {
        menuIndex = index;
        int base = 0;
        switch (menuType) {
            case 0:
                // An unlocked entry shows text 1 plus the index; a locked one shows 7 plus the
                // index. With index 2 and mask 4, text 3 is shown.
                if ((unlockedMask & 1 << menuIndex) != 0) {
                    base = 1;
                    break;
                }
                base = 7;
                break;
            case 1:
                base = 69;
                break;
            default:
                break;
        }
        showText(base + menuIndex);
        actionPanel.open(0, 4);
        setState(10);
    }

    // A computer player declares the win after a delay; a human player gets the turn menu.
    private boolean checkWinOptions() {
        boolean handled = false;
        int i = 0;
        int winType;
        if ((players[activePlayer].flags & 2) == 0 && (winType = players[activePlayer].checkWin(0)) != 0) {
            // The method returns true only when a computer win is scheduled. A human player gets
            // the menu, and the method returns false.
            if (players[activePlayer].computer) {
                claimer = activePlayer;
                players[activePlayer].scheduleAction(4, 1000);
                handled = true;
            } else {
                showTurnMenu();
            }
        }
        return handled;
    }

    private int actionState(int action) {
        int state = 0;
        // For player 0, a disabled action always reports state 1 and takes precedence over the
        // rules below.
        if (activePlayer == 0 && players[activePlayer].disabledActions[action] != 0) {
            state = 1;
        } else {
            switch (action) {
                case 0:
                    // Actions 0 and 7 stay at state 0 only for the dealer before any kong or meld.
                    if (dealer == activePlayer && players[activePlayer].kongCount == 0 && players[activePlayer].meldCount == 0) {
                        break;
                    }
                    state = 2;
                    break;
                case 2:
                    if (players[activePlayer].kongCount == 0 && players[activePlayer].meldCount == 0) {
                        break;
                    }
                    state = 2;
                    break;
                case 6:
                    if (players[activePlayer].lockedIndex >= 0) {
                        state = 2;
                        break;
                    }
                    // Action 6 is state 2 when a locked index exists or when a discard can be
                    // found.
                    if (players[activePlayer].findDiscard(false) != -1) {
                        state = 2;
                    }
                    break;
                case 7:
                    if (dealer == activePlayer && players[activePlayer].kongCount == 0 && players[activePlayer].meldCount == 0) {
                        break;
                    }
                    state = 2;
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    public final void keyReleased(int keyCode) {
        if (dialog3 != null && dialog3.visible) {
            return;
        }
        if (keyLocked) {
            return;
        }
        if (dialog2 != null && dialog2.visible && dialog2.inputActive()) {
            return;
        }
        if (busy) {
            return;
        }
        if (boardOffset != 0) {
            return;
        }
        int action = keyAction(keyCode);
        switch (currentState) {
            case 4:
            case 40:
                // In states 4 and 40, only the fire action or key -21 sets the timer.
                if (action != 8 && keyCode != -21) {
                    break;
                }
                timer = 8;
                break;
            case 44:
                if (dialogStep == 9) {
                    releasedKey = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void moveCursor(int direction) {
        // Cursor positions below the first row size are in the upper row, and the rest up to 14
        // are in the lower row. Positions below meldCount * 3 hold melded tiles and are skipped.
        int cursor = cursorPath[0];
        byte start = cursorPath[0] < GameListener.rowSizes[0] ? (byte) 0 : GameListener.rowSizes[0];
        byte end = cursorPath[0] < GameListener.rowSizes[0] ? GameListener.rowSizes[0] : (byte) 14;
        switch (direction) {
            case 1:
                if (cursor >= GameListener.rowSizes[0]) {
                    // Moving up subtracts one row width, and the result is clamped to the last
                    // slot of the upper row.
                    if ((cursor -= GameListener.rowSizes[0]) >= GameListener.rowSizes[0]) {
                        cursor = GameListener.rowSizes[0] - 1;
                    }
                    if (cursor < players[activePlayer].meldCount * 3 && (cursor = players[activePlayer].meldCount * 3) >= start && cursor < end) {
                        cursor = cursorPath[0];
                    }
                }
                cursorPath[0] = cursor;
                return;
            case 2:
                // Moving left wraps to the row's last slot when it would leave the row or land on
                // a melded tile.
                if (--cursor < start || cursor < players[activePlayer].meldCount * 3) {
                    cursor = end - 1;
                }
                cursorPath[0] = cursor;
                return;
            case 5:
                if (++cursor >= end) {
                    cursor = start;
                }
                // After wrapping right, the cursor is pushed past the melded tiles.
                if (cursor < players[activePlayer].meldCount * 3) {
                    cursor = players[activePlayer].meldCount * 3;
                }
                cursorPath[0] = cursor;
                break;
            case 6:
                if (cursorPath[0] < GameListener.rowSizes[0]) {
                    // Moving down adds one row width: with an upper row of 7, position 3 becomes
                    // 10.
                    cursorPath[0] += GameListener.rowSizes[0];
                    return;
                }
                break;
            default:
                break;
        }
    }
}
