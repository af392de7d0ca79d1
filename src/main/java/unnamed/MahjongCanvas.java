/*
 * Runs a two-seat mahjong game on a 128 by 149 full-screen MIDP canvas. The thread started by
 * startThread calls run, and each frame it paints through paintScreen and then advances the game
 * logic through update; both switch on currentState and its sub-step dialogStep. Keys pass through
 * keyPressed to whichever message box, overlay menu, dialog panel or action bar is open, and only
 * then to the per-state handlers; dialog answers come back through onAction. Strings and number
 * tables are read once from /1.pkg into labels, tableStarts, entryOffsets and buffer. The wall is
 * held either as the list tiles or as per-value tileCounts, and options, save cards, a quick save
 * and SMS unlocks persist in RMS record stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import mahjong.MyMIDlet;

/**
 * GameListener supplies constant tables read below, such as weights, rowSizes, columnSizes,
 * discardLayout, handOffsets and rowGaps, and Runnable gives the frame loop in run.
 */
public final class MahjongCanvas extends Canvas implements Runnable, GameListener
{
    /**
     * Fixed palette positions shared by all the drawing code. For example, 37 and 39 are the list
     * panel's fill and border, 26 and 27 the selected and plain option rows, and 15 and 16 the
     * border and fill around portrait tiles. Values are 0xRRGGBB, as passed to Graphics.setColor.
     */
    public static final int colorPalette[] = {
        0xffffff, 0x2879, 0x4a83c6, 0xbbd5, 0xeeff, 0xff8000, 0xeeee00, 0x4c8aff, 0xf0f0f0, 0x808080, 0x5090b0, 0x0,
        0x202020, 0xffffff, 0xffff00, 0xf0f000, 0x808020, 0xffffff, 0x0, 0xbfbfbf, 0xefef00, 0xffff00, 0x404040, 0x0,
        0xffffff, 0x0, 0xffff00, 0xc0c0c0, 0xffffff, 0xffffff, 0xffffff, 0x0, 0xacbbd5, 0xe3eeff, 0xacbbd5, 0x404040, 0xc0c0c0, 0x400000,
        0x606040, 0xe0e0e0, 0xffff00, 0xffffff, 0xffff00, 0x808080
    };
    /**
     * Colour codes 0 to 3 for drawText. A colour argument below colors.length picks an entry
     * directly, and a backslash-digit escape inside the text switches to that entry, so
     * paintScroll's 3 selects the last entry.
     */
    public static final int colors[] = {
        0x404040, 0xf0a000, 0xf00000, 0xffffff
    };
    /**
     * Created in initGame before loadOptions runs, because loadOptions sets its volume. update
     * calls its fadeStep on every frame after the first.
     */
    public MidiPlayer music = null;
    /**
     * Holds the bytes of /1.pkg that follow the header, the offset table and the label data. Every
     * entryOffsets value outside table 0 is an offset into this array.
     */
    public byte buffer[];
    public short stringCount;
    public short tileCount;
    public short dataCount;
    public short stringOffsets[];
    public short dataOffsets[];
    public String strings[];
    public static final String recordStoreNames[] = {
        "save", "extra"
    };
    public int gameState;
    public int nextGameState;
    public int previousGameState;
    public int menuState;
    public int tick;
    public TextPanel menuPanel;
    public int menuIndex;
    public int menuTop;
    public int menuCount;
    public short stageCount;
    public short stageIndex;
    public short stageListOffset;
    public short actionCode;
    public boolean busy;
    public TextPanel actionPanel;
    /**
     * Rectangle of the script dialog, set by openDialog. drawDialog adds a 41-pixel speaker column
     * to the right of it and frames both together.
     */
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    /**
     * Short message shown above everything else. While it is active it sees keys first and
     * keyReleased ignores all keys, and update closes it once its countdown has run out.
     */
    public TextPanel messageBox;
    public static final short tableOffsets[] = {
        104, 139, 104, 0
    };
    private int holdKey;
    private boolean keyHeld;
    public byte currentKeys[] = new byte[8];
    public byte previousKeys[] = new byte[8];
    public byte inputMode = 0;
    public int menuCursor = 0;
    public String menuItems[];
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int selection = 0;
    public int lastSelection = -1;
    public boolean menuOpen = false;
    public static final int softKeyLayout[] = {
        87, 7, 94, 5, 82, 5
    };
    /**
     * Every text measurement in this class uses this font, including textWidth, drawText and the
     * layout of the menus and cards.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int fontHeight = font.getHeight();
    /**
     * At least 12 pixels: this is the width of the two-character sample string, raised to 12 when
     * the font draws it narrower.
     */
    public static int glyphWidth = font.stringWidth("\ufffd\ufffd") < 12 ? 12 : font.stringWidth("\ufffd\ufffd");
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int smallFontHeight = smallFont.getHeight();
    public int textScroll = 0;
    public int playerScores[];
    public int roundScores[];
    public int scoreIndex;
    public int scoreCount;
    public boolean needsRedraw;
    public boolean paused = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int itemCount;
    public int listItemCount = 0;
    private int listCursor = 0;
    /**
     * Item indices 0 to 8, one per list row, filled by fillList. Nine slots hold every item, and
     * each row's icon, stock, level and price are looked up through this index.
     */
    public byte listItems[] = new byte[9];
    public int scrollOffset = 0;
    public int visibleRows = 0;
    public int drawFlags = 0;
    public int listMode = 0;
    public int listResult = 0;
    public int listTimer = 0;
    public int listAction = 0;
    /**
     * Base entries of the number table for upgrade prices. The price of item i at upgrade count n
     * is readNumber(costs[i] + n), which is how onAction 15 and updateShop step 7 use it.
     */
    public static final int costs[] = {
        89, 91, 93, 95, 97, 99, 101, 102, 103
    };
    public static final int prices[] = {
        113, 116, 119, 122, 125, 128, 131, 132, 134
    };
    /**
     * Four x offsets per layout, measured from the panel's left edge. drawItemList reads layout *
     * 4 + 0 for the icon column, + 1 for the level bar, + 2 for the price and + 3 for the upgrade
     * cost.
     */
    public static final short panelLayout[] = {
        5, 0, 90, 90, 34, 5, 90, 90, 5, 70, 0, 0
    };
    /**
     * Three (left, top, width, height) rectangles for drawItemList. Rect 2 is 32 pixels tall,
     * which leaves an inner height of 22 and so room for exactly one visible row; drawResult uses
     * it.
     */
    public static final short panelRects[] = {
        4, 21, 120, 76, 4, 21, 120, 76, 4, 65, 120, 32
    };
    public static final short lowerPanelRects[] = {
        4, 105, 120, 40, 4, 105, 120, 40, 4, 105, 120, 40
    };
    public int itemTimer = 0;
    public boolean unlocked[];
    public int unlockCount = 0;
    private boolean loading = false;
    public int cursorX;
    public int cursorY;
    public int cursorFrame;
    public static final int highlightColors[] = {
        16777215, 6039296, 15382340, 0
    };
    private boolean stopRequested = false;
    private boolean resumeRequested = false;
    private int animFrame = 0;
    private int animTimer = 0;
    private int targetX;
    private int targetY;
    private boolean moving = false;
    private short moveFrom;
    private short moveTo;
    private int moveStep;
    private Seat activeSeat = null;
    private int seatIndex;
    private byte tileLayers[][];
    private byte tileStates[][];
    private byte tileMarks[][];
    private int layerCounts[];
    public Image chipImage = null;
    public Image titleImage = null;
    public Image logoImage = null;
    public Image backgroundImage = null;
    public Image tileImage = null;
    public Image tileMaskImage = null;
    public Image iconImage = null;
    public Image digitImage = null;
    public Image cursorImage = null;
    public Image arrowImage = null;
    public Image frameImage = null;
    public Image backImage = null;
    public Image panelImage = null;
    public Image buttonImage = null;
    public Image levelImage = null;
    public Image scrollBarImage = null;
    private int imageIndex = 0;
    public static final short portraitSize[] = {
        40, 40
    };
    public Image portraitImage = null;
    public Image portraitImages[] = null;
    public Image winImage = null;
    public Image loseImage = null;
    public static final short buttonSizes[] = {
        70, 8, 78, 10
    };
    public static final short bannerRect[] = {
        64, 122, 64, 28
    };
    /**
     * Frame definition for drawBorderedFrame. Indices 26 and 27 fall inside piece 4's six bytes,
     * and they are its width and height; these also set the tiling steps of the edges.
     */
    public static final byte frameLayout[] = {
        0, 0, 9, 9, 4, 4, 9, 0, 9, 9, 4, 4, 9, 9, 9, 9, 4, 4, 0, 9, 9, 9, 4, 4, 0, 18, 18,
        5, 0, 4, 0, 23, 18, 5, 0, 0, 18, 0, 5, 28, 4, 0, 23, 0, 5, 28, 0, 0
    };
    /**
     * The same array under a second name; every panel, dialog and card border in this class is
     * drawn with it.
     */
    public static final byte bgPattern[] = frameLayout;
    public static final byte directionTable[];
    public static final short positionTable[];
    public static final int rollHeight;
    public static final int rollTop;
    private int textX;
    private int textY;
    private int textAreaWidth;
    private int textAreaHeight;
    /**
     * Filled by startScroll. Line i of the rolling text is helpText from lineStarts[i] up to
     * lineEnds[i], exclusive, and lineCount gives how many lines there are.
     */
    private String helpText = null;
    private int lineStarts[];
    private int lineEnds[];
    private int lineCount;
    private int scrollStep = 1;
    private int viewWidth = 128;
    public Random random;
    public MyMIDlet midlet;
    private int idleTime = 0;
    public static final short thresholds[];
    public static final byte weights[];
    public static final byte steps[];
    public boolean soundOn = false;
    public short level = 0;
    public short stage = 0;
    public short round = 0;
    public short wins = 0;
    public short losses = 0;
    public short bestScore;
    public short difficulty;
    public byte speed;
    /**
     * Three parallel arrays of nine, one entry per item: the stock held, the capacity that limits
     * buying, and the upgrade count. writeHeader saves all three and readHeader restores them.
     */
    public byte itemStock[];
    public byte itemFlags[];
    public byte itemLevels[];
    public String playerName;
    public short hintCount;
    public short undoCount;
    public short shuffleCount;
    public int score;
    public int highScore;
    public int timeLeft;
    public short comboCount;
    public int bonus;
    private short selectedTile = 0;
    private short previousTile = 0;
    public short tilesLeft;
    public String message;
    public String messages[];
    public short matchTable[];
    public byte tileTypes[];
    public int timeTable[];
    public byte soundLevel;
    public byte vibration;
    public byte language;
    public byte theme;
    public int boardX;
    public int boardY;
    public int sliderBottom;
    public int sliderX;
    public int tileWidth;
    public int tileHeight;
    public int tileDepth;
    public int columns;
    public int rows;
    public int layers;
    private short tileX[];
    private short tileY[];
    private short tileZ[];
    private short neighbours[][];
    private short freeTiles[];
    private short hintTiles[];
    public volatile Thread thread = null;
    public Seat seats[] = null;
    public boolean running = false;
    public boolean started = false;
    public int frameTime = 0;
    public int lastTime = 0;
    public int pendingKey = -1;
    public int keyRepeat = 0;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public boolean effectActive;
    public static final short gainTable[];
    public static final short lossTable[];
    public static final short rateTable[];
    public static final short rewardTable[];
    public static final short penaltyTable[];
    public static final short bonusTable[];
    public int resultCode;
    private boolean smsPending = false;
    private int smsTimer = 0;
    public static final int optionRowY[];
    public static final byte rayLengths[];
    /**
     * One byte per opponent place, nonzero once an SMS has unlocked it. The index is hoverSlot -
     * 1, so the six bytes cover map places 1 to 6; the array is stored as record 1 of store "sms".
     */
    private byte recordBytes[] = new byte[6];
    /**
     * These static fields are shared between updateSms, running on the frame thread, and sendSms,
     * running on its own thread. smsBusy stays true until the send attempt has finished.
     */
    public static boolean smsBusy;
    public static boolean smsResult;
    public static String smsAddress;
    public static String smsContent;
    private static byte payloadBytes[];
    private static int payloadLength;
    public int exitTimer = 0;

    static
    {
        short sectionOffsets[] = {
            0, 23, 48, 72, 92, 128, 169
        };
        // Map navigation: four entries per hover slot, read as hoverSlot * 4 + direction. The 28
        // entries cover slots 0 to 6.
        directionTable = new byte[] {
            6, 2, 1, 2, 4, -1, -1, 0, 6, -1, 0, -1, -1, 6, 5, -1, 5, 1, -1, 6, -1, 4, -1, 3, 3, 0, 4, 3
        };
        // Eight (x, y) points on the map for the pointer in drawMap. Pair 0 or pair 1 is the home
        // point, depending on mode, and pairs 2 to 7 are map places 1 to 6.
        positionTable = new short[] {
            65, 99, 65, 99, 21, 108, 106, 121, 102, 21, 18, 78, 31, 33, 76, 68
        };
        short levelData[] = {
            26, 19, 0, 2, 3, 0, 0, 70, 71, 3, 4, 8, 0, 0, 118, 77, 4, 4, 8, 0, 0, 24, 103, 5, 2, 10, 10, 0,
            119, 167, 2, 5, 3, 60, 0, 7, 152, 1, 2, 4, 0, 0
        };
        // rollHeight is the largest multiple of fontHeight + 2 not over 119, and rollTop adds 15
        // to half the remainder. A fontHeight of 14 gives rollHeight 112 and rollTop 18.
        rollHeight = (119 / (fontHeight + 2)) * (fontHeight + 2);
        rollTop = 15 + ((119 - rollHeight) / 2);
        thresholds = new short[] {
            8, 16, 32, 64, 128, 504
        };
        weights = new byte[] {
            1, 1, 2, 1, 1, 1
        };
        steps = new byte[] {
            1, 2, 2, 1, 1, 3
        };
        gainTable = new short[] {
            1, 1, 1
        };
        lossTable = new short[] {
            1, 1, 1
        };
        rateTable = new short[] {
            1, 1, 1, 1, 1
        };
        rewardTable = new short[] {
            1, 8, 8, 1
        };
        // Wait in frames for each step of state 24. update moves to the next step once animFrame
        // reaches penaltyTable[min(dialogStep, 4)], and a key press sets animFrame to that same
        // entry so the step ends on the next frame.
        penaltyTable = new short[] {
            1, 8, 20, 200, 1
        };
        // Frame waits for the steps of state 25, the score sheet. They are used the same way as
        // penaltyTable, both in update and in keyPressed.
        bonusTable = new short[] {
            1, 20, 200, 200, 1
        };
        // The y positions of the four rows on the options screen, from top to bottom.
        optionRowY = new int[] {
            25, 50, 75, 100
        };
        // Half-diagonals of the diamond outlines that drawBackdrop draws around the screen centre
        // when no background image has been loaded.
        rayLengths = new byte[] {
            54, 40
        };
        smsBusy = false;
        smsResult = false;
        payloadBytes = null;
        payloadLength = 0;
    }

    /**
     * Lets both seats run their per-frame update. update calls this at the end of every frame, and
     * resetTable calls it before the seats are reset.
     */
    private void updatePanels()
    {
        for(int i = 0; i < 2; i++)
        {
            seats[i].update();
        }

    }

    /**
     * digitImage holds nine equal cells. The clip keeps one cell while the image is shifted left
     * by digit cells, so a width of 90 with digit = 3 draws at x - 30. The cell width is returned so
     * callers can advance x.
     */
    private int drawDigitImage(Graphics g, int digit, int x, int y)
    {
        int width = digitImage.getWidth() / 9;
        g.setClip(x, y, width, digitImage.getHeight());
        g.drawImage(digitImage, x - width * digit, y, 20);
        return width;
    }

    /**
     * Draws the item list panel. rect picks a rectangle from panelRects and layout picks the
     * column offsets from panelLayout. The bits of drawFlags choose the columns: 1 the item icon,
     * 2 the stock count, 8 the upgrade bar, 4 the price and 0x10 the upgrade cost. fillList passes
     * 3, 0x19 or 0x7.
     */
    private void drawItemList(Graphics g, int rect, int layout)
    {
        // An index past the end of either table draws nothing at all.
        if(rect * 4 >= panelRects.length || layout * 4 >= panelLayout.length)
        {
            return;
        }
        short left = panelRects[rect * 4 + 0];
        short top = panelRects[rect * 4 + 1];
        short width = panelRects[rect * 4 + 2];
        short height = panelRects[rect * 4 + 3];
        // The panel is filled with the clip reset to the whole screen, so a clip left behind by an
        // earlier draw cannot cut it off.
        g.setClip(0, 0, 128, 149);
        g.setColor(colorPalette[37]);
        g.fillRect(left, top, width, height);
        if(panelImage != null)
        {
            drawBorderedFrame(g, panelImage, left, top, width, height, bgPattern);
        } else
        {
            g.setColor(colorPalette[39]);
            g.drawRect(left, top, width - 1, height - 1);
        }
        int innerHeight = height - 10;
        int innerWidth = width - 10;
        // Rows are at least 22 pixels tall. visibleRows is the inner height divided by 22, rowHeight spreads
        // the inner height over those rows, and topMargin centres the remainder. For a height of 76: innerHeight =
        // 66, visibleRows = 3, rowHeight = 22, topMargin = 5. A rect under 32 pixels tall would make visibleRows 0, and
        // the next line would divide by zero.
        visibleRows = innerHeight / 22;
        int rowHeight = innerHeight / visibleRows;
        int topMargin = 5 + (innerHeight - visibleRows * rowHeight) / 2;
        int columnX = 0;
        // At most visibleRows rows are drawn, starting at scrollOffset and stopping at listItemCount.
        for(int row = scrollOffset; row < scrollOffset + visibleRows && row < listItemCount; row++)
        {
            int rowY = top + topMargin + (row - scrollOffset) * rowHeight;
            if(row == listCursor)
            {
                g.setClip(left + 5, rowY, width - 10, rowHeight);
                g.setColor(colorPalette[38]);
                g.fillRect(left + 5, rowY, width - 10, rowHeight);
            }
            int rowMiddle = rowY + rowHeight / 2;
            if((drawFlags & 0x1) != 0)
            {
                columnX = left + panelLayout[layout * 4 + 0];
                int digitY = rowMiddle - digitImage.getHeight() / 2;
                int digitWidth = drawDigitImage(g, listItems[row], columnX, digitY);
                // Bit 2 is tested only inside bit 1's branch, so the stock count never appears
                // without the icon. An item whose stock is 127 shows the single special glyph
                // instead of a number.
                if((drawFlags & 0x2) != 0)
                {
                    columnX += digitWidth + 1;
                    int iconY = rowMiddle - iconImage.getHeight() / 2;
                    g.setClip(columnX, iconY, buttonSizes[1], iconImage.getHeight());
                    g.drawImage(iconImage, columnX - buttonSizes[0], iconY, 20);
                    columnX += buttonSizes[1] + 1;
                    drawIconNumber(g, itemStock[listItems[row]], columnX, iconY, 4, itemStock[listItems[row]] == 127);
                }
            }
            if((drawFlags & 0x8) != 0)
            {
                columnX = left + panelLayout[layout * 4 + 1];
                // Without levelImage a plain filled box stands in for the bar. Its clip limits the
                // oversized fill and outline to an area of 18 by 6 pixels.
                if(levelImage == null)
                {
                    int barY = rowMiddle - 3;
                    g.setClip(columnX, barY, 18, 6);
                    g.setColor(colorPalette[37]);
                    g.fillRect(columnX, barY, 120, 84);
                    g.setColor(colorPalette[39]);
                    g.drawRect(columnX, barY, 119, 83);
                } else
                {
                    int levelY = rowMiddle - levelImage.getHeight() / 2;
                    int barWidth = levelImage.getWidth() / 2;
                    g.setClip(columnX, levelY, barWidth, levelImage.getHeight());
                    g.drawImage(levelImage, columnX, levelY, 20);
                    // The right half of levelImage is drawn over the left half, clipped to a
                    // fraction of the bar. With barWidth = 20, itemLevels = 1 and a divisor of 4, the clip
                    // is 20 * 2 / 4 + 1 = 11 pixels. readNumber(104 + v) must not be zero.
                    g.setClip(columnX, levelY, (barWidth * (itemLevels[listItems[row]] + 1)) / readNumber(104 + listItems[row]) + 1, levelImage.getHeight());
                    g.drawImage(levelImage, columnX - barWidth, levelY, 20);
                }
            }
            boolean numbered = false;
            if((drawFlags & 0x14) != 0)
            {
                // Bit 4 shows the purchase price, readNumber(135 + item), and bit 0x10 alone shows
                // the upgrade price at the current level. Both are drawn right-aligned, ending at
                // the chosen column.
                numbered = true;
                boolean showPrice = (drawFlags & 0x4) != 0;
                columnX = left + panelLayout[layout * 4 + (showPrice ? 2 : 3)];
                drawIconNumber(g, showPrice ? readNumber(135 + listItems[row]) : readNumber(costs[listItems[row]] + itemLevels[listItems[row]]), columnX, rowMiddle - iconImage.getHeight() / 2, 8, false);
            }
            // With align 8, columnX is the right edge of the number, and the chip is centred half
            // a chip width to the right of it, so it sits just after the last digit.
            if(numbered)
            {
                g.setClip(columnX + chipImage.getWidth() / 2, rowMiddle, chipImage.getWidth(), chipImage.getHeight());
                drawCursor(g, 0, columnX + chipImage.getWidth() / 2, rowMiddle);
            }
        }

        // The scroll bar is drawn only when there are more rows than fit and no scrollBarImage is
        // loaded.
        if(visibleRows < listItemCount && scrollBarImage == null)
        {
            // The 5-pixel bar sits against the right inner edge, at left + width - 10.
            int scrollX = (left + 5) + innerWidth - 5;
            int scrollY = top + topMargin;
            g.setClip(scrollX, scrollY, 5, rowHeight * visibleRows);
            g.setColor(colorPalette[3]);
            g.fillRect(scrollX, scrollY, 5, rowHeight * visibleRows);
            g.setColor(colorPalette[4]);
            g.drawRect(scrollX, scrollY, 4, rowHeight * visibleRows - 1);
            int thumbHeight = (innerHeight * visibleRows) / listItemCount;
            // Here visibleRows is at least 1 and below listItemCount, so listItemCount - 1 is never zero.
            // With innerHeight = 66, visibleRows = 3 and 6 items, the thumb is 33 pixels long, and listCursor = 5
            // puts it 33 pixels down.
            int thumbY = top + topMargin + ((innerHeight - thumbHeight) * listCursor) / (listItemCount - 1);
            g.setColor(colorPalette[5]);
            g.fillRect(scrollX, thumbY, 5, thumbHeight);
        }
    }

    /**
     * All numbers drawn through this helper come from iconImage, without zero padding.
     */
    private int drawIconNumber(Graphics g, int value, int x, int y, int align, boolean special)
    {
        return drawNumber(g, iconImage, value, x, y, 0, align, special);
    }

    /**
     * Digits come from a strip of ten glyphs buttonSizes[0] wide, so each glyph is 7 pixels. Each
     * character picks glyph (char - '0'), so digits must hold only digits. padding is the zero-pad width, and
     * bit 8 of align makes x the right edge. With value = 5 and padding = 4 it draws "0005" and returns 28.
     */
    private static int drawNumber(Graphics g, Image image, int value, int x, int y, int padding, int align, boolean special)
    {
        // When special is set, the single glyph at x buttonSizes[2] in the strip is drawn instead of
        // the number, and its width is returned.
        if(special)
        {
            g.setClip(x, y, buttonSizes[3], image.getHeight());
            g.drawImage(image, x - buttonSizes[2], y, 20);
            return buttonSizes[3];
        }
        int digitWidth = buttonSizes[0] / 10;
        String digits = Integer.toString(value);
        if(padding > digits.length())
        {
            StringBuffer zeros = new StringBuffer(padding - digits.length());
            for(int n = 0; n < padding - digits.length(); n++)
            {
                zeros.append('0');
            }

            digits = zeros.append(digits).toString();
        }
        int step = digitWidth;
        int charIndex = 0;
        int charStep = 1;
        // right-aligned: draw digits from the last one leftwards
        if((align & 8) != 0)
        {
            x -= digitWidth;
            step = -digitWidth;
            charIndex = digits.length() - 1;
            charStep = -1;
        }
        for(int drawn = 0; drawn < digits.length(); drawn++)
        {
            g.setClip(x, y, digitWidth, image.getHeight());
            g.drawImage(image, x - (digits.charAt(charIndex) - '0') * digitWidth, y, 20);
            x += step;
            charIndex += charStep;
        }

        return digitWidth * digits.length();
    }

    // framedef holds six bytes per piece: corners 0-3, top/bottom edges 4-5, left/right edges 6-7
    public static void drawBorderedFrame(Graphics g, Image image, int x, int y, int width, int height, byte framedef[])
    {
        int drawX = 0;
        int drawY = 0;
        // Edges are tiled, and the last tile of each run is clipped to what remains. A width of 30
        // with a step of 9 draws 9, 9, 9 and 3 pixels.
        int edgeWidth = framedef[26];
        for(int piece = 4; piece <= 5; piece++)
        {
            switch(piece)
            {
            case 4:
                drawY = y;
                break;

            case 5:
                drawY = y + height - 1;
                break;
            }
            // Byte 5 of a piece raises it above its anchor row and byte 4 moves it left of its
            // anchor column, so pieces can straddle the outline. Bytes 0 and 1 give the piece's
            // position in the image, and bytes 2 and 3 give its size.
            drawY -= framedef[6 * piece + 5];
            for(int offset = 0; offset < width; offset += edgeWidth)
            {
                g.setClip(x + offset, drawY, offset + edgeWidth < width ? edgeWidth : width - offset, framedef[6 * piece + 3]);
                g.drawImage(image, x + offset - framedef[6 * piece + 0], drawY - framedef[6 * piece + 1], 20);
            }

        }

        int edgeHeight = framedef[27];
        for(int piece = 6; piece <= 7; piece++)
        {
            switch(piece)
            {
            case 6:
                drawX = x;
                break;

            case 7:
                drawX = x + width - 1;
                break;
            }
            drawX -= framedef[6 * piece + 4];
            for(int offset = 0; offset < height; offset += edgeHeight)
            {
                int clipHeight = offset + edgeHeight < height ? edgeHeight : height - offset;
                g.setClip(drawX, y + offset, framedef[6 * piece + 2], clipHeight);
                g.drawImage(image, drawX - framedef[6 * piece + 0], y + offset - framedef[6 * piece + 1], 20);
            }

        }

        // The corners are drawn last, so they cover the ends of the tiled edges.
        for(int piece = 0; piece <= 3; piece++)
        {
            switch(piece)
            {
            case 0:
                drawX = x;
                drawY = y;
                break;

            case 1:
                drawX = x + width - 1;
                drawY = y;
                break;

            case 2:
                drawX = x + width - 1;
                drawY = y + height - 1;
                break;

            case 3:
                drawX = x;
                drawY = y + height - 1;
                break;
            }
            drawX -= framedef[6 * piece + 4];
            drawY -= framedef[6 * piece + 5];
            g.setClip(drawX, drawY, framedef[6 * piece + 2], framedef[6 * piece + 3]);
            g.drawImage(image, drawX - framedef[6 * piece + 0], drawY - framedef[6 * piece + 1], 20);
        }

    }

