package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener {
    public static final int[] colors = {4210752, 15769600, 15728640, 16777215};
    public Board board = null;
    public short shortValue;
    public static final String[] labels2 = {"save", "extra"};
    public int markCount;
    public Dialog dialog2;
    public short stateValue;
    public boolean busy;
    public Dialog actionPanel;
    public Dialog dialog3;
    private boolean started;
    public int tick = 0;
    public int counter;
    public int drawCount;
    public int menuIndex = 0;
    public int selected = -1;
    public boolean hasOverlay = false;
    public int step = 0;
    public int[] cursorPath;
    public int[] counts;
    public int editSeat;
    public boolean needsRedraw;
    public int animStep = 0;
    public int animDelay = 0;
    public int itemCount = 0;
    private int listCursor = 0;
    /**
     * Nine slots mapping list rows to item indices.
     */
    public byte[] cellValues = new byte[9];
    public int scrollOffset = 0;
    public int visibleRows = 0;
    public int totalValue = 0;
    public int maxQuantity = 0;
    public int quantity = 0;
    public int direction = 0;
    public int flashFrame = 0;
    /**
     * While nonzero, every key goes to handleKey.
     */
    public int blockInput = 0;
    private boolean animDone = false;
    public int timer;
    private int animFrame = 0;
    private int confirmed;
    private int optionIndex;
    public Image backImage = null;
    private int splashIndex = 0;
    public static final short[] dimensions = {40, 40};
    public static final byte[] bgPattern = MahjongCanvas.basePattern;
    public static final byte[] stateTable;
    private int fadeLevel;
    public MyMIDlet midlet;
    public short menuCursor = 0;
    public short lastShown = 0;
    public short flags2 = 0;
    /**
     * Pending copy of flags2 while options are edited, applied on -21.
     */
    public short optionFlags = 0;
    /**
     * Pending level in 0..5, copied to lastShown on -21.
     */
    public short prevSoundLevel = 0;
    public short difficulty;
    public int money;
    public byte phase;
    public byte[] counts2;
    public byte[] capacities;
    public short flagBits;
    public short hoverSlot;
    public int mode;
    public byte scrollState;
    public byte scrollDir;
    public byte scrollTick;
    public int currentPlayer;
    public Seat[] seats = null;
    public int candidateTile = 0;
    public int dialogStep = 0;
    public int currentState = 0;
    public static final short[] durationsD;
    public static final short[] durationsE;

    /**
     * Keys go to the first handler that claims them, in this order: visible dialog3, overlay,
     * visible dialog2, busy action panel, blockInput, then the current state. The two dialogs pass
     * a key on when processKey returns false; the other three always consume it, so reordering
     * changes who sees each key.
     */
    public final void keyPressed(int keyCode) {
        int k = keyCode;

        if (dialog3 != null) {
            if (dialog3.visible) {
                if (dialog3.processKey(k)) {
                    return;
                }
            }
        }

        if (hasOverlay) {
            handleKey2(k);
            return;
        }

        if (dialog2 != null) {
            if (dialog2.visible) {
                if (dialog2.processKey(k)) {
                    return;
                }
            }
        }

        if (busy) {
            actionPanel.processKey(k);
            return;
        }

        if (blockInput != 0) {
            handleKey(k);
            return;
        }

        // State handlers test the raw codes -21 and -22 on k and the directions and FIRE on
        // logicalK. One press can therefore act in both switches of a state.
        int logicalK = keyAction(k);

        switch (currentState) {
            case 1:
                if (k == -21) {
                    handleExitChoice(0);
                }
                break;

            case 2:
                switch (k) {
                    case -22:
                        restoreState();
                        break;
                    case -21:
                        // apply the edited settings
                        lastShown = prevSoundLevel;
                        flags2 = optionFlags;
                        if (board != null) {
                            // The board flag is set only while bit 0x02 is clear; otherwise it is
                            // left as it was.
                            if ((flags2 & 0x02) == 0) {
                                board.setFlag(true);
                            }
                            board.setLevel(lastShown, false);
                        }
                        saveOptions();
                        restoreState();
                        break;
                    default:
                        break;
                }

                // This still runs after -22 or -21 above has called restoreState. It only moves
                // menuCursor or edits the pending prevSoundLevel and optionFlags, which reach
                // lastShown and flags2 only on -21.
                switch (logicalK) {
                    case Canvas.UP:
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 3;
                        }
                        break;

                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.FIRE:
                        {
                            int toggle1 = 0;
                            switch (menuCursor) {
                                case 0:
                                    toggle1 = 0x01;
                                    break;
                                case 1:
                                    // The pending level stays within 0..5.
                                    if (logicalK == Canvas.LEFT && prevSoundLevel > 0) {
                                        prevSoundLevel--;
                                    }
                                    if (logicalK == Canvas.RIGHT && prevSoundLevel < 5) {
                                        prevSoundLevel++;
                                    }
                                    break;
                                case 2:
                                    toggle1 = 0x02;
                                    break;
                                case 3:
                                    toggle1 = 0x04;
                                    break;
                                default:
                                    break;
                            }
                            if (toggle1 != 0) {
                                // Rows 0, 2 and 3 flip one bit of the pending flags: set it if
                                // clear, otherwise clear it. The break skips the clearing line
                                // once the bit has been set. FIRE on row 1 changes nothing.
                                if ((optionFlags & toggle1) == 0) {
                                    optionFlags |= toggle1;
                                    break;
                                }
                                optionFlags &= ~toggle1;
                            }
                            break;
                        }

                    case Canvas.DOWN:
                        menuCursor++;
                        if (menuCursor >= 4) {
                            menuCursor = 0;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 4:
            case 40:
                if (logicalK != Canvas.FIRE && k != -21) {
                    break;
                }
                // Only FIRE or -21 act here.
                fadeLevel = 64;
                return;

            case 5:
            case 7:
                if (dialogStep == 1) {
                    int confirm = 0;
                    switch (k) {
                        // -22 cancels the prompt without returning, so the direction switch below
                        // still runs.
                        case -22:
                            confirmPrompt(false);
                            break;
                        case -21:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    switch (logicalK) {
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                            // A new scroll starts only when none is running, so presses during a
                            // scroll are dropped. scrollDir is -1 for LEFT and 1 for RIGHT.
                            if (scrollState == 0) {
                                scrollState = 2;
                                scrollDir = (byte) (logicalK == Canvas.LEFT ? -1 : 1);
                                scrollTick = 0;
                            }
                            break;
                        case Canvas.FIRE:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    if (confirm != 0) {
                        confirmPrompt(true);
                        return;
                    }
                }
                break;

            case 6:
                {
                    int na = -1;

                    if (k == -21) {
                        handleExitChoice(1);
                    }

                    switch (logicalK) {
                        case Canvas.UP:
                            na = 0;
                            break;
                        case Canvas.LEFT:
                            na = 2;
                            break;
                        case Canvas.RIGHT:
                            na = 3;
                            break;
                        case Canvas.DOWN:
                            na = 1;
                            break;
                        case Canvas.FIRE:
                            handleMainMenuSelect();
                            break;
                        default:
                            break;
                    }

                    // each slot has four neighbours: up, down, left, right
                    short nextSel;
                    // stateTable holds four signed bytes per slot, indexed up, down, left, right.
                    // A negative entry means there is no neighbour that way, and the hover stays
                    // put. FIRE and -21 leave na at -1, so no move follows them.
                    if (na >= 0 && (nextSel = (short) stateTable[hoverSlot * 4 + na]) >= 0) {
                        hoverSlot = nextSel;
                        resetTitle();
                        return;
                    }
                    break;
                }

            case 9:
            case 31:
            case 44:
                {
                    // Quantity chooser: LEFT and RIGHT set the step direction and restart
                    // flashFrame. -22 returns to the list and FIRE or -21 accepts.
                    if (currentState == 44 && dialogStep == 9) {
                        int confirm = 0;
                        switch (logicalK) {
                            case Canvas.LEFT:
                                direction = -1;
                                flashFrame = 0;
                                break;
                            case Canvas.RIGHT:
                                direction = 1;
                                flashFrame = 0;
                                break;
                            case Canvas.FIRE:
                                confirm = 1;
                                break;
                            default:
                                break;
                        }
                        switch (k) {
                            case -22:
                                changeStep(8);
                                break;
                            case -21:
                                confirm = 1;
                                break;
                            default:
                                break;
                        }
                        if (confirm != 0) {
                            changeStep(10);
                            return;
                        }
                        break;
                    }
                    // && binds tighter than ||, so the list below is handled only in state 9,
                    // state 31 at step 0, and state 44 at step 6 or 8. Every other step of these
                    // states ignores the key.
                    if (currentState != 9 && (currentState != 31 || dialogStep != 0)
                            && (currentState != 44 || dialogStep != 8 && dialogStep != 6)) {
                        break;
                    }
                    int confirm = 0;
                    switch (logicalK) {
                        case Canvas.UP:
                            // listCursor is kept inside the visible window [scrollOffset,
                            // scrollOffset + visibleRows - 1]. With visibleRows 4 and scrollOffset
                            // 0, moving down to row 4 sets scrollOffset to 1.
                            if (listCursor > 0) {
                                listCursor--;
                                if (listCursor < scrollOffset) {
                                    scrollOffset = listCursor;
                                }
                                updateScroll();
                            }
                            break;
                        case Canvas.DOWN:
                            // The cursor stays within 0..itemCount - 1; with itemCount 0, DOWN
                            // does nothing.
                            if (listCursor < itemCount - 1) {
                                listCursor++;
                                if (listCursor > scrollOffset + visibleRows - 1) {
                                    scrollOffset = listCursor - visibleRows + 1;
                                }
                                updateScroll();
                            }
                            break;
                        case Canvas.FIRE:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    switch (k) {
                        // Back goes to state 17 from 31 and to step 4 from 44; in state 9 it
                        // advances dialogStep instead.
                        case -22:
                            if (currentState == 31) {
                                dialog2 = releaseDialog(dialog2);
                                setState(17);
                                break;
                            }
                            if (currentState == 44) {
                                changeStep(4);
                                break;
                            }
                            dialogStep++;
                            break;
                        case -21:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    if (confirm != 0) {
                        // cellValues maps a list row to an item index into counts2 and capacities.
                        // In state 31 an item with a zero count is ignored on confirm.
                        if (currentState == 31 && counts2[cellValues[listCursor]] > 0) {
                            dialogStep = 1;
                            return;
                        }
                        if (currentState == 44) {
                            switch (dialogStep) {
                                case 6:
                                    changeStep(7);
                                    break;
                                case 8:
                                    // Room left is capacity minus what is held. At zero or below,
                                    // the item's string 69 + index is shown and the flow returns
                                    // to step 4.
                                    maxQuantity = capacities[cellValues[listCursor]] - counts2[cellValues[listCursor]];
                                    if (maxQuantity <= 0) {
                                        setString(6, getString(69 + cellValues[listCursor]));
                                        dialog2 = releaseDialog(dialog2);
                                        showDialog(45);
                                        changeStep(4);
                                        break;
                                    }
                                    // limit the quantity to what the money allows
                                    if (maxQuantity * readTileAt(135 + cellValues[listCursor]) >= money) {
                                        // Only amounts strictly below money are allowed, so the
                                        // limit uses money - 1. With a per-unit value of 30 from
                                        // readTileAt(135 + item), money 100 and room for 5, 5 * 30
                                        // = 150 >= 100 gives (99) / 30 = 3. With money 90 it gives
                                        // 89 / 30 = 2, because spending exactly all of it is
                                        // excluded too.
                                        maxQuantity = (money - 1) / readTileAt(135 + cellValues[listCursor]);
                                    }
                                    // A zero limit means one unit already costs at least all the
                                    // money. An exact match shows dialog 92 and anything dearer
                                    // shows 91; both send the player back to list step 8.
                                    if (maxQuantity == 0) {
                                        if (readTileAt(135 + cellValues[listCursor]) == money) {
                                            showDialog(92);
                                        } else {
                                            showDialog(91);
                                        }
                                        changeStep(8);
                                        break;
                                    }
                                    // The quantity chooser starts at 1 with no direction, and
                                    // string slot 1 shows the upper limit.
                                    direction = 0;
                                    quantity = 1;
                                    setString(1, Integer.toString(maxQuantity));
                                    dialog2 = releaseDialog(dialog2);
                                    changeStep(9);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                    }
                    break;
                }

            case 17:
                if (dialogStep == 0) {
                    switch (k) {
                        case -22:
                            buildActionMenu();
                            break;
                        case -21:
                            openMenu2(2);
                            commitMenu();
                            break;
                        default:
                            break;
                    }

                    // When seats[0].lockIndex >= 0 and flags2 bit 0x01 is set, cursor moves and
                    // FIRE are ignored. The -22 and -21 keys above are still handled because they
                    // come first.
                    if (seats[0].lockIndex >= 0 && (flags2 & 0x01) != 0) {
                        break;
                    }

                    switch (logicalK) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            moveCursor(logicalK);
                            break;
                        case Canvas.FIRE:
                            confirmSelection2();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 21:
                switch (logicalK) {
                    case Canvas.LEFT:
                        // Adding choiceCount - 1 instead of subtracting 1 keeps the left operand
                        // non-negative, because Java's % keeps the dividend's sign. With
                        // choiceCount 3 and choice 0, (0 + 3 - 1) % 3 = 2. A choiceCount of 0
                        // throws ArithmeticException.
                        seats[currentPlayer].setChoice((seats[currentPlayer].choice + seats[currentPlayer].choiceCount - 1) % seats[currentPlayer].choiceCount);
                        break;
                    case Canvas.RIGHT:
                        seats[currentPlayer].setChoice((seats[currentPlayer].choice + 1) % seats[currentPlayer].choiceCount);
                        break;
                    case Canvas.FIRE:
                        confirmSeatChoice(true);
                        break;
                    default:
                        break;
                }
                // -22 is checked after the direction switch, so its logical action has already
                // been applied.
                if (k == -22) {
                    confirmSeatChoice(false);
                    return;
                }
                break;

            case 22:
                switch (logicalK) {
                    case Canvas.LEFT:
                        // The new target is stepped from the seat's current choice, with the same
                        // wrap as state 21.
                        seats[editSeat].setTarget((seats[editSeat].choice + seats[editSeat].choiceCount - 1) % seats[editSeat].choiceCount);
                        break;
                    case Canvas.RIGHT:
                        seats[editSeat].setTarget((seats[editSeat].choice + 1) % seats[editSeat].choiceCount);
                        break;
                    case Canvas.FIRE:
                        confirmTargetChoice(true);
                        break;
                    default:
                        break;
                }
                if (k == -22) {
                    confirmTargetChoice(false);
                    return;
                }
                break;

            case 24:
                if (logicalK != Canvas.FIRE && k != -21) {
                    break;
                }
                // Step 2 records the confirmation and step 3 advances. Steps up to 4 load
                // animFrame from durationsD, so that table needs at least five entries. Steps
                // above 4 ignore the key.
                switch (dialogStep) {
                    case 2:
                        confirmed = 1;
                        return;
                    case 3:
                        dialogStep++;
                        return;
                    default:
                        if (dialogStep <= 4) {
                            animFrame = durationsD[dialogStep];
                            return;
                        }
                        return;
                }

            case 25:
                // Any key, not only FIRE, loads the step's duration here.
                if (dialogStep <= 4) {
                    animFrame = durationsE[dialogStep];
                    return;
                }
                break;

            case 33:
                switch (dialogStep) {
                    case 0:
                        switch (logicalK) {
                            case Canvas.UP:
                            case Canvas.LEFT:
                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                                moveCursor(logicalK);
                                break;
                            case Canvas.FIRE:
                                // Editing starts from the tile under the cursor.
                                candidateTile = seats[currentPlayer].tiles[cursorPath[0]];
                                needsRedraw = true;
                                dialogStep++;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // -22 cancels the edit, but the direction switch below still runs for the
                        // same key.
                        if (k == -22) {
                            confirmEdit(false);
                        }
                        switch (logicalK) {
                            case Canvas.UP:
                            case Canvas.LEFT:
                                // step back to the previous tile that may be chosen (1..34)
                                do {
                                    candidateTile--;
                                    if (candidateTile < 1) {
                                        candidateTile = 34;
                                    }
                                } while (!containsTile(candidateTile)
                                        && candidateTile != seats[currentPlayer].tiles[cursorPath[0]]);
                                break;
                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                                // Same search forwards, wrapping 34 to 1.
                                do {
                                    candidateTile++;
                                    if (candidateTile >= 35) {
                                        candidateTile = 1;
                                    }
                                } while (!containsTile(candidateTile)
                                        && candidateTile != seats[currentPlayer].tiles[cursorPath[0]]);
                                break;
                            case Canvas.FIRE:
                                confirmEdit(true);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The searches keep candidateTile within 1..34; this only clamps an overshoot to
                // 34.
                if (candidateTile >= 35) {
                    candidateTile = 34;
                    return;
                }
                break;

            case 34:
                if (dialogStep == 1) {
                    switch (logicalK) {
                        case Canvas.UP:
                            // optionIndex wraps within 0..2.
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = 2;
                            }
                            break;
                        case Canvas.DOWN:
                            optionIndex++;
                            if (optionIndex >= 3) {
                                optionIndex = 0;
                            }
                            break;
                        case Canvas.FIRE:
                            dialogStep = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 45:
                if (dialogStep == 1) {
                    switch (logicalK) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            moveCursor(logicalK);
                            break;
                        case Canvas.FIRE:
                            // mark or unmark the tile under the cursor
                            if (markCount > 0 && seats[currentPlayer].tileMarks[cursorPath[0]] != 2) {
                                seats[currentPlayer].tileMarks[cursorPath[0]] = 2;
                                // markCount counts the marks still available: marking spends one
                                // and unmarking returns one.
                                markCount--;
                                break;
                            }
                            if (seats[currentPlayer].tileMarks[cursorPath[0]] == 2) {
                                seats[currentPlayer].tileMarks[cursorPath[0]] = 0;
                                markCount++;
                            }
                            break;
                        default:
                            break;
                    }
                    // -21 ends marking whatever the direction key did.
                    if (k == -21) {
                        dialogStep = 2;
                        return;
                    }
                }
                break;

            case 48:
                // FIRE, -21 or -22 all return to state 17.
                if (logicalK != Canvas.FIRE && k != -21 && k != -22) {
                    break;
                }
                setState(17);
                return;

            case 100:
                // splashIndex must stay below dimensions.length before it indexes the table.
                if (splashIndex < dimensions.length) {
                    animFrame = dimensions[splashIndex];
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores the cursor position as the current seat's selected index.
     */
    private void confirmSelection2() {
        setState(14);
        seats[currentPlayer].selectedIndex = cursorPath[0];
    }

    /**
     * Choice 0 does nothing until animDone is true, and then clears menu flag 1 only while
     * difficulty bit 0x02 is clear.
     */
    private void handleExitChoice(int choice) {
        switch (choice) {
            case 0:
                if (animDone) {
                    openMenu2(0);
                    if ((difficulty & 0x02) == 0) {
                        setMenuFlag(1, 0);
                    }
                    commitMenu();
                    return;
                }
                break;

            case 1:
                openMenu2(1);
                commitMenu();
                break;

            case 2:
                openMenu2(2);
                commitMenu();
                return;

            default:
                break;
        }
    }

    /**
     * Slot 0 switches to state 44. Slots 1..6 in mode 0, or 1..5 otherwise, open a two-item dialog
     * in dialog2.
     */
    private void handleMainMenuSelect() {
        if (hoverSlot == 0) {
            setState(44);
        }

        if (hoverSlot >= 1 && hoverSlot <= (mode == 0 ? 6 : 5)) {
            // In mode 0 a slot is refused while phase is below readTileAt(62 + slot - 1), and
            // string 80 is shown for 60.
            if (phase < readTileAt(62 + hoverSlot - 1) && mode == 0) {
                showTextMessage(getString(80), 60);
                return;
            }
            int boss = hoverSlot - 1;
            String first;
            String second;
            // boss is hoverSlot - 1. Slot 1 (boss 0) always takes the second branch, as does any
            // boss whose flagBits bit is set or for which isSmsSent is true.
            if ((flagBits & 1 << boss) == 0 && !isSmsSent(boss) && boss != 0) {
                dialog2 = createSprite(dialog2, 16, 0, backImage, bgPattern, 4, 37, 120, 74);
                dialog2.setStyle(0, 4);
                setString(0, getString(20 + hoverSlot - 1));

                // getAppProperty returns null when the descriptor has no SMS-Intro entry.
                String smsBody = ((MIDlet) midlet).getAppProperty("SMS-Intro");
                dialog2.addText(expandPlaceholders(smsBody));

                first = getString(182);
                second = getString(147);
            } else {
                dialog2 = createSprite(dialog2, 3, 0, backImage, bgPattern, 4, 37, 120, 74);
                dialog2.setStyle(0, 4);
                setString(0, getString(20 + hoverSlot - 1));
                dialog2.addText(getString(120));
                first = getString(112);
                second = getString(111);
            }
            // Each item uses the same string as label and key.
            dialog2.addItem(first, first);
            dialog2.addItem(second, second);
            dialog2.setStyle(1, 0);
            dialog2.show(true);
        }
    }

    /**
     * Any Exception from drawing is discarded so it never leaves paint; the frame may then be
     * partly drawn. Errors still propagate.
     */
    public final void paint(Graphics g) {
        try {
            paintScreen(g);
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
