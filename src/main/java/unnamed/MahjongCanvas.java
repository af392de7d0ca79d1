package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener
{

    /**
     * drawItemList reads entry 37 as the panel fill, 38 as the cursor row, 39 as the outline, and
     * 3, 4 and 5 as the scroll bar track, border and thumb.
     */
    public static final int colorPalette[] = {
        0xffffff, 0x2879, 0x4a83c6, 0xbbd5, 0xeeff, 0xff8000, 0xeeee00, 0x4c8aff, 0xf0f0f0, 0x808080, 0x5090b0, 0x0,
        0x202020, 0xffffff, 0xffff00, 0xf0f000, 0x808020, 0xffffff, 0x0, 0xbfbfbf, 0xefef00, 0xffff00, 0x404040, 0x0,
        0xffffff, 0x0, 0xffff00, 0xc0c0c0, 0xffffff, 0xffffff, 0xffffff, 0x0, 0xacbbd5, 0xe3eeff, 0xacbbd5, 0x404040, 0xc0c0c0, 0x400000,
        0x606040, 0xe0e0e0, 0xffff00, 0xffffff, 0xffff00, 0x808080
    };
    public static final int colors[] = {
        0x404040, 0xf0a000, 0xf00000, 0xffffff
    };
    public Board board = null;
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
    public Dialog menuPanel;
    public int menuIndex;
    public int menuTop;
    public int menuCount;
    public short stageCount;
    public short phase2;
    public short delayValue;
    public short actionCode;
    public boolean busy;
    public Dialog actionPanel;
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    public Dialog dialog3;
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
    public static Font font = Font.getFont(0, 0, 16);
    public static int fontHeight = font.getHeight();
    /**
     * The measured width of the sample string, never below 12 pixels.
     */
    public static int glyphWidth = font.stringWidth("\ufffd\ufffd") < 12 ? 12 : font.stringWidth("\ufffd\ufffd");
    public static Font smallFont = Font.getFont(0, 0, 16);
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
    public GameSession session = null;
    public int itemCount;
    public int itemCount2 = 0;
    private int cursor2 = 0;
    private String statusText;
    public byte cellValues[] = new byte[9];
    public int scrollOffset = 0;
    public int pending = 0;
    public int drawFlags = 0;
    public int listMode = 0;
    public int listResult = 0;
    public int listTimer = 0;
    public int listAction = 0;
    public static final int costs[] = {
        89, 91, 93, 95, 97, 99, 101, 102, 103
    };
    public static final int prices[] = {
        113, 116, 119, 122, 125, 128, 131, 132, 134
    };
    /**
     * Each layout holds four x offsets, chosen by drawItemList's j: digit cell, level bar, number
     * for flag 0x4, and number for flag 0x10.
     */
    public static final short panelLayout[] = {
        5, 0, 90, 90, 34, 5, 90, 90, 5, 70, 0, 0
    };
    /**
     * Each rect is x, y, width, height, chosen by drawItemList's i. Every height is at least 32,
     * so drawItemList always gets at least one row.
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
    /**
     * [0] is the width of the ten digits in iconImage, [1] the width of the icon drawn right after
     * them at x 70, [2] the x of the glyph drawn when drawNumber's flag is set, and [3] that
     * glyph's width.
     */
    public static final short buttonSizes[] = {
        70, 8, 78, 10
    };
    public static final short bannerRect[] = {
        64, 122, 64, 28
    };
    public static final byte frameLayout[] = {
        0, 0, 9, 9, 4, 4, 9, 0, 9, 9, 4, 4, 9, 9, 9, 9, 4, 4, 0, 9, 9, 9, 4, 4, 0, 18, 18,
        5, 0, 4, 0, 23, 18, 5, 0, 0, 18, 0, 5, 28, 4, 0, 23, 0, 5, 28, 0, 0
    };
    /**
     * This is the same array object as frameLayout, so a change to one shows in the other.
     */
    public static final byte bgPattern[] = frameLayout;
    public static final byte directionTable[];
    public static final short positionTable[];
    public static final int SEAT_COUNT;
    public static final int maxLevel;
    private int textX;
    private int textY;
    private int textAreaWidth;
    private int textAreaHeight;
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
    public int money;
    public byte difficulty;
    public byte speed;
    public byte counts2[];
    public byte itemFlags[];
    public byte counts3[];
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
    public int boardWidth;
    public int boardHeight;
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
    public static final int percentSteps[];
    public static final byte sizeLimits[];
    private byte recordBytes[] = new byte[6];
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
        directionTable = new byte[] {
            6, 2, 1, 2, 4, -1, -1, 0, 6, -1, 0, -1, -1, 6, 5, -1, 5, 1, -1, 6, -1, 4, -1, 3, 3, 0, 4, 3
        };
        positionTable = new short[] {
            65, 99, 65, 99, 21, 108, 106, 121, 102, 21, 18, 78, 31, 33, 76, 68
        };
        short levelData[] = {
            26, 19, 0, 2, 3, 0, 0, 70, 71, 3, 4, 8, 0, 0, 118, 77, 4, 4, 8, 0, 0, 24, 103, 5, 2, 10, 10, 0,
            119, 167, 2, 5, 3, 60, 0, 7, 152, 1, 2, 4, 0, 0
        };
        // SEAT_COUNT is the largest multiple of fontHeight + 2 not over 119, and maxLevel adds 15
        // to half the remainder. A fontHeight of 14 gives SEAT_COUNT 112 and maxLevel 18.
        SEAT_COUNT = (119 / (fontHeight + 2)) * (fontHeight + 2);
        maxLevel = 15 + ((119 - SEAT_COUNT) / 2);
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
        penaltyTable = new short[] {
            1, 8, 20, 200, 1
        };
        bonusTable = new short[] {
            1, 20, 200, 200, 1
        };
        percentSteps = new int[] {
            25, 50, 75, 100
        };
        sizeLimits = new byte[] {
            54, 40
        };
        smsBusy = false;
        smsResult = false;
        payloadBytes = null;
        payloadLength = 0;
    }

    private void updatePanels()
    {
        // Only seats 0 and 1 are updated, so seats must hold at least two entries.
        for(int i = 0; i < 2; i++)
        {
            seats[i].update();
        }

    }

    /**
     * digitImage holds nine equal cells. The clip keeps one cell while the image is shifted left
     * by i cells, so a width of 90 with i = 3 draws at j - 30. The cell width is returned so
     * callers can advance x.
     */
    private int drawDigitImage(Graphics g, int i, int j, int k)
    {
        int l = digitImage.getWidth() / 9;
        g.setClip(j, k, l, digitImage.getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(digitImage, j - l * i, k, 20);
        return l;
    }

    private void drawItemList(Graphics g, int i, int j)
    {
        // Out-of-range rect or layout indices draw nothing.
        if(i * 4 >= panelRects.length || j * 4 >= panelLayout.length)
        {
            return;
        }
        short word0 = panelRects[i * 4 + 0];
        short word1 = panelRects[i * 4 + 1];
        short word2 = panelRects[i * 4 + 2];
        short word3 = panelRects[i * 4 + 3];
        // Earlier draws leave a narrow clip, so the full 128×149 area is restored before the panel
        // fill.
        g.setClip(0, 0, 128, 149);
        g.setColor(colorPalette[37]);
        g.fillRect(word0, word1, word2, word3);
        if(panelImage != null)
        {
            drawBorderedFrame(g, panelImage, word0, word1, word2, word3, frameLayout);
        } else
        {
            g.setColor(colorPalette[39]);
            g.drawRect(word0, word1, word2 - 1, word3 - 1);
        }
        int k = word3 - 10;
        int l = word2 - 10;
        // Rows are at least 22 pixels tall. pending is the inner height divided by 22, i1 spreads
        // the inner height over those rows, and j1 centres the remainder. For a height of 76: k =
        // 66, pending = 3, i1 = 22, j1 = 5. A rect under 32 pixels tall would make pending 0, and
        // the next line would divide by zero.
        pending = k / 22;
        int i1 = k / pending;
        int j1 = 5 + (k - pending * i1) / 2;
        int k1 = 0;
        // At most pending rows are drawn, starting at scrollOffset and stopping at itemCount2.
        for(int l1 = scrollOffset; l1 < scrollOffset + pending && l1 < itemCount2; l1++)
        {
            int i2 = word1 + j1 + (l1 - scrollOffset) * i1;
            if(l1 == cursor2)
            {
                g.setClip(word0 + 5, i2, word2 - 10, i1);
                g.setColor(colorPalette[38]);
                g.fillRect(word0 + 5, i2, word2 - 10, i1);
            }
            int j2 = i2 + i1 / 2;
            // Bit 0x1 draws the digit cell, and 0x2 adds the icon and count only when 0x1 is set.
            // Bit 0x8 draws the level bar, and 0x4 or 0x10 draws the number column, with 0x4
            // taking precedence when both are set.
            if((drawFlags & 0x1) != 0)
            {
                k1 = word0 + panelLayout[j * 4 + 0];
                int i3 = j2 - digitImage.getHeight() / 2;
                int j3 = drawDigitImage(g, cellValues[l1], k1, i3);
                if((drawFlags & 0x2) != 0)
                {
                    k1 += j3 + 1;
                    int k3 = j2 - iconImage.getHeight() / 2;
                    g.setClip(k1, k3, buttonSizes[1], iconImage.getHeight());
                    g.drawImage(iconImage, k1 - buttonSizes[0], k3, 20);
                    k1 += buttonSizes[1] + 1;
                    // A count of 127 is shown as the special glyph instead of digits.
                    drawIconNumber(g, counts2[cellValues[l1]], k1, k3, 4, counts2[cellValues[l1]] == 127);
                }
            }
            if((drawFlags & 0x8) != 0)
            {
                k1 = word0 + panelLayout[j * 4 + 1];
                if(levelImage == null)
                {
                    int l2 = j2 - 3;
                    g.setClip(k1, l2, 18, 6);
                    g.setColor(colorPalette[37]);
                    g.fillRect(k1, l2, 120, 84);
                    g.setColor(colorPalette[39]);
                    g.drawRect(k1, l2, 119, 83);
                } else
                {
                    int i4 = j2 - levelImage.getHeight() / 2;
                    int k4 = levelImage.getWidth() / 2;
                    g.setClip(k1, i4, k4, levelImage.getHeight());
                    g.drawImage(levelImage, k1, i4, 20);
                    // The right half of levelImage is drawn over the left half, clipped to a
                    // fraction of the bar. With k4 = 20, counts3 = 1 and a divisor of 4, the clip
                    // is 20 * 2 / 4 + 1 = 11 pixels. readTileAt(104 + v) must not be zero.
                    g.setClip(k1, i4, (k4 * (counts3[cellValues[l1]] + 1)) / readTileAt(104 + cellValues[l1]) + 1, levelImage.getHeight());
                    g.drawImage(levelImage, k1 - k4, i4, 20);
                }
            }
            boolean flag = false;
            if((drawFlags & 0x14) != 0)
            {
                flag = true;
                boolean flag1 = (drawFlags & 0x4) != 0;
                k1 = word0 + panelLayout[j * 4 + (flag1 ? 2 : 3)];
                drawIconNumber(g, flag1 ? (int)readTileAt(135 + cellValues[l1]) : (int)readTileAt(costs[cellValues[l1]] + counts3[cellValues[l1]]), k1, j2 - iconImage.getHeight() / 2, 8, false);
            }
            if(flag)
            {
                g.setClip(k1 + chipImage.getWidth() / 1 / 2, j2, chipImage.getWidth() / 1, chipImage.getHeight());
                drawCursor(g, 0, k1 + chipImage.getWidth() / 1 / 2, j2);
            }
        }

        if(pending < itemCount2 && scrollBarImage == null)
        {
            // The 5-pixel bar sits against the right inner edge, at word0 + word2 - 10.
            int k2 = (word0 + 5) + l - 5;
            int j4 = word1 + j1;
            g.setClip(k2, j4, 5, i1 * pending);
            g.setColor(colorPalette[3]);
            g.fillRect(k2, j4, 5, i1 * pending);
            g.setColor(colorPalette[4]);
            g.drawRect(k2, j4, 4, i1 * pending - 1);
            int l4 = (k * pending) / itemCount2;
            // Here pending is at least 1 and below itemCount2, so itemCount2 - 1 is never zero.
            // With k = 66, pending = 3 and 6 items, the thumb is 33 pixels long, and cursor2 = 5
            // puts it 33 pixels down.
            int i5 = word1 + j1 + ((k - l4) * cursor2) / (itemCount2 - 1);
            g.setColor(colorPalette[5]);
            g.fillRect(k2, i5, 5, l4);
        }
    }

    private int drawIconNumber(Graphics g, int i, int j, int k, int l, boolean flag)
    {
        return drawNumber(g, iconImage, i, j, k, 0, l, flag);
    }

    /**
     * Digits come from a strip of ten glyphs buttonSizes[0] wide, so each glyph is 7 pixels. Each
     * character picks glyph (char - '0'), so s must hold only digits. l is the zero-pad width, and
     * bit 8 of i1 makes j the right edge. With i = 5 and l = 4 it draws "0005" and returns 28.
     */
    private static int drawNumber(Graphics g, Image image, int i, int j, int k, int l, int i1, boolean flag)
    {
        // When flag is set, the single glyph at x buttonSizes[2] in the strip is drawn instead of
        // the number, and its width is returned.
        if(flag)
        {
            g.setClip(j, k, buttonSizes[3], image.getHeight());
            g.drawImage(image, j - buttonSizes[2], k, 20);
            return buttonSizes[3];
        }
        int j1 = buttonSizes[0] / 10;
        String s = Integer.toString(i);
        if(l > s.length())
        {
            StringBuffer stringbuffer = new StringBuffer(l - s.length());
            for(int k1 = 0; k1 < l - s.length(); k1++)
            {
                stringbuffer.append('0');
            }

            s = (new StringBuffer(String.valueOf(stringbuffer))).append(s).toString();
        }
        int l1 = j1;
        int i2 = 0;
        int j2 = 1;
        // right-aligned: draw digits from the last one leftwards
        if((i1 & 8) != 0)
        {
            j -= j1;
            l1 = -j1;
            i2 = s.length() - 1;
            j2 = -1;
        }
        for(int k2 = 0; k2 < s.length(); k2++)
        {
            g.setClip(j, k, j1, image.getHeight());
            g.drawImage(image, j - (s.charAt(i2) - 48) * j1, k, 20);
            j += l1;
            i2 += j2;
        }

        return j1 * s.length();
    }

    // framedef holds six bytes per piece: corners 0-3, top/bottom edges 4-5, left/right edges 6-7
    public static void drawBorderedFrame(Graphics g, Image image, int x, int y, int width, int height, byte framedef[])
    {
        // Edges are drawn before corners so the corner pieces land on top of the ends of the edge
        // runs. Each piece's bytes are used as source x, source y, clip width, clip height, then
        // the x and y offsets of the piece from its anchor point.
        int drawX = 0;
        int drawY = 0;
        // Horizontal edges advance by framedef[26] (18 in frameLayout), and the last copy is
        // clipped to what remains, so a width of 120 gives six full pieces and one of 12 pixels.
        int width1 = framedef[26];
        for(int i = 4; i <= 5; i++)
        {
            switch(i)
            {
            case 4: // '\004'
                drawY = y;
                break;

            case 5: // '\005'
                // y + height - 1 is the last pixel row, so the bottom edge is anchored inside the
                // rectangle.
                drawY = y + height - 1;
                break;
            }
            drawY -= framedef[6 * i + 5];
            for(int j = 0; j < width; j += width1)
            {
                g.setClip(x + j, drawY, j + width1 < width ? ((int) (width1)) : width - j, framedef[6 * i + 3]);
                g.drawImage(image, x + j - framedef[6 * i + 0], drawY - framedef[6 * i + 1], 20);
            }

        }

        // Vertical edges advance by framedef[27], which is byte 3 of piece 4 (5 in frameLayout),
        // not by the height of pieces 6 and 7.
        int height1 = framedef[27];
        for(int j1 = 6; j1 <= 7; j1++)
        {
            switch(j1)
            {
            case 6: // '\006'
                drawX = x;
                break;

            case 7: // '\007'
                drawX = x + width - 1;
                break;
            }
            drawX -= framedef[6 * j1 + 4];
            for(int k = 0; k < height; k += height1)
            {
                int k1 = k + height1 < height ? ((int) (height1)) : height - k;
                g.setClip(drawX, y + k, framedef[6 * j1 + 2], k1);
                g.drawImage(image, drawX - framedef[6 * j1 + 0], y + k - framedef[6 * j1 + 1], 20);
            }

        }

        for(int i1 = 0; i1 <= 3; i1++)
        {
            switch(i1)
            {
            case 0: // '\0'
                drawX = x;
                drawY = y;
                break;

            case 1: // '\001'
                drawX = x + width - 1;
                drawY = y;
                break;

            case 2: // '\002'
                drawX = x + width - 1;
                drawY = y + height - 1;
                break;

            case 3: // '\003'
                drawX = x;
                drawY = y + height - 1;
                break;
            }
            drawX -= framedef[6 * i1 + 4];
            drawY -= framedef[6 * i1 + 5];
            g.setClip(drawX, drawY, framedef[6 * i1 + 2], framedef[6 * i1 + 3]);
            g.drawImage(image, drawX - framedef[6 * i1 + 0], drawY - framedef[6 * i1 + 1], 20);
        }

    }

    /**
     * (i, j) is the anchor. Bits 1, 4 and 8 of l centre, left-align or right-align the box on i,
     * and bits 2, 0x10 and 0x20 do the same vertically on j. With no bit of a group set, i or j
     * becomes the left or top edge.
     */
    public final void showMessage(int i, int j, String s, int k, int l, Image image, int i1, int j1, int k1, int l1)
    {
        if(dialog3 == null)
        {
            dialog3 = new Dialog();
        }
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        // widest line of the text
        for(int l2 = 0; l2 < s.length(); l2++)
        {
            if(s.charAt(l2) == '\n')
            {
                if((j2 = textWidth(s.substring(i2, l2))) > k2)
                {
                    k2 = j2;
                }
                l2++;
                i2 = l2;
            }
        }

        // Text after the last newline is not measured inside the loop, so it is checked here.
        if(i2 < s.length() && (j2 = textWidth(s.substring(i2, s.length()))) > k2)
        {
            k2 = j2;
        }
        dialog3 = createSprite(dialog3, 0, 3, null, null, 0, 0, 0, 0);
        k2 += 2;
        // The width is the widest line plus 8, plus k1 when there is an icon. It is capped so the
        // box and its border fit in 128 pixels: the border is 4 with panelImage and 1 otherwise,
        // giving at most 120 or 126.
        int i3 = k2 + (image != null ? 6 + k1 : 6);
        int j3 = i;
        int k3 = j;
        int l3 = panelImage != null ? 4 : 1;
        if(i3 > 128 - (l3 * 2))
        {
            i3 = 128 - (l3 * 2);
        }
        if((l & 1) != 0)
        {
            j3 = i - i3 / 2;
        } else
        if((l & 4) != 0)
        {
            j3 = i;
        } else
        if((l & 8) != 0)
        {
            j3 = i - i3;
        }
        dialog3.setPosition(j3, k3);
        dialog3.setSize(i3, 40);
        dialog3.updateStyle(0, 4);
        dialog3.resetLayout();
        dialog3.setText(s);
        dialog3.updateStyle(1, 0);
        // Vertical alignment is applied only after setText and reads dialog3.height at that point,
        // so the box is positioned twice.
        if((l & 2) != 0)
        {
            k3 = j - dialog3.height / 2;
        } else
        if((l & 0x10) != 0)
        {
            k3 = j;
        } else
        if((l & 0x20) != 0)
        {
            k3 = j - dialog3.height;
        }
        dialog3.setPosition(j3, k3);
        dialog3.duration = k;
        if(image != null)
        {
            dialog3.setIcon(image, 0, i1, j1, k1, l1);
        }
        dialog3.setVisible(true);
    }

    private void showTextMessage(String s, int i)
    {
        // l = 3 centres the box both ways on (64, 74), the middle of the 128×149 area.
        showMessage(64, 74, s, i, 3, null, 0, 0, 0, 0);
    }

    private void showImageMessage(Image image, int j, int k, int l, int i1, int j1)
    {
        showMessage(64, 74, "", j1, 3, image, j, k, l, i1);
    }

    private void closeMessageBox()
    {
        if(dialog3 != null)
        {
            dialog3.setVisible(false);
            dialog3.release();
            // needsRedraw is set so the area under the box gets repainted.
            needsRedraw = true;
            dialog3 = null;
            System.gc();
        }
    }

    private void showDialog(int i)
    {
        openDialog(i, null, bgPattern, 4, 61, 79, 84);
    }

    private void openDialog(int i, Image image, byte framedef[], int j, int k, int l, int i1)
    {
        dialogX = j;
        dialogY = k;
        dialogWidth = l;
        dialogHeight = i1;
        actionPanel = null;
        actionPanel = new Dialog();
        actionPanel.init(this, 0, 1, image, framedef, j, k, l, i1);
        actionPanel.updateFlags(0, 4);
        actionPanel.updateStyle(16, 0);
        loadTileInfo(i);
        // phase2 starts at -1 because nextStage() increments it before reading, so the first call
        // shows stage 0.
        phase2 = -1;
        nextStage();
        busy = true;
    }

    public final void nextStage()
    {
        actionPanel.updateFlags(0, 4);
        phase2++;
        // Past the last stage the dialog closes, which keeps phase2 below stageCount for the read
        // below.
        if(phase2 >= stageCount)
        {
            closeDialog();
            return;
        }
        // Stage entries are 2-byte shorts starting at buffer[delayValue], so stage 2 is read at
        // delayValue + 4.
        short word0 = readShort(buffer, delayValue + phase2 * 2);
        actionCode = readTileValue(word0);
        String s = readStringAt(word0);
        actionPanel.clearText();
        actionPanel.setText(s);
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

    private static int stageTypeCount(int i)
    {
        // Maps an action code to a tile index: 3 gives 1, 20 to 25 give 2 to 7 (22 gives 4), and
        // 35 and every other code give 0.
        switch(i)
        {
        default:
            break;

        case 3: // '\003'
            return 1;

        case 35: // '#'
            return 0;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
            return (2 + i) - 20;
        }
        return 0;
    }

    /**
     * The tile sits centred in a 41-pixel column to the right of the panel, and the frame is drawn
     * last, over both panel and column.
     */
    private void drawDialog(Graphics g)
    {
        int i = stageTypeCount(actionCode);
        actionPanel.paint(g);
        g.setClip(dialogX + dialogWidth, dialogY, 41, dialogHeight);
        g.setColor(colorPalette[0]);
        // The clip set above confines this fill to the column.
        g.fillRect(dialogX + dialogWidth, dialogY, dialogX + dialogWidth + 41, dialogHeight + dialogY);
        drawTile(g, i, 0, dialogX + dialogWidth + (41 - getTileWidth()) / 2, dialogY + (dialogHeight - getTileHeight()) / 2, colorPalette[15], colorPalette[16]);
        if(backImage != null)
        {
            drawBorderedFrame(g, backImage, dialogX, dialogY, dialogWidth + 41, dialogHeight, bgPattern);
        } else
        {
            g.setClip(0, 0, 128, 149);
            g.setColor(colorPalette[1]);
            g.drawRect(dialogX, dialogY, (dialogX + dialogWidth + 41) - 1, dialogHeight - 1);
            g.setColor(colorPalette[2]);
            g.drawRect(dialogX + 2, dialogY + 2, (dialogX + dialogWidth + 41) - 5, dialogHeight - 5);
        }
        actionPanel.updateFlags(4, 0);
    }

}