    /**
     * (x, y) is the anchor. Bits 1, 4 and 8 of align centre, left-align or right-align the box on x,
     * and bits 2, 0x10 and 0x20 do the same vertically on y. With no bit of a group set, x or y
     * becomes the left or top edge.
     */
    public final void showMessage(int x, int y, String text, int duration, int align, Image image, int iconX, int iconY, int iconWidth, int iconHeight)
    {
        if(messageBox == null)
        {
            messageBox = new TextPanel();
        }
        int lineStart = 0;
        int lineWidth = 0;
        int widest = 0;
        // widest line of the text
        for(int pos = 0; pos < text.length(); pos++)
        {
            if(text.charAt(pos) == '\n')
            {
                if((lineWidth = textWidth(text.substring(lineStart, pos))) > widest)
                {
                    widest = lineWidth;
                }
                lineStart = pos + 1;
            }
        }

        // The text after the last newline is measured here, because the loop above measures a line
        // only when it reaches a newline.
        if(lineStart < text.length() && (lineWidth = textWidth(text.substring(lineStart, text.length()))) > widest)
        {
            widest = lineWidth;
        }
        // createPanel always builds a new TextPanel, so the box created above when messageBox was
        // null is replaced here by a new one.
        messageBox = createPanel(messageBox, 0, 3, null, null, 0, 0, 0, 0);
        widest += 2;
        // The width is the widest line plus 8, plus iconWidth when there is an icon. It is capped so the
        // box and its border fit in 128 pixels: the border is 4 with panelImage and 1 otherwise,
        // giving at most 120 or 126.
        int boxWidth = widest + (image != null ? 6 + iconWidth : 6);
        int boxX = x;
        int boxY = y;
        int border = panelImage != null ? 4 : 1;
        if(boxWidth > 128 - (border * 2))
        {
            boxWidth = 128 - (border * 2);
        }
        if((align & 1) != 0)
        {
            boxX = x - boxWidth / 2;
        } else
        if((align & 4) != 0)
        {
            boxX = x;
        } else
        if((align & 8) != 0)
        {
            boxX = x - boxWidth;
        }
        messageBox.setPosition(boxX, boxY);
        // The height of 40 is only a starting value. After the text is appended, messageBox.height
        // is the value that the vertical alignment below reads.
        messageBox.setSize(boxWidth, 40);
        messageBox.setLayoutFlags(0, 4);
        messageBox.layout();
        messageBox.append(text);
        messageBox.setLayoutFlags(1, 0);
        // Vertical alignment is applied only after the text is added and reads messageBox.height at that point,
        // so the box is positioned twice.
        if((align & 2) != 0)
        {
            boxY = y - messageBox.height / 2;
        } else
        if((align & 0x10) != 0)
        {
            boxY = y;
        } else
        if((align & 0x20) != 0)
        {
            boxY = y - messageBox.height;
        }
        messageBox.setPosition(boxX, boxY);
        // update closes the box once countdown is zero or below. Callers pass 30 to 60 for short
        // notices and 1000 while waiting on the SMS send.
        messageBox.countdown = duration;
        if(image != null)
        {
            messageBox.setIcon(image, 0, iconX, iconY, iconWidth, iconHeight);
        }
        messageBox.setActive(true);
    }

    private void showTextMessage(String text, int duration)
    {
        // align 3 centres the box both ways on (64, 74), the middle of the 128×149 area.
        showMessage(64, 74, text, duration, 3, null, 0, 0, 0, 0);
    }

    private void showImageMessage(Image image, int iconX, int iconY, int iconWidth, int iconHeight, int duration)
    {
        showMessage(64, 74, "", duration, 3, image, iconX, iconY, iconWidth, iconHeight);
    }

    /**
     * Drops the message panel and asks for a full redraw, so the area it covered is painted again.
     * update calls this when the countdown runs out, and updateSms calls it after a send.
     */
    private void closeMessageBox()
    {
        if(messageBox != null)
        {
            messageBox.setActive(false);
            messageBox.release();
            needsRedraw = true;
            messageBox = null;
            System.gc();
        }
    }

    /**
     * Script dialogs share a fixed 79 by 84 text box at (4, 61). drawDialog's 41-pixel speaker
     * column makes the whole box 120 pixels wide.
     */
    private void showDialog(int script)
    {
        openDialog(script, null, bgPattern, 4, 61, 79, 84);
    }

    /**
     * Setting busy sends every key to actionPanel, lets paintScreen draw the dialog, and holds
     * states 10 and 43 until the script ends.
     */
    private void openDialog(int script, Image image, byte framedef[], int x, int y, int width, int height)
    {
        dialogX = x;
        dialogY = y;
        dialogWidth = width;
        dialogHeight = height;
        actionPanel = null;
        actionPanel = new TextPanel();
        actionPanel.configure(this, 0, 1, image, framedef, x, y, width, height);
        actionPanel.setStateBits(0, 4);
        actionPanel.setLayoutFlags(16, 0);
        loadScript(script);
        // stageIndex starts at -1 because nextStage() increments it before reading, so the first call
        // shows stage 0.
        stageIndex = -1;
        nextStage();
        busy = true;
    }

    /**
     * Moves the dialog to its next script line. openDialog makes the first call, and every line's
     * action code chooses the speaker tile drawn beside it.
     */
    public final void nextStage()
    {
        actionPanel.setStateBits(0, 4);
        stageIndex++;
        // Past the last stage the dialog closes, which keeps stageIndex below stageCount for the read
        // below.
        if(stageIndex >= stageCount)
        {
            closeDialog();
            return;
        }
        // Stage entries are 2-byte shorts starting at buffer[stageListOffset], so stage 2 is read at
        // stageListOffset + 4.
        short line = readShort(buffer, stageListOffset + stageIndex * 2);
        // Both readers look up table 2 by the line number: the action code is the entry's leading
        // short, and the text follows it.
        actionCode = readLineAction(line);
        String text = readStringAt(line);
        actionPanel.reset();
        actionPanel.append(text);
    }

    private void closeDialog()
    {
        busy = false;
        actionPanel = null;
    }

    private void pauseGame()
    {
        stopRequested = true;
        saveOptions();
    }

    /**
     * Maps a line's action code to a tileSheet row for the speaker portrait. 3 gives 1, codes 20
     * to 25 give 2 to 7, and every other code, including 35, gives 0.
     */
    private static int speakerTile(int code)
    {
        switch(code)
        {
        default:
            break;

        case 3:
            return 1;

        case 35:
            return 0;

        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            return (2 + code) - 20;
        }
        return 0;
    }

    /**
     * Paints the script text, then the speaker column to its right, and frames the two as one box,
     * either with backImage or with two plain rectangles.
     */
    private void drawDialog(Graphics g)
    {
        int speaker = speakerTile(actionCode);
        actionPanel.paint(g);
        g.setClip(dialogX + dialogWidth, dialogY, 41, dialogHeight);
        g.setColor(colorPalette[0]);
        // The size arguments reach past the column, but the clip set just above keeps the fill
        // inside the 41-pixel strip.
        g.fillRect(dialogX + dialogWidth, dialogY, dialogX + dialogWidth + 41, dialogHeight + dialogY);
        drawTile(g, speaker, 0, dialogX + dialogWidth + (41 - getTileWidth()) / 2, dialogY + (dialogHeight - getTileHeight()) / 2, colorPalette[15], colorPalette[16]);
        if(backImage != null)
        {
            drawBorderedFrame(g, backImage, dialogX, dialogY, dialogWidth + 41, dialogHeight, bgPattern);
        } else
        {
            g.setClip(0, 0, 128, 149);
            g.setColor(colorPalette[1]);
            g.drawRect(dialogX, dialogY, (dialogWidth + 41) - 1, dialogHeight - 1);
            g.setColor(colorPalette[2]);
            g.drawRect(dialogX + 2, dialogY + 2, (dialogWidth + 41) - 5, dialogHeight - 5);
        }
        actionPanel.setStateBits(4, 0);
    }

    public short dataLength;
    public short tableCount;
    public short entryCount;
    /**
     * tableStarts[n] is the first entryOffsets index of table n. Going by the readers below, table
     * 0 holds labels, table 1 more strings, table 2 script lines, table 3 scripts and table 4
     * numbers.
     */
    public short[] tableStarts;
    /**
     * Byte offset of each entry. Entries of table 0 point into the label data and all the others
     * point into buffer.
     */
    public short[] entryOffsets;
    /**
     * Editable strings: setString overwrites them and getString reads them. A getString id past
     * the end of labels falls through to table 1.
     */
    public String[] labels;
    public static final String[] slotStoreNames = {"save", "extra"};
    public int markBoxWidth;
    public int markBoxX;
    public TextPanel menuDialog;
    public int actionSlot;
    public int actionValue;
    /**
     * Two (x, y) positions, one for each seat's tip image in drawButton.
     */
    public static final short[] tipPositions = {0x68, 0x8b, 0x68, 0x00,};
    public int drawCount;
    public int overlayY;
    public int selected = -1;
    public static int cellWidth = font.stringWidth("\ufffd\ufffd") < 0xc ? 0xc : font.stringWidth("\ufffd\ufffd");
    /**
     * Only element 0 is used here. It is the index, in the current seat's tiles, of the tile under
     * the hand cursor.
     */
    public int[] cursorPath;
    public int[] counts;
    public int activeSlot;
    public int cursorIndex;
    public int betAmount = 0;
    /**
     * Base entries of the number table for item effects. Item i at upgrade level n reads
     * readNumber(effectOffsets[i] + n), as applyEffect does; buildHand also reads entry 7 for its
     * percent chance.
     */
    public static final int[] effectOffsets = {0x71, 0x74, 0x77, 0x7a, 0x7d, 0x80, 0x83, 0x84, 0x86};
    /**
     * The six slots of the action bar. closeMenu maps slots 0, 1, 2 and 4 to claims 1, 2, 3 and 5,
     * and on the turn bar slot 3 sets the ready tile and slot 5 opens the item list.
     */
    public boolean[] flags;
    /**
     * Colours of the title slider: the bar's fill first, then its three border lines from the
     * inside out.
     */
    public static final int[] BAR_COLORS = {0xffffff, 0x5c2700, 0xeab744, 0x000000,};
    /**
     * One row per sample hand, filled by generateSampleHands through buildHand. applyHand copies
     * one row into the current seat and then releases all of them.
     */
    private byte[][] candidateTiles;
    private byte[][] candidateMeldFlags;
    private byte[][] candidateMeldData;
    private int[] candidateScores;
    public Image pointerImage = null;
    public Image sliderImage = null;
    public Image tileSheet = null;
    public Image tipImage = null;
    public Image[] digitImages = null;
    public Image chatImage = null;
    public static final short[] panelPos = {0x40, 0x7a, 0x40, 0x1c,};
    /**
     * Left x of drawHandBack's tile columns. resetTable sets it to 128.
     */
    private int panelX = 0x80;
    /**
     * The player's money. Purchases, upgrades and promotions take from it, startDeal stakes part
     * of it, and checkWinState and onAction 5 settle it after a match.
     */
    public int budget;
    /**
     * Rank bought with promotions. getString(36 + phase) is its title, and in mode 0 map place s
     * needs phase at least readNumber(62 + s - 1).
     */
    public byte phase;
    public byte colorScheme;
    public byte[] capacities;
    /**
     * Bit n is set once opponent n's pre-match script has been shown. It is saved with the career.
     */
    public short visitedOpponents;
    /**
     * Map place under the pointer: 0 is the shop, 1 to 6 (1 to 5 in mode 1) are opponents, and -1
     * hides the pointer during the title.
     */
    public short hoverSlot;
    public short maxStreak;
    /**
     * 0 for the career and 1 for the second mode. It also picks the store for the save cards
     * through slotStoreNames[mode].
     */
    public int mode;
    /**
     * Money left at home while seat 0 plays with its stake, that is budget minus the stake.
     * checkWinState and onAction 5 add seat 0's points back to it.
     */
    public int baseValue;
    public short winStreak;
    public int opponentIndex;
    public short messageTimer;
    public String hoverText;
    public String[] playerNames;
    /**
     * Six values per save card, loaded by readSlotData and printed by drawPlayerPanel.
     */
    public short[] slotDates;
    public byte[] slotPhases;
    public int[] slotBudgets;
    public int previousPlayer;
    public int lastActor;
    public int totalCost;
    public int currentPlayer;
    public int handLength;
    public int actionType;
    /**
     * Number of tiles in the wall; tiles[0] to tiles[tileTotal - 1] are the live entries.
     */
    public int tileTotal;
    public int discardIndex;
    public int totalWeight;
    /**
     * The wall as a list of tile values 1 to 34. Its 136 slots hold four copies of each value.
     */
    private short[] tiles;
    /**
     * Every discard in order, with discardOwners naming the seat of each one. discardLanes holds
     * the same tiles split by seat for drawing, and discardTotals counts each lane.
     */
    private short[] discardHistory;
    private short[][] discardLanes;
    private short[] discardTotals;
    private short[] discardOwners;
    public int chosenSlot = -1;

    /**
     * previous is never reused; callers assign the result over the old panel field.
     */
    private TextPanel createPanel(TextPanel previous, int slot, int mode, Image image, byte[] frame, int x, int y, int width, int height) {
        TextPanel dialog = new TextPanel();
        // With no image given, the panel image and bgPattern are used in its place.
        if (image == null && this.panelImage != null) {
            image = this.panelImage;
            frame = bgPattern;
        }
        if (image == null) {
            dialog.configure(this, slot, mode, null, null, x, y, width, height);
        } else {
            dialog.configure(this, slot, mode, image, frame, x, y, width, height);
        }
        return dialog;
    }

    /**
     * Always returns null, so a caller can clear a panel field in a single assignment.
     */
    private static TextPanel dropPanel(TextPanel d) {
        return null;
    }

    /**
     * With two seats this is (index + 1) % 2, so 0 gives 1 and 1 gives 0.
     */
    private static int flipSide(int index) {
        return (index + 2 - 1) % 2;
    }

    private static int flipTurn(int index) {
        return (index + 2 - 1) % 2;
    }

    /**
     * Takes the first copy of tile out of the wall and returns it, or returns -1 when the wall
     * holds none.
     */
    private short findAndRemoveTile(int tile) {
        short result = -1;
        for (int index = 0; index < this.tileTotal; ++index) {
            if (this.tiles[index] != tile) continue;
            result = this.removeTileAt(index);
            break;
        }
        return result;
    }

    /**
     * A linear search of the live part of the wall.
     */
    private boolean containsTile(int tile) {
        for (int index = 0; index < this.tileTotal; ++index) {
            if (this.tiles[index] != tile) continue;
            return true;
        }
        return false;
    }

    /**
     * Removes the tile at pos and shifts the rest down, keeping their order. It returns -1 when
     * the wall is empty or pos is past its end. With tileTotal 5, a random value of -13 picks 13 %
     * 5 = 3.
     */
    public final short removeTileAt(int pos) {
        short value = -1;
        // A negative position picks a random tile from the pool.
        if (this.tileTotal > 0 && (pos = pos < 0 ? Math.abs(this.random.nextInt()) % this.tileTotal : pos) < this.tileTotal) {
            value = this.tiles[pos];
            for (int index = pos; index < this.tileTotal - 1; ++index) {
                this.tiles[index] = this.tiles[index + 1];
            }
            this.tiles[this.tileTotal - 1] = 0;
            --this.tileTotal;
        }
        return value;
    }

    /**
     * Swaps count * 3 random pairs inside array[start] to array[start + count - 1]. count must be
     * positive, or the modulo divides by zero.
     */
    public final void shuffleTiles(short[] array, int start, int count) {
        int swaps = count * 3;
        for (int step = 0; step < swaps; ++step) {
            int srcA = start + Math.abs(this.random.nextInt()) % count;
            int srcB = start + Math.abs(this.random.nextInt()) % count;
            short swap = array[srcA];
            array[srcA] = array[srcB];
            array[srcB] = swap;
        }
    }

    /**
     * Appends a tile to the end of the wall and always returns true.
     */
    public final boolean addTile(short tile) {
        this.tiles[this.tileTotal++] = tile;
        return true;
    }

    /**
     * Writes how many of each value 1 to 34 the wall holds into countOut. Index 0 is left
     * untouched, so callers pass a fresh array.
     */
    private void countTiles(int[] countOut) {
        int i;
        for (i = 1; i <= 34; ++i) {
            countOut[i] = 0;
        }
        for (i = 0; i < this.tileTotal; ++i) {
            ++countOut[this.tiles[i]];
        }
    }

    /**
     * Rebuilds the wall from tileCounts in ascending order, so the list is sorted afterwards and
     * the randomness comes from removeTileAt(-1). Counts of 2 for value 1 and 1 for value 3 give
     * 1, 1, 3.
     */
    private void fillTilesFromCounts() {
        this.tileTotal = 0;
        for (int value = 1; value <= 34; ++value) {
            for (int count = 0; count < this.tileCounts[value]; ++count) {
                this.tiles[this.tileTotal++] = (short) value;
            }
        }
    }

    /**
     * The numbers are consecutive shorts in the first entry of table 4, so readNumber(12) reads
     * the short 24 bytes past that entry's offset.
     */
    public final short readNumber(int i) {
        int index = this.tableStarts[4];
        int offset = this.entryOffsets[index] + i * 2;
        return readShort(this.buffer, offset);
    }

    /**
     * Script i is entry tableStarts[3] + i: a count of stages followed by that many shorts, each a
     * line index into table 2.
     */
    private void loadScript(int i) {
        int index = this.tableStarts[3] + i;
        int offset = this.entryOffsets[index];
        this.stageCount = readShort(this.buffer, offset);
        this.stageIndex = 0;
        // stageListOffset points just past the leading count short of this entry.
        this.stageListOffset = (short) (offset + 2);
    }

    private void setString(int index, String message) {
        this.labels[index] = message;
    }

    private short readLineAction(int tileIndex) {
        int index = this.tableStarts[2] + tileIndex;
        int offset = this.entryOffsets[index];
        return readShort(this.buffer, offset);
    }

    private String readStringAt(int i) {
        int index = this.tableStarts[2] + i;
        // Table 2 entries start with a short (see readLineAction), and the text follows it.
        int offset = this.entryOffsets[index] + 2;
        return this.expandPlaceholders(readString(this.buffer, offset));
    }

    // Replaces each %n% with string n; a % preceded by a backslash is copied as is.
    private String expandPlaceholders(String src) {
        String result = "";
        int srcLen = src.length();
        int pos = 0;
        int placeholder = 0;
        while (pos < srcLen && placeholder >= 0) {
            boolean escaped;
            placeholder = src.indexOf('%', pos);

            // A % right after a backslash is copied, together with the text before it and the
            // backslash itself, and the search resumes after it.
            if (placeholder > 0 && src.charAt(placeholder - 1) == '\\') {
                escaped = true;
                result += src.substring(pos, placeholder + 1);
                pos = placeholder + 1;
            } else {
                escaped = false;
            }

            if (placeholder >= 0 && !escaped) {
                result += src.substring(pos, placeholder);
                int end = src.indexOf('%', placeholder + 1);
                if (end < 0) {
                    placeholder = -1;
                    continue;
                }
                // The text between the two % signs is parsed as a string id and expanded through
                // getString, so "%3%" inserts label 3. A non-numeric id makes parseInt throw.
                result += this.getString(Integer.parseInt(src.substring(placeholder + 1, end)));
                pos = end + 1;
            }
        }
        if (pos < srcLen) {
            result += src.substring(pos, srcLen);
        }

        return result;
    }

    public final String readStringEntry(int index) {
        index = this.tableStarts[1] + index;
        int offset = this.entryOffsets[index];
        return readString(this.buffer, offset);
    }

    /**
     * With 40 labels, id 59 reads entry 19 of table 1. The result is expanded again, so labels may
     * themselves contain placeholders.
     */
    public final String getString(int index) {
        String s = null;
        if (index < this.labels.length) {
            s = this.labels[index];
        } else {
            s = this.readStringEntry(index - this.labels.length);
        }
        return this.expandPlaceholders(s);
    }

    /**
     * Reads tableStarts[n + 1], so n must not be the last table.
     */
    private int tableLength(int n) {
        return this.tableStarts[n + 1] - this.tableStarts[n];
    }

    /**
     * Starts a career from the number table: money from entry 12, stock from entries 22 to 30,
     * capacity from entries from 76 on indexed through entries 13 to 21, and upgrade counts from
     * 31 to 39. Label 3 gets the default name (string 33) and label 5 the rank-0 title (string
     * 36).
     */
    private void startRound(int mode) {
        this.mode = mode;
        this.hoverSlot = 0;
        this.hoverText = "";
        this.messageTimer = 0;
        this.visitedOpponents = 0;
        this.colorScheme = 0;
        this.phase = 0;
        this.budget = this.readNumber(12);
        this.winStreak = 0;
        this.maxStreak = 0;
        for (int index = 0; index < 9; ++index) {
            this.itemStock[index] = (byte) this.readNumber(22 + index);
            this.capacities[index] = (byte) this.readNumber(76 + this.readNumber(13 + index));
            this.itemLevels[index] = (byte) this.readNumber(31 + index);
        }
        this.setString(3, this.getString(33));
        this.setString(5, this.getString(36));
        this.setString(0, "");
        this.setString(6, "");
        this.setString(4, "");
        this.setString(1, "");
    }

    /**
     * Runs once, on the first frame: it allocates the game arrays and seats, loads /1.pkg, the
     * stored options and the SMS state, then the images. Each part catches its own exceptions, so
     * a failure leaves some fields null instead of stopping the start-up.
     */
    private void initGame() {
        this.music = new MidiPlayer();
        this.flags = new boolean[6];

        this.tiles = new short[0x88];
        this.discardHistory = new short[0x88];
        this.discardLanes = new short[2][];
        for (int index = 0; index < 2; ++index)
            this.discardLanes[index] = new short[31];
        this.discardTotals = new short[2];
        this.discardOwners = new short[0x88];

        // Indices 1 to 34 are the tile values. The counting loops start at 1, so index 0 stays 0.
        this.tileCounts = new short[0x23];

        this.itemStock = new byte[9];
        this.capacities = new byte[9];
        this.itemLevels = new byte[9];
        for (int i = 0; i < 9; ++i)
            this.capacities[i] = this.itemStock[i] = this.itemLevels[i] = 0;

        this.totalWeight = 0;
        // Sums the entries at odd indices of GameListener.weights.
        for (int j = 1; j < GameListener.weights.length; j += 2) {
            this.totalWeight += GameListener.weights[j];
        }
        this.random = new Random();
        this.counts = new int[2];
        this.turnOrder = new int[2];
        this.cursorPath = new int[4];

        this.seats = new Seat[2];
        // Seat 0 is the player. The third argument is false for seat 0 and true for seat 1.
        for (int index = 0; index < 2; ++index)
            this.seats[index] = new Seat(this, index, index != 0);

        try {
            // The package starts with three shorts (total length, table count and entry count),
            // then a start and a size for each table, then the entry offsets.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/1.pkg"));

            this.dataLength = dis.readShort();
            this.tableCount = dis.readShort();
            this.entryCount = dis.readShort();
            this.entryOffsets = new short[this.entryCount];
            this.tableStarts = new short[this.tableCount];

            short size = 0;
            for (int index = 0; index < this.tableCount; ++index) {
                this.tableStarts[index] = dis.readShort();
                short next = dis.readShort();
                // Only record the size of the first entry.
                if (index == 0) {
                    size = next;
                }
            }
            // Create the label placeholder
            this.labels = new String[this.tableLength(0)];
            for (int row = 0; row < this.entryCount; ++row) {
                this.entryOffsets[row] = dis.readShort();
            }
            // The label data is as long as the size stored for table 0, the only size kept by the
            // loop above.
            byte [] labelData = new byte[size];
            dis.readFully(labelData);
            for (int i = 0; i < this.tableLength(0); ++i) {
                // Label offsets point into labelData; offsets of every other table point into
                // buffer.
                this.labels[i] = readString(labelData, this.entryOffsets[this.tableStarts[0] + i]);
            }
            // The rest of the stream is what remains after the 4 header bytes, 2 bytes per entry
            // offset, 4 bytes per table header and the label data. For example, dataLength 2000, 5
            // tables, 100 entries and 300 label bytes leave 2000 - 4 - 200 - 20 - 300 = 1476
            // bytes.
            this.buffer = new byte[this.dataLength - 4 - 2 * this.entryCount - 4 * this.tableCount - size];
            dis.readFully(this.buffer);
            dis.close();
        } catch (Exception ex) {
        }
        this.loadOptions();
        this.loadSmsState();
        try {
            this.panelImage = loadImage("/d2");
            this.menuImage = this.loadImage("/micon");
            this.iconImage = this.loadImage("/n");
            this.digitImage = this.loadImage("/eq");
            this.pointerImage = this.loadImage("/pt");
            this.digitImages = new Image[3];
            for (int index = 0; index < 3; ++index) {
                this.digitImages[index] = this.loadImage("/" + index);
            }
            this.arrowImage = this.loadImage("/ti0");
            this.sliderImage = this.loadImage("/ti1");
            this.chatImage = this.loadImage("/cm");
            this.tipImage = this.loadImage("/tp");
            this.chipImage = this.loadImage("/c");
            this.loadImage("/aw");
            this.frameImage = this.loadImage("/nw");
            // Dialog frames reuse the panel image, so backImage is null exactly when panelImage
            // is.
            this.backImage = this.panelImage;
            this.levelImage = this.loadImage("/lv");
            this.tileSheet = this.loadImage("/e");
            this.playerNames = new String[3];
            this.slotDates = new short[18];
            this.slotPhases = new byte[3];
            this.slotBudgets = new int[3];
            this.modeIndex = 1;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created, which lets callers test
     * for null and draw a plain fallback.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ignoredException) {
        }
        return img;
    }

