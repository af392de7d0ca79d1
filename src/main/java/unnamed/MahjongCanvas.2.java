package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas
        extends Canvas
        implements Runnable, GameListener {
    public static final int[] colors = {0x404040, 0xF0A000, 0xF00000, 0xFFFFFF,};
    public Board board = null;
    public byte[] buffer;
    public short cursor;
    public short boardCols;
    public short boardRows;
    public short[] gridOffsets;
    public short[] entryOffsets;
    public String[] labels;
    public static final String[] labels2 = {"save", "extra"};
    public int cursorRow;
    public int dialogWidth2;
    public int dialogX2;
    public int bonus;
    public Dialog dialog2;
    public int actionType2;
    public int actionValue;
    public short stageCount;
    public short phase2;
    public short delayValue;
    public Dialog dialog3;
    public static final short[] buttonPos = {0x68, 0x8b, 0x68, 0x00,};
    private boolean running;
    public int tick = 0;
    public int drawCount;
    public int cursor3;
    public int menuIndex = 0;
    public int selected = -1;
    public static int fontHeight = font.getHeight();
    public static int cellWidth = font.stringWidth("\ufffd\ufffd") < 0xc ? 0xc : font.stringWidth("\ufffd\ufffd");
    public static int smallFontHeight = menuFont.getHeight();
    public int[] cursorPath;
    public int[] counts;
    public int activeSlot;
    public int cursorIndex;
    public boolean needsRedraw;
    public int delay = 0;
    public int offsetY = 0;
    public int itemCount2 = 0;
    public int scrollOffset = 0;
    public int betAmount = 0;
    public static final int[] costBase = {0x71, 0x74, 0x77, 0x7a, 0x7d, 0x80, 0x83, 0x84, 0x86};
    public boolean[] flags;
    public static final int[] BAR_COLORS = {0xffffff, 0x5c2700, 0xeab744, 0x000000,};
    private Seat activeSeat = null;
    private byte[][] cells;
    private byte[][] discardFlags;
    private byte[][] groupDataB;
    private int[] handScores;
    public Image chipImage = null;
    public Image pointerImage = null;
    public Image arrowImage = null;
    public Image sliderImage = null;
    public Image iconImage = null;
    public Image digitImage = null;
    public Image tileSheet = null;
    public Image tipImage = null;
    public Image backImage = null;
    public Image panelImage = null;
    public Image frameImage = null;
    public Image levelImage = null;
    public Image[] digitImages = null;
    public Image chatImage = null;
    public static final short[] panelPos = {0x40, 0x7a, 0x40, 0x1c,};
    private int panelX = 0x80;
    public Random random;
    public int budget;
    public byte phase;
    public byte colorScheme;
    public byte[] counts2;
    public byte[] capacities;
    public byte[] counts3;
    public short flagBits;
    public short hoverSlot;
    public short maxStreak;
    public int mode;
    public int baseValue;
    public short levelCode;
    public int bonusScore;
    public short messageTimer;
    public String message2;
    public String[] playerNames;
    public short[] birthDates;
    public byte[] moveCodes;
    public int[] handValues;
    public int previousPlayer;
    public int lastActor;
    public int totalCost;
    public int currentPlayer;
    public int handLength;
    public int actionType;
    public int tileTotal;
    public int discardIndex;
    public int totalWeight;
    private short[] handCounts;
    private short[] tiles;
    private short[] levelTable;
    private short[][] discardLanes;
    private short[] discardTotals;
    private short[] dealtTiles;
    public Seat[] seats = null;
    public int chosenSlot = -1;

    private Dialog createSprite(Dialog owner, int x, int y, Image image, byte[] cfg, int p6, int p7, int p8, int p9) {
        Dialog dialog = new Dialog();
        // With no image given, the panel image and panelBytes are used in its place.
        if (image == null && this.panelImage != null) {
            image = this.panelImage;
            cfg = this.panelBytes;
        }
        if (image == null) {
            dialog.init(this, x, y, null, null, p6, p7, p8, p9);
        } else {
            dialog.init(this, x, y, image, cfg, p6, p7, p8, p9);
        }
        return dialog;
    }

    private static Dialog noSprite(Dialog d) {
        return null;
    }

    /**
     * For seats 0 and 1, this returns the other seat.
     */
    private static int flipSide(int index) {
        return (index + 2 - 1) % 2;
    }

    private static int flipTurn(int index) {
        return (index + 2 - 1) % 2;
    }

    private short findAndRemoveTile(int tile) {
        short result = -1;
        for (int index = 0; index < this.tileTotal; ++index) {
            if (this.tiles[index] != tile) continue;
            result = this.removeTileAt(index);
            break;
        }
        return result;
    }

    private boolean containsTile(int tile) {
        for (int index = 0; index < this.tileTotal; ++index) {
            if (this.tiles[index] != tile) continue;
            return true;
        }
        return false;
    }

    /**
     * This returns -1 and leaves the pool unchanged when the pool is empty or pos is past the end.
     * Otherwise later tiles shift down by one, so the order of the remaining tiles is kept.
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
     * This makes count * 3 random swaps inside [start, start + count). A count of 0 does nothing.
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

    public final boolean addTile(short tile) {
        this.tiles[this.tileTotal++] = tile;
        return true;
    }

    /**
     * countOut needs at least 35 slots. Index 0 is left untouched.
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
     * The pool is rebuilt in ascending order, not shuffled. Draws through removeTileAt(-1) still
     * pick at random.
     */
    private void fillTilesFromCounts() {
        this.tileTotal = 0;
        for (int value = 1; value <= 34; ++value) {
            for (int count = 0; count < this.handCounts[value]; ++count) {
                this.tiles[this.tileTotal++] = (short) value;
            }
        }
    }

    /**
     * Table 4 is a flat array of shorts, so entry i is at byte offset 2 * i.
     */
    public final short readTileAt(int i) {
        int index = this.gridOffsets[4];
        int offset = this.entryOffsets[index] + i * 2;
        return readShort(this.buffer, offset);
    }

    private void loadTileInfo(int i) {
        int index = this.gridOffsets[3] + i;
        int offset = this.entryOffsets[index];
        this.stageCount = readShort(this.buffer, offset);
        this.phase2 = 0;
        // delayValue points just past the leading count short of this entry.
        this.delayValue = (short) (offset + 2);
    }

    private void setString(int index, String message) {
        this.labels[index] = message;
    }

    private short readTileValue(int tileIndex) {
        int index = this.gridOffsets[2] + tileIndex;
        int offset = this.entryOffsets[index];
        return readShort(this.buffer, offset);
    }

    private String readStringAt(int i) {
        int index = this.gridOffsets[2] + i;
        // Table 2 entries start with a short (see readTileValue), and the text follows it.
        int offset = this.entryOffsets[index] + 2;
        return this.expandPlaceholders(readString(this.buffer, offset));
    }

    // Replaces each %n% with string n; a % preceded by a backslash is copied as is.
    private String expandPlaceholders(String src) {
        String result = "";
        int srcLen = src.length();
        int pos = 0;
        int placeholder = 0;
        // Text between two % signs must be a decimal index into getString. That string is expanded
        // again, so placeholders can nest.
        while (pos < srcLen && placeholder >= 0) {
            boolean escaped;
            placeholder = src.indexOf(37, pos);

            // The backslash is kept in the output. A % at position 0 can never be escaped.
            if (placeholder > 0 && src.charAt(placeholder - 1) == '\\') {
                escaped = true;
                result = String.valueOf(result) + src.substring(pos, placeholder + 1);
                pos = placeholder + 1;
            } else {
                escaped = false;
            }

            if (placeholder >= 0 && !escaped) {
                result = String.valueOf(result) + src.substring(pos, placeholder);
                int end = src.indexOf(37, placeholder + 1);
                // With no closing %, the loop stops and the text from the opening % onward is
                // copied unchanged below.
                if (end < 0) {
                    placeholder = -1;
                    continue;
                }
                result = String.valueOf(result) + this.getString(Integer.parseInt(src.substring(placeholder + 1, end)));
                pos = end + 1;
            }
        }
        if (pos < srcLen) {
            result = String.valueOf(result) + src.substring(pos, srcLen);
        }

        return result;
    }

    public final String readStringEntry(int index) {
        index = this.gridOffsets[1] + index;
        int offset = this.entryOffsets[index];
        return readString(this.buffer, offset);
    }

    public final String getString(int index) {
        String s = null;
        // Indexes below the label count come from labels. Higher ones come from table 1, shifted
        // by that count. With 40 labels, index 45 reads entry 5 of table 1.
        if (index < this.labels.length) {
            s = this.labels[index];
        } else {
            s = this.readStringEntry(index - this.labels.length);
        }
        return this.expandPlaceholders(s);
    }

    private int tableLength(int n) {
        return this.gridOffsets[n + 1] - this.gridOffsets[n];
    }

    private void startRound(int mode) {
        this.mode = mode;
        this.hoverSlot = 0;
        this.message2 = "";
        this.messageTimer = 0;
        this.flagBits = 0;
        this.colorScheme = 0;
        this.phase = 0;
        this.budget = this.readTileAt(12);
        this.levelCode = 0;
        this.maxStreak = 0;
        for (int index = 0; index < 9; ++index) {
            this.counts2[index] = (byte) this.readTileAt(22 + index);
            this.capacities[index] = (byte) this.readTileAt(76 + this.readTileAt(13 + index));
            this.counts3[index] = (byte) this.readTileAt(31 + index);
        }
        this.setString(3, this.getString(33));
        this.setString(5, this.getString(36));
        this.setString(0, "");
        this.setString(6, "");
        this.setString(4, "");
        this.setString(1, "");
    }

    private void initGame() {
        this.board = new Board();
        this.flags = new boolean[6];

        this.tiles = new short[0x88];
        this.levelTable = new short[0x88];
        this.discardLanes = new short[2][];
        for (int index = 0; index < 2; ++index)
            this.discardLanes[index] = new short[31];
        this.discardTotals = new short[2];
        this.dealtTiles = new short[0x88];

        this.handCounts = new short[0x23];

        this.counts2 = new byte[9];
        this.capacities = new byte[9];
        this.counts3 = new byte[9];
        for (int i = 0; i < 9; ++i)
            this.capacities[i] = this.counts2[i] = this.counts3[i] = 0;

        this.totalWeight = 0;
        // weights holds pairs, and only the second value of each pair adds to the total.
        for (int j = 1; j < GameListener.weights.length; j += 2) {
            this.totalWeight += GameListener.weights[j];
        }
        this.random = new Random();
        this.counts = new int[2];
        this.cursorPath = new int[4];

        this.seats = new Seat[2];
        for (int index = 0; index < 2; ++index)
            this.seats[index] = new Seat(this, index, index != 0);

        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/1.pkg"));

            // The first short counts the bytes that follow it, so its own two bytes are not
            // included; the buffer size below relies on this.
            this.cursor = dis.readShort();
            this.boardCols = dis.readShort();
            this.boardRows = dis.readShort();
            this.entryOffsets = new short[this.boardRows];
            this.gridOffsets = new short[this.boardCols];

            short size = 0;
            // Each table header holds two shorts: the table's first entry index, and a second
            // value that is kept only for table 0, where it is the byte length of the label data.
            for (int index = 0; index < this.boardCols; ++index) {
                this.gridOffsets[index] = dis.readShort();
                short next = dis.readShort();
                // Only record the size of the first entry.
                if (index == 0) {
                    size = next;
                }
            }
            // Create the label placeholder
            this.labels = new String[this.tableLength(0)];
            for (int row = 0; row < this.boardRows; ++row) {
                this.entryOffsets[row] = dis.readShort();
            }
            byte [] indexData = new byte[size];
            dis.readFully(indexData);
            for (int i = 0; i < this.tableLength(0); ++i) {
                // Label offsets point into indexData; offsets of every other table point into
                // buffer.
                this.labels[i] = readString(indexData, this.entryOffsets[this.gridOffsets[0] + i]);
            }
            // The rest of the stream is what remains after the 4 header bytes, 2 bytes per entry
            // offset, 4 bytes per table header and the label data. For example, cursor 2000, 5
            // tables, 100 entries and 300 label bytes leave 2000 - 4 - 200 - 20 - 300 = 1476
            // bytes.
            this.buffer = new byte[this.cursor - 4 - 2 * this.boardRows - 4 * this.boardCols - size];
            dis.readFully(this.buffer);
            dis.close();
        } catch (Exception ex) {
        }
        this.loadOptions();
        this.loadSmsState();
        try {
            this.panelImage = loadImage("/d2");
            this.loadImage("/micon");
            this.iconImage = this.loadImage("/n");
            this.digitImage = this.loadImage("/eq");
            this.pointerImage = this.loadImage("/pt");
            this.digitImages = new Image[3];
            for (int index = 0; index < 3; ++index) {
                this.digitImages[index] = this.loadImage(new StringBuffer().append("/").append(index).toString());
            }
            this.arrowImage = this.loadImage("/ti0");
            this.sliderImage = this.loadImage("/ti1");
            this.chatImage = this.loadImage("/cm");
            this.tipImage = this.loadImage("/tp");
            this.chipImage = this.loadImage("/c");
            this.loadImage("/aw");
            this.frameImage = this.loadImage("/nw");
            this.backImage = this.panelImage;
            this.levelImage = this.loadImage("/lv");
            this.tileSheet = this.loadImage("/e");
            this.playerNames = new String[3];
            this.birthDates = new short[18];
            this.moveCodes = new byte[3];
            this.handValues = new int[3];
        } catch (Exception ex) {
        }
    }

    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ignoredException) {
        }
        return img;
    }

    public final int randomInt(int limit) {
        return Math.abs(this.random.nextInt()) % limit;
    }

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

    private void drawCursor(Graphics g, int state, int x, int y) {
        int w2 = this.chipImage.getWidth() / 1;
        int x2 = x - w2 / 2;
        int y2 = y - this.chipImage.getHeight() / 2;
        g.setClip(x2, y2, w2, this.chipImage.getHeight());
        // Anchor 20 is TOP | LEFT. The clip shows a single frame, chosen by shifting the sheet
        // left.
        g.drawImage(this.chipImage, x2 - w2 * state, y2, 20);
    }

    private void drawTile(Graphics g, int value, int face, int x, int y, int borderColor, int fillColor) {
        int tileH, tileW = this.tileSheet.getWidth() / 3;
        // A colour above 0xFFFFFF skips the border or the fill. The tile sheet is 3 columns (face)
        // by 8 rows (value).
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

    private void drawButton(Graphics g, int index, int n) {
        int tileW = this.tipImage.getWidth() / 1;
        int tileH = this.tipImage.getHeight();
        g.setClip(buttonPos[index * 2], buttonPos[index * 2 + 1], tileW, tileH);
        // Only frame 0 exists. Any other value redraws the backdrop instead.
        if (n >= 0 && n < 1) {
            g.drawImage(this.tipImage, buttonPos[index * 2] - n * tileW, buttonPos[index * 2 + 1], 20);
            return;
        }
        this.drawBackdrop(g, false);
    }

    private void drawPlayers(Graphics g) {
        for (int i = 0; i < 2; ++i) {
            if (!(this.seats[i].actionIndex >= 0) && !this.seats[i].showTip) continue;
            this.drawButton(g, i, 0);
        }
    }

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

    private void drawBoard(Graphics g) {
        if (!this.needsRedraw) {
            for (int i = 0; i < 2; ++i) {
                this.seats[i].drawBackground(g);
            }
        }
        // The opponent's hand is drawn first and the own hand last, so the own hand is drawn over
        // the discards.
        this.seats[1].drawHand(g);
        this.drawDiscardPile(g);
        this.seats[0].drawHand(g);
    }

    /**
     * Each digit sheet is 9 columns by 4 rows. Rows 0 to 2 are used when suitStart returns 1, 10
     * or 19, and row 3 for 28 and up. For example, value 14 with start 10 is column 4, row 1.
     * Column 8 of row 3 is drawn for state 2. Column 7 of row 3 is drawn for state 0 when rotation
     * is not 0. State 3 draws nothing.
     */
    public final void drawTileFace(Graphics g, int x, int y, int value, int rotation, int applyState) {
        int index;
        int tileEncoded = Seat.suitStart(value);
        int applyState2 = rotation;
        if (applyState == 3) {
            return;
        }
        // Upright tiles in state 1 are drawn from sheet 2 instead of sheet 0.
        if (rotation == 0 && applyState == 1) {
            applyState2 = 2;
        }
        int tileWidth = this.digitImages[applyState2].getWidth() / 9;
        int tileHeight = this.digitImages[applyState2].getHeight() / 4;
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
        switch (rotation) {
            case 0:
            case 2: {
                srcX = tileOffsetX;
                srcY = tileOffsetY;
                break;
            }
            // Rotation 1 takes the cell mirrored from the opposite corner of the sheet, so that
            // sheet is stored turned by half a turn.
            case 1: {
                srcX = this.digitImages[applyState2].getWidth() - tileOffsetX - tileWidth;
                srcY = this.digitImages[applyState2].getHeight() - tileOffsetY - tileHeight;
            }
        }
        // delay and offsetY move every tile by the same amount.
        g.setClip(x - this.delay, y - this.offsetY, tileWidth, tileHeight);
        g.drawImage(this.digitImages[applyState2], x - srcX - this.delay, y - srcY - this.offsetY, 20);
    }

    private static int adjustIndex(int index, boolean positive) {
        int offset = 2;
        return positive ? index + offset : index - offset;
    }

    /**
     * Seat 0's stake is capped at the budget, and baseValue keeps the rest. For example, a budget
     * of 500 with a table value of 800 gives points of 500 and a baseValue of 0.
     */
    private void startDeal() {
        int offset;
        this.seats[0].characterId = 1;
        this.seats[0].points = this.readTileAt(69 + this.bonusScore);
        if (this.seats[0].points > this.budget) {
            this.seats[0].points = this.budget;
        }
        this.seats[0].shownPoints = this.seats[0].points;
        this.seats[1].points = this.readTileAt((offset = 0) + this.bonusScore);
        this.seats[1].shownPoints = this.seats[1].points;
        this.seats[1].characterId = adjustIndex(this.bonusScore, true);
        this.baseValue = this.budget - this.seats[0].points;
        this.levelCode = 0;
        this.previousPlayer = 0;
    }

    private void clearFlags() {
        for (int index = 0; index < 6; ++index) {
            this.flags[index] = false;
        }
    }

    /**
     * This sets 4 copies of each of the 34 values (136 in total) but does not write tiles.
     * fillTilesFromCounts has to fill the pool afterward.
     */
    private void resetCounts() {
        for (int index = 1; index <= 34; ++index) {
            this.handCounts[index] = 4;
        }
        this.tileTotal = 136;
    }

    private void prepareDiscard() {
        this.showDialog(87);
        this.setState(43);
    }

    private void selectPlayer() {
        this.lastActor = this.currentPlayer;
        this.setState(23);
        // Seats on autoPlay start action 3, and the others start action 4.
        this.seats[this.currentPlayer].startAction(this.seats[this.currentPlayer].autoPlay ? 3 : 4, 1000);
    }

    private void queueFirstAction() {
        int actionType = 0;
        switch (this.mode) {
            case 0: {
                // flagBits keeps one bit per bonusScore, so the first visit to a level shows 19 +
                // bonusScore and later visits show 13 + bonusScore. A short holds bits for levels
                // 0 to 15 only.
                actionType = (this.flagBits & 1 << this.bonusScore) != 0 ? 13 : 19;
                this.flagBits |= 1 << this.bonusScore;
                break;
            }
            case 1: {
                actionType = 75;
                break;
            }
        }
        this.showDialog(actionType + this.bonusScore);
    }

    private void queueActionAfterDraw() {
        int actionType = 0;
        switch (this.mode) {
            case 0: {
                actionType = (this.flagBits & 1 << this.bonusScore) != 0 ? 31 : 37;
                this.flagBits |= 1 << this.bonusScore;
                break;
            }
            case 1: {
                actionType = 81;
                break;
            }
        }
        actionType = actionType + this.bonusScore;
        // The level is marked as seen even when the budget is spent and the discard dialog is
        // shown instead.
        if (this.budget <= 0) {
            this.prepareDiscard();
            return;
        }
        this.showDialog(actionType);
        this.setState(6);
    }

    private void checkWinState() {
        // A streak is counted only in mode 0 at bonusScore 5. A win by seat 0 extends it, and a
        // win by seat 1 resets it.
        if (this.mode == 0 && this.bonusScore == 5) {
            if (this.lastActor == 0) {
                ++this.levelCode;
                if (this.maxStreak < this.levelCode) {
                    this.maxStreak = this.levelCode;
                }
            } else if (this.lastActor == 1) {
                this.levelCode = 0;
            }
        }
        // When seat 0 is out of points, its stake is lost and only baseValue remains. When seat 1
        // is out, seat 0's remaining points are added back.
        if (this.seats[0].points <= 0) {
            this.budget = this.baseValue;
            this.queueActionAfterDraw();
        } else if (this.seats[1].points <= 0) {
            this.budget = this.baseValue + this.seats[0].points;
            this.setState(26);
        } else {
            // The leading turn passes to the other seat only when the last actor was not the
            // current one.
            if (this.lastActor != this.previousPlayer) {
                this.previousPlayer = flipTurn(this.previousPlayer);
            }
            this.setState(11);
        }
    }

    private void resetTable() {
        this.setMenuLevel(0);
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

    private void drawDiscardPile(Graphics g) {
        int index;
        try {
            for (index = 1; index >= 0; --index) {
                int skippedRows;
                // Lanes hold 8 tiles per row, and only the last row is drawn. For 19 tiles there
                // are 3 rows, 2 are skipped, and tiles 16 to 18 are shown.
                int rowCount = (this.discardTotals[index] + 8 - 1) / 8;
                skippedRows = rowCount <= 1 ? 0 : rowCount - 1;
                int rowsDrawn = rowCount - skippedRows;
                int tilesDrawn = 0;
                int y;
                int step;
                // Each lane uses four layout values: x, y, x step sign and row direction. A
                // negative fourth value makes the lane grow upward.
                if (GameListener.discardLayout[index * 4 + 3] < 0) {
                    step = -8;
                    // The last row starts at a multiple of 8. With a full row, as at 16 tiles,
                    // that start is 8, not 16. An empty lane has 0 rows, so the negative start is
                    // never used.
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
     * With flag set, the result is 3 or a value from 5 to 14, since 4 is mapped to 3. Without it,
     * the result is one of 26, 17, 29 or 25, each equally likely.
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
     * counts must hold at least 35 entries. Index 0 is copied as well, though the pool only uses 1
     * to 34.
     */
    private void buildHand(int[] counts, int index) {
        int attempt = 0;
        for (int value = 0; value <= 34; ++value) {
            this.handCounts[value] = (short) counts[value];
        }
        // The chance, in percent, of choosing from the wider hand-type range is read from the
        // table, indexed by counts3[7].
        boolean useBitmask = this.randomInt(100) < this.readTileAt(costBase[7] + this.counts3[7]);
        int bitmask = this.pickAction(useBitmask);
        this.activeSeat.setHandType(bitmask);
        // Each hand type gets four generateHand attempts before another type is picked.
        while (!this.activeSeat.generateHand()) {
            if (++attempt <= 3) continue;
            attempt = 0;
            bitmask = this.pickAction(useBitmask);
            this.activeSeat.setHandType(bitmask);
        }
        this.fillTilesFromCounts();
        // randomInt(1) is always 0, so exactly 3 tiles are swapped with the pool.
        int swaps = this.randomInt(1) + 3;
        for (int step = 0; step < swaps; ++step) {
            // A random pool tile replaces a random hand slot, and the replaced tile goes back to
            // the pool, so the pool size stays the same.
            int slot = this.randomInt(14);
            short tile = this.removeTileAt(-1);
            this.addTile(this.activeSeat.hand[slot]);
            this.activeSeat.hand[slot] = tile;
        }
        Seat.sortTiles(this.activeSeat.hand, 0, 14);
        // Results are kept per candidate index, and applyHand copies them into a seat. cells,
        // handScores, discardFlags and groupDataB must be allocated before this runs.
        this.handScores[index] = this.activeSeat.score;
        int d = 0;
        while (d < 14) {
            this.cells[index][d] = (byte) this.activeSeat.hand[d];
            ++d;
        }
        d = 0;
        while (d < 5) {
            this.discardFlags[index][d] = (byte) this.activeSeat.meldFlags[d];
            this.groupDataB[index][d] = (byte) this.activeSeat.meldData[d];
            ++d;
        }
    }

    /**
     * The chosen hand's 14 tiles are taken out of handCounts, and then the pool is rebuilt without
     * them. All candidate buffers are released afterward, so buildHand needs new arrays before it
     * can run again.
     */
    private void applyHand(int index, int playerCount) {
        this.seats[this.currentPlayer].score = this.handScores[index];
        this.seats[this.currentPlayer].level = Seat.levelOf(this.handScores[index]);
        for (int col = 0; col < 14; ++col) {
            this.seats[this.currentPlayer].hand[col] = (short) this.cells[index][col];
            --this.handCounts[this.cells[index][col]];
        }
        for (int col = 0; col < 5; ++col) {
            this.seats[this.currentPlayer].meldFlags[col] = (short) this.discardFlags[index][col];
            this.seats[this.currentPlayer].meldData[col] = (short) this.groupDataB[index][col];
        }
        this.fillTilesFromCounts();
        this.seats[this.currentPlayer].drawnCount = 0;
        this.seats[this.currentPlayer].updateHand();
        this.seats[this.currentPlayer].evaluate();
        this.seats[this.currentPlayer].layoutTiles(14, true);
        this.activeSeat = null;
        for (int index2 = 0; index2 < playerCount; ++index2) {
            this.cells[index2] = null;
            this.discardFlags[index2] = null;
            this.groupDataB[index2] = null;
        }
        this.cells = null;
        this.handScores = null;
        this.discardFlags = null;
        this.groupDataB = null;
    }
}
