package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener {
   public static final int[] colors = new int[]{4210752, 15769600, 15728640, 16777215};
   public short boardCols;
   public short[] gridOffsets;
   public static final String[] storeNames = new String[]{"save", "extra"};
   public Panel dialog;
   public Panel popup;
   private boolean running;
   /**
    * These are per-entry menu flags, where bit 1 shows the entry and bit 2 enables it. Eight slots
    * cap a menu at eight entries.
    */
   public byte[] pinBytes = new byte[8];
   /**
    * Maps each visible row to its entry index, filled by buildMenu in entry order.
    */
   public byte[] handBytes = new byte[8];
   public byte itemCount = 0;
   public int tick = 0;
   public String[] messages;
   public int drawCount;
   public int menuX;
   public int cursor3;
   public int menuRow = 0;
   public int selected = -1;
   public boolean hasOverlay = false;
   public static final int[] boxSizes = new int[]{87, 7, 94, 5, 82, 5};
   public static Font font = Font.getFont(0, 0, 16);
   public static int fontHeight = MahjongCanvas.font.getHeight();
   public static Font menuFont = Font.getFont(0, 0, 16);
   public static int smallFontHeight = MahjongCanvas.menuFont.getHeight();
   public int counter;
   public boolean needsRedraw;
   public boolean inMenu = false;
   public GameData gameData = null;
   private int cursorRow = 0;
   private String tickerText;
   public byte[] cellValues = new byte[9];
   public int optionIndex = 0;
   public int betAmount = 0;
   public int direction = 0;
   public int flags;
   private int animFrame = 0;
   public Image iconImage = null;
   public Image backgroundImage = null;
   public Image backgroundImage2 = null;
   public Image pointerImage = null;
   public Image items = null;
   public Image digitImage = null;
   public Image tileSheet = null;
   public Image backImage = null;
   public Image panelImage = null;
   public Image screenBuffer = null;
   public static final short[] buttonSizes = new short[]{70, 8, 78, 10};
   public static final byte[] dialogPattern = MahjongCanvas.bgPattern;
   public static final short[] defaults;
   public static final int BASE_OFFSET;
   public MyMIDlet midlet;
   public int budget;
   public byte phase;
   public short hoverSlot;
   public int mode;
   public int saveState;
   public int baseValue;
   private short resultCode = 0;
   private short resultValue = 0;
   public short messageTimer;
   public String message2;
   public String[] playerNames;
   public short[] birthDates;
   public byte[] moveCodes;
   public int[] handValues;
   private short[][] discardLanes;
   public volatile Thread gameThread = null;
   public Seat[] seats = null;
   public int dialogStep = 0;
   public int currentState = 0;
   public int action;
   public static final byte[] rayLengths;

   private void drawPlayerPanel(Graphics graphics, int frameCounter, int seatIndex, int x, int y, boolean active) {
      graphics.setClip(x - 2, y - 2, 222, 232);
      graphics.setColor(colorPalette[12]);
      int left;
      int top;
      // The active panel is drawn 2 px up and left with a 4-px shadow, so it looks raised. The
      // inactive one sits flat with a 2-px shadow.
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
      // From here, left and top address the 106 × 98 body inside the 2-px border and below the
      // 20-px header.
      left += 2;
      top += 20;
      if (this.playerNames[seatIndex] == "") {
         String emptyLabel = getString(126);
         graphics.drawString(emptyLabel, left + (110 - font.stringWidth(emptyLabel)) / 2, top + (98 - fontHeight) / 2, 20);
         return;
      }

      graphics.setClip(x - 2, y - 2, 222, 232);
      // The first line is centred in a 22-px row, and each later line follows 19 px below.
      int lineY = top + (22 - fontHeight) / 2;
      graphics.drawString(getString(146) + this.playerNames[seatIndex], left + 2, lineY, 20);
      lineY += 19;
      graphics.drawString(getString(140) + getString(36 + this.moveCodes[seatIndex]), left + 2, lineY, 20);
      lineY += 19;
      graphics.drawString(getString(133) + this.handValues[seatIndex], left + 2, lineY, 20);
      lineY += 19;
      // Each seat owns six consecutive birthDates entries from seatIndex * 6. The first three
      // print as a 4/2/2 date, and the next three print on the following line as a 2:2:2 time.
      graphics.drawString(getString(161) + zeroPad(this.birthDates[seatIndex * 6], 4) + "/" + zeroPad(this.birthDates[seatIndex * 6 + 1], 2) + "/" + zeroPad(this.birthDates[seatIndex * 6 + 2], 2), left + 2, lineY, 20);
      graphics.drawString(getString(166) + zeroPad(this.birthDates[seatIndex * 6 + 3], 2) + ":" + zeroPad(this.birthDates[seatIndex * 6 + 4], 2) + ":" + zeroPad(this.birthDates[seatIndex * 6 + 5], 2), left + 2, lineY + 19, 20);
   }

   /**
    * Prepends digits zeros and keeps the last digits characters, so zeroPad(7, 2) builds "007" and
    * returns "07", and zeroPad(2024, 4) returns "2024". A longer value keeps only its low digits:
    * zeroPad(123, 2) returns "23".
    */
   private static String zeroPad(int value, int digits) {
      String padding = "";

      for(int i = 0; i < digits; ++i) {
         padding = padding + "0";
      }

      padding = padding + value;
      return padding.substring(padding.length() - digits, padding.length());
   }

   public final void drawBackdrop(Graphics graphics, boolean drawBorder) {
      // drawBorder only sets the full-screen clip. When it is false, the caller's clip stays in
      // force.
      if (drawBorder) {
         graphics.setClip(0, 0, 128, 149);
      }

      if (this.screenBuffer != null) {
         graphics.drawImage(this.screenBuffer, 0, 0, 20);
      } else {
         graphics.setColor(2769664);
         graphics.fillRect(0, 0, 128, 149);
         graphics.setColor(3955456);

         // Without a buffered screen, each ray length draws one diamond around the four centre
         // pixels (64..65, 74..75). The centre is split because the 128-px width is even.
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

   private void drawSeats(Graphics graphics) {
      this.drawBackdrop(graphics, true);
      // The tile sheet is a 3 × 8 grid, so one tile is a third of its width and an eighth of its
      // height.
      int tileWidth = this.tileSheet.getWidth() / 3;
      int tileHeight = this.tileSheet.getHeight() / 8;
      int[] offsetY = new int[2];
      offsetY[0] = 37;

      // The seat bands are 74 px apart: seat 0 centres at y = 37 and seat 1 at 37 + 74 = 111,
      // splitting the 149-px screen in two.
      for(int i = 1; i < 2; ++i) {
         offsetY[i] = offsetY[i - 1] + offsetY[0] * 2;
      }

      for(int seatIndex = 0; seatIndex < 2; ++seatIndex) {
         int totalTiles = 0;

         for(int tileType = 0; tileType < 9; ++tileType) {
            if ((this.seats[seatIndex]).handCounts[tileType] > 0) {
               ++totalTiles;
            }
         }

         // Rounds up to whole rows of three, so 7 held types give 3 rows. totalTiles counts tile
         // types with a nonzero count rather than tiles, so duplicates share one slot.
         int handRows = (totalTiles + 3 - 1) / 3;
         int handHeight = 3 + this.iconImage.getHeight() + this.digitImage.getHeight() * handRows;
         this.drawTile(graphics, (this.seats[seatIndex]).wind, 0, 5, offsetY[seatIndex] - tileHeight / 2, colorPalette[15], colorPalette[16]);
         int baseX = 5 + tileWidth + 15;
         int baseY = offsetY[seatIndex] - handHeight / 2;
         // The drawn width of the score places the hand marker half an icon past the number.
         int handStartX = baseX + this.drawIconNumber(graphics, (this.seats[seatIndex]).score, baseX, baseY + this.iconImage.getHeight() / 2 - this.items.getHeight() / 2, 4, false) + this.iconImage.getWidth() / 1 / 2;
         int handStartY = baseY + this.iconImage.getHeight() / 2;
         this.drawCursor(graphics, 0, handStartX, handStartY);
         if (totalTiles > 0) {
            int handArrangementRows = baseY + (this.iconImage.getHeight() + 3);
            int colInRow = 0;
            int tilesDrawn = 0;
            // The digit strip holds one glyph per tile type, nine across.
            int tileStepX = this.digitImage.getWidth() / 9;
            int handX = baseX;

            // lay the held tiles out three per row, centring a short last row
            for(int tileType = 0; tileType < 9; ++tileType) {
               if (colInRow == 0) {
                  handX = baseX;
                  // A short last row is shifted right by half a step per empty slot. With one tile
                  // left it moves one full step; with two left it moves half a step.
                  if (totalTiles - tilesDrawn < 3) {
                     handX = baseX + tileStepX * (3 + tilesDrawn - totalTiles) / 2;
                  }
               }

               if ((this.seats[seatIndex]).handCounts[tileType] > 0) {
                  ++colInRow;
                  ++tilesDrawn;
                  // drawDigitImage returns the width it drew, which advances the pen.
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

   private void drawResult(Graphics c) {
      this.drawTile(c, 1, 0, 5, 2, colorPalette[15], colorPalette[16]);
      c.setClip(0, 0, 128, 149);
      c.setColor(colorPalette[28]);
      c.setFont(font);
      c.drawString(getString(36 + this.phase), 50, 6, 20);
      int iconNumberVal;
      // State 9 shows the budget; any other state shows the base value plus seat 0's score.
      if (this.currentState == 9) {
         iconNumberVal = this.budget;
      } else {
         iconNumberVal = this.baseValue + (this.seats[0]).score;
      }

      int w = 50 + this.drawIconNumber(c, iconNumberVal, 50, 34, 4, false) + this.iconImage.getWidth() / 1 / 2 + 1;
      int h = 34 + this.items.getHeight() / 2;
      this.drawCursor(c, 0, w, h);
      this.drawStatusBar(c);
      this.drawOverlay(c, 2, 2);
   }

   private void drawStatusBar(Graphics c) {
      if (this.tickerText != null) {
         c.setClip(0, 0, 128, 149);
         c.setColor(colorPalette[0]);
         c.fillRect(4, 105, 120, 40);
         c.setColor(colorPalette[18]);
         drawText(c, this.tickerText, 128 - this.resultCode, 125 - fontHeight / 2, 16777216);
         // scroll the ticker left and restart it once it has run off
         this.resultCode = (short)(this.resultCode + 4);
         // The ticker enters at the right edge (x = 128) and moves 4 px per frame. It wraps to 0
         // once the offset passes resultValue + 128, so one pass covers the screen width plus
         // resultValue.
         if (this.resultCode > this.resultValue + 128) {
            this.resultCode = 0;
         }

         if (this.panelImage != null) {
            drawBorderedFrame(c, this.panelImage, 4, 105, 120, 40, bgPattern);
         } else {
            c.setColor(colorPalette[39]);
            // drawRect covers width + 1 pixels, so 119 × 39 outlines exactly the 120 × 40 area
            // filled above.
            c.drawRect(4, 105, 119, 39);
         }

      }
   }

   private void drawBetMenu(Graphics graphics) {
      int[] widths = new int[4];
      String bigLabel = stripEscapes(getString(69 + this.cellValues[this.cursorRow]));
      widths[0] = font.stringWidth(bigLabel);
      String small1 = stripEscapes(getString(108));
      widths[1] = font.stringWidth(small1);
      String betLabel = getString(107);
      widths[2] = font.stringWidth(betLabel) + 14 + 20;
      String betKey = getString(106);

      int digitCount = 0;
      // Counts the decimal digits of the stake times the multiplier read at 135 + the cell value;
      // for 250 the loop runs three times. Zero yields no digits, hence the minimum of one below.
      for(int valuePart = this.betAmount * this.readTileAt(135 + this.cellValues[this.cursorRow]); valuePart > 0; ++digitCount) {
         valuePart /= 10;
      }

      if (digitCount == 0) {
         digitCount = 1;
      }

      // Each digit is given buttonSizes[0] / 10 = 7 px, so a 3-digit total takes 21 px plus the
      // icon width and a 2 px gap.
      widths[3] = font.stringWidth(betKey) + this.iconImage.getWidth() / 1 + 2 + digitCount * buttonSizes[0] / 10;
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
      graphics.drawString(small1, (128 - widths[1]) / 2, 63 - fontHeight / 2, 20);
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

      // Centres the bet digits in the 20-px slot between the arrows. Two digits take 14 px,
      // leaving a 3 px inset.
      xEnd = xEnd - 1 - (20 - arrowSize * buttonSizes[0] / 10) / 2;
      this.drawIconNumber(graphics, this.betAmount, xEnd, 85 - this.items.getHeight() / 2, 8, false);
      xEnd = (128 - widths[3]) / 2;
      graphics.setColor(colorPalette[41]);
      graphics.setClip(0, 0, 128, 149);
      graphics.drawString(betKey, xEnd, 107 - fontHeight / 2, 20);
      xEnd += font.stringWidth(betKey) + 1;
      this.drawIconNumber(graphics, this.betAmount * this.readTileAt(135 + this.cellValues[this.cursorRow]), xEnd, 107 - this.items.getHeight() / 2, 4, false);
      this.drawCursor(graphics, 0, xEnd + (digitCount * buttonSizes[0] / 10 + this.iconImage.getWidth() / 1 / 2 + 1), 107);
   }

   private void drawGameScreen(Graphics g) {
      g.setClip(0, 0, 128, 149);
      g.drawImage(this.backgroundImage, 0, 0, 20);
      // Steps 6 and 8 draw an overlay and the ticker, and step 9 draws the bet menu. Any other
      // step shows only the background.
      switch(this.dialogStep) {
      case 6:
         this.drawOverlay(g, 1, 1);
         this.drawStatusBar(g);
         return;
      case 8:
         this.drawOverlay(g, 0, 0);
         this.drawStatusBar(g);
         return;
      case 9:
         this.drawBetMenu(g);
         break;
      default:
         break;
      }

   }

   private void drawTable(Graphics graphics, int x, int y) {
      // The table image is loaded on first use and kept for later frames.
      if (this.backgroundImage2 == null) {
         this.backgroundImage2 = loadImage("/m");
      }

      graphics.setClip(0, 0, 128, 149);
      graphics.setColor(colorPalette[7]);
      graphics.fillRect(0, 0, 128, 149);
      graphics.drawImage(this.backgroundImage2, x, y, 20);
      int seatIndex = this.mode == 1 ? 0 : 1;
      if (this.hoverSlot >= 0) {
         int playerTurn;
         // Slot 0 points at the player's own seat anchor (0 in mode 1, otherwise 1), and slot k ≥
         // 1 uses anchor k + 1. defaults stores the anchors as x, y pairs.
         if (this.hoverSlot == 0) {
            playerTurn = seatIndex;
         } else {
            playerTurn = this.hoverSlot - 1 + 2;
         }

         // The pointer sheet holds four frames side by side. The clip shows one frame while the
         // image is shifted left by frame × frame width, and the frame changes every second
         // animFrame step.
         int imageWidth = this.pointerImage.getWidth() / 4;
         int posX = x + defaults[playerTurn * 2] - imageWidth / 2;
         int posY = y + defaults[playerTurn * 2 + 1] - this.pointerImage.getHeight();
         int frame = this.animFrame / 2 % 4;
         graphics.setClip(posX, posY, imageWidth, this.pointerImage.getHeight());
         graphics.drawImage(this.pointerImage, posX - imageWidth * frame, posY, 20);
      }

      if (this.messageTimer > 0) {
         int msgWidth = font.stringWidth(this.message2);
         int msgHeight = fontHeight;
         int msgX = (128 - msgWidth) / 2;
         // seatIndex is reused here as the message box's top y, placed 6 px above the screen
         // bottom.
         seatIndex = 149 - msgHeight - 6;
         graphics.setClip(msgX - 2, seatIndex - 2, msgWidth + 4, msgHeight + 4);
         graphics.setColor(colorPalette[30]);
         // The outline spans msgWidth + 4 pixels, the same area as the clip.
         graphics.drawRect(msgX - 2, seatIndex - 2, msgWidth + 3, msgHeight + 3);
         graphics.setColor(colorPalette[31]);
         graphics.fillRect(msgX - 1, seatIndex - 1, msgWidth + 2, msgHeight + 2);
         graphics.setColor(colorPalette[29]);
         graphics.setFont(font);
         graphics.drawString(this.message2, msgX, seatIndex, 20);
      }

   }

   private void drawItemList(Graphics g) {
      g.setClip(0, 0, 128, 149);

      try {
         // Lists longer than 7 rows reserve 12 px, 6 above and 6 below, for the scroll arrows.
         // Each arrow shows only when rows lie past that edge.
         boolean yPadding = this.itemCount > 7;
         // tick is the first visible row. These two checks scroll the 7-row window just far enough
         // to keep menuRow in view. A negative menuRow leaves the window alone and draws no
         // highlight.
         if (this.menuRow < this.tick && this.menuRow >= 0) {
            this.tick = this.menuRow;
         }

         if (this.menuRow >= this.tick + 7) {
            this.tick = this.menuRow - 7 + 1;
         }

         byte visibleRows = (byte)(7 < this.itemCount ? 7 : this.itemCount);
         int listHeight = visibleRows * smallFontHeight + (yPadding ? 12 : 0);
         g.setColor(colorPalette[32]);
         g.drawRect(this.menuX - 1, this.cursor3 - 2, this.drawCount + 1, listHeight + 3);
         g.setColor(colorPalette[33]);
         g.fillRect(this.menuX, this.cursor3 - 1, this.drawCount, listHeight + 2);
         if (yPadding) {
            g.setColor(colorPalette[35]);
            int arrowTopY = this.cursor3;
            int arrowBottomY = this.cursor3 + listHeight - 2;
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
            g.fillRect(this.menuX + 1, this.cursor3 + (this.menuRow - this.tick) * smallFontHeight + (yPadding ? 6 : 0), this.drawCount - 2, smallFontHeight);
         }

         g.setFont(menuFont);
         int lastRow = this.tick + 7;

         for(int index = this.tick; index < lastRow && index < this.itemCount; ++index) {
            String itemText = this.messages[this.handBytes[index]];
            // With bit 2 set, an entry is drawn in the enabled colour with its codes kept.
            // Otherwise it is greyed and its escapes are stripped.
            if ((this.pinBytes[this.handBytes[index]] & 2) != 0) {
               g.setColor(colorPalette[35]);
            } else {
               g.setColor(colorPalette[36]);
               itemText = stripEscapes(itemText);
            }

            int textWidth = stringWidthNoCodes(menuFont, itemText);
            drawColoredText(g, menuFont, itemText, this.menuX + (this.drawCount + 2 - textWidth) / 2, this.cursor3 + (index - this.tick) * smallFontHeight + (yPadding ? 6 : 0), 0);
         }
      } catch (Exception e) {
      }

   }

   private void openMenu2(int index) {
      // boxSizes holds (first string id, entry count) pairs, so menu 0 reads 7 strings from 87,
      // menu 1 reads five from 94, and menu 2 reads five from 82. Other indices are ignored. Every
      // entry starts with flag 3, which makes it visible and enabled.
      if (index < boxSizes.length / 2) {
         this.action = this.currentState;
         this.selected = index;
         this.menuRow = 0;
         this.messages = new String[boxSizes[index * 2 + 1]];

         for(int i = 0; i < boxSizes[index * 2 + 1]; ++i) {
            this.pinBytes[i] = 3;
            this.messages[i] = getString(boxSizes[index * 2] + i);
         }
      }

   }

   private void buildMenu() {
      this.itemCount = 0;
      this.drawCount = 0;

      // Only entries with bit 1 get a visible row and count toward the width. The list is as wide
      // as the widest visible entry plus 2 px.
      for(int i = 0; i < boxSizes[this.selected * 2 + 1]; ++i) {
         int textScrollY = 0;
         if ((this.pinBytes[i] & 1) != 0) {
            textScrollY = stringWidthNoCodes(menuFont, this.messages[i]);
            this.handBytes[this.itemCount] = (byte)i;
            ++this.itemCount;
         }

         if (this.drawCount < textScrollY) {
            this.drawCount = textScrollY;
         }
      }

      // The list's bottom ends 8 px above the screen bottom, and 12 px more are taken when the
      // scroll arrows are needed.
      this.cursor3 = 149 - Math.min(7, this.itemCount) * smallFontHeight - 8;
      if (this.itemCount > 7) {
         this.cursor3 -= 12;
      }

      this.tick = 0;
      this.drawCount += 2;
      this.menuX = 4;
      this.hasOverlay = true;
   }

   private void setMenuFlag(int index, int value) {
      // Ignored when no menu has been opened or the index is past the current menu's entries.
      if (this.selected >= 0 && index < boxSizes[this.selected * 2 + 1]) {
         this.pinBytes[index] = (byte)value;
      }

   }

   private void closeMenu() {
      this.hasOverlay = false;
      this.inMenu = true;
      this.needsRedraw = true;
      this.messages = null;
   }

   private void handleSelect2(boolean activate) {
      this.closeMenu();
      if (activate) {
         // menuRow is a visible row, and handBytes maps it back to the entry index, so hidden
         // entries never shift the cases below. closeMenu drops messages but leaves handBytes,
         // which is still read here.
         int cell = this.handBytes[this.menuRow];
         switch(this.selected) {
         case 0:
            switch(cell) {
            case 0:
               this.saveState = peekQuickSave();
               this.dialog = this.createSprite(this.dialog, 1, 0, this.backImage, dialogPattern, 4, 37, 120, 74);
               this.dialog.setProperty(0, 4);
               this.dialog.setTitle(getString(100));
               // The continue entry is offered only when the quick save reports 0.
               if (this.saveState == 0) {
                  String continueLabel = getString(32);
                  this.dialog.addItem(continueLabel, continueLabel);
               }

               String exitLabel = getString(99);
               this.dialog.addItem(exitLabel, exitLabel);
               exitLabel = getString(79);
               this.dialog.addItem(exitLabel, exitLabel);
               this.dialog.setActive(true);
               this.dialog.setProperty(1, 0);
               return;
            case 1:
               this.saveState = peekQuickSave();
               // A new round starts at once unless the quick save reports 1 and the chosen row is
               // visible row 1. Only then is the load/back dialog offered.
               if (this.saveState != 1 || this.menuRow != 1) {
                  this.startRound(1);
                  this.setState(5);
                  return;
               }

               this.dialog = this.createSprite(this.dialog, 9, 0, this.backImage, dialogPattern, 4, 37, 120, 74);
               this.dialog.setProperty(0, 4);
               this.dialog.setTitle(getString(100));
               String loadLabel = getString(32);
               this.dialog.addItem(loadLabel, loadLabel);
               String backLabel = getString(79);
               this.dialog.addItem(backLabel, backLabel);
               this.dialog.setActive(true);
               this.dialog.setProperty(1, 0);
               return;
            case 2:
               this.startGame(true);
               return;
            case 3:
               this.commitOptions();
               return;
            case 4:
               String appProperty = ((MIDlet)this.midlet).getAppProperty("QQURL");
               // Without that application property, this entry does nothing.
               if (appProperty != null) {
                  this.openUrl(appProperty);
                  return;
               }
               break;
            case 5:
               this.startGame(false);
               return;
            case 6:
               this.pauseGame();
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(cell) {
            case 0:
               this.setState(9);
               return;
            case 1:
               this.setState(7);
               return;
            case 2:
               this.startGame(true);
               return;
            case 3:
               this.commitOptions();
               return;
            case 4:
               this.dialog = this.createSprite(this.dialog, 11, 0, this.backImage, dialogPattern, 4, 37, 120, 74);
               this.dialog.setProperty(0, 4);
               this.dialog.setTitle(getString(100));
               String getLabel = getString(164);
               this.dialog.addItem(getLabel, getLabel);
               getLabel = getString(125);
               this.dialog.addItem(getLabel, getLabel);
               getLabel = getString(109);
               this.dialog.addItem(getLabel, getLabel);
               this.dialog.setActive(true);
               this.dialog.setProperty(1, 0);
               return;
            default:
               return;
            }
         case 2:
            switch(cell) {
            case 0:
               this.setState(48);
               return;
            case 1:
               this.startGame(true);
               return;
            case 2:
               this.commitOptions();
               return;
            case 3:
               this.dialog = this.createSprite(this.dialog, 5, 0, this.backImage, dialogPattern, 4, 32, 120, 84);
               this.dialog.setProperty(0, 4);
               this.dialog.setTitle(getString(139));
               String confirmLabel = getString(122);
               this.dialog.addItem(confirmLabel, confirmLabel);
               String discLabel = getString(109);
               this.dialog.addItem(discLabel, discLabel);
               this.dialog.setProperty(1, 0);
               this.dialog.setActive(true);
               return;
            case 4:
               this.dialog = this.createSprite(this.dialog, 8, 0, this.backImage, dialogPattern, 4, 32, 120, 84);
               this.dialog.setProperty(0, 4);
               this.dialog.setTitle(getString(124));
               String okLabel = getString(122);
               this.dialog.addItem(okLabel, okLabel);
               String cancelLabel = getString(109);
               this.dialog.addItem(cancelLabel, cancelLabel);
               this.dialog.setProperty(1, 0);
               this.dialog.setActive(true);
               return;
            default:
               return;
            }
         default:
            break;
         }
      }

   }
}