    /**
     * A value from 0 to limit - 1; limit must be positive.
     */
    public final int randomInt(int limit) {
        return Math.abs(this.random.nextInt()) % limit;
    }

    /**
     * tileSheet is a grid three columns wide and eight rows high. Both helpers return 0 while it
     * is not loaded.
     */
    public final int getTileWidth() {
        if (this.tileSheet != null) {
            return this.tileSheet.getWidth() / 3;
        }
        return 0;
    }

    public final int getTileHeight() {
        if (this.tileSheet != null) {
            return this.tileSheet.getHeight() / 8;
        }
        return 0;
    }

    /**
     * Centres the chip sprite on (x, y). state selects a frame by shifting the image left by whole
     * image widths.
     */
    private void drawCursor(Graphics g, int state, int x, int y) {
        int width = this.chipImage.getWidth();
        int left = x - width / 2;
        int top = y - this.chipImage.getHeight() / 2;
        g.setClip(left, top, width, this.chipImage.getHeight());
        g.drawImage(this.chipImage, left - width * state, top, 20);
    }

    /**
     * Draws cell (face, value) of tileSheet at (x, y). A colour above 0xffffff skips the border or
     * the fill; every palette value is within range, so callers that pass palette entries get
     * both.
     */
    private void drawTile(Graphics g, int value, int face, int x, int y, int borderColor, int fillColor) {
        int tileH, tileW = this.tileSheet.getWidth() / 3;
        if (borderColor <= 0xffffff || fillColor <= 0xffffff) {
            g.setClip(x - 2, y - 2, tileW + 4, (tileH = this.tileSheet.getHeight() / 8) + 4);
            if (borderColor <= 0xffffff) {
                g.setColor(borderColor);
                g.drawRect(x - 1, y - 1, tileW + 1, tileH + 1);
                g.drawRect(x - 2, y - 2, tileW + 3, tileH + 3);
            }
            if (fillColor <= 0xffffff) {
                g.setColor(fillColor);
                g.fillRect(x, y, tileW, tileH);
            }
        }
        g.setClip(x, y, tileW, this.tileSheet.getHeight() / 8);
        g.drawImage(this.tileSheet, x - face * tileW, y - value * (this.tileSheet.getHeight() / 8), 20);
    }

    /**
     * Only frame 0 of tipImage is drawn. For any other n, the backdrop is painted into the tip's
     * clip instead, which erases the tip.
     */
    private void drawButton(Graphics g, int index, int n) {
        int tileW = this.tipImage.getWidth();
        int tileH = this.tipImage.getHeight();
        g.setClip(tipPositions[index * 2], tipPositions[index * 2 + 1], tileW, tileH);
        if (n >= 0 && n < 1) {
            g.drawImage(this.tipImage, tipPositions[index * 2] - n * tileW, tipPositions[index * 2 + 1], 20);
            return;
        }
        this.drawBackdrop(g, false);
    }

    /**
     * Shows a seat's tip while it has an action running (actionIndex 0 or more) or while its
     * showTip is set.
     */
    private void drawPlayers(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            if (!(this.seats[i].actionIndex >= 0) && !this.seats[i].showTip) continue;
            this.drawButton(g, i, 0);
        }
    }

    /**
     * Draws two columns of tiles from digitImages[1] starting at panelX, each a tile in state 2
     * with a second tile handOffsets[1] lower. In the second column, the lower tile shows
     * chosenSlot in state 1 once chosenSlot is set.
     */
    private void drawHandBack(Graphics g) {
        int posX = this.panelX;
        int cellW = this.digitImages[1].getWidth() / 9;
        int cellH = this.digitImages[1].getHeight() / 4;
        g.setClip(posX, 85 - cellH + GameListener.handOffsets[1], cellW * 2, cellH - GameListener.handOffsets[5]);
        int state = 0;
        int slot = 0;
        for (slot = 0; slot < 2; ++slot) {
            this.drawTileFace(g, posX, 85 - cellH, 1, 0, 2);
            int face;
            if (this.chosenSlot == -1 || slot != 1) {
                face = 1;
                state = 2;
            } else {
                face = this.chosenSlot;
                state = 1;
            }
            this.drawTileFace(g, posX, 85 - cellH + GameListener.handOffsets[1], face, 0, state);
            posX += cellW;
        }
    }

    /**
     * Seat backgrounds are drawn only when no full redraw is pending. Then seat 1's hand, the
     * discards and seat 0's hand are drawn, so the player's hand paints last.
     */
    private void drawBoard(Graphics g) {
        if (!this.needsRedraw) {
            for (int i = 0; i < 2; ++i) {
                this.seats[i].drawBackground(g);
            }
        }
        this.seats[1].drawHand(g);
        this.drawDiscardPile(g);
        this.seats[0].drawHand(g);
    }

    /**
     * Draws a tile from digitImages[sheet], a grid 9 wide and 4 high. Rows 0 to 2 are suits
     * beginning at values 1, 10 and 19, and row 3 holds honours from 28 plus two special cells:
     * index 8 for state 2 and index 7 for state 0 with a rotation. State 3 draws nothing. Value 12
     * gives index 2 in row 1.
     */
    public final void drawTileFace(Graphics g, int x, int y, int value, int rotation, int applyState) {
        int index;
        int tileEncoded = Seat.suitStart(value);
        int sheet = rotation;
        if (applyState == 3) {
            return;
        }
        if (rotation == 0 && applyState == 1) {
            sheet = 2;
        }
        int tileWidth = this.digitImages[sheet].getWidth() / 9;
        int tileHeight = this.digitImages[sheet].getHeight() / 4;
        int tileOffsetX = 0;
        int tileOffsetY = 0;
        int row = 0;
        if (applyState == 2) {
            index = 8;
            row = 3;
        } else if (applyState == 0 && rotation != 0) {
            index = 7;
            row = 3;
        } else {
            int tileSuit = tileEncoded;
            switch (tileSuit) {
                case 1: {
                    row = 0;
                    break;
                }
                case 10: {
                    row = 1;
                    break;
                }
                case 19: {
                    row = 2;
                    break;
                }
            }
            if (tileSuit >= 28) {
                index = value - 28;
                row = 3;
            } else {
                index = value - tileSuit;
            }
        }
        tileOffsetX = index * tileWidth;
        tileOffsetY = row * tileHeight;
        int srcX = 0;
        int srcY = 0;
        // Rotation 1 counts the cell from the bottom right corner. In a 90 by 40 sheet of 10 by 10
        // cells, index 2 in row 1 is read at (60, 20).
        switch (rotation) {
            case 0:
            case 2: {
                srcX = tileOffsetX;
                srcY = tileOffsetY;
                break;
            }
            case 1: {
                srcX = this.digitImages[sheet].getWidth() - tileOffsetX - tileWidth;
                srcY = this.digitImages[sheet].getHeight() - tileOffsetY - tileHeight;
            }
        }
        // offsetX and offsetY shift every tile face by a common view offset.
        g.setClip(x - this.offsetX, y - this.offsetY, tileWidth, tileHeight);
        g.drawImage(this.digitImages[sheet], x - srcX - this.offsetX, y - srcY - this.offsetY, 20);
    }

    /**
     * Shifts by 2. startDeal uses it to turn opponentIndex into the opponent's portrait row, so
     * opponent 0 shows row 2.
     */
    private static int adjustIndex(int index, boolean positive) {
        int offset = 2;
        return positive ? index + offset : index - offset;
    }

    /**
     * Stakes for a match: seat 0 brings readNumber(69 + opponentIndex), capped at budget, and seat
     * 1 brings readNumber(opponentIndex); baseValue keeps the rest. With budget 500 and a stake
     * entry of 800, seat 0 brings 500 and baseValue is 0.
     */
    private void startDeal() {
        int offset;
        this.seats[0].characterId = 1;
        this.seats[0].points = this.readNumber(69 + this.opponentIndex);
        if (this.seats[0].points > this.budget) {
            this.seats[0].points = this.budget;
        }
        this.seats[0].shownPoints = this.seats[0].points;
        this.seats[1].points = this.readNumber((offset = 0) + this.opponentIndex);
        this.seats[1].shownPoints = this.seats[1].points;
        // Leaving the table early keeps at most the stake that was brought.
        this.seats[0].limit = this.seats[0].points;
        this.seats[1].characterId = adjustIndex(this.opponentIndex, true);
        this.baseValue = this.budget - this.seats[0].points;
        this.winStreak = 0;
        this.previousPlayer = 0;
    }

    private void clearFlags() {
        for (int index = 0; index < 6; ++index) {
            this.flags[index] = false;
        }
    }

    /**
     * Counts four of each of the 34 values, 136 tiles. tileTotal is set to match, although the
     * list tiles is built from these counts only later.
     */
    private void resetCounts() {
        for (int index = 1; index <= 34; ++index) {
            this.tileCounts[index] = 4;
        }
        this.tileTotal = 136;
    }

    /**
     * Shows dialog 87, then enters state 43, which returns to the title once the dialog has
     * closed.
     */
    private void prepareDiscard() {
        this.showDialog(87);
        this.setState(43);
    }

    /**
     * Starts a win for currentPlayer: lastActor records the winner, state 23 waits for the seat's
     * action, and that action is 3 when the seat's autoPlay is set and 4 otherwise.
     */
    private void selectPlayer() {
        this.lastActor = this.currentPlayer;
        this.setState(23);
        this.seats[this.currentPlayer].startAction(this.seats[this.currentPlayer].autoPlay ? 3 : 4, 1000);
    }

    /**
     * Shows the opponent's pre-match script. Mode 1 always uses script 75 + opponentIndex and
     * leaves visitedOpponents unchanged.
     */
    private void queueFirstAction() {
        int actionType = 0;
        switch (this.mode) {
            case 0: {
                // visitedOpponents keeps one bit per opponent, so the first visit to a level shows 19 +
                // opponentIndex and later visits show 13 + opponentIndex. A short holds bits for levels
                // 0 to 15 only.
                actionType = (this.visitedOpponents & 1 << this.opponentIndex) != 0 ? 13 : 19;
                this.visitedOpponents |= 1 << this.opponentIndex;
                break;
            }
            case 1: {
                actionType = 75;
                break;
            }
        }
        this.showDialog(actionType + this.opponentIndex);
    }

    /**
     * After a lost match it shows the post-match script and goes to the map in state 6. When the
     * money is gone, dialog 87 and the title follow instead.
     */
    private void queueActionAfterDraw() {
        int actionType = 0;
        switch (this.mode) {
            case 0: {
                actionType = (this.visitedOpponents & 1 << this.opponentIndex) != 0 ? 31 : 37;
                this.visitedOpponents |= 1 << this.opponentIndex;
                break;
            }
            case 1: {
                actionType = 81;
                break;
            }
        }
        actionType = actionType + this.opponentIndex;
        if (this.budget <= 0) {
            this.prepareDiscard();
            return;
        }
        this.showDialog(actionType);
        this.setState(6);
    }

    /**
     * Settles after each hand. If seat 0 is broke, the budget drops to baseValue; if seat 1 is
     * broke, seat 0's points join baseValue and state 26 follows; otherwise a new hand starts.
     */
    private void checkWinState() {
        // A streak is counted only in mode 0 at opponentIndex 5. A win by seat 0 extends it, and a
        // win by seat 1 resets it.
        if (this.mode == 0 && this.opponentIndex == 5) {
            if (this.lastActor == 0) {
                ++this.winStreak;
                if (this.maxStreak < this.winStreak) {
                    this.maxStreak = this.winStreak;
                }
            } else if (this.lastActor == 1) {
                this.winStreak = 0;
            }
        }
        if (this.seats[0].points <= 0) {
            this.budget = this.baseValue;
            this.queueActionAfterDraw();
        } else if (this.seats[1].points <= 0) {
            this.budget = this.baseValue + this.seats[0].points;
            this.setState(26);
        } else {
            // The deal passes unless the dealer won. After a drawn hand, lastActor is -1, which
            // also passes the deal.
            if (this.lastActor != this.previousPlayer) {
                this.previousPlayer = flipTurn(this.previousPlayer);
            }
            this.setState(11);
        }
    }

    /**
     * Clears the action bar and the per-hand state before a deal; setState(11) calls it.
     */
    private void resetTable() {
        this.openMenu(0);
        this.updatePanels();
        for (int index = 0; index < 2; ++index) {
            this.seats[index].reset();
        }
        this.resetCounts();
        this.discardIndex = 0;
        for (int index = 0; index < 2; ++index) {
            this.discardTotals[index] = 0;
        }
        this.lastActor = -1;
        this.totalCost = 0;
        this.panelX = 128;
        this.chosenSlot = -1;
        this.actionType = 0;
        this.handLength = 0;
    }

    /**
     * Each lane shows only its last row of up to eight tiles. rowCount rounds the lane total up to
     * whole rows, and every row but the last is skipped; with 13 discards, rowCount is 2 and tiles
     * 8 to 12 are drawn.
     */
    private void drawDiscardPile(Graphics g) {
        int index;
        try {
            for (index = 1; index >= 0; --index) {
                int skippedRows;
                int rowCount = (this.discardTotals[index] + 8 - 1) / 8;
                skippedRows = rowCount <= 1 ? 0 : rowCount - 1;
                int rowsDrawn = rowCount - skippedRows;
                int tilesDrawn = 0;
                int y;
                int step;
                // A negative fourth layout entry marks a lane that grows upward. Its first drawn
                // tile is still the start of the last row, and later rows would step back by
                // eight.
                if (GameListener.discardLayout[index * 4 + 3] < 0) {
                    step = -8;
                    if ((tilesDrawn = this.discardTotals[index]) % 8 == 0) {
                        tilesDrawn -= 8;
                    } else {
                        tilesDrawn -= tilesDrawn % 8;
                    }
                    y = GameListener.discardLayout[index * 4 + 1] - (rowCount - skippedRows - 1) * (GameListener.rowSizes[5] + 1);
                } else {
                    step = 8;
                    tilesDrawn = (short) (skippedRows * 8);
                    y = GameListener.discardLayout[index * 4 + 1];
                }
                int row = 0;
                while (row < rowsDrawn) {
                    int x = GameListener.discardLayout[index * 4];
                    int col = 0;
                    while (col < 8 && tilesDrawn + col < this.discardTotals[index]) {
                        this.drawTileFace(g, x, y, this.discardLanes[index][tilesDrawn + col], 2, 1);
                        // The third layout entry gives the x direction and is multiplied by the
                        // column width.
                        x += GameListener.columnSizes[4] * GameListener.discardLayout[index * 4 + 2];
                        ++col;
                    }
                    y += GameListener.rowSizes[5] + 1;
                    tilesDrawn += step;
                    ++row;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses a hand type for generation. With flag it is 3 or a value from 5 to 14, because a
     * roll of 4 becomes 3; without flag it is one of 26, 17, 29 and 25, each equally likely.
     */
    private int pickAction(boolean flag) {
        int result = 26;
        if (flag) {
            result = this.randomInt(11) + 4;
            if (result == 4) {
                result = 3;
            }
        } else {
            int rnd = this.randomInt(4);
            switch (rnd) {
                case 0: {
                    result = 26;
                    break;
                }
                case 1: {
                    result = 17;
                    break;
                }
                case 2: {
                    result = 29;
                    break;
                }
                case 3: {
                    result = 25;
                }
            }
        }
        return result;
    }

    /**
     * Builds one sample hand into candidate row index. It loads counts into tileCounts and asks
     * the scratch seat for a hand of a chosen type, picking a new type after every four failed
     * attempts, then rebuilds the wall from the counts that remain.
     */
    private void buildHand(int[] counts, int index) {
        int attempt = 0;
        for (int value = 0; value <= 34; ++value) {
            this.tileCounts[value] = (short) counts[value];
        }
        // The chance, in percent, of choosing from the wider hand-type range is read from the
        // table, indexed by itemLevels[7].
        boolean useBitmask = this.randomInt(100) < this.readNumber(effectOffsets[7] + this.itemLevels[7]);
        int bitmask = this.pickAction(useBitmask);
        this.activeSeat.setHandType(bitmask);
        while (!this.activeSeat.generateHand()) {
            if (++attempt <= 3) continue;
            attempt = 0;
            bitmask = this.pickAction(useBitmask);
            this.activeSeat.setHandType(bitmask);
        }
        this.fillTilesFromCounts();
        // randomInt(1) is always 0, so exactly three swaps are made.
        int swaps = this.randomInt(1) + 3;
        for (int step = 0; step < swaps; ++step) {
            // The same slot can be picked twice, so fewer than three different tiles may end up
            // changed.
            int slot = this.randomInt(14);
            short tile = this.removeTileAt(-1);
            this.addTile(this.activeSeat.tiles[slot]);
            this.activeSeat.tiles[slot] = tile;
        }
        Seat.sortTiles(this.activeSeat.tiles, 0, 14);
        // Results are kept per candidate index, and applyHand copies them into a seat. candidateTiles,
        // candidateScores, candidateMeldFlags and candidateMeldData must be allocated before this runs.
        this.candidateScores[index] = this.activeSeat.score;
        int d = 0;
        while (d < 14) {
            this.candidateTiles[index][d] = (byte) this.activeSeat.tiles[d];
            ++d;
        }
        d = 0;
        while (d < 5) {
            this.candidateMeldFlags[index][d] = (byte) this.activeSeat.meldFlags[d];
            this.candidateMeldData[index][d] = (byte) this.activeSeat.meldData[d];
            ++d;
        }
    }

    /**
     * The chosen hand's 14 tiles are taken out of tileCounts, and then the pool is rebuilt without
     * them. All candidate buffers are released afterward, so buildHand needs new arrays before it
     * can run again.
     */
    private void applyHand(int index, int playerCount) {
        this.seats[this.currentPlayer].score = this.candidateScores[index];
        this.seats[this.currentPlayer].level = Seat.levelOf(this.candidateScores[index]);
        for (int col = 0; col < 14; ++col) {
            this.seats[this.currentPlayer].tiles[col] = (short) this.candidateTiles[index][col];
            --this.tileCounts[this.candidateTiles[index][col]];
        }
        for (int col = 0; col < 5; ++col) {
            this.seats[this.currentPlayer].meldFlags[col] = (short) this.candidateMeldFlags[index][col];
            this.seats[this.currentPlayer].meldData[col] = (short) this.candidateMeldData[index][col];
        }
        this.fillTilesFromCounts();
        this.seats[this.currentPlayer].drawnCount = 0;
        this.seats[this.currentPlayer].updateHand();
        this.seats[this.currentPlayer].evaluate();
        this.seats[this.currentPlayer].layoutTiles(14, true);
        this.activeSeat = null;
        for (int hand = 0; hand < playerCount; ++hand) {
            this.candidateTiles[hand] = null;
            this.candidateMeldFlags[hand] = null;
            this.candidateMeldData[hand] = null;
        }
        this.candidateTiles = null;
        this.candidateScores = null;
        this.candidateMeldFlags = null;
        this.candidateMeldData = null;
    }

    public short statusBits;
    public static final short[] dialogArgs = {104, 139, 104, 0};
    public byte[] scratchBytes = new byte[8];
    public int busyFlags;
    public int subState;
    public boolean keyLocked = false;
    public int posX;
    public int posY;
    public Image menuImage = null;
    private int timer;
    public int menuType;
    public int dealer;
    public int claimer;
    private short[] tileCounts;
    public int dialogStep = 0;
    public int currentState = 0;

    // Builds the given number of distinct sample hands from the remaining tiles.
    private void generateSampleHands(int count) {
        candidateTiles = new byte[count][];
        candidateMeldFlags = new byte[count][];
        candidateMeldData = new byte[count][];
        for (int hand = 0; hand < count; hand++) {
            candidateTiles[hand] = new byte[14];
            candidateMeldFlags[hand] = new byte[5];
            candidateMeldData[hand] = new byte[5];
        }
        candidateScores = new int[count];
        // The scratch seat takes the dealer's index and automatic setting, and buildHand generates
        // every sample through it.
        activeSeat = new Seat(this, dealer, seats[dealer].automatic);
        activeSeat.reset();
        int[] counts = new int[35];
        countTiles(counts);
        // The current seat's hand is added back into the counts, so the samples draw from the wall
        // and that hand together.
        for (int t = 0; t < 14; t++) {
            counts[seats[currentPlayer].tiles[t]]++;
        }
        int hand = 0;
        // A hand equal to an earlier one is rebuilt into the same row, so the loop ends only when
        // count distinct hands exist.
        while (hand < count) {
            boolean duplicate = false;
            buildHand(counts, hand);
            for (int other = 0; other < hand; other++) {
                boolean same = true;
                for (int t = 0; t < 14; t++) {
                    if (candidateTiles[hand][t] != candidateTiles[other][t]) {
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
        // tileCounts is left holding the wall plus the hand. applyHand then takes the chosen hand
        // out and rebuilds the wall.
        for (int tile = 0; tile <= 34; tile++) {
            tileCounts[tile] = (short) counts[tile];
        }
    }

    /**
     * Deals both hands by generation. Seats are ordered by priority, lowest first. Each one
     * generates from tileCounts and has its type reset after every fourth failure, and then the
     * wall is rebuilt from what is left. It always returns true.
     */
    private boolean dealHands() {
        int[] order = new int[2];
        for (int p = 0; p < 2; p++) {
            seats[p].setHandType(-1);
            order[p] = p;
        }
        boolean swapped;
        do {
            swapped = false;
            // With two seats this is one comparison, and the do loop repeats until a pass makes no
            // swap.
            for (int k = 0; k < 1; k++) {
                if (seats[order[k]].priority > seats[order[k + 1]].priority) {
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
            while (!seats[order[k]].generateHand()) {
                if (++attempts > 3) {
                    attempts = 0;
                    seats[order[k]].setHandType(-1);
                }
            }
        }
        fillTilesFromCounts();
        for (int p = 0; p < 2; p++) {
            Seat.sortTiles(seats[p].tiles, 0, 14);
            // The dealer holds 14 tiles and the other holds 13.
            seats[p].layoutTiles(p == dealer ? 14 : 13, true);
        }
        // The counts are cleared once the wall has been rebuilt; from here on the list tiles is
        // the wall.
        for (int tile = 1; tile <= 34; tile++) {
            tileCounts[tile] = 0;
        }
        currentPlayer = dealer;
        return true;
    }

    /**
     * Takes the last discard back off the history and off its owner's lane count. It returns the
     * tile, or -1 when there are no discards.
     */
    private int undoDiscard() {
        if (discardIndex == 0) {
            return -1;
        }
        short tile = discardHistory[discardIndex - 1];
        discardTotals[discardOwners[discardIndex - 1]]--;
        discardIndex--;
        needsRedraw = true;
        return tile;
    }

    /**
     * Records at most 60 discards; update's state 16 ends the hand when discardIndex reaches 60. A
     * full redraw is asked for each time a lane completes a row of eight, because the drawn row
     * then changes.
     */
    public final void addDiscard(int tile, int player) {
        if (discardIndex < 60) {
            discardHistory[discardIndex] = (short) tile;
            discardOwners[discardIndex] = (short) player;
            discardLanes[player][discardTotals[player]] = (short) tile;
            discardTotals[player]++;
            discardIndex++;
            if (discardTotals[player] % 8 == 0 && discardTotals[player] >= 8) {
                needsRedraw = true;
            }
        }
    }

    // Checks whether a meld of the given type starting at tile can be taken from the counts;
    // when apply is set, the tiles are removed and written to out.
    public final boolean takeMeld(int type, int tile, short[] out, int offset, boolean apply) {
        boolean possible = true;
        // Type 1 is a run of three consecutive values, 2 is three of a kind, 5 is a pair and 6 is
        // a single tile. Any other type succeeds and changes nothing. A run reads tileCounts[tile
        // + 2], so tile must be at most 32.
        switch (type) {
            case 1:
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
                if (apply) {
                    tileCounts[tile]--;
                    out[offset] = (short) tile;
                }
                break;
            default:
                break;
        }
        return possible;
    }

    /**
     * Gives back the tiles that takeMeld removed for the same type and tile. A tile outside 1 to
     * 34 is ignored.
     */
    public final void returnMeld(int type, int tile) {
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

    /**
     * Only stores the MIDlet and switches to full screen. The game data is loaded on the first
     * update.
     */
    public MahjongCanvas(MyMIDlet midlet) {
        this.midlet = midlet;
        ((Canvas) this).setFullScreenMode(true);
    }

    /**
     * A new thread replaces thread, so an earlier run loop sees it is no longer current and ends.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * menuImage has five rows: row 0 is the bar, rows 1 and 2 are a disabled and an enabled slot,
     * and rows 3 and 4 are the highlight for slots 0 to 4 and for slot 5. The slots are 17 pixels
     * wide from x = 5, and the last one takes the rest of the width.
     */
    private void drawMenuBar(Graphics graphics) {
        int width = menuImage.getWidth();
        int rowHeight = menuImage.getHeight() / 5;
        graphics.setClip(0, 65, width, rowHeight);
        graphics.drawImage(menuImage, 0, 65, 20);
        for (int slot = 0; slot < 6; slot++) {
            graphics.setClip(5 + slot * 17, 65, slot == 5 ? width - slot * 17 : 17, rowHeight);
            graphics.drawImage(menuImage, 0, 65 - rowHeight * (flags[slot] ? 2 : 1), 20);
        }
        if (activeSlot >= 0) {
            graphics.setClip(0 + activeSlot * 17, 65, width, rowHeight);
            graphics.drawImage(menuImage, 0 + activeSlot * 17, 65 - rowHeight * (activeSlot == 5 ? 4 : 3), 20);
        }
    }

    /**
     * Keys for the action bar. -22 closes it with a pass, while -21 or FIRE confirms the
     * highlighted slot. LEFT and RIGHT move to the next enabled slot, wrapping around.
     */
    private void handleMenuKey(int keyCode) {
        int action = keyAction(keyCode);
        boolean confirm = false;
        switch (keyCode) {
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
            case Canvas.LEFT:
                if (activeSlot >= 0) {
                    // The search stops after six steps, so when no slot is enabled it ends back
                    // where it started.
                    for (int step = 0; step < 6; step++) {
                        activeSlot = (activeSlot + 6 - 1) % 6;
                        if (flags[activeSlot]) {
                            break;
                        }
                    }
                }
                break;
            case Canvas.RIGHT:
                if (activeSlot >= 0) {
                    for (int step = 0; step < 6; step++) {
                        activeSlot = (activeSlot + 1) % 6;
                        if (flags[activeSlot]) {
                            break;
                        }
                    }
                }
                break;
            case Canvas.FIRE:
                confirm = true;
                break;
            default:
                break;
        }
        if (confirm) {
            closeMenu(true);
        }
    }

    /**
     * Sets which bar is open: 0 none, 1 the turn bar, 2 the claim bar. The highlight goes to the
     * highest enabled slot from 4 down to 0, to slot 5 when none of those is enabled, or to none
     * (-1). Closing asks for a redraw.
     */
    private void openMenu(int mode) {
        blockInput = mode;
        activeSlot = flags[5] ? 5 : -1;
        if (blockInput != 0) {
            for (int slot = 4; slot >= 0; slot--) {
                if (flags[slot]) {
                    activeSlot = slot;
                    return;
                }
            }
        } else {
            needsRedraw = true;
        }
    }

    /**
     * The mask comes from a seat's pendingEvent: bits 8, 4, 2 and 1 enable slots 4, 2, 1 and 0,
     * which closeMenu turns into claims 5, 3, 2 and 1. Slot 5 stays off on the claim bar.
     */
    private void showClaimMenu(int mask) {
        clearFlags();
        if ((mask & 8) != 0) {
            flags[4] = true;
        }
        if ((mask & 4) != 0) {
            flags[2] = true;
        }
        if ((mask & 2) != 0) {
            flags[1] = true;
        }
        if ((mask & 1) != 0) {
            flags[0] = true;
        }
        flags[5] = false;
        openMenu(2);
    }

    /**
     * Turn bar of the seat on move. Win (slot 4) needs a winning hand and bit 2 of the seat's
     * flags clear. Slots 3 and 2 are offered only before a ready tile is set or the hand is
     * locked, and slot 5 is always on.
     */
    private void showTurnMenu() {
        clearFlags();
        if ((seats[currentPlayer].flags & 2) == 0 && seats[currentPlayer].checkWin(0) != 0) {
            flags[4] = true;
        }
        if (seats[currentPlayer].lockIndex < 0 && !seats[currentPlayer].locked) {
            if (seats[currentPlayer].canDeclareReady()) {
                flags[3] = true;
            }
            if (seats[currentPlayer].kongOptions() > 0) {
                flags[2] = true;
            }
        }
        flags[5] = true;
        openMenu(1);
    }

    /**
     * Loads the description of the item under the cursor (string 59 + item) into the ticker,
     * records its width for the scroll and restarts the scroll from the right edge.
     */
    private void loadMessage() {
        tickerText = getString(59 + listItems[listCursor]);
        tickerText = expandPlaceholders(tickerText);
        resultValue = (short) textWidth(tickerText);
        resultCode = 0;
    }

    /**
     * Shows script base + menuIndex, with base 63 for menuType 1 and 0 otherwise, then enters
     * state 11.
     */
    private void showPage() {
        int base = 0;
        switch (menuType) {
            case 1:
                base = 63;
                break;
            default:
                break;
        }
        showDialog(base + menuIndex);
        setState(11);
    }

    /**
     * Shows a page script for menuIndex, with the base depending on menuType and on the visited
     * bit, then enters state 10.
     */
    private void selectPage(int index) {
        menuIndex = index;
        int base = 0;
        switch (menuType) {
            case 0:
                if ((visitedOpponents & 1 << menuIndex) != 0) {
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
        showDialog(base + menuIndex);
        actionPanel.setStateBits(0, 4);
        setState(10);
    }

    // A computer player declares the win after a delay; a human player gets the turn menu.
    private boolean checkWinOptions() {
        boolean handled = false;
        int i = 0;
        int winType;
        // Returns true only when a computer seat has started declaring; startTurn then completes
        // the win through selectPlayer. A human seat gets the turn bar and can still play on.
        if ((seats[currentPlayer].flags & 2) == 0 && (winType = seats[currentPlayer].checkWin(0)) != 0) {
            if (seats[currentPlayer].automatic) {
                claimer = currentPlayer;
                seats[currentPlayer].startAction(4, 1000);
                handled = true;
            } else {
                showTurnMenu();
            }
        }
        return handled;
    }

    /**
     * Whether an item can be used now: 1 when the player already has it in effect, 2 when the hand
     * does not allow it, and 0 when it can be used. Items 0 and 7 need the dealer's untouched hand
     * (no kongs or melds), item 2 needs no kongs or melds, and item 6 needs no ready tile and
     * findDiscard(false) to return -1.
     */
    private int actionState(int action) {
        int state = 0;
        if (currentPlayer == 0 && seats[currentPlayer].flagStates[action] != 0) {
            state = 1;
        } else {
            switch (action) {
                case 0:
                    if (dealer == currentPlayer && seats[currentPlayer].kongCount == 0 && seats[currentPlayer].meldCount == 0) {
                        break;
                    }
                    state = 2;
                    break;
                case 2:
                    if (seats[currentPlayer].kongCount == 0 && seats[currentPlayer].meldCount == 0) {
                        break;
                    }
                    state = 2;
                    break;
                case 6:
                    if (seats[currentPlayer].lockIndex >= 0) {
                        state = 2;
                        break;
                    }
                    if (seats[currentPlayer].findDiscard(false) != -1) {
                        state = 2;
                    }
                    break;
                case 7:
                    if (dealer == currentPlayer && seats[currentPlayer].kongCount == 0 && seats[currentPlayer].meldCount == 0) {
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

    /**
     * The same guards as keyPressed apply. In states 4 and 40, releasing FIRE or -21 sets timer to
     * 8, and in shop step 9 any release stops the held quantity change.
     */
    public final void keyReleased(int keyCode) {
        if (messageBox != null && messageBox.active) {
            return;
        }
        if (keyLocked) {
            return;
        }
        if (menuDialog != null && menuDialog.active && menuDialog.isClosed()) {
            return;
        }
        if (busy) {
            return;
        }
        if (blockInput != 0) {
            return;
        }
        int action = keyAction(keyCode);
        switch (currentState) {
            case 4:
            case 40:
                if (action != Canvas.FIRE && keyCode != -21) {
                    break;
                }
                timer = 8;
                break;
            case 44:
                if (dialogStep == 9) {
                    direction = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves cursorPath[0] over a hand laid out in two rows split at rowSizes[0]. 2 (LEFT) and 5
     * (RIGHT) step within the row, 1 (UP) goes from the second row to the first, and 6 (DOWN) goes
     * the other way. Indices below meldCount * 3 hold melds and are passed over.
     */
    private void moveCursor(int direction) {
        int cursor = cursorPath[0];
        byte start = cursorPath[0] < GameListener.rowSizes[0] ? (byte) 0 : (byte) GameListener.rowSizes[0];
        byte end = cursorPath[0] < GameListener.rowSizes[0] ? (byte) GameListener.rowSizes[0] : (byte) 14;
        switch (direction) {
            case 1:
                if (cursor >= GameListener.rowSizes[0]) {
                    if ((cursor -= GameListener.rowSizes[0]) >= GameListener.rowSizes[0]) {
                        cursor = GameListener.rowSizes[0] - 1;
                    }
                    // Going up keeps the column, clamped to the first row's last slot. If that is
                    // a meld slot, the cursor moves to the first free slot, and it stays where it
                    // was if that slot is back in the current row.
                    if (cursor < seats[currentPlayer].meldCount * 3 && (cursor = seats[currentPlayer].meldCount * 3) >= start && cursor < end) {
                        cursor = cursorPath[0];
                    }
                }
                cursorPath[0] = cursor;
                return;
            case 2:
                // LEFT wraps to the row's last slot at the start of the row or at the first meld
                // slot.
                if (--cursor < start || cursor < seats[currentPlayer].meldCount * 3) {
                    cursor = end - 1;
                }
                cursorPath[0] = cursor;
                return;
            case 5:
                // RIGHT wraps to the start of the row and then moves past any meld slots.
                if (++cursor >= end) {
                    cursor = start;
                }
                if (cursor < seats[currentPlayer].meldCount * 3) {
                    cursor = seats[currentPlayer].meldCount * 3;
                }
                cursorPath[0] = cursor;
                break;
            case 6:
                // From the first row, DOWN adds one full row to the index.
                if (cursorPath[0] < GameListener.rowSizes[0]) {
                    cursorPath[0] += GameListener.rowSizes[0];
                    return;
                }
                break;
            default:
                break;
        }
    }

    public short shortValue;
    public int markCount;
    public short stateValue;
    public int counter;
    public boolean hasOverlay = false;
    public int step = 0;
    public int editSeat;
    public int animStep = 0;
    public int animDelay = 0;
    public int totalValue = 0;
    public int maxQuantity = 0;
    public int direction = 0;
    public int flashFrame = 0;
    /**
     * Which action bar is open: 0 none, 1 the turn bar, 2 the claim bar. While it is nonzero, keys
     * go to handleMenuKey, keyReleased ignores keys, and paintScreen draws the bar.
     */
    public int blockInput = 0;
    private boolean animDone = false;
    private int confirmed;
    private int optionIndex;
    private int splashIndex = 0;
    public static final short[] splashDurations = {40, 40};
    private int fadeLevel;
    public short volumeLevel = 0;
    public short optionBits = 0;
    /**
     * Pending copy of optionBits while options are edited, applied on -21.
     */
    public short optionFlags = 0;
    /**
     * Pending level in 0..5, copied to volumeLevel on -21.
     */
    public short pendingVolumeLevel = 0;
    public int candidateTile = 0;

    /**
     * Keys go to the first handler that claims them, in this order: visible messageBox, overlay,
     * visible menuDialog, busy action panel, blockInput, then the current state. The two dialogs pass
     * a key on when handleKey returns false; the other three always consume it, so reordering
     * changes who sees each key.
     */
    public final void keyPressed(int keyCode) {
        int k = keyCode;

        if (messageBox != null) {
            if (messageBox.active) {
                if (messageBox.handleKey(k)) {
                    return;
                }
            }
        }

        if (hasOverlay) {
            handleOverlayKey(k);
            return;
        }

        if (menuDialog != null) {
            if (menuDialog.active) {
                if (menuDialog.handleKey(k)) {
                    return;
                }
            }
        }

        if (busy) {
            actionPanel.handleKey(k);
            return;
        }

        if (blockInput != 0) {
            handleMenuKey(k);
            return;
        }

        int logicalK = keyAction(k);

        switch (currentState) {
            // On the title, -21 opens the title's overlay menu, which handleExitChoice does only
            // once the slider has finished.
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
                        volumeLevel = pendingVolumeLevel;
                        optionBits = optionFlags;
                        if (music != null) {
                            // The player's stop flag is set only while bit 0x02 is clear; otherwise it is
                            // left as it was.
                            if ((optionBits & 0x02) == 0) {
                                music.stopPlayer(true);
                            }
                            music.setVolume(volumeLevel, false);
                        }
                        saveOptions();
                        restoreState();
                        break;
                    default:
                        break;
                }

                // This still runs after -22 or -21 above has called restoreState. It only moves
                // menuCursor or edits the pending pendingVolumeLevel and optionFlags, which reach
                // volumeLevel and optionBits only on -21.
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
                            int bit = 0;
                            switch (menuCursor) {
                                case 0:
                                    bit = 0x01;
                                    break;
                                case 1:
                                    // Row 1 holds the level, which LEFT and RIGHT move within 0 to
                                    // 5 and FIRE leaves alone. Rows 0, 2 and 3 toggle bits 1, 2
                                    // and 4 of optionFlags on any of the three keys.
                                    if (logicalK == Canvas.LEFT && pendingVolumeLevel > 0) {
                                        pendingVolumeLevel--;
                                    }
                                    if (logicalK == Canvas.RIGHT && pendingVolumeLevel < 5) {
                                        pendingVolumeLevel++;
                                    }
                                    break;
                                case 2:
                                    bit = 0x02;
                                    break;
                                case 3:
                                    bit = 0x04;
                                    break;
                                default:
                                    break;
                            }
                            if (bit != 0) {
                                if ((optionFlags & bit) == 0) {
                                    optionFlags |= bit;
                                    break;
                                }
                                optionFlags &= ~bit;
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

            // FIRE or -21 during the roll sets fadeLevel to 64, which updateScroll spends 8 per
            // frame as 8 extra pixels of scrolling, 64 pixels in all.
            case 4:
            case 40:
                if (logicalK != Canvas.FIRE && k != -21) {
                    break;
                }
                fadeLevel = 64;
                return;

            case 5:
            case 7:
                // Only step 1, the card carousel, takes keys here. -22 leaves the screen through
                // handleSelect(false).
                if (dialogStep == 1) {
                    int confirm = 0;
                    switch (k) {
                        case -22:
                            handleSelect(false);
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
                            // scroll are dropped. scrollDirection is -1 for LEFT and 1 for RIGHT.
                            if (directionState == 0) {
                                directionState = 2;
                                scrollDirection = (byte) (logicalK == Canvas.LEFT ? -1 : 1);
                                moveTimer = 0;
                            }
                            break;
                        case Canvas.FIRE:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    if (confirm != 0) {
                        handleSelect(true);
                        return;
                    }
                }
                break;

            case 6:
                {
                    int na = -1;

                    if (k == -21) {
                        // -21 on the map opens overlay menu 1.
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
                    // directionTable holds four signed bytes per slot, indexed up, down, left, right.
                    // A negative entry means there is no neighbour that way, and the hover stays
                    // put. FIRE and -21 leave na at -1, so no move follows them.
                    if (na >= 0 && (nextSel = (short) directionTable[hoverSlot * 4 + na]) >= 0) {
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
                    // Shop step 9 is the quantity chooser. LEFT and RIGHT set direction for
                    // updateShop, FIRE or -21 moves to the confirmation at step 10, and -22 goes
                    // back to the buy list at step 8.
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
                                setPhase(8);
                                break;
                            case -21:
                                confirm = 1;
                                break;
                            default:
                                break;
                        }
                        if (confirm != 0) {
                            setPhase(10);
                            return;
                        }
                        break;
                    }
                    // Apart from step 9, only list screens take keys here: state 9, state 31 at
                    // step 0, and shop steps 6 and 8.
                    if (currentState != 9 && (currentState != 31 || dialogStep != 0)
                            && (currentState != 44 || dialogStep != 8 && dialogStep != 6)) {
                        break;
                    }
                    int confirm = 0;
                    // UP and DOWN move the list cursor, scroll so it stays inside the visibleRows
                    // window that drawItemList last computed, and reload the ticker text.
                    switch (logicalK) {
                        case Canvas.UP:
                            if (listCursor > 0) {
                                listCursor--;
                                if (listCursor < scrollOffset) {
                                    scrollOffset = listCursor;
                                }
                                loadMessage();
                            }
                            break;
                        case Canvas.DOWN:
                            if (listCursor < listItemCount - 1) {
                                listCursor++;
                                if (listCursor > scrollOffset + visibleRows - 1) {
                                    scrollOffset = listCursor - visibleRows + 1;
                                }
                                loadMessage();
                            }
                            break;
                        case Canvas.FIRE:
                            confirm = 1;
                            break;
                        default:
                            break;
                    }
                    // -22 closes the item list and returns to the turn in state 31, goes back to
                    // the shop menu in state 44, and moves state 9 to step 2, which update turns
                    // into the map.
                    switch (k) {
                        case -22:
                            if (currentState == 31) {
                                menuDialog = dropPanel(menuDialog);
                                setState(17);
                                break;
                            }
                            if (currentState == 44) {
                                setPhase(4);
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
                        // listItems maps a list row to an item index into itemStock and capacities.
                        // In state 31 an item with a zero count is ignored on confirm.
                        if (currentState == 31 && itemStock[listItems[listCursor]] > 0) {
                            dialogStep = 1;
                            return;
                        }
                        if (currentState == 44) {
                            switch (dialogStep) {
                                // Shop step 6 lists items for upgrading; confirming moves on to
                                // the upgrade question at step 7.
                                case 6:
                                    setPhase(7);
                                    break;
                                case 8:
                                    // maxQuantity is the room left below the item's capacity.
                                    maxQuantity = capacities[listItems[listCursor]] - itemStock[listItems[listCursor]];
                                    if (maxQuantity <= 0) {
                                        setString(6, getString(69 + listItems[listCursor]));
                                        menuDialog = dropPanel(menuDialog);
                                        showDialog(45);
                                        setPhase(4);
                                        break;
                                    }
                                    // limit the quantity to what the money allows
                                    if (maxQuantity * readNumber(135 + listItems[listCursor]) >= budget) {
                                        // Only amounts strictly below money are allowed, so the
                                        // limit uses money - 1. With a per-unit value of 30 from
                                        // readNumber(135 + item), money 100 and room for 5, 5 * 30
                                        // = 150 >= 100 gives (99) / 30 = 3. With money 90 it gives
                                        // 89 / 30 = 2, because spending exactly all of it is
                                        // excluded too.
                                        maxQuantity = (budget - 1) / readNumber(135 + listItems[listCursor]);
                                    }
                                    // A result of zero means not even one unit can be bought.
                                    // Dialog 92 is shown when one unit costs exactly the money,
                                    // and dialog 91 otherwise.
                                    if (maxQuantity == 0) {
                                        if (readNumber(135 + listItems[listCursor]) == budget) {
                                            showDialog(92);
                                        } else {
                                            showDialog(91);
                                        }
                                        setPhase(8);
                                        break;
                                    }
                                    direction = 0;
                                    // The chooser starts at one unit, and label 1 holds the
                                    // maximum for the chooser's text.
                                    betAmount = 1;
                                    setString(1, Integer.toString(maxQuantity));
                                    menuDialog = dropPanel(menuDialog);
                                    setPhase(9);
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
                    // -22 opens the turn bar, and -21 opens the in-game overlay menu, menu 2.
                    switch (k) {
                        case -22:
                            showTurnMenu();
                            break;
                        case -21:
                            openOverlayMenu(2);
                            buildMenu();
                            break;
                        default:
                            break;
                    }

                    // When seats[0].lockIndex >= 0 and optionBits bit 0x01 is set, cursor moves and
                    // FIRE are ignored. The -22 and -21 keys above are still handled because they
                    // come first.
                    if (seats[0].lockIndex >= 0 && (optionBits & 0x01) != 0) {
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
                            confirmDiscard();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            // Kong choice: LEFT and RIGHT move the seat's choice modulo choiceCount, wrapping
            // around. FIRE lays the kong and -22 drops it.
            case 21:
                switch (logicalK) {
                    case Canvas.LEFT:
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
                if (k == -22) {
                    confirmSeatChoice(false);
                    return;
                }
                break;

            // Run choice for a claimed chow, on editSeat: LEFT and RIGHT cycle the target, FIRE
            // takes the claim and -22 passes.
            case 22:
                switch (logicalK) {
                    case Canvas.LEFT:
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
                // animFrame from penaltyTable, so that table needs at least five entries. Steps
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
                            animFrame = penaltyTable[dialogStep];
                            return;
                        }
                        return;
                }

            // Any key on the score sheet jumps to the end of the current step's wait.
            case 25:
                if (dialogStep <= 4) {
                    animFrame = bonusTable[dialogStep];
                    return;
                }
                break;

            // Item 6: at step 0 the cursor and FIRE pick a tile of the hand, and at step 1
            // candidateTile cycles through values still in the wall.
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
                                candidateTile = seats[currentPlayer].tiles[cursorPath[0]];
                                needsRedraw = true;
                                dialogStep++;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (k == -22) {
                            confirmEdit(false);
                        }
                        // The search loops always end, because the original tile satisfies the
                        // condition within 34 steps. FIRE swaps in the candidate and -22 keeps the
                        // hand.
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
                // Keeps candidateTile at 34 or below.
                if (candidateTile >= 35) {
                    candidateTile = 34;
                    return;
                }
                break;

            // Choosing one of three sample hands: UP and DOWN wrap over optionIndex 0 to 2, and
            // FIRE moves to step 2, which update applies.
            case 34:
                if (dialogStep == 1) {
                    switch (logicalK) {
                        case Canvas.UP:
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
                    // -21 ends the marking, and markTiles changes the marked tiles at step 2.
                    if (k == -21) {
                        dialogStep = 2;
                        return;
                    }
                }
                break;

            // FIRE, -21 or -22 leaves the item summary and returns to the turn in state 17.
            case 48:
                if (logicalK != Canvas.FIRE && k != -21 && k != -22) {
                    break;
                }
                setState(17);
                return;

            case 100:
                // splashIndex must stay below splashDurations.length before it indexes the table.
                if (splashIndex < splashDurations.length) {
                    animFrame = splashDurations[splashIndex];
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the tile under the cursor for discard; the next update lays it in state 14.
     */
    private void confirmDiscard() {
        setState(14);
        seats[currentPlayer].selectedIndex = cursorPath[0];
    }

    /**
     * Opens overlay menu choice: 0 the title menu, once the slider has finished, with entry 1
     * hidden until bit 2 of difficulty is set; 1 the map menu; 2 the in-game menu.
     */
    private void handleExitChoice(int choice) {
        switch (choice) {
            case 0:
                if (animDone) {
                    openOverlayMenu(0);
                    if ((difficulty & 0x02) == 0) {
                        setMenuFlag(1, 0);
                    }
                    buildMenu();
                    return;
                }
                break;

            case 1:
                openOverlayMenu(1);
                buildMenu();
                break;

            case 2:
                openOverlayMenu(2);
                buildMenu();
                return;

            default:
                break;
        }
    }

    /**
     * Slot 0 switches to state 44. Slots 1..6 in mode 0, or 1..5 otherwise, open a two-item dialog
     * in menuDialog.
     */
    private void handleMainMenuSelect() {
        if (hoverSlot == 0) {
            setState(44);
        }

        if (hoverSlot >= 1 && hoverSlot <= (mode == 0 ? 6 : 5)) {
            // In mode 0 a slot is refused while phase is below readNumber(62 + slot - 1), and
            // string 80 is shown for 60.
            if (phase < readNumber(62 + hoverSlot - 1) && mode == 0) {
                showTextMessage(getString(80), 60);
                return;
            }
            int boss = hoverSlot - 1;
            String first;
            String second;
            // boss is hoverSlot - 1. Slot 1 (boss 0) always takes the second branch, as does any
            // boss whose visitedOpponents bit is set or for which isSmsSent is true.
            if ((visitedOpponents & 1 << boss) == 0 && !isSmsSent(boss) && boss != 0) {
                menuDialog = createPanel(menuDialog, 16, 0, backImage, bgPattern, 4, 37, 120, 74);
                menuDialog.setLayoutFlags(0, 4);
                setString(0, getString(20 + hoverSlot - 1));

                // The offer's text comes from the SMS-Intro descriptor property, and label 0 holds
                // the opponent's name for its placeholders. The answer reaches onAction 16, whose
                // first item enters state 98.
                String smsBody = ((MIDlet) midlet).getAppProperty("SMS-Intro");
                menuDialog.append(expandPlaceholders(smsBody));

                first = getString(182);
                second = getString(147);
            } else {
                // The answer reaches onAction 3, whose first item starts the match.
                menuDialog = createPanel(menuDialog, 3, 0, backImage, bgPattern, 4, 37, 120, 74);
                menuDialog.setLayoutFlags(0, 4);
                setString(0, getString(20 + hoverSlot - 1));
                menuDialog.append(getString(120));
                first = getString(112);
                second = getString(111);
            }
            menuDialog.addItem(first, first);
            menuDialog.addItem(second, second);
            menuDialog.setLayoutFlags(1, 0);
            menuDialog.setActive(true);
        }
    }

    /**
     * An exception while drawing is swallowed, so the frame loop keeps running and the next frame
     * paints again.
     */
    public final void paint(Graphics g) {
        try {
            paintScreen(g);
            return;
        } catch (Exception ex) {
            return;
        }
    }

	public static final int[] frameColors = { 4210752, 15769600, 15728640, 16777215 };
	public int markBoxHeight;
	public int actionArg;
	private int choice;
	public int cursor4 = 0;
	public int[] turnOrder;
	private boolean titleAfterSave = false;
	private int animPhase = 0;
	public Image logo = null;
	public int modeIndex;
	public byte slotCursor;
	/**
	 * Card carousel: directionState is 0 when idle, 2 while the pressed arrow shows and 1 while
	 * sliding. scrollDirection is -1 or 1, and moveTimer counts frames of the current phase.
	 */
	public byte directionState;
	public byte scrollDirection;
	public byte moveTimer;
	public int lastActor2;
	public int viewMode;
	public boolean needsPaintFlag = false;
	public int turnIndex;

	private void paintScreen(Graphics g) {
		boolean paintOverlays = true;
		boolean menuShown = false;
		boolean messageShown = false;
		boolean paintState = true;
		boolean inputBlocked = false;
		// An open dialog whose stateFlags has bit 4 set stops the state's own painting unless a
		// full redraw is pending, so the picture underneath stays as last drawn.
		if (menuDialog != null && menuDialog.active) {
			menuShown = true;
			if ((menuDialog.stateFlags & 4) != 0)
				if (!needsRedraw)
					paintState = false;
		}
		if (messageBox != null && messageBox.active) {
			messageShown = true;
			if ((messageBox.stateFlags & 4) != 0)
				if (!needsRedraw)
					paintState = false;
		}
		if (busy)
			if ((actionPanel.stateFlags & 4) != 0)
				if (!needsRedraw)
					paintState = false;
		// While a bar is open, the state and the overlays are painted only on a full redraw or
		// once after needsPaintFlag was set.
		if (blockInput != 0) {
			inputBlocked = true;
			paintOverlays = needsRedraw | needsPaintFlag;
			needsPaintFlag = false;
		}
		g.setClip(0, 0, 128, 149);
		if (paintState && paintOverlays) {
			int n;
			switch (currentState) {
			case 1:
				drawMap(g, 0, 0);
				drawSlider(g);
				paintFlash(g);
				break;
			case 2:
				drawOptions(g);
				break;
			case 4:
			case 40:
				switch (dialogStep) {
				case 0:
					g.setColor(0);
					g.fillRect(0, 0, 128, 149);
					break;
				case 1:
					paintScroll(g);
					break;
				}
				break;
			case 5:
			case 7:
				drawBackdrop(g, true);
				if (dialogStep >= 1) {
					switch (directionState) {
					case 0:
						drawPlayerPanel(g, mode, slotCursor, 9, 14,
								true);
						drawArrows(g, 0);
						break;
					case 1:
						moveTimer++;
						// The slide moves 16 pixels per frame and crosses 128 pixels in 8 frames.
						// The current card leaves against scrollDirection while the next card
						// comes in from the other side.
						n = moveTimer * 16;
						// Adding 3 keeps the sum non-negative before the modulo. For example, row
						// 0 with scrollDirection -1 gives (0 - 1 + 3) % 3 = 2.
						int i = (slotCursor + scrollDirection + 3) % 3;
						if (n > 128)
							n = 128;
						drawPlayerPanel(g, mode, slotCursor, 9 - n
								* scrollDirection, 14, true);
						drawPlayerPanel(g, mode, i, 9 + (128 - n)
								* scrollDirection, 14, true);
						if (n == 128) {
							directionState = 0;
							slotCursor = (byte) i;
						}
						break;
					case 2:
						moveTimer++;
						drawPlayerPanel(g, mode, slotCursor, 9, 14,
								true);
						// The arrow in direction scrollDirection is shown for the first two frames, and
						// the slide starts after frame 4 with its timer reset.
						if (moveTimer > 4) {
							moveTimer = 0;
							directionState = 1;
						} else if (moveTimer <= 2)
							drawArrows(g, scrollDirection);
						else
							drawArrows(g, 0);
						break;
					}
				}
				break;
			case 6:
			case 10:
			case 28:
			case 43:
				drawMap(g, 0, 0);
				if (currentState == 6)
					paintFlash(g);
				break;
			case 9:
			case 31:
				// State 9 paints nothing at step 0, the frame in which update fills the list.
				if (currentState == 9 && dialogStep == 0)
					break;
				drawBackdrop(g, true);
				drawResult(g);
				break;
			case 11:
			case 12:
				drawBackdrop(g, true);
				drawBoard(g);
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 32:
			case 35:
			case 36:
			case 46:
			case 47:
				paintDialog(g);
				break;
			// Score sheet: each seat's portrait, with face 1 for the winner and 2 for the other,
			// and its points with a chip. At step 2, each seat's change is shown beneath.
			case 25:
				g.setColor(colorPalette[0]);
				g.fillRect(4, 14, 120, 121);
				if (backImage != null)
					drawBorderedFrame(g, backImage, 4, 14, 120,
							121, bgPattern);
				else {
					g.setColor(colorPalette[1]);
					g.drawRect(4, 14, 120, 121);
					g.setColor(colorPalette[2]);
					g.drawRect(6, 16, 116, 117);
				}
				g.setColor(colorPalette[22]);
				g.setFont(font);
				for (int i = 0; i < 2; i++) {
					int rowY = 44 + i * 60;
					int portraitHeight = tileSheet.getHeight()
							/ 8;
					int ix = 7;
					if (backImage == null)
						ix += 3;
					drawTile(g, seats[i].characterId, lastActor == i ? 1
							: 2, ix, rowY - portraitHeight / 2,
							colorPalette[15], colorPalette[16]);
					String pointsText = Integer.toString(seats[i].points);
					ix = 4 + tileSheet.getWidth() / 3 + 4;
					ix += (116 - tileSheet.getWidth() / 3) / 2;
					g.setClip(0, 0, 128, 149);
					g.setColor(colorPalette[22]);
					int lineHeight = chipImage.getHeight();
					if (lineHeight < fontHeight)
						lineHeight = fontHeight;
					int numberRight = ix - chipImage.getWidth();
					numberRight -= 1;
					numberRight += (116 - tileSheet.getWidth() / 3) / 2 * 3 / 4;
					g.drawString(pointsText, numberRight - font.stringWidth(pointsText), rowY
							- fontHeight / 2, 4 | 16);
					// animPhase % 1 is always 0, so the chip is drawn in frame 0.
					int chipFrame = animPhase % 1;
					drawCursor(g, chipFrame, numberRight + chipImage.getWidth()
							/ 2, rowY - 1);
					if (dialogStep == 2) {
						if (seats[i].change != 0) {
							String changeText = seats[i].change > 0 ? "+" : "";
							changeText = changeText + Integer.toString(seats[i].change);
							int changeY = rowY + lineHeight;
							g.setClip(0, 0, 128, 149);
							g.drawString(changeText, numberRight - font.stringWidth(changeText),
									changeY - fontHeight / 2, 4 | 16);
							drawCursor(g, chipFrame, numberRight + chipImage.getWidth()
									/ 2, changeY - 1);
						}
					}
				}
				break;
			case 26:
			case 29:
				drawBackdrop(g, true);
				break;
			case 33: {
				drawBackdrop(g, true);
				// Item 6 box: string 167 while choosing a hand tile, then string 168 with the
				// candidate tile beside it.
				lastActor2 = currentPlayer;
				viewMode = 1;
				drawBoard(g);
				drawHandBack(g);
				drawPlayers(g);
				int tileW = digitImages[1].getWidth() / 9;
				int height = digitImages[1].getHeight() / 4;
				String text = getString(dialogStep == 0 ? 167 : 168);
				int width = font.stringWidth(text);
				// The box is the text width plus 6, and at step 1 also the tile width plus a
				// 2-pixel gap.
				n = width + 2 + 4;
				if (dialogStep == 1)
					n += 2 + tileW;
				int boxX = (128 - n) / 2;
				g.setClip(boxX, 76, n, 28);
				drawBackdrop(g, false);
				g.setColor(colorPalette[19]);
				g.drawRect(boxX, 76, n - 1, 27);
				g.setColor(colorPalette[20]);
				g.setFont(font);
				boxX += 3;
				g.drawString(text, boxX, 76 + (28 - fontHeight)
						/ 2, 4 | 16);
				if (dialogStep == 1)
					drawTileFace(g, boxX + (width + 2),
							76 + (28 - height) / 2, candidateTile, 2, 1);
				break;
			}
			// The three sample hands are drawn as two rows of seven tiles each, 32 pixels apart
			// per hand, and the hand at optionIndex is boxed.
			case 34:
				switch (dialogStep) {
				case 1:
					int tileW = digitImages[1].getWidth() / 9;
					int tileH = digitImages[1].getHeight() / 4;
					drawBackdrop(g, true);
					n = 10;
					for (int candidate = 0; candidate < 3; candidate++) {
						// tileW * 14 / 2 is the width of seven tiles, so each row is centred.
						int x = (128 - tileW
								* 14 / 2) / 2;
						if (candidate == optionIndex) {
							g.setClip(0, 0, 128, 149);
							g.setColor(colorPalette[21]);
							g.drawRect(0, n - 1, 127, tileH
									+ GameListener.rowGaps[1] + 1);
						}
						for (int t = 0; t < 14; t++) {
							if (t == 7) {
								n += GameListener.rowGaps[1];
								x = (128 - tileW
										* 14 / 2) / 2;
							}
							drawTileFace(g, x, n,
									candidateTiles[candidate][t], 2, 1);
							x = x + tileW;
						}
						n += 32;
					}
					break;
				}
				break;
			// Claim animation: the table is painted at frame 0 when seat 0 is on move, then the
			// claimer's tip follows animFrame / 2.
			case 37:
				if (animFrame == 0 && currentPlayer == 0) {
					drawBackdrop(g, true);
					drawBoard(g);
					drawHandBack(g);
					drawPlayers(g);
				}
				drawButton(g, choice, animFrame / 2);
				break;
			case 38:
				drawButton(g, choice,
						0 - animFrame / 2);
				break;
			// Shop list steps paint nothing at frame 0, because updateShop fills the list in that
			// frame and the paint runs before the update.
			case 44:
				if (animFrame == 0)
					if (dialogStep == 8 || dialogStep == 6)
						break;
				drawGameScreen(g);
				break;
			// Item 0: the number of marks left is shown in a box over the table.
			case 45:
				if (dialogStep >= 1 && dialogStep <= 4) {
					paintDialog(g);
					g.setColor(colorPalette[0]);
					g.setClip(0, 0, 128, 149);
					g.fillRect(markBoxX, 60, markBoxWidth,
							markBoxHeight);
					if (backImage != null)
						drawBorderedFrame(g, panelImage, markBoxX, 60,
								markBoxWidth, markBoxHeight, bgPattern);
					else {
						g.setColor(colorPalette[1]);
						g.drawRect(markBoxX, 60, markBoxWidth, markBoxHeight);
						g.setColor(colorPalette[2]);
						g.drawRect(markBoxX + 2, 62, markBoxWidth - 4,
								markBoxHeight - 4);
					}
					g.setClip(0, 0, 128, 149);
					setString(1, Integer.toString(markCount));
					String s = getString(114);
					drawText(g, s, markBoxX + (markBoxWidth - font.stringWidth(s))
							/ 2, 65, 16777216);
					String s1 = getString(113);
					drawText(g, s1, markBoxX + (markBoxWidth - font.stringWidth(s1))
							/ 2, 70 + fontHeight, 16777216);
				}
				break;
			case 48:
				drawSeats(g);
				break;
			case 99:
				drawBackdrop(g, true);
				drawBoard(g);
				drawHandBack(g);
				drawPlayers(g);
				break;
			// Splash: a white screen, with the logo centred when one is loaded.
			case 100:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 149);
				if (logo != null) {
					n = (128 - logo.getWidth()) / 2;
					int logoY = (149 - logo.getHeight()) / 2;
					g.drawImage(logo, n, logoY, 4 | 16);
				}
				break;
			}
		}
		// The bar paints over the state, and the script dialog paints over both.
		if (inputBlocked)
			drawMenuBar(g);
		if (busy)
			if (paintOverlays)
				drawDialog(g);
		// Overlays paint in a fixed order: action panel, menuDialog, messageBox, then the overlay menu.
		// When menuDialog or messageBox reports true from paint, the overlay menu is skipped; messageBox
		// still paints over menuDialog.
		if (paintOverlays) {
			if (menuShown)
				if (menuDialog.paint(g))
					paintOverlays = false;
			if (messageShown)
				if (messageBox.paint(g))
					paintOverlays = false;
		}
		if (hasOverlay)
			if (paintOverlays)
				drawOverlayMenu(g);
	}

	// Handles the pending claims of the other seats, then hands the turn on.
	private boolean advanceTurn() {
		while (turnIndex < 2) {
			// An undecided seat (claim < 0) with a pending event opens the claim bar and stops
			// here. State 15 calls this again once the bar has closed and set the claim; without
			// an event the seat passes with claim 0.
			if (seats[turnOrder[turnIndex]].claim < 0) {
				if (seats[turnOrder[turnIndex]].pendingEvent != 0) {
					showClaimMenu(seats[turnOrder[turnIndex]].pendingEvent);
					return false;
				}
				seats[turnOrder[turnIndex]].claim = 0;
			}
			turnIndex++;
		}
		// With two seats only turnOrder[1] can claim the discard.
		turnIndex = 1;
		if (seats[turnOrder[turnIndex]].claim > 0) {
			claimer = turnOrder[turnIndex];
			setState(20);
			return true;
		}
		// With no claim, the other seat draws next in state 16.
		currentPlayer = flipTurn(currentPlayer);
		setState(16);
		return true;
	}

	/**
	 * Sets up the claim round after a discard. turnOrder lists the discarder and then the other
	 * seat, which receives the discarded tile and, when automatic, decides its claim at once.
	 */
	private void prepareTurnOrder() {
		turnOrder[0] = currentPlayer;
		for (int i = 1; i < 2; i++) {
			turnOrder[i] = flipTurn(turnOrder[i - 1]);
			// Every seat after the current player starts undecided (-1), which advanceTurn relies
			// on. discardHistory is indexed with stage - 1, so stage must be at least 1.
			seats[turnOrder[i]].claim = -1;
			// stage was set by discard to discardIndex, so stage - 1 is the tile just laid.
			seats[turnOrder[i]].setLevel(discardHistory[stage - 1]);
			if (i >= 2)
				seats[turnOrder[i]].pendingEvent &= ~1;
		}
		turnIndex = 1;
		for (int i = 1; i < 2; i++) {
			if (seats[turnOrder[i]].automatic)
				seats[turnOrder[i]].autoPlay();
		}
	}

	/**
	 * Receives a menuDialog's answer by slot: actionArg is the chosen item's index and actionValue
	 * the number of items. Where 28672 appears, it is handled like item 1.
	 */
	public final void onAction(TextPanel action) {
		actionSlot = action.slot;
		actionArg = action.selectedItem;
		actionValue = action.itemCount;
		switch (actionSlot) {
		case 1:
			// The title menu's answers are counted from the end, because the continue item is
			// present only when the quick save holds mode 0. The last item loads a card (state 5),
			// the second to last starts a new career (state 3), and the third to last resumes the
			// quick save.
			if (actionArg == actionValue - 1) {
				startRound(0);
				setState(5);
			} else if (actionArg == actionValue - 2) {
				startRound(0);
				setState(3);
			} else if (actionArg == actionValue - 3) {
				resumeGame();
			}
			break;
		case 2:
			switch (actionArg) {
			case 28672:
			case 1:
				setPhase(1);
			}
			break;
		case 3:
			// In mode 1, entry 10 of the number table is the percent chance that opponent 5 steps
			// in instead, and dialog slot 6 then asks which one to fight.
			if (actionArg == 0) {
				int target = hoverSlot - 1;
				opponentIndex = target;
				if (mode == 1
						&& randomInt(100) < readNumber(10))
					target = 5;
				if (target == opponentIndex)
					selectSlot(target);
				else {
					menuDialog = createPanel(menuDialog, 6, 0,
							backImage, bgPattern, 4, 14, 120, 120);
					menuDialog.setLayoutFlags(0, 12);
					setString(0, getString(20 + opponentIndex));
					menuDialog.append(getString(129));
					String s = getString(20 + opponentIndex);
					menuDialog.addItem(s, s);
					String s1 = getString(25);
					menuDialog.addItem(s1, s1);
					menuDialog.setLayoutFlags(1, 0);
					menuDialog.setActive(true);
				}
			}
			break;
		case 4:
			if (actionArg == 0)
				useSelectedItem();
			break;
		case 5:
			// Item 0 leaves the table for the map in state 6, returning seat 0's points to the
			// budget. Any other item just redraws the table.
			if (actionArg == 0) {
				if (seats[0].points > seats[0].limit)
					seats[0].points = seats[0].limit;
				budget = baseValue + seats[0].points;
				setState(6);

			} else
				needsRedraw = true;
			break;
		case 6:
			// The first item fights the chosen opponent, and the second fights opponent 5.
			selectSlot(actionArg == 0 ? opponentIndex : 5);
			break;
		case 7:
			switch (actionArg) {
			case 0:
				// Item 0 stops the frame loop, which then ends the MIDlet.
				pauseGame();
			}
			break;
		case 8:
			// Quitting from the table writes the quick save and stops. If writing fails, state 41
			// asks whether to quit anyway and returns to the table otherwise.
			if (actionArg == 0)
				if (!saveQuickSave()) {
					saveState();
					setState(41);
					needsRedraw = true;
				} else
					pauseGame();
			else
				needsRedraw = true;
			break;
		case 9:
			switch (actionArg) {
			case 1:
				// Mode 1's menu: item 1 starts afresh at the card screen, and item 0 resumes the
				// quick save in mode 1.
				startRound(modeIndex);
				setState(5);
				break;
			case 0:
				mode = modeIndex;
				resumeGame();
			}
			break;
		case 10:
			switch (actionArg) {
			case 0:
				// Accepting moves updateScroll to step 1, where the text rolls. Declining leaves
				// step 0, whose next update finds the panel closed and skips the text.
				dialogStep = 1;
			}
			break;
		case 11:
			switch (actionArg) {
			case 1:
				// Item 1 returns to the title, and item 0 opens the save screen and then the title
				// (titleAfterSave).
				setState(1);
				break;
			case 0:
				titleAfterSave = true;
				setState(7);
			}
			break;
		case 12:
			switch (actionArg) {
			// The shop menu's items: 0 buy (step 8), 1 upgrade (step 6), 2 promotion (step 5), 3
			// dialog 93, and 4 leave through dialog 89 (step 12, the map).
			case 4:
			case 28672:
				showDialog(89);
				setPhase(12);
				break;
			case 3:
				showDialog(93);
				setPhase(4);
				break;
			case 2:
				setPhase(5);
				break;
			case 1:
				setPhase(6);
				break;
			case 0:
				setPhase(8);
				break;
			}
			break;
		case 13:
			switch (actionArg) {
			case 28672:
			case 1:
				setPhase(4);
				break;
			case 0:
				// The price paid, readNumber(41 + new phase), is the same entry that step 5 quoted
				// as 42 + old phase.
				phase++;
				budget -= readNumber(41 + phase);
				setString(2, getString(36 + phase));
				showTextMessage(getString(141), 60);
				setPhase(11);
				break;
			}
			break;
		case 14:
			switch (actionArg) {
			case 28672:
			case 1:
				setPhase(9);
				break;
			case 0:
				// The chosen quantity joins the stock, and its price of quantity times
				// readNumber(135 + item) is paid.
				itemStock[listItems[listCursor]] += betAmount;
				budget -= betAmount
						* readNumber(135 + listItems[listCursor]);
				setPhase(4);
				break;
			}
			break;
		case 15:
			switch (actionArg) {
			case 28672:
			case 1:
				setPhase(6);
				break;
			case 0:
				// The price is read at the current upgrade count, before the increment. For
				// example, item 0 at count 0 costs readNumber(89).
				budget -= readNumber(costs[listItems[listCursor]]
						+ itemLevels[listItems[listCursor]]);
				itemLevels[listItems[listCursor]]++;
				// Label 2 then says either that the item is at its top level (string 177) or names
				// the next level.
				if (itemLevels[listItems[listCursor]] + 1 >= readNumber(104 + listItems[listCursor]))
					setString(2, getString(177));
				else
					setString(2, getString(178)
							+ Integer.toString(itemLevels[listItems[listCursor]] + 1));
				showTextMessage(getString(176), 45);
				setPhase(4);
				break;
			}
			break;
		case 16:
			switch (actionArg) {
			case 0:
				// Saves the return point, then sends the SMS in state 98.
				saveState();
				setState(98);
				break;
			}
		}
	}

	/**
	 * Clears an item's effect. Items 3 and 5 act on the other seat's flags and items 4 and 8 on
	 * the user's, and each clears the user's flagStates entry; other codes change nothing.
	 */
	private void clearEffect(int seat, int code) {
		if (code >= 9)
			return;
		switch (code) {
		case 3:
			seats[1 - seat].flags &= ~1;
			seats[seat].flagStates[3] = 0;
			break;
		case 5:
			seats[1 - seat].flags &= ~2;
			seats[seat].flagStates[5] = 0;
			break;
		case 8:
			seats[seat].flags &= ~4;
			seats[seat].flagStates[8] = 0;
			break;
		case 4:
			seats[seat].flags &= ~8;
			seats[seat].flagStates[4] = 0;
		}
	}

	/**
	 * Uses item code for seat. The player's stock drops by one unless it is 127, flag bits are
	 * set, and the next state is the seat's turn (17 or 18) or the item's own screen: 45 for item
	 * 0, 33 or 35 for item 6, and 34 or 36 for item 7.
	 */
	private void applyEffect(int seat, int code) {
		if (code >= 9)
			return;
		if (seat == 0 && itemStock[code] != 127)
			itemStock[code]--;
		int nextState = seat == 0 ? 17 : 18;
		switch (code) {
		case 0:
			if (seat == 0) {
				seats[seat].flags |= 0x10;
				seats[seat].flagStates[0] = 1;
				nextState = 45;
			}
			break;
		case 1:
			seats[seat].flags |= 0x20;
			seats[seat].flagStates[1] = 1;
			break;
		case 2:
			seats[seat].flags |= 0x40;
			seats[seat].flagStates[2] = 1;
			break;
		case 3:
			seats[1 - seat].flags |= 1;
			seats[seat].flagStates[3] = 1;
			break;
		case 4:
			// Item 4 on a seat carrying bit 2 only removes that bit and the other seat's record of
			// item 5. Item 5 likewise first cancels the other seat's item 4 before it can set bit
			// 2.
			if ((seats[seat].flags & 2) != 0) {
				seats[seat].flags &= ~2;
				seats[1 - seat].flagStates[5] = 0;
				break;
			}
			seats[seat].flags |= 8;
			seats[seat].flagStates[4] = 1;
			break;
		case 5:
			if ((seats[1 - seat].flags & 8) != 0) {
				seats[1 - seat].flags &= ~8;
				seats[1 - seat].flagStates[4] = 0;
				break;
			}
			seats[1 - seat].flags |= 2;
			seats[seat].flagStates[5] = 1;
			break;
		case 6:
			nextState = seat == 0 ? 33 : 35;
			candidateTile = 1;
			break;
		case 7:
			nextState = seat == 0 ? 34 : 36;
			break;
		case 8:
			if ((seats[seat].flags & 2) != 0) {
				seats[seat].flags &= ~2;
				seats[1 - seat].flagStates[5] = 0;
			}
			seats[seat].flags |= 4;
			seats[seat].flagStates[8] = 1;
			break;
		}
		seats[seat].effectCount++;
		// The effect value uses the player's upgrade level, or readNumber(104 + code - 1) for the
		// computer.
		short level = seat == 0 ? (short) itemLevels[code] : readNumber(104 + code - 1);
		seats[seat].effectValues[code] = readNumber(effectOffsets[code] + level);
		setState(nextState);
	}

	/**
	 * True after two wins in a row against opponent 5.
	 */
	private boolean hasMaxStreak() {
		if (maxStreak >= 2)
			return true;
		return false;
	}

	/**
	 * Plays track index once.
	 */
	public final int playTrack(int index, int arg) {
		return playTrack(index, arg, 1);
	}

	// Asks the music player only when the matching bit is set in optionBits.
	private int playTrack(int index, int arg, int count) {
		int result = -1;
		boolean enabled = false;
		try {
			// An index outside MidiPlayer.volumeSteps throws, which leaves the track disabled. A disabled
			// track returns -1 without asking the music player.
			enabled = (optionBits & MidiPlayer.volumeSteps[index]) != 0;
		} catch (Exception e) {}
		// result stays -1 unless the track's bit is enabled and the player was asked.
		if (enabled)
			result = music.play(index, arg, count);
		return result;
	}
















	public HelpForm dialog = null;


	public short statusCode;










	public int action;
	public int savedStep;
	public int savedPhase;







	public boolean inMenu = false;




	public int handCount;






	public int bet = 0;



	/**
	 * Set while the canvas is not shown; the loop then skips both painting and updating.
	 */
	public boolean hidden = false;


	public Image mapImage = null;
	public Image screenBuffer = null;

	public boolean exitPending;





	public int menuFocus = 0;
	private int frameCount = 0;


	/** Game loop: repaints and updates about every 50 ms until stopped. */
	public final void run() {
		Thread current = Thread.currentThread();
		// The loop ends when thread is replaced or a stop is requested. Only a stop request
		// destroys the MIDlet.
		while (current == thread && !stopRequested) {
			try {
				long start = System.currentTimeMillis();
				// Painting and updating run under the canvas lock, which startThread also takes.
				synchronized (this) {
					if (!hidden) {
						try {
							repaint();
							serviceRepaints();
						} catch (Exception e) {
						}
					}
					if (!hidden) {
						update();
					}
				}
				System.gc();
				long elapsed;
				// The frame waits out the rest of 50 ms, but never less than 5 ms: a 20 ms frame
				// sleeps 30 ms and a 47 ms frame sleeps 5 ms.
				if ((elapsed = System.currentTimeMillis() - start) < 50L) {
					int delay;
					if ((delay = 50 - (int) elapsed) < 5) {
						delay = 5;
					}
					Thread.sleep(delay);
				}
			} catch (Exception e) {
				// An exception during a frame pauses the loop for a second before the next frame.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e2) {
				}
			}
			frameCount++;
		}
		if (stopRequested) {
			thread = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Changes the sub-step without leaving the state and restarts animFrame.
	 */
	private void setPhase(int phase) {
		this.animFrame = 0;
		this.dialogStep = phase;
	}

	/**
	 * Map caption for the place under the pointer, string 13 + hoverSlot, shown for 60 frames.
	 */
	private void resetTitle() {
		hoverText = getString(13 + hoverSlot);
		messageTimer = 60;
	}

	/**
	 * Holds one return point. openOverlayMenu and state 38 also write action, so restoreState
	 * returns to whichever was written last.
	 */
	private void saveState() {
		action = currentState;
		savedStep = dialogStep;
		savedPhase = animFrame;
	}

	private void restoreState() {
		currentState = action;
		dialogStep = savedStep;
		animFrame = savedPhase;
	}

	/** Releases what the current state held and prepares the new state. */
	private void setState(int newState) {
		// Entering the current state again does nothing, so dialogStep and animFrame keep their
		// values.
		if (this.currentState == newState) {
			return;
		}
		switch (this.currentState) {
			default:
				break;
			case 5:
			case 7:
				this.screenBuffer = null;
				break;
			case 2:
			case 9:
				if (newState == 1 || newState == 6) {
					this.screenBuffer = null;
				}
				break;
			case 24:
				menuDialog = dropPanel(menuDialog);
				break;
			case 100:
				this.logo = null;
				break;
			case 44:
				this.backgroundImage = null;
				break;
		}
		try {
			switch (newState) {
				default:
					break;
				case 1:
					this.dialog = null;
					resetAnimation();
					// Leaving state 29 for the title stops the music.
					if (this.currentState == 29) {
						this.music.stopPlayer(false);
					}
					mapImage = null;
					this.screenBuffer = null;
					break;
				case 5:
				case 7:
					saveState();
					resetCounters();
					// The card screens, the options, the list, the table and state 10 draw /t as
					// their backdrop through screenBuffer.
					if (this.screenBuffer == null) {
						this.screenBuffer = loadImage("/t");
					}
					break;
				case 2:
				case 9:
					if (this.currentState == 1 || this.currentState == 6) {
						if (this.screenBuffer == null) {
							this.screenBuffer = loadImage("/t");
						}

					}
					break;
				case 6:
					this.screenBuffer = null;
					titleAfterSave = false;
					resetTitle();
					break;
				case 10:
					if (this.screenBuffer == null) {
						this.screenBuffer = loadImage("/t");
					}
					this.music.stopPlayer(false);
					break;
				case 11:
					resetTable();
					if (this.screenBuffer == null) {
						this.screenBuffer = loadImage("/t");
					}
					break;
				case 25:
					this.animPhase = 0;
					break;
				case 23:
					// The win jingle is track 2 when seat 0 won and track 3 otherwise.
					playTrack((this.lastActor == 0 ? 2 : 3), 0);
					break;
				case 28:
					playTrack(1, 3, -1);
					break;
				case 44:
					this.mapImage = null;
					this.backgroundImage = loadImage("/sh");
					break;
				case 38:
					this.action = this.currentState;
					break;
				case 37:
					playTrack(4, 0);
					break;
				case 99:
					playTrack(4, 0);
					break;
			}
		} catch (Exception e) {
		}
		// Errors while preparing the new state are swallowed, and the state still changes.
		this.currentState = newState;
		this.dialogStep = 0;
		this.animFrame = 0;
	}



	private void commitOptions() {
		// The options screen shows and edits pendingVolumeLevel and optionFlags, so the stored values
		// are copied into them first.
		saveState();
		pendingVolumeLevel = volumeLevel;
		optionFlags = optionBits;
		setState(2);
	}

	/**
	 * Rows: row 0 shows bit 1 with strings 182 or 147, row 1 the pending level after string 155,
	 * and rows 2 and 3 bits 2 and 4 with strings 151 or 150. The row at menuCursor uses colour 26,
	 * and strings 116 and 105 label the bottom corners.
	 */
	private void drawOptions(Graphics g) {
		drawBackdrop(g, true);
		g.setColor(colorPalette[26]);
		String title;
		int titleWidth = textWidth(title = getString(90));
		g.setFont(font);
		g.drawString(title, (128 - titleWidth) / 2, 0, 20);
		String leftLabel = getString(116);
		String rightLabel = getString(105);
		g.drawString(leftLabel, 0, 149 - fontHeight, 20);
		g.drawString(rightLabel, 127, 149 - fontHeight, 24);

		g.setColor(menuCursor == 0 ? colorPalette[26] : colorPalette[27]);
		String soundLabel = getString(152);
		String soundText;
		int x0 = (128 - textWidth(soundText = soundLabel
				+ ((optionFlags & 1) != 0 ? getString(182) : getString(147)))) / 2;
		g.drawString(soundText, x0, optionRowY[0], 20);

		g.setColor(menuCursor == 1 ? colorPalette[26] : colorPalette[27]);
		String levelText;
		int x1 = (128 - textWidth(levelText = getString(155) + pendingVolumeLevel)) / 2;
		g.drawString(levelText, x1, optionRowY[1], 20);

		g.setColor(menuCursor == 2 ? colorPalette[26] : colorPalette[27]);
		String secondText;
		int x2 = (128 - textWidth(secondText = getString(153)
				+ ((optionFlags & 2) != 0 ? getString(151) : getString(150)))) / 2;
		g.drawString(secondText, x2, optionRowY[2], 20);

		g.setColor(menuCursor == 3 ? colorPalette[26] : colorPalette[27]);
		String thirdText;
		int x3 = (128 - textWidth(thirdText = getString(154)
				+ ((optionFlags & 4) != 0 ? getString(151) : getString(150)))) / 2;
		g.drawString(thirdText, x3, optionRowY[3], 20);
	}

	/**
	 * Puts a HelpForm on the display in place of the canvas and sets inMenu.
	 */
	private void showPanel(boolean enabled) {
		dialog = new HelpForm(this, enabled);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		Display.getDisplay(midlet).setCurrent(dialog);
		inMenu = true;
	}


	/**
	 * Big-endian: 0x01020304 is written as the bytes 1, 2, 3, 4.
	 */
	private static void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >> 16 & 255);
		buffer[offset + 2] = (byte) (value >> 8 & 255);
		buffer[offset + 3] = (byte) (value & 255);
	}

	/**
	 * The posRef overloads advance posRef[0] past what they wrote, so a record is written or read
	 * as a sequence of calls.
	 */
	private static void writeInt(int value, byte[] buffer, int[] posRef) {
		writeInt(value, buffer, posRef[0]);
		posRef[0] += 4;
	}

	private static void writeShort(short value, byte[] buffer, int offset) {
		buffer[offset] = (byte) (value >> 8 & 255);
		buffer[offset + 1] = (byte) (value & 255);
	}

	private static void writeShort(short value, byte[] buffer, int[] posRef) {
		writeShort(value, buffer, posRef[0]);
		posRef[0] += 2;
	}

	private static void writeByte(byte value, byte[] buffer, int[] posRef) {
		buffer[posRef[0]++] = value;
	}

	/**
	 * Reads back what writeInt wrote, most significant byte first.
	 */
	private static int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
	}

	private static int readInt(byte[] buffer, int[] posRef) {
		int value = readInt(buffer, posRef[0]);
		posRef[0] += 4;
		return value;
	}

	private static short readShort(byte[] buffer, int offset) {
		return (short) ((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
	}

	private static short readShort(byte[] buffer, int[] posRef) {
		short value = readShort(buffer, posRef[0]);
		posRef[0] += 2;
		return value;
	}

	private static byte readByte(byte[] buffer, int[] posRef) {
		return buffer[posRef[0]++];
	}

	/** Reads a big-endian length followed by that many little-endian UTF-16 chars. */
	private static String readString(byte[] buffer, int offset) {

		String result = "";
		short len;
		if ((len = readShort(buffer, offset)) > 0) {
			char[] chars = new char[len];
			for (int i = 0; i < len; i++) {
				chars[i] = (char) ((buffer[offset + 2 + i * 2] & 255) | (buffer[offset + 3 + i * 2] & 255) << 8);
			}
			result = String.valueOf(chars);
		}
		return result;
	}

	private static String readString(byte[] buffer, int[] posRef) {
		String result = readString(buffer, posRef[0]);

		// Advances past the length short and two bytes per character, (length + 1) * 2, so "abc"
		// takes 8 bytes.
		posRef[0] += (result.length() + 1) * 2;
		return result;
	}

	/**
	 * The mirror of readString: a big-endian length, then each character low byte first.
	 */
	private static void writeString(String value, byte[] buffer, int offset) {

		writeShort((short) value.length(), buffer, offset);
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		for (int i = 0; i < chars.length; i++) {
			buffer[offset + 2 + i * 2] = (byte) (chars[i] & 255);
			buffer[offset + 3 + i * 2] = (byte) (chars[i] >>> 8);
		}
	}

	private static void writeString(String value, byte[] buffer, int[] posRef) {
		writeString(value, buffer, posRef[0]);
		posRef[0] += (value.length() + 1) * 2;
	}

	/**
	 * Answer on the card carousel. Confirming moves to step 2, after an overwrite question when
	 * saving over a used card. Cancelling returns to the title, to the career's end (action 29) or
	 * to the map.
	 */
	private void handleSelect(boolean isSelect) {
		if (dialogStep == 1) {
			if (isSelect) {
				if (playerNames[slotCursor] != "" && currentState == 7) {
					menuDialog = createPanel(this.menuDialog, 2, 0, this.backImage, bgPattern, 4, 37, 120, 74);
					this.menuDialog.setLayoutFlags(0, 4);
					this.menuDialog.append(getString(123));
					String str = getString(182);
					this.menuDialog.addItem(str, str);
					String str1 = getString(147);
					this.menuDialog.addItem(str1, str1);
					this.menuDialog.setLayoutFlags(1, 0);
					this.menuDialog.setActive(true);
				}
				dialogStep++;
				return;
			}
			// Cancelling the save screen sets exitPending.
			if (currentState == 7) {
				exitPending = true;
			}
			if (currentState == 5) {
				setState(1);
				return;
			}
			if (action == 29) {
				restoreState();
				return;
			}
			setState(6);
			titleAfterSave = false;
		}
	}



	/**
	 * Stores difficulty, level and option bits as three shorts in record 1 of store "option". It
	 * returns false when the store cannot be opened or written.
	 */
	private boolean saveOptions() {
		byte[] buffer = new byte[50];
		int[] posRef = new int[1];
		posRef[0] = 0;
		writeShort(difficulty, buffer, posRef);
		writeShort(volumeLevel, buffer, posRef);
		writeShort(optionBits, buffer, posRef);
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore("option", true);
		} catch (Exception e) {
			ok = false;
		}
		if (ok) {
			try {
				// A store without record 1 makes setRecord throw, so the record is added instead.
				store.setRecord(1, buffer, 0, posRef[0]);
			} catch (Exception e) {
				try {
					store.addRecord(buffer, 0, posRef[0]);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ok;
	}

	/**
	 * Reads the same three shorts back. A missing store or record gives the defaults.
	 */
	private void loadOptions() {
		boolean ok = true;

		byte[] buffer = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("option", true);
			buffer = store.getRecord(1);
			int[] posRef = new int[1];
			posRef[0] = 0;
			difficulty = readShort(buffer, posRef);
			volumeLevel = readShort(buffer, posRef);
			optionBits = readShort(buffer, posRef);
		} catch (Exception e) {
			ok = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		if (!ok) {
			// defaults when no options were stored
			difficulty = 1;
			volumeLevel = 3;
			optionBits = 6;
		}

		// The level is applied in both cases, so music must already exist; initGame creates it
		// first.
		this.music.setVolume(volumeLevel, true);
	}

	/**
	 * Layout: mode, the writeHeader block, the win streak, handCount, baseValue, opponentIndex,
	 * then points, wins and games for each seat. With a name of n characters this is 94 + 2n
	 * bytes, so the 200-byte buffer holds names up to 53 characters.
	 */
	private boolean saveQuickSave() {
		byte[] buffer = new byte[200];
		int[] posRef = new int[1];
		posRef[0] = 0;
		writeInt(mode, buffer, posRef);
		writeHeader(buffer, posRef);
		writeShort(winStreak, buffer, posRef);
		writeInt(handCount, buffer, posRef);
		writeInt(baseValue, buffer, posRef);
		writeInt(opponentIndex, buffer, posRef);
		for (int i = 0; i < 2; i++) {
			writeInt(seats[i].points, buffer, posRef);
			writeInt(seats[i].wins, buffer, posRef);
			writeInt(seats[i].games, buffer, posRef);
		}
		boolean ok = true;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("quicksave", true);
		} catch (Exception e) {
			ok = false;
		}
		if (ok) {
			try {
				// An empty record 1 is added first when the store has none, so setRecord has a
				// record to replace.
				store.getRecordSize(1);
			} catch (Exception e) {
				try {
					store.addRecord(null, 0, 0);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}
		if (ok) {
			try {
				store.setRecord(1, buffer, 0, posRef[0]);
			} catch (Exception e) {
				ok = false;
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ok;
	}

	/**
	 * Returns the mode stored first in the quick save, or -1 when there is none.
	 */
	private static int peekQuickSave() {
		int result = -1;
		try {
			RecordStore store = null;
			byte[] buffer = null;
			boolean ok = true;
			try {
				String name = "quicksave";
				store = RecordStore.openRecordStore("quicksave", true);

				buffer = store.getRecord(1);
			} catch (Exception e) {
				ok = false;
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
			if (ok) {
				int[] posRef = new int[1];
				posRef[0] = 0;
				result = readInt(buffer, posRef);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Continues a quick-saved match: stakes and table are set up, the saved values are loaded over
	 * them, and play starts in state 11. Without a save, string 157 and the title follow. The save
	 * is deleted in both cases.
	 */
	private void resumeGame() {
		startDeal();
		resetTable();
		if (loadQuickSave()) {
			deleteQuickSave();
			showTitleScreen();
			setState(11);
			this.music.stopPlayer(false);
			return;
		}
		deleteQuickSave();
		showTextMessage(getString(157), 45);
		setState(1);
	}

	/**
	 * Reads the fields in the order saveQuickSave wrote them and returns false when the record
	 * cannot be read.
	 */
	private boolean loadQuickSave() {
		boolean ok = true;
		RecordStore store = null;
		byte[] buffer = null;
		try {
			store = RecordStore.openRecordStore("quicksave", true);

			buffer = store.getRecord(1);
		} catch (Exception e) {
			ok = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		if (ok) {
			int[] posRef = new int[1];
			posRef[0] = 0;
			mode = readInt(buffer, posRef);
			readHeader(buffer, posRef);
			winStreak = readShort(buffer, posRef);
			handCount = readInt(buffer, posRef);
			baseValue = readInt(buffer, posRef);
			opponentIndex = readInt(buffer, posRef);
			for (int i = 0; i < 2; i++) {
				seats[i].points = readInt(buffer, posRef);
				seats[i].wins = readInt(buffer, posRef);
				seats[i].games = readInt(buffer, posRef);
			}
		}
		return ok;
	}

	/**
	 * Removes the whole quick-save store.
	 */
	private static void deleteQuickSave() {
		try {
			RecordStore.deleteRecordStore("quicksave");
		} catch (Exception e) {
		}
	}

	/** Writes the version tag, name, current date and time and the game progress. */
	private void writeHeader(byte[] buffer, int[] posRef) {
		Date now = new Date();
		long time = now.getTime() + 0L;
		now.setTime(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// readHeader and readSlotData check for version 256 before reading anything further.
		int version = 256;
		writeInt(version, buffer, posRef);
		String name = getString(3);
		writeString(name, buffer, posRef);
		// Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
		// MINUTE and SECOND. MONTH counts from 0, hence the + 1.
		writeShort((short) cal.get(1), buffer, posRef);
		writeByte((byte) (cal.get(2) + 1), buffer, posRef);
		writeByte((byte) cal.get(5), buffer, posRef);
		writeByte((byte) cal.get(11), buffer, posRef);
		writeByte((byte) cal.get(12), buffer, posRef);
		writeByte((byte) cal.get(13), buffer, posRef);
		writeInt(this.budget, buffer, posRef);
		writeByte(this.phase, buffer, posRef);
		writeByte(this.colorScheme, buffer, posRef);
		for (int i = 0; i < 9; i++) {
			writeByte(itemStock[i], buffer, posRef);
			writeByte(capacities[i], buffer, posRef);
			writeByte(itemLevels[i], buffer, posRef);
		}
		writeShort(visitedOpponents, buffer, posRef);
		writeShort(hoverSlot, buffer, posRef);
		writeShort(maxStreak, buffer, posRef);
	}

	/**
	 * Writes the header as record index + 1 of the mode's store, adding empty records up to it
	 * first so setRecord has one to replace. Card 2 in a new store adds records 1, 2 and 3.
	 */
	private boolean saveSlot(int slot, int index) {
		byte[] buffer = new byte[200];
		int[] posRef = new int[1];
		posRef[0] = 0;
		writeHeader(buffer, posRef);
		boolean ok = true;
		RecordStore store = null;
		try {
			String docName = slotStoreNames[slot];
			store = RecordStore.openRecordStore(docName, true);
		} catch (Exception e) {
			ok = false;
		}
		for (int i = 1; i <= index + 1 && ok; i++) {
			try {
				store.getRecordSize(i);
			} catch (Exception e) {
				try {
					store.addRecord(null, 0, 0);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}
		if (ok) {
			try {
				store.setRecord(index + 1, buffer, 0, posRef[0]);
			} catch (Exception e) {
				ok = false;
			}
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ok;
	}

	/**
	 * With header true it loads the whole career from the card, and with false only the card's
	 * summary for the carousel.
	 */
	private boolean loadSlot(int slot, int index, boolean header) {
		boolean ok = true;
		RecordStore store = null;
		byte[] buffer = null;
		try {
			String docName = slotStoreNames[slot];
			store = RecordStore.openRecordStore(docName, true);
			buffer = store.getRecord(index + 1);
		} catch (Exception e) {
			ok = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		if (ok) {
			int[] posRef = new int[1];
			posRef[0] = 0;
			ok = header ? readHeader(buffer, posRef) : readSlotData(buffer, posRef, index);
		}
		return ok;
	}

	/**
	 * Restores the career from a header. Any version other than 256 leaves the fields as they were
	 * and still returns true.
	 */
	private boolean readHeader(byte[] buffer, int[] posRef) {
		boolean ok = true;
		try {
			int version = readInt(buffer, posRef);
			if (version == 256) {
				this.message = readString(buffer, posRef);
				// The date and time are read past here; readSlotData keeps them.
				readShort(buffer, posRef);
				readByte(buffer, posRef);
				readByte(buffer, posRef);
				readByte(buffer, posRef);
				readByte(buffer, posRef);
				readByte(buffer, posRef);
				this.budget = readInt(buffer, posRef);
				this.phase = readByte(buffer, posRef);
				this.colorScheme = readByte(buffer, posRef);
				for (int i = 0; i < 9; i++) {
					this.itemStock[i] = readByte(buffer, posRef);
					this.capacities[i] = readByte(buffer, posRef);
					this.itemLevels[i] = readByte(buffer, posRef);
				}
				this.visitedOpponents = readShort(buffer, posRef);
				this.hoverSlot = readShort(buffer, posRef);
				this.maxStreak = readShort(buffer, posRef);
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Reads only the card's summary: name, the six date and time values, money and rank. Another
	 * version returns false.
	 */
	private boolean readSlotData(byte[] buffer, int[] posRef, int index) {
		boolean ok = true;
		try {
			int version = readInt(buffer, posRef);
			if (version == 256) {
				this.playerNames[index] = readString(buffer, posRef);
				this.slotDates[6 * index] = readShort(buffer, posRef);
				this.slotDates[6 * index + 1] = (short) readByte(buffer, posRef);
				this.slotDates[6 * index + 2] = (short) readByte(buffer, posRef);
				this.slotDates[6 * index + 3] = (short) readByte(buffer, posRef);
				this.slotDates[6 * index + 4] = (short) readByte(buffer, posRef);
				this.slotDates[6 * index + 5] = (short) readByte(buffer, posRef);
				this.slotBudgets[index] = readInt(buffer, posRef);
				this.slotPhases[index] = readByte(buffer, posRef);
			} else {
				ok = false;
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Puts the loaded name into label 3 and the rank title into label 5, the labels that %3% and
	 * %5% pull in.
	 */
	private void showTitleScreen() {
		setString(3, this.message);
		setString(5, getString(36 + this.phase));
	}



	/**
	 * Start of the title: the slider returns to its top, the pointer is hidden, and the title menu
	 * waits until updateAnimation sets animDone.
	 */
	private void resetAnimation() {
		this.sliderBottom = 10;
		this.sliderX = 70;
		this.sliderSpeed = 0;
		this.hoverSlot = -1;
		this.messageTimer = 0;
		this.animDone = false;
	}

	/**
	 * sliderSpeed rises by 2 per call up to 10. Starting at 10 the bottoms
	 * run 12, 16, 22, 30, 40, 50 and so on, reaching the 137 cap on the 15th call.
	 */
	private void updateAnimation() {
		this.sliderSpeed += 2;
		if (this.sliderSpeed > 10) {
			this.sliderSpeed = 10;
		}
		this.sliderBottom += this.sliderSpeed;
		if (this.sliderBottom > 137) {
			this.sliderBottom = 137;
			this.animDone = true;
		}
	}



	private void drawSlider(Graphics g) {
		// sliderX is the left x of the 40-pixel bar and sliderBottom its bottom y. The clip is
		// widened by 3 pixels each side for the border lines.
		g.setClip(this.sliderX - 3, 10, 46, this.sliderBottom - 10);
		g.setColor(BAR_COLORS[0]);
		g.fillRect(this.sliderX, 10, 40, this.sliderBottom);
		// Three border lines on each side, in BAR_COLORS 1 to 3, from the inside out.
		for (int i = 1; i <= 3; i++) {
			g.setColor(BAR_COLORS[i]);
			g.drawLine(this.sliderX - i, 10, this.sliderX - i, this.sliderBottom);
			g.drawLine((this.sliderX + 40) - 1 + i, 10, (this.sliderX + 40) - 1 + i, this.sliderBottom);
		}
		// The image is centred in the full 127-pixel height, and the clip reveals it only as the
		// slider unrolls.
		g.drawImage(this.sliderImage, this.sliderX + ((40 - this.sliderImage.getWidth()) / 2), 10 + ((127 - this.sliderImage.getHeight()) / 2), 20);
		g.setClip(0, 0, 128, 149);
		g.drawImage(this.arrowImage, this.sliderX - 12, (10 - this.arrowImage.getHeight()) + 2, 20);
		g.drawImage(this.arrowImage, this.sliderX - 12, this.sliderBottom - 2, 20);
	}



	/**
	 * Carousel at card 0, idle, with the next slide set to go right.
	 */
	private void resetCounters() {
		this.directionState = 0;
		this.slotCursor = 0;
		this.moveTimer = 0;
		this.scrollDirection = 1;
	}


	/** Draws the left and right arrows; the one given by mode (-1 or 1) is shown pressed. */
	private static void drawArrows(Graphics g, int mode) {
		g.setClip(0, 0, 128, 149);
		g.setColor(colorPalette[12]);
		for (int i = 0; i < 5; i++) {
			// Dark triangles form the shadows of both arrows.
			g.drawLine(2 + i, 76 - i, 2 + i, 76 + i);
			g.drawLine(127 - i, 76 - i, 127 - i, 76 + i);
		}
		for (int i = 0; i < 5; i++) {
			int left = mode == -1 ? colorPalette[13] : colorPalette[14];
			// The pressed arrow is drawn 2 pixels down and toward the middle, onto its shadow.
			int sl = mode == -1 ? 2 : 0;
			g.setColor(left);
			g.drawLine(i + sl, (76 - 2) - i + sl, i + sl, (76 - 2) + i + sl);
			int right = mode == 1 ? colorPalette[13] : colorPalette[14];
			int sr = mode == 1 ? 2 : 0;
			g.setColor(right);
			g.drawLine((127 - i) - (2 - sr), (76 - 2) - i + sr, (127 - i) - (2 - sr), (76 - 2) + i + sr);
		}
	}




	public int sliderSpeed;

   public static final String[] storeNames = new String[]{"save", "extra"};
   public byte[] entryFlags = new byte[8];
   public byte[] visibleEntries = new byte[8];
   public int menuRow = 0;
   public static final int[] overlayMenus = new int[]{87, 7, 94, 5, 82, 5};
   /**
    * Description of the list row under the cursor, scrolled across the ticker by drawStatusBar.
    */
   private String tickerText;
   /**
    * The value last returned by peekQuickSave: the saved mode, or -1.
    */
   public int saveState;
   /**
    * Pixel width of tickerText, which sets when the ticker scroll restarts.
    */
   private short resultValue = 0;

   /**
    * Card seatIndex at (x, y), 110 by 120 pixels with a 2-pixel shadow. The title is string 160
    * and the card number, preceded by string 127 when frameCounter is 1, and below it come the
    * name, rank, money, date and time, or string 126 for an empty card.
    */
   private void drawPlayerPanel(Graphics graphics, int frameCounter, int seatIndex, int x, int y, boolean active) {
      graphics.setClip(x - 2, y - 2, 222, 232);
      graphics.setColor(colorPalette[12]);
      int left;
      int top;
      // The active card is raised 2 pixels up and left, over a 4-pixel shadow.
      if (active) {
         left = x - 2;
         top = y - 2;
         graphics.fillRect(x + 110 - 2, y + 2, 4, 120);
         graphics.fillRect(x + 2, y + 120 - 2, 110, 4);
      } else {
         left = x;
         top = y;
         graphics.fillRect(x + 110, y + 2, 2, 120);
         graphics.fillRect(x + 2, y + 120, 110, 2);
      }

      graphics.setColor(active ? colorPalette[10] : colorPalette[9]);
      graphics.drawLine(left + 5, top, left + 110 - 6, top);
      graphics.drawLine(left + 2, top + 1, left + 110 - 3, top + 1);
      graphics.drawLine(left + 1, top + 2, left + 110 - 2, top + 2);
      graphics.fillRect(left, top + 3, 110, 17);
      graphics.fillRect(left, top + 3, 2, 116);
      graphics.fillRect(left + 110 - 2, top + 3, 2, 116);
      graphics.fillRect(left, top - 2 + 120, 110, 2);
      graphics.setColor(colorPalette[8]);
      graphics.fillRect(left + 2, top + 20, 106, 98);
      String title = "";
      graphics.setFont(font);
      if (frameCounter == 1) {
         title = getString(127);
      }

      title = title + getString(160) + (seatIndex + 1);
      int titleWidth = font.stringWidth(title);
      graphics.setColor(colorPalette[11]);
      graphics.drawString(title, left + (110 - titleWidth) / 2, top + (20 - fontHeight) / 2, 20);
      left += 2;
      top += 20;
      if (this.playerNames[seatIndex] == "") {
         String emptyLabel = getString(126);
         graphics.drawString(emptyLabel, left + (110 - font.stringWidth(emptyLabel)) / 2, top + (98 - fontHeight) / 2, 20);
         return;
      }

      graphics.setClip(x - 2, y - 2, 222, 232);
      // The text lines are 19 pixels apart.
      int lineY = top + (22 - fontHeight) / 2;
      graphics.drawString(getString(146) + this.playerNames[seatIndex], left + 2, lineY, 20);
      lineY += 19;
      graphics.drawString(getString(140) + getString(36 + this.slotPhases[seatIndex]), left + 2, lineY, 20);
      lineY += 19;
      graphics.drawString(getString(133) + this.slotBudgets[seatIndex], left + 2, lineY, 20);
      lineY += 19;
      // Each seat owns six consecutive slotDates entries from seatIndex * 6. The first three
      // print as a 4/2/2 date, and the next three print on the following line as a 2:2:2 time.
      graphics.drawString(getString(161) + zeroPad(this.slotDates[seatIndex * 6], 4) + "/" + zeroPad(this.slotDates[seatIndex * 6 + 1], 2) + "/" + zeroPad(this.slotDates[seatIndex * 6 + 2], 2), left + 2, lineY, 20);
      graphics.drawString(getString(166) + zeroPad(this.slotDates[seatIndex * 6 + 3], 2) + ":" + zeroPad(this.slotDates[seatIndex * 6 + 4], 2) + ":" + zeroPad(this.slotDates[seatIndex * 6 + 5], 2), left + 2, lineY + 19, 20);
   }

   /**
    * Pads with zeros and keeps the last digits characters, so zeroPad(7, 2) gives "07" and
    * zeroPad(12345, 2) gives "45".
    */
   private static String zeroPad(int value, int digits) {
      String padding = "";

      for(int i = 0; i < digits; ++i) {
         padding = padding + "0";
      }

      padding = padding + value;
      return padding.substring(padding.length() - digits, padding.length());
   }

   /**
    * Draws screenBuffer when it is loaded, and otherwise a flat colour with the rayLengths
    * diamonds and four corner squares. With drawBorder false the caller's clip is kept, so only
    * that area is repainted.
    */
   public final void drawBackdrop(Graphics graphics, boolean drawBorder) {
      if (drawBorder) {
         graphics.setClip(0, 0, 128, 149);
      }

      if (this.screenBuffer != null) {
         graphics.drawImage(this.screenBuffer, 0, 0, 20);
      } else {
         graphics.setColor(2769664);
         graphics.fillRect(0, 0, 128, 149);
         graphics.setColor(3955456);

         for(int i = 0; i < rayLengths.length; ++i) {
            graphics.drawLine(64, 74 - rayLengths[i], 64 - rayLengths[i], 74);
            graphics.drawLine(64 - rayLengths[i], 75, 64, 75 + rayLengths[i]);
            graphics.drawLine(65, 75 + rayLengths[i], 65 + rayLengths[i], 75);
            graphics.drawLine(65 + rayLengths[i], 74, 65, 74 - rayLengths[i]);
         }

         graphics.drawRect(4, 4, 14, 14);
         graphics.drawRect(110, 4, 14, 14);
         graphics.drawRect(110, 131, 14, 14);
         graphics.drawRect(4, 131, 14, 14);
      }
   }

   /**
    * Item summary of state 48: for each seat, its portrait, its points with a chip, and the icons
    * of items in effect (flagStates above 0), three per row.
    */
   private void drawSeats(Graphics graphics) {
      this.drawBackdrop(graphics, true);
      int tileWidth = this.tileSheet.getWidth() / 3;
      int tileHeight = this.tileSheet.getHeight() / 8;
      int[] offsetY = new int[2];
      offsetY[0] = 37;

      for(int i = 1; i < 2; ++i) {
         // The seats are centred at y = 37 and y = 111.
         offsetY[i] = offsetY[i - 1] + offsetY[0] * 2;
      }

      for(int seatIndex = 0; seatIndex < 2; ++seatIndex) {
         int totalTiles = 0;

         for(int tileType = 0; tileType < 9; ++tileType) {
            if (this.seats[seatIndex].flagStates[tileType] > 0) {
               ++totalTiles;
            }
         }

         int handRows = (totalTiles + 3 - 1) / 3;
         int handHeight = 3 + this.chipImage.getHeight() + this.digitImage.getHeight() * handRows;
         this.drawTile(graphics, this.seats[seatIndex].characterId, 0, 5, offsetY[seatIndex] - tileHeight / 2, colorPalette[15], colorPalette[16]);
         int baseX = 5 + tileWidth + 15;
         int baseY = offsetY[seatIndex] - handHeight / 2;
         int handStartX = baseX + this.drawIconNumber(graphics, this.seats[seatIndex].points, baseX, baseY + this.chipImage.getHeight() / 2 - this.iconImage.getHeight() / 2, 4, false) + this.chipImage.getWidth() / 2;
         int handStartY = baseY + this.chipImage.getHeight() / 2;
         this.drawCursor(graphics, 0, handStartX, handStartY);
         if (totalTiles > 0) {
            int handArrangementRows = baseY + (this.chipImage.getHeight() + 3);
            int colInRow = 0;
            int tilesDrawn = 0;
            int tileStepX = this.digitImage.getWidth() / 9;
            int handX = baseX;

            // lay the held tiles out three per row, centring a short last row
            for(int tileType = 0; tileType < 9; ++tileType) {
               if (colInRow == 0) {
                  handX = baseX;
                  if (totalTiles - tilesDrawn < 3) {
                     // A short last row is centred: a single icon moves in by one cell, and two
                     // icons by half a cell.
                     handX = baseX + tileStepX * (3 + tilesDrawn - totalTiles) / 2;
                  }
               }

               if (this.seats[seatIndex].flagStates[tileType] > 0) {
                  ++colInRow;
                  ++tilesDrawn;
                  handX += this.drawDigitImage(graphics, tileType, handX, handArrangementRows);
                  if (colInRow == 3) {
                     colInRow = 0;
                     handArrangementRows += this.digitImage.getHeight();
                  }
               }
            }
         }
      }

   }

   /**
    * Summary card: the player's portrait, rank title and money, then the one-row item list with
    * the ticker. The money is budget in state 9 and otherwise the table money plus the stake.
    */
   private void drawResult(Graphics c) {
      this.drawTile(c, 1, 0, 5, 2, colorPalette[15], colorPalette[16]);
      c.setClip(0, 0, 128, 149);
      c.setColor(colorPalette[28]);
      c.setFont(font);
      c.drawString(getString(36 + this.phase), 50, 6, 20);
      int iconNumberVal;
      if (this.currentState == 9) {
         iconNumberVal = this.budget;
      } else {
         iconNumberVal = this.baseValue + (this.seats[0]).points;
      }

      int w = 50 + this.drawIconNumber(c, iconNumberVal, 50, 34, 4, false) + this.chipImage.getWidth() / 2 + 1;
      int h = 34 + this.iconImage.getHeight() / 2;
      this.drawCursor(c, 0, w, h);
      this.drawStatusBar(c);
      this.drawItemList(c, 2, 2);
   }

   private void drawStatusBar(Graphics c) {
      if (this.tickerText != null) {
         c.setClip(0, 0, 128, 149);
         c.setColor(colorPalette[0]);
         c.fillRect(4, 105, 120, 40);
         c.setColor(colorPalette[18]);
         // 0x1000000 keeps the colour set just above. The text starts at the right edge and moves
         // left by resultCode.
         drawText(c, this.tickerText, 128 - this.resultCode, 125 - fontHeight / 2, 16777216);
         // scroll the ticker left and restart it once it has run off
         this.resultCode = (short)(this.resultCode + 4);
         // The ticker scroll advances 4 pixels per frame and restarts once the text has fully
         // left. A 200-pixel text restarts after 83 frames, when the offset first passes 328.
         if (this.resultCode > this.resultValue + 128) {
            this.resultCode = 0;
         }

         if (this.panelImage != null) {
            drawBorderedFrame(c, this.panelImage, 4, 105, 120, 40, bgPattern);
         } else {
            c.setColor(colorPalette[39]);
            c.drawRect(4, 105, 119, 39);
         }

      }
   }

   /**
    * Quantity chooser of shop step 9: the item's name, string 108, the quantity between two
    * arrows, and then the total price with a chip.
    */
   private void drawBetMenu(Graphics graphics) {
      int[] widths = new int[4];
      String bigLabel = stripEscapes(getString(69 + this.listItems[this.listCursor]));
      widths[0] = font.stringWidth(bigLabel);
      String limitLabel = stripEscapes(getString(108));
      widths[1] = font.stringWidth(limitLabel);
      String betLabel = getString(107);
      widths[2] = font.stringWidth(betLabel) + 14 + 20;
      String betKey = getString(106);

      int digitCount = 0;
      // Counts the digits of the total price, at least one, to place the chip after it.
      for(int valuePart = this.betAmount * this.readNumber(135 + this.listItems[this.listCursor]); valuePart > 0; ++digitCount) {
         valuePart /= 10;
      }

      if (digitCount == 0) {
         digitCount = 1;
      }

      widths[3] = font.stringWidth(betKey) + this.chipImage.getWidth() + 2 + digitCount * buttonSizes[0] / 10;
      graphics.setClip(0, 0, 128, 149);
      graphics.setFont(font);
      graphics.setColor(colorPalette[37]);
      graphics.fillRect(4, 30, 120, 89);
      if (this.panelImage != null) {
         drawBorderedFrame(graphics, this.panelImage, 4, 30, 120, 89, bgPattern);
      } else {
         graphics.setColor(colorPalette[39]);
         graphics.drawRect(4, 30, 119, 88);
      }

      graphics.setColor(colorPalette[41]);
      graphics.setClip(0, 0, 128, 149);
      graphics.drawString(bigLabel, (128 - widths[0]) / 2, 41 - fontHeight / 2, 20);
      graphics.drawString(limitLabel, (128 - widths[1]) / 2, 63 - fontHeight / 2, 20);
      int xStart = (128 - widths[2]) / 2;
      graphics.drawString(betLabel, xStart, 85 - fontHeight / 2, 20);
      xStart += font.stringWidth(betLabel) + 1;
      int xEnd = xStart + 7 + 20 + 1;

      // arrows either side of the bet, highlighted in the direction being changed
      for(int step = 0; step < 5; ++step) {
         graphics.setColor(this.direction == -1 ? colorPalette[42] : colorPalette[41]);
         graphics.drawLine(xStart + step, 85 - step, xStart + step, 85 + step);
         graphics.setColor(this.direction == 1 ? colorPalette[42] : colorPalette[41]);
         graphics.drawLine(xEnd + 5 - 1 - step, 85 - step, xEnd + 5 - 1 - step, 85 + step);
      }

      int remaining = this.betAmount;

      int arrowSize;
      for(arrowSize = 0; remaining > 0; ++arrowSize) {
         remaining /= 10;
      }

      if (arrowSize == 0) {
         arrowSize = 1;
      }

      // Right-aligns the quantity so it sits centred in its 20-pixel field.
      xEnd = xEnd - 1 - (20 - arrowSize * buttonSizes[0] / 10) / 2;
      this.drawIconNumber(graphics, this.betAmount, xEnd, 85 - this.iconImage.getHeight() / 2, 8, false);
      xEnd = (128 - widths[3]) / 2;
      graphics.setColor(colorPalette[41]);
      graphics.setClip(0, 0, 128, 149);
      graphics.drawString(betKey, xEnd, 107 - fontHeight / 2, 20);
      xEnd += font.stringWidth(betKey) + 1;
      this.drawIconNumber(graphics, this.betAmount * this.readNumber(135 + this.listItems[this.listCursor]), xEnd, 107 - this.iconImage.getHeight() / 2, 4, false);
      this.drawCursor(graphics, 0, xEnd + (digitCount * buttonSizes[0] / 10 + this.chipImage.getWidth() / 2 + 1), 107);
   }

   /**
    * The shop's screen over /sh: step 6 draws the upgrade list in rect 1, step 8 the buy list in
    * rect 0, and step 9 the chooser.
    */
   private void drawGameScreen(Graphics g) {
      g.setClip(0, 0, 128, 149);
      g.drawImage(this.backgroundImage, 0, 0, 20);
      switch(this.dialogStep) {
      case 6:
         this.drawItemList(g, 1, 1);
         this.drawStatusBar(g);
         return;
      case 8:
         this.drawItemList(g, 0, 0);
         this.drawStatusBar(g);
         return;
      case 9:
         this.drawBetMenu(g);
         break;
      default:
         break;
      }

   }

   private void drawMap(Graphics graphics, int x, int y) {
      // The map image is loaded on first use and kept for later frames.
      if (this.mapImage == null) {
         this.mapImage = loadImage("/m");
      }

      graphics.setClip(0, 0, 128, 149);
      graphics.setColor(colorPalette[7]);
      graphics.fillRect(0, 0, 128, 149);
      graphics.drawImage(this.mapImage, x, y, 20);
      int seatIndex = this.mode == 1 ? 0 : 1;
      if (this.hoverSlot >= 0) {
         int playerTurn;
         if (this.hoverSlot == 0) {
            playerTurn = seatIndex;
         } else {
            // Places 1 to 6 use positionTable pairs 2 to 7.
            playerTurn = this.hoverSlot - 1 + 2;
         }

         int imageWidth = this.pointerImage.getWidth() / 4;
         int posX = x + positionTable[playerTurn * 2] - imageWidth / 2;
         int posY = y + positionTable[playerTurn * 2 + 1] - this.pointerImage.getHeight();
         // pointerImage holds four frames, and each one is shown for two frames.
         int frame = this.animFrame / 2 % 4;
         graphics.setClip(posX, posY, imageWidth, this.pointerImage.getHeight());
         graphics.drawImage(this.pointerImage, posX - imageWidth * frame, posY, 20);
      }

      // The caption is boxed near the bottom while messageTimer runs, and seatIndex is reused here
      // as its y.
      if (this.messageTimer > 0) {
         int msgWidth = font.stringWidth(this.hoverText);
         int msgHeight = fontHeight;
         int msgX = (128 - msgWidth) / 2;
         seatIndex = 149 - msgHeight - 6;
         graphics.setClip(msgX - 2, seatIndex - 2, msgWidth + 4, msgHeight + 4);
         graphics.setColor(colorPalette[30]);
         graphics.drawRect(msgX - 2, seatIndex - 2, msgWidth + 3, msgHeight + 3);
         graphics.setColor(colorPalette[31]);
         graphics.fillRect(msgX - 1, seatIndex - 1, msgWidth + 2, msgHeight + 2);
         graphics.setColor(colorPalette[29]);
         graphics.setFont(font);
         graphics.drawString(this.hoverText, msgX, seatIndex, 20);
      }

   }

   /**
    * Shows at most seven rows, and tick, the first row shown, moves to keep menuRow in view. With
    * more than seven entries, 12 extra pixels leave room for the scroll arrows.
    */
   private void drawOverlayMenu(Graphics g) {
      g.setClip(0, 0, 128, 149);

      try {
         boolean yPadding = this.itemCount > 7;
         if (this.menuRow < this.tick && this.menuRow >= 0) {
            this.tick = this.menuRow;
         }

         if (this.menuRow >= this.tick + 7) {
            this.tick = this.menuRow - 7 + 1;
         }

         byte visibleRows = (byte)(7 < this.itemCount ? 7 : this.itemCount);
         int listHeight = visibleRows * fontHeight + (yPadding ? 12 : 0);
         g.setColor(colorPalette[32]);
         g.drawRect(this.menuX - 1, this.overlayY - 2, this.drawCount + 1, listHeight + 3);
         g.setColor(colorPalette[33]);
         g.fillRect(this.menuX, this.overlayY - 1, this.drawCount, listHeight + 2);
         if (yPadding) {
            g.setColor(colorPalette[35]);
            int arrowTopY = this.overlayY;
            int arrowBottomY = this.overlayY + listHeight - 2;
            int arrowMidX = this.menuX + this.drawCount / 2;

            for(int ti = 0; ti < 4; ++ti) {
               if (this.tick > 0) {
                  g.drawLine(arrowMidX - ti, arrowTopY + ti, arrowMidX + ti, arrowTopY + ti);
               }

               if (this.tick + 7 < this.itemCount) {
                  g.drawLine(arrowMidX - ti, arrowBottomY - ti, arrowMidX + ti, arrowBottomY - ti);
               }
            }
         }

         if (this.menuRow >= 0) {
            g.setColor(colorPalette[34]);
            g.fillRect(this.menuX + 1, this.overlayY + (this.menuRow - this.tick) * fontHeight + (yPadding ? 6 : 0), this.drawCount - 2, fontHeight);
         }

         g.setFont(font);
         int lastRow = this.tick + 7;

         for(int index = this.tick; index < lastRow && index < this.itemCount; ++index) {
            String itemText = this.messages[this.visibleEntries[index]];
            // Entries whose flag has bit 2 keep their escapes; the others have them removed.
            if ((this.entryFlags[this.visibleEntries[index]] & 2) != 0) {
               g.setColor(colorPalette[35]);
            } else {
               g.setColor(colorPalette[36]);
               itemText = stripEscapes(itemText);
            }

            int textWidth = textWidth(itemText);
            drawText(g, itemText, this.menuX + (this.drawCount + 2 - textWidth) / 2, this.overlayY + (index - this.tick) * fontHeight + (yPadding ? 6 : 0), 0);
         }
      } catch (Exception e) {
      }

   }

   private void openOverlayMenu(int index) {
      // overlayMenus holds (first string id, entry count) pairs, so menu 0 reads 7 strings from 87,
      // menu 1 reads five from 94, and menu 2 reads five from 82. Other indices are ignored. Every
      // entry starts with flag 3, which makes it visible and enabled.
      if (index < overlayMenus.length / 2) {
         this.action = this.currentState;
         this.selected = index;
         this.menuRow = 0;
         this.messages = new String[overlayMenus[index * 2 + 1]];

         for(int i = 0; i < overlayMenus[index * 2 + 1]; ++i) {
            this.entryFlags[i] = 3;
            this.messages[i] = getString(overlayMenus[index * 2] + i);
         }
      }

   }

   /**
    * Collects the visible entries (flag bit 1) into visibleEntries and sizes the box to the widest
    * visible text plus 2. With four entries and a 16-pixel font, overlayY is 149 - 64 - 8 = 77.
    */
   private void buildMenu() {
      this.itemCount = 0;
      this.drawCount = 0;

      for(int i = 0; i < overlayMenus[this.selected * 2 + 1]; ++i) {
         int textScrollY = 0;
         if ((this.entryFlags[i] & 1) != 0) {
            textScrollY = textWidth(this.messages[i]);
            this.visibleEntries[this.itemCount] = (byte)i;
            ++this.itemCount;
         }

         if (this.drawCount < textScrollY) {
            this.drawCount = textScrollY;
         }
      }

      this.overlayY = 149 - Math.min(7, this.itemCount) * fontHeight - 8;
      if (this.itemCount > 7) {
         this.overlayY -= 12;
      }

      this.tick = 0;
      this.drawCount += 2;
      this.menuX = 4;
      this.hasOverlay = true;
   }

   /**
    * Changes an entry's flags only for an open menu and an index within its entry count.
    */
   private void setMenuFlag(int index, int value) {
      if (this.selected >= 0 && index < overlayMenus[this.selected * 2 + 1]) {
         this.entryFlags[index] = (byte)value;
      }

   }

   /**
    * Closes the overlay and asks for a redraw. visibleEntries is kept for the selection that
    * follows.
    */
   private void closeMenu() {
      this.hasOverlay = false;
      this.inMenu = true;
      this.needsRedraw = true;
      this.messages = null;
   }

   private void selectOverlayEntry(boolean activate) {
      this.closeMenu();
      if (activate) {
         // menuRow is a visible row, and visibleEntries maps it back to the entry index, so hidden
         // entries never shift the cases below. closeMenu drops messages but leaves visibleEntries,
         // which is still read here.
         int cell = this.visibleEntries[this.menuRow];
         switch(this.selected) {
         case 0:
            switch(cell) {
            case 0:
               // The stored mode: 0 adds the continue item, whose answer onAction 1 counts from
               // the end of the list.
               this.saveState = peekQuickSave();
               this.menuDialog = this.createPanel(this.menuDialog, 1, 0, this.backImage, bgPattern, 4, 37, 120, 74);
               this.menuDialog.setLayoutFlags(0, 4);
               this.menuDialog.append(getString(100));
               if (this.saveState == 0) {
                  String continueLabel = getString(32);
                  this.menuDialog.addItem(continueLabel, continueLabel);
               }

               String exitLabel = getString(99);
               this.menuDialog.addItem(exitLabel, exitLabel);
               exitLabel = getString(79);
               this.menuDialog.addItem(exitLabel, exitLabel);
               this.menuDialog.setActive(true);
               this.menuDialog.setLayoutFlags(1, 0);
               return;
            case 1:
               this.saveState = peekQuickSave();
               // This opens the mode-1 question only when the quick save holds mode 1 and menuRow
               // is 1; otherwise mode 1 starts at the card screen.
               if (this.saveState != 1 || this.menuRow != 1) {
                  this.startRound(1);
                  this.setState(5);
                  return;
               }

               this.menuDialog = this.createPanel(this.menuDialog, 9, 0, this.backImage, bgPattern, 4, 37, 120, 74);
               this.menuDialog.setLayoutFlags(0, 4);
               this.menuDialog.append(getString(100));
               String loadLabel = getString(32);
               this.menuDialog.addItem(loadLabel, loadLabel);
               String backLabel = getString(79);
               this.menuDialog.addItem(backLabel, backLabel);
               this.menuDialog.setActive(true);
               this.menuDialog.setLayoutFlags(1, 0);
               return;
            case 2:
               this.showPanel(true);
               return;
            case 3:
               this.commitOptions();
               return;
            case 4:
               // The address comes from a descriptor property; without it, the entry does nothing.
               String appProperty = ((MIDlet)this.midlet).getAppProperty("QQURL");
               if (appProperty != null) {
                  this.openUrl(appProperty);
                  return;
               }
               break;
            case 5:
               this.showPanel(false);
               return;
            case 6:
               this.pauseGame();
               break;
            default:
               break;
            }
            break;
         // Map menu: 0 lists the items (state 9), 1 saves (state 7), 2 opens the help form, 3 the
         // options, and 4 asks how to quit (slot 11).
         case 1:
            switch(cell) {
            case 0:
               this.setState(9);
               return;
            case 1:
               this.setState(7);
               return;
            case 2:
               this.showPanel(true);
               return;
            case 3:
               this.commitOptions();
               return;
            case 4:
               this.menuDialog = this.createPanel(this.menuDialog, 11, 0, this.backImage, bgPattern, 4, 37, 120, 74);
               this.menuDialog.setLayoutFlags(0, 4);
               this.menuDialog.append(getString(100));
               String getLabel = getString(164);
               this.menuDialog.addItem(getLabel, getLabel);
               getLabel = getString(125);
               this.menuDialog.addItem(getLabel, getLabel);
               getLabel = getString(109);
               this.menuDialog.addItem(getLabel, getLabel);
               this.menuDialog.setActive(true);
               this.menuDialog.setLayoutFlags(1, 0);
               return;
            default:
               return;
            }
         // In-game menu: 0 is the item summary, 1 the help form, 2 the options, 3 leaving the
         // table (slot 5) and 4 quitting the match (slot 8).
         case 2:
            switch(cell) {
            case 0:
               this.setState(48);
               return;
            case 1:
               this.showPanel(true);
               return;
            case 2:
               this.commitOptions();
               return;
            case 3:
               this.menuDialog = this.createPanel(this.menuDialog, 5, 0, this.backImage, bgPattern, 4, 32, 120, 84);
               this.menuDialog.setLayoutFlags(0, 4);
               this.menuDialog.append(getString(139));
               String confirmLabel = getString(122);
               this.menuDialog.addItem(confirmLabel, confirmLabel);
               String discLabel = getString(109);
               this.menuDialog.addItem(discLabel, discLabel);
               this.menuDialog.setLayoutFlags(1, 0);
               this.menuDialog.setActive(true);
               return;
            case 4:
               this.menuDialog = this.createPanel(this.menuDialog, 8, 0, this.backImage, bgPattern, 4, 32, 120, 84);
               this.menuDialog.setLayoutFlags(0, 4);
               this.menuDialog.append(getString(124));
               String okLabel = getString(122);
               this.menuDialog.addItem(okLabel, okLabel);
               String cancelLabel = getString(109);
               this.menuDialog.addItem(cancelLabel, cancelLabel);
               this.menuDialog.setLayoutFlags(1, 0);
               this.menuDialog.setActive(true);
               return;
            default:
               return;
            }
         default:
            break;
         }
      }

   }
    /**
     * Per-frame logic, run by the loop after each paint. State 0 is the first frame: the data,
     * options and images are loaded there, and the splash follows.
     */
    private void update() {
        if (currentState == 0) {
            initGame();
            setState(100);
            return;
        }
        // The music fade advances every frame, before any state logic.
        music.fadeStep();
        if (messageBox != null) {
            messageBox.update();
            if (messageBox.countdown <= 0) {
                closeMessageBox();
            }
        }
        if (busy) {
            actionPanel.update();
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        // This frame's paint has already used needsRedraw, so a request raised during this update
        // lasts into the next paint.
        needsRedraw = false;
        switch (currentState) {
            case 100:
                // Each logo stays for splashDurations[splashIndex] frames; a key skips to the end.
                if (animFrame >= splashDurations[splashIndex]) {
                    animFrame = 0;
                    if (++splashIndex >= splashDurations.length) {
                        setState(1);
                    }
                }
                break;
            case 1:
                if (!animDone) {
                    updateAnimation();
                }
                break;
            case 3:
                // A new career: the prologue of string 7 rolls, then the map.
                menuDialog = dropPanel(menuDialog);
                startScroll(7);
                setState(4);
                break;
            case 4:
            case 40:
                updateScroll();
                break;
            case 5:
            case 7:
                updateSlots();
                break;
            case 9:
                if (dialogStep == 0) {
                    fillList(3, false);
                    dialogStep = 1;
                } else if (dialogStep == 2) {
                    setState(6);
                }
                break;
            case 28:
                setState(6);
                break;
            case 44:
                updateShop();
                break;
            case 10:
                if (!busy) {
                    setState(11);
                }
                break;
            case 11:
                dealer = previousPlayer;
                dealHands();
                // The designed hands lose four tiles each to the wall, as buildHand's do.
                for (int i = 0; i < 2; i++) {
                    for (int k = 0; k < 4; k++) {
                        changeTile(seats[i], randomInt(seats[i].tileCount));
                    }
                    Seat.sortTiles(seats[i].tiles, 0, seats[i].tileCount);
                }
                setState(12);
                break;
            case 12:
                // Ten frames pass after the deal before the dealer's turn.
                if (animFrame >= 10) {
                    startTurn();
                }
                break;
            case 16:
                short drawn = removeTileAt(-1);
                if (drawn < 0 || discardIndex >= 60) {
                    // The wall is spent: the hand is drawn and the dealer passes on.
                    showTextMessage(getString(144), 30);
                    checkWinState();
                    return;
                }
                // The drawn tile goes to the end of the hand, where startTurn puts the cursor and
                // where a locked hand discards from.
                seats[currentPlayer].tiles[seats[currentPlayer].tileCount++] = drawn;
                seats[currentPlayer].drawnCount++;
                startTurn();
                break;
            case 17:
                // A ready hand with the auto option discards what it drew.
                if (seats[0].locked && (optionBits & 0x01) != 0 && blockInput == 0 && animFrame >= 10) {
                    cursorPath[0] = seats[0].tileCount - 1;
                    confirmDiscard();
                }
                break;
            case 18:
                // Now and then the computer uses an item first, once an item per hand.
                if (animFrame == 0 && randomInt(100) < 10) {
                    int item = randomInt(8) + 1;
                    if (seats[currentPlayer].flagStates[item] == 0 && handsLeft(item) && actionState(item) == 0) {
                        applyEffect(currentPlayer, item);
                        break;
                    }
                }
                if (animFrame >= 10) {
                    seats[currentPlayer].selectedIndex = seats[currentPlayer].findDiscard(true);
                    setState(19);
                }
                break;
            case 14:
            case 19:
                // Both the player's and the computer's chosen tile are laid here, the claim round
                // is set up, and play waits in state 15.
                discard(seats[currentPlayer]);
                prepareTurnOrder();
                setState(15);
                break;
            case 15:
                if (blockInput == 0) {
                    advanceTurn();
                }
                break;
            case 20:
                takeClaim(seats[claimer]);
                break;
            case 37:
                if (animFrame >= 16) {
                    startTurn();
                }
                break;
            case 23:
                // The win is scored once the declaring seat's action has finished, when
                // actionIndex is below 0.
                if (seats[lastActor].actionIndex < 0) {
                    scoreHand(seats[lastActor], seats[1 - lastActor]);
                    setState(24);
                }
                break;
            case 24:
                // Step 5 leaves for the score sheet in state 25.
                if (animFrame >= penaltyTable[Math.min(dialogStep, 4)] || dialogStep == 2 && confirmed != 0) {
                    confirmed = 0;
                    setPhase(dialogStep + 1);
                    if (dialogStep > 4) {
                        setState(25);
                    }
                }
                break;
            case 25:
                // At step 2 the points change hands, both game counts rise and the winner's wins
                // rise; after step 4, checkWinState decides what follows.
                if (animFrame >= bonusTable[Math.min(dialogStep, 4)]) {
                    setPhase(dialogStep + 1);
                    if (dialogStep == 2) {
                        for (int i = 0; i < 2; i++) {
                            seats[i].points += seats[i].change;
                            seats[i].games++;
                        }
                        seats[lastActor].wins++;
                    } else if (dialogStep > 4) {
                        checkWinState();
                    }
                }
                break;
            case 26:
                if (animFrame >= 20) {
                    // Beating the last opponent twice running ends the career and opens the
                    // second mode.
                    if (mode == 0 && opponentIndex == 5 && hasMaxStreak()) {
                        difficulty |= 2;
                        saveOptions();
                        menuDialog = dropPanel(menuDialog);
                        startScroll(8);
                        setState(40);
                    } else {
                        setState(28);
                    }
                }
                break;
            case 29:
                // The end of the career offers the save slots once, then the title.
                if (dialogStep == 0) {
                    dialogStep = 1;
                    setState(7);
                } else {
                    setState(1);
                }
                break;
            case 43:
                if (!busy) {
                    setState(1);
                }
                break;
            case 98:
                updateSms();
                break;
            case 31:
                // Step 1 asks to confirm the chosen item (dialog 4), step 2 waits for the answer.
                if (dialogStep == 1) {
                    askDialog(4, 134, new int[] {122, 109});
                    dialogStep = 2;
                } else if (dialogStep == 2 && !dialogOpen()) {
                    dialogStep = 0;
                }
                break;
            case 45:
                markTiles();
                break;
            case 34:
            case 36:
                // Three hands are built; the player picks one (step 1), the computer any.
                if (dialogStep == 0) {
                    generateSampleHands(3);
                    optionIndex = currentState == 34 ? 0 : randomInt(3);
                    setPhase(currentState == 34 ? 1 : 2);
                } else if (dialogStep == 2) {
                    applyHand(optionIndex, 3);
                    setState(currentState == 34 ? 17 : 18);
                }
                break;
            case 35:
                // The computer changes its least useful tile for one from the wall.
                Seat seat = seats[currentPlayer];
                changeTile(seat, seat.findDiscard(true));
                Seat.sortTiles(seat.tiles, seat.meldCount * 3, seat.tileCount);
                setState(18);
                break;
            case 41:
                // The quick save failed: dialog 7 offers to quit anyway, else the match goes on.
                if (dialogStep == 0) {
                    askDialog(7, 135, new int[] {122, 109});
                    dialogStep = 1;
                } else if (!dialogOpen()) {
                    restoreState();
                }
                break;
            default:
                break;
        }
        // Both seats update every frame after the state logic. animFrame counts frames since the
        // last setState or setPhase.
        updatePanels();
        animFrame++;
    }

    /**
     * The turn of currentPlayer, whose hand is full: a computer that can win declares it, the
     * player gets the bar when winning is possible.
     */
    private void startTurn() {
        // The cursor starts on the last tile, the one just drawn.
        cursorPath[0] = seats[currentPlayer].tileCount - 1;
        if (checkWinOptions()) {
            selectPlayer();
            return;
        }
        setState(currentPlayer == 0 ? 17 : 18);
    }

    /**
     * Item 0, state 45: step 0 gives effectValues[0] marks, step 1 is the player's (keyPressed),
     * step 2 changes each marked tile for one drawn from the wall.
     */
    private void markTiles() {
        Seat seat = seats[currentPlayer];
        if (dialogStep == 0) {
            markCount = seat.effectValues[0];
            markBoxWidth = 108;
            markBoxX = 10;
            markBoxHeight = 2 * fontHeight + 14;
            setPhase(1);
        } else if (dialogStep == 2) {
            // Meld slots are skipped, and every mark is cleared whether or not its tile changed.
            for (int i = seat.meldCount * 3; i < seat.tileCount; i++) {
                if (seat.tileMarks[i] == 2) {
                    changeTile(seat, i);
                }
                seat.tileMarks[i] = 0;
            }
            seat.flags &= ~0x10;
            Seat.sortTiles(seat.tiles, seat.meldCount * 3, seat.tileCount);
            setState(17);
        }
    }

    /** The seat's tile in slot goes back to the wall for one drawn from it, while it has any. */
    private void changeTile(Seat seat, int slot) {
        short tile = removeTileAt(-1);
        // An empty wall gives -1, which leaves the hand as it was.
        if (tile > 0) {
            addTile(seat.tiles[slot]);
            seat.tiles[slot] = tile;
        }
    }

    /** The seat lays its selected tile (the drawn one once ready) on its discard lane. */
    private void discard(Seat seat) {
        if (seat.locked) {
            seat.selectedIndex = seat.tileCount - 1;
        }
        // A seat with a ready tile set becomes locked on this discard, so later discards take the
        // drawn tile.
        if (seat.lockIndex >= 0) {
            seat.locked = true;
        }
        short tile = seat.tiles[seat.selectedIndex];
        // The last tile fills the gap, and the hand is sorted again past its melds.
        seat.tiles[seat.selectedIndex] = seat.tiles[--seat.tileCount];
        seat.tiles[seat.tileCount] = 0;
        Seat.sortTiles(seat.tiles, seat.meldCount * 3, seat.tileCount);
        addDiscard(tile, currentPlayer);
        // prepareTurnOrder reads the tile just laid as discardHistory[stage - 1].
        stage = (short) discardIndex;
        needsRedraw = true;
    }

    /**
     * The claimer takes the last discard: a win (claim 5) is declared, a chow, pung or kong
     * (claims 1 to 3) is laid as a meld, a kong drawing its replacement; the claimer then plays.
     */
    private void takeClaim(Seat seat) {
        short tile = discardHistory[discardIndex - 1];
        // A chow of the player's that can form several runs waits for the choice in state 22.
        if (seat.claim == 1 && !seat.automatic && seat.choiceCount == 0 && seat.chowOptions() > 1) {
            seat.choiceCount = seat.chowOptions();
            editSeat = claimer;
            seat.setTarget(0);
            setState(22);
            return;
        }
        // The claimed tile leaves the discarder's lane, and discardHistory keeps it.
        discardTotals[currentPlayer]--;
        currentPlayer = claimer;
        if (seat.claim == 5) {
            seat.tiles[seat.tileCount++] = tile;
            selectPlayer();
            return;
        }
        if (seat.claim == 3 && tileTotal == 0) {
            // No replacement tile is left, so the kong is laid as a pung.
            seat.claim = 2;
        }
        seat.meld(seat.claim, tile, tile);
        if (seat.claim == 3) {
            seat.tiles[seat.tileCount++] = removeTileAt(-1);
        }
        // Claims 1 to 3 start actions 0 to 2 for 800, and choice names the seat whose tip state 37
        // shows.
        seat.startAction(seat.claim - 1, 800);
        choice = claimer;
        setState(37);
    }

    /**
     * The winner's hand value: the points of its type (at least 1) times 10, raised by items 1
     * and 2 (effectValues in percent, item 2 only for a concealed hand), at most what the loser
     * holds. change carries it from the loser to the winner.
     */
    private void scoreHand(Seat winner, Seat loser) {
        winner.evaluate();
        // Score 3 gives 30; item 1 at 20 adds 6 to make 36, and item 2 at 50 on a concealed hand
        // adds 18 to make 54.
        int value = Math.max(1, winner.score) * 10;
        if ((winner.flags & 0x20) != 0) {
            value += value * winner.effectValues[1] / 100;
        }
        if ((winner.flags & 0x40) != 0 && winner.meldCount == 0) {
            value += value * winner.effectValues[2] / 100;
        }
        value = Math.min(value, loser.points);
        winner.change = value;
        loser.change = -value;
    }

    /** Loads string id into the rolling text: its lines, cut to the window's width. */
    private void startScroll(int id) {
        helpText = getString(id);
        textX = 4;
        textY = rollTop;
        textAreaWidth = viewWidth - 8;
        textAreaHeight = rollHeight;
        textScroll = 0;
        // One entry per character plus one is enough, since every line holds at least one
        // character or ends at a newline.
        lineStarts = new int[helpText.length() + 1];
        lineEnds = new int[helpText.length() + 1];
        lineCount = 0;
        int start = 0;
        // A line ends before the character that would make it wider than the window, at a newline,
        // or at the end of the text. A newline is not carried into the next line.
        for (int i = 0; i <= helpText.length(); i++) {
            if (i == helpText.length() || helpText.charAt(i) == '\n' || textWidth(helpText.substring(start, i + 1)) > textAreaWidth) {
                lineStarts[lineCount] = start;
                lineEnds[lineCount++] = i;
                start = i < helpText.length() && helpText.charAt(i) == '\n' ? i + 1 : i;
            }
        }
    }

    /**
     * States 4 and 40: step 0 asks whether to watch (dialog 10), step 1 rolls the text, FIRE
     * speeding it by fadeLevel. The prologue leads to the map (28), the ending to 29.
     */
    private void updateScroll() {
        int next = currentState == 4 ? 28 : 29;
        if (dialogStep == 0) {
            if (menuDialog == null) {
                askDialog(10, 156, new int[] {182, 147});
            } else if (!menuDialog.active) {
                menuDialog = dropPanel(menuDialog);
                setState(next);
            }
            return;
        }
        textScroll += scrollStep;
        if (fadeLevel > 0) {
            textScroll += 8;
            fadeLevel -= 8;
        }
        // The roll ends once every line has passed the top: the window height plus lineCount rows
        // of fontHeight + 2. With rollHeight 112, 10 lines and a 14-pixel font, that is 272
        // pixels, or 272 frames at one pixel each.
        if (textScroll > textAreaHeight + lineCount * (fontHeight + 2)) {
            menuDialog = dropPanel(menuDialog);
            setState(next);
        }
    }

    /** Opens menuDialog as dialog slot with string text above the items of the string ids items. */
    private void askDialog(int slot, int text, int[] items) {
        menuDialog = createPanel(menuDialog, slot, 0, backImage, bgPattern, 4, 37, 120, 74);
        menuDialog.setLayoutFlags(0, 4);
        menuDialog.append(getString(text));
        for (int i = 0; i < items.length; i++) {
            String item = getString(items[i]);
            menuDialog.addItem(item, item);
        }
        menuDialog.setLayoutFlags(1, 0);
        menuDialog.setActive(true);
    }

    /**
     * True while a script, a message or a menu dialog is up. The question steps of update wait on
     * it.
     */
    private boolean dialogOpen() {
        return busy || messageBox != null || menuDialog != null && menuDialog.active;
    }

    /** The items (with held, those in stock) as list rows, drawn with the parts of flags. */
    private void fillList(int flags, boolean held) {
        listItemCount = 0;
        for (int i = 0; i < 9; i++) {
            if (!held || itemStock[i] > 0) {
                listItems[listItemCount++] = (byte) i;
            }
        }
        drawFlags = flags;
        // The cursor and the scroll return to the first row.
        listCursor = 0;
        scrollOffset = 0;
        loadMessage();
    }

    /**
     * States 5 (load) and 7 (save): step 0 reads the three slot cards, step 2 loads or saves the
     * card in front (after the overwrite question of dialog 2).
     */
    private void updateSlots() {
        if (dialogStep == 0) {
            for (int i = 0; i < 3; i++) {
                playerNames[i] = "";
                // All three cards are read from the mode's store before the carousel shows; a
                // missing card keeps the empty name.
                loadSlot(mode, i, false);
            }
            setPhase(1);
        } else if (dialogStep == 2 && !dialogOpen()) {
            if (currentState == 5) {
                if (playerNames[slotCursor] == "" && mode == 1) {
                    // The second mode starts afresh on an empty card.
                    setState(28);
                    return;
                }
                if (playerNames[slotCursor] == "" || !loadSlot(mode, slotCursor, true)) {
                    setPhase(1);
                    return;
                }
                showTitleScreen();
                setState(28);
                return;
            }
            // After saving, play returns to where the save was asked for: the career's end (29),
            // the title after the map menu's save and quit, or the map.
            saveSlot(mode, slotCursor);
            showTextMessage(getString(149), 30);
            if (action == 29) {
                restoreState();
            } else {
                setState(titleAfterSave ? 1 : 6);
            }
        }
    }

    /** The shop's steps (see onAction 12 to 15 for the answers of its dialogs). */
    private void updateShop() {
        if (dialogOpen()) {
            return;
        }
        int item = listItems[listCursor];
        switch (dialogStep) {
            case 4:
                // The shop menu: strings 101 to 104 and 118 become items 0 to 4, answered in
                // onAction 12.
                askDialog(12, 119, new int[] {101, 102, 103, 104, 118});
                break;
            case 5:
                // Entry 11 is the highest rank. A promotion, like a purchase, must cost less than
                // the money.
                if (phase >= readNumber(11)) {
                    showTextMessage(getString(131), 45);
                    setPhase(4);
                } else if (readNumber(42 + phase) >= budget) {
                    showTextMessage(getString(132), 45);
                    setPhase(4);
                } else {
                    setString(1, Integer.toString(readNumber(42 + phase)));
                    askDialog(13, 121, new int[] {122, 109});
                }
                break;
            case 6:
            case 8:
                if (animFrame == 0) {
                    fillList(dialogStep == 6 ? 0x19 : 0x7, false);
                }
                break;
            case 7:
                // An item whose next level would reach readNumber(104 + item) is already at its
                // top.
                if (itemLevels[item] + 1 >= readNumber(104 + item)) {
                    showTextMessage(getString(177), 45);
                    setPhase(6);
                } else if (readNumber(costs[item] + itemLevels[item]) >= budget) {
                    showTextMessage(getString(132), 45);
                    setPhase(6);
                } else {
                    setString(1, Integer.toString(readNumber(costs[item] + itemLevels[item])));
                    askDialog(15, 130, new int[] {122, 109});
                }
                break;
            case 9:
                // LEFT or RIGHT held: one step at once, then one every other frame from the sixth.
                if (direction != 0 && (flashFrame == 0 || flashFrame > 5 && flashFrame % 2 == 0)) {
                    betAmount = Math.max(1, Math.min(maxQuantity, betAmount + direction));
                }
                flashFrame++;
                break;
            case 10:
                askDialog(14, 128, new int[] {122, 109});
                break;
            case 11:
                setPhase(4);
                break;
            // Leaving the shop: dialog 89 has been shown, and the map follows.
            case 12:
                setState(6);
                break;
            default:
                setPhase(4);
                break;
        }
    }

    private int keyAction(int keyCode) {
        // Some phones throw for key codes without a game action, such as the soft keys.
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The loop skips painting and updating until showNotify clears hidden.
     */
    public final void hideNotify() {
        hidden = true;
    }

    public final void showNotify() {
        hidden = false;
        needsRedraw = true;
    }

    /**
     * The soft-key hint of the title and the map: the menu label blinks at the bottom left, on
     * the title only once the scroll has unrolled.
     */
    private void paintFlash(Graphics g) {
        // The hint shows for 8 frames, then hides for 8.
        if ((currentState == 1 && !animDone) || animFrame / 8 % 2 != 0) {
            return;
        }
        g.setClip(0, 0, 128, 149);
        g.setFont(font);
        g.setColor(colorPalette[26]);
        g.drawString(getString(117), 1, 149 - fontHeight, 20);
    }

    /**
     * -22 closes without choosing, and UP and DOWN wrap over the visible rows.
     */
    private void handleOverlayKey(int keyCode) {
        int action = keyAction(keyCode);
        if (keyCode == -22) {
            selectOverlayEntry(false);
        } else if (keyCode == -21 || action == Canvas.FIRE) {
            // Only enabled entries (bit 2) can be chosen.
            if ((entryFlags[visibleEntries[menuRow]] & 2) != 0) {
                selectOverlayEntry(true);
            }
        } else if (action == Canvas.UP) {
            menuRow = (menuRow + itemCount - 1) % itemCount;
        } else if (action == Canvas.DOWN) {
            menuRow = (menuRow + 1) % itemCount;
        }
    }

    /**
     * Asks the platform to open url; exceptions are swallowed.
     */
    private void openUrl(String url) {
        try {
            // A true answer means the phone must close the MIDlet before it opens the URL.
            if (midlet.platformRequest(url)) {
                pauseGame();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text without its escapes: a backslash and a digit is a colour code and is dropped, and a
     * backslash before another character keeps only that character.
     */
    public static String stripEscapes(String s) {
        // A trailing backslash is kept. Backslash, 2, "Go" gives "Go", and backslash, %, gives
        // "%".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i < s.length() - 1) {
                c = s.charAt(++i);
                if (c >= '0' && c <= '9') {
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Measures text as drawText shows it, without its escapes.
     */
    public static int textWidth(String s) {
        return font.stringWidth(stripEscapes(s));
    }

    /**
     * Draws s at (x, y) from its top left. colour is a code into colors, an RGB value, or
     * 0x1000000 to keep the current colour; a backslash and a digit in the text switches to that
     * code's colour for the rest of the text.
     */
    public static void drawText(Graphics g, String s, int x, int y, int colour) {
        g.setFont(font);
        if (colour < colors.length) {
            g.setColor(colors[colour]);
        } else if (colour != 0x1000000) {
            g.setColor(colour);
        }
        StringBuffer run = new StringBuffer();
        // The loop runs one step past the end so the last run is drawn. "a", backslash 1, "b"
        // draws "a", switches to colors[1], then draws "b" right after it.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : 0;
            boolean code = false;
            if (c == '\\' && i < s.length() - 1) {
                c = s.charAt(++i);
                code = c >= '0' && c <= '9';
            }
            if (i < s.length() && !code) {
                run.append(c);
                continue;
            }
            String part = run.toString();
            g.drawString(part, x, y, 20);
            x += font.stringWidth(part);
            run.setLength(0);
            if (code && c - '0' < colors.length) {
                g.setColor(colors[c - '0']);
            }
        }
    }
    /** Which opponents an SMS has unlocked: one byte each in record 1 of store "sms". */
    private void loadSmsState() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            try {
                byte[] data = store.getRecord(1);
                // Copies at most six bytes, one per map place.
                System.arraycopy(data, 0, recordBytes, 0, Math.min(data.length, recordBytes.length));
            } catch (Exception e) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces record 1, or adds it when the store is new.
     */
    private void saveSmsState() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            try {
                store.setRecord(1, recordBytes, 0, recordBytes.length);
            } catch (Exception e) {
                store.addRecord(recordBytes, 0, recordBytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * State 98: the unlocking SMS (descriptor properties SMS-Address and SMS-Content) is sent
     * once by a sender thread; a paid send unlocks the opponent of the map place, a refused or
     * silent one (10 seconds) says so. Then back to the map.
     */
    private void updateSms() {
        if (!smsPending) {
            smsPending = true;
            smsTimer = 0;
            smsAddress = midlet.getAppProperty("SMS-Address");
            smsContent = midlet.getAppProperty("SMS-Content");
            smsResult = false;
            smsBusy = true;
            showTextMessage(getString(148), 1000);
            // The send runs on its own thread so the frame loop keeps going. updateSms watches
            // smsBusy on the following frames.
            new Thread() {
                public void run() {
                    sendSms();
                }
            }.start();
        } else if (!smsBusy || ++smsTimer > 200) {
            smsPending = false;
            if (smsResult && !smsBusy) {
                // The unlock is recorded for map place hoverSlot, which the saved state kept.
                recordBytes[hoverSlot - 1] = 1;
                saveSmsState();
            }
            closeMessageBox();
            showTextMessage(getString(recordBytes[hoverSlot - 1] != 0 ? 136 : 137), 45);
            restoreState();
        }
    }

    /**
     * Sends one text message to the descriptor's address. smsResult is true only when the send
     * completed without an exception, and smsBusy is cleared in both cases.
     */
    private static void sendSms() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + smsAddress);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(smsContent);
            connection.send(message);
            connection.close();
            smsResult = true;
        } catch (Exception e) {
            smsResult = false;
        }
        smsBusy = false;
    }

    /**
     * True once an SMS has unlocked the opponent at that index.
     */
    private boolean isSmsSent(int opponent) {
        return recordBytes[opponent] != 0;
    }

    /** The match against opponent starts: stakes, the pre-match script, then the table. */
    private void selectSlot(int opponent) {
        opponentIndex = opponent;
        startDeal();
        queueFirstAction();
        // State 10 waits for the pre-match script to close, then deals.
        setState(10);
    }

    /** The table: backdrop, both hands and the discards, the wall counter and the tips. */
    private void paintDialog(Graphics g) {
        drawBackdrop(g, true);
        drawBoard(g);
        drawHandBack(g);
        drawPlayers(g);
        if (currentState == 24 && dialogStep >= 2) {
            // The winner, the level and the value of the hand.
            String[] lines = {getString(138) + " " + getString(lastActor == 0 ? 3 : 20 + opponentIndex),
                getString(142) + seats[lastActor].level, getString(143) + seats[lastActor].change};
            g.setClip(0, 0, 128, 149);
            g.setColor(colorPalette[0]);
            g.fillRect(14, 44, 100, 3 * fontHeight + 8);
            g.setColor(colorPalette[1]);
            g.drawRect(14, 44, 99, 3 * fontHeight + 7);
            for (int i = 0; i < 3; i++) {
                drawText(g, lines[i], 18, 48 + i * fontHeight, 0);
            }
        }
    }

    /**
     * States 4 and 40: the lines of helpText roll up through the 119-pixel window of rollHeight
     * rows, white on black.
     */
    private void paintScroll(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        g.setClip(textX, textY, textAreaWidth, textAreaHeight);
        for (int i = 0; i < lineCount; i++) {
            // Each line starts at the bottom of the window and rises textScroll pixels; line i
            // sits i rows of fontHeight + 2 below the first.
            drawText(g, helpText.substring(lineStarts[i], lineEnds[i]), textX, textY + textAreaHeight - textScroll + i * (fontHeight + 2), 3);
        }
    }

    /** Closes the claim or turn bar and carries out the highlighted slot when confirmed. */
    private void closeMenu(boolean confirm) {
        int bar = blockInput;
        int slot = confirm ? activeSlot : -1;
        // openMenu(0) closes the bar first, and bar remembers which one was open.
        openMenu(0);
        if (bar == 2) {
            // A claim is the slot plus one (1 chow, 2 pung, 3 kong, 5 win); 0 passes.
            seats[0].claim = slot + 1;
            return;
        }
        switch (slot) {
            case 2:
                // With several values held four times the player picks one in state 21.
                if (seats[currentPlayer].kongOptions() > 1) {
                    seats[currentPlayer].choiceCount = seats[currentPlayer].kongOptions();
                    seats[currentPlayer].setChoice(0);
                    setState(21);
                    break;
                }
                declareKong(seats[currentPlayer]);
                break;
            case 3:
                // Ready: the tile findDiscard(false) returns is set as the ready tile and
                // discarded at once.
                seats[currentPlayer].lockIndex = seats[currentPlayer].findDiscard(false);
                cursorPath[0] = seats[currentPlayer].lockIndex;
                confirmDiscard();
                break;
            case 4:
                selectPlayer();
                break;
            case 5:
                openItemList();
                break;
            default:
                break;
        }
    }

    /** State 21: FIRE lays the chosen kong, the right soft key keeps the hand. */
    private void confirmSeatChoice(boolean ok) {
        if (ok) {
            declareKong(seats[currentPlayer]);
        }
        seats[currentPlayer].endChoice();
        setState(currentPlayer == 0 ? 17 : 18);
    }

    /** State 22: FIRE lays the chosen run, the right soft key drops the claim as a pass. */
    private void confirmTargetChoice(boolean ok) {
        Seat seat = seats[editSeat];
        if (ok) {
            takeClaim(seat);
        } else {
            seat.claim = 0;
            advanceTurn();
        }
        seat.endChoice();
    }

    /** Item 6: the tile under the cursor becomes candidateTile, which leaves the wall. */
    private void confirmEdit(boolean ok) {
        Seat seat = seats[currentPlayer];
        short old = seat.tiles[cursorPath[0]];
        if (ok && candidateTile != old) {
            // The new tile leaves the wall and the old one joins it, so the wall keeps its size.
            findAndRemoveTile(candidateTile);
            addTile(old);
            seat.tiles[cursorPath[0]] = (short) candidateTile;
            Seat.sortTiles(seat.tiles, seat.meldCount * 3, seat.tileCount);
        }
        setState(17);
    }

    /** The item of the list row is used when actionState allows it; else the list stays. */
    private void useSelectedItem() {
        int item = listItems[listCursor];
        int state = handsLeft(item) ? actionState(item) : 2;
        dialogStep = 0;
        if (state == 0) {
            menuDialog = dropPanel(menuDialog);
            applyEffect(0, item);
        } else {
            // String 110 when the item is already in effect, and string 115 when the hand does not
            // allow it.
            showTextMessage(getString(state == 1 ? 110 : 115), 45);
        }
    }
    /**
     * A concealed kong of the value in the seat's choice (the first unless the player chose
     * another), then a replacement tile; none once the wall is empty.
     */
    private void declareKong(Seat seat) {
        int tile = seat.kongValue(seat.choice);
        if (tile > 0 && tileTotal > 0) {
            seat.meld(3, tile, 0);
            seat.tiles[seat.tileCount++] = removeTileAt(-1);
        }
    }

    /**
     * Item 7 builds its three hands from the wall, which late in a hand may no longer hold one:
     * it is used only while the wall has 60 tiles.
     */
    private boolean handsLeft(int item) {
        return item != 7 || tileTotal >= 60;
    }

    /** The items with stock, as list rows for state 31. */
    private void openItemList() {
        setState(31);
        // The list shows only held items, with icon and stock columns.
        fillList(3, true);
    }
}
