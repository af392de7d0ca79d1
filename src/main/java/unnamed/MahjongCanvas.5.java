package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener {
	public static final int[] frameColors = { 4210752, 15769600, 15728640, 16777215 };
	public Board board = null;
	public short boardCols;
	public short boardRows;
	public String[] labels;
	public static final String[] labels2 = { "save", "extra" };
	public int dialogWidth2;
	public int dialogX2;
	public int dialogHeight2;
	public int bonus;
	public Dialog dialog2;
	public int actionType2;
	public int actionArg;
	public int actionValue;
	public short delayValue;
	public boolean busy;
	public Dialog actionPanel;
	public Dialog dialog3;
	private int choice;
	private boolean running;
	public byte itemCount = 0;
	public int menuIndex = 0;
	public String[] messages;
	public int handLength;
	public int cursorIndex;
	public int cursor4 = 0;
	public int selected = -1;
	public boolean hasOverlay = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_LARGE);
	public static int fontHeight = font.getHeight();
	/**
	 * Cells are at least 12 pixels wide, even with narrow fonts.
	 */
	public static int cellWidth = font.stringWidth("\ufffd\ufffd") < 12 ? 12 : font
			.stringWidth("\ufffd\ufffd");
	public static int smallFontHeight = menuFont.getHeight();
	public int tick = 0;
	public int[] counts;
	public int[] turnOrder;
	public int activeSlot;
	public int discardIndex;
	public boolean needsRedraw;
	public int actionType;
	private int cursor2 = 0;
	public byte[] cellValues = new byte[9];
	public int pending = 0;
	public int betAmount = 0;
	public int direction = 0;
	public static final int[] costs = { 89, 91, 93, 95, 97, 99, 101, 102, 103 };
	public static final int[] costBase = { 113, 116, 119, 122, 125, 128, 131,
			132, 134 };
	public int blockInput = 0;
	private boolean busy2 = false;
	private int animFrame = 0;
	private int animPhase = 0;
	private int optionIndex;
	private byte[][] cells;
	public Image chipImage = null;
	public Image tileSheet = null;
	public Image logo = null;
	public Image backImage = null;
	public Image panelImage = null;
	public Image[] digitImages = null;
	public static final byte[] bgPattern = frameBytes;
	public short flags2 = 0;
	public int budget;
	public byte phase;
	public byte[] counts2;
	public byte[] counts3;
	public short hoverSlot;
	public short maxStreak;
	public int mode;
	public int modeIndex;
	public int baseValue;
	public int bonusScore;
	public byte cursorRow2;
	public byte directionState;
	public byte lastItem;
	public byte moveTimer;
	public int lastActor;
	public int currentPlayer;
	public int lastActor2;
	public int viewMode;
	public int stage;
	private short[] levelTable;
	private short[][] discardLanes;
	public Seat[] seats = null;
	public boolean needsPaintFlag = false;
	public int candidateTile = 0;
	public int dialogStep = 0;
	public int topTile = 0;
	public int turnIndex;

	private void paintScreen(Graphics g) {
		boolean flag = true;
		boolean flag1 = false;
		boolean flag2 = false;
		boolean flag3 = true;
		boolean flag4 = false;
		// A visible dialog whose flags include bit 4 covers the whole screen, so the screen under
		// it is only repainted when needsRedraw is set.
		if (dialog2 != null && dialog2.visible) {
			flag1 = true;
			if ((dialog2.flags & 4) != 0)
				if (!needsRedraw)
					flag3 = false;
		}
		if (dialog3 != null && dialog3.visible) {
			flag2 = true;
			if ((dialog3.flags & 4) != 0)
				if (!needsRedraw)
					flag3 = false;
		}
		if (busy)
			if ((actionPanel.flags & 4) != 0)
				if (!needsRedraw)
					flag3 = false;
		// While blockInput is non-zero, overlays repaint only when needsRedraw or needsPaintFlag
		// is set. needsPaintFlag is a one-shot request and is cleared here.
		if (blockInput != 0) {
			flag4 = true;
			flag = needsRedraw | needsPaintFlag;
			needsPaintFlag = false;
		}
		// The clip is reset to the full 128x149 screen before any drawing.
		g.setClip(0, 0, 128, 149);
		if (flag3 && flag) {
			int n;
			switch (topTile) {
			case 1:
				drawTable(g, 0, 0);
				drawSlider(g);
				paintFlash(g);
				break;
			case 2:
				drawTitle(g);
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
						drawPlayerPanel(g, mode, cursorRow2, 9, 14,
								true);
						drawArrows(g, 0);
						break;
					case 1:
						moveTimer++;
						n = moveTimer * 16;
						// Adding 3 keeps the sum non-negative before the modulo. For example, row
						// 0 with lastItem -1 gives (0 - 1 + 3) % 3 = 2.
						int i = (cursorRow2 + lastItem + 3) % 3;
						// The slide moves 16 pixels per frame and finishes after 8 frames, when n
						// reaches the screen width of 128. The new row then becomes current.
						if (n > 128)
							n = 128;
						drawPlayerPanel(g, mode, cursorRow2, 9 - n
								* lastItem, 14, true);
						drawPlayerPanel(g, mode, i, 9 + (128 - n)
								* lastItem, 14, true);
						if (n == 128) {
							directionState = 0;
							cursorRow2 = (byte) i;
						}
						break;
					case 2:
						moveTimer++;
						drawPlayerPanel(g, mode, cursorRow2, 9, 14,
								true);
						// The arrow in direction lastItem is shown for the first two frames, and
						// the slide starts after frame 4 with its timer reset.
						if (moveTimer > 4) {
							moveTimer = 0;
							directionState = 1;
						} else if (moveTimer <= 2)
							drawArrows(g, lastItem);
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
				drawTable(g, 0, 0);
				if (topTile == 6)
					paintFlash(g);
				break;
			case 9:
			case 31:
				if (topTile == 9 && dialogStep == 0)
					break;
				drawBackdrop(g, true);
				drawGameScreen(g);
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
					int iy1 = 44 + i * 60;
					int boardHeight = tileSheet.getHeight()
							/ 8;
					int ix = 7;
					if (backImage == null)
						ix += 3;
					drawTile(g, seats[i].faceIndex, lastActor == i ? 1
							: 2, ix, iy1 - boardHeight / 2,
							colorPalette[15], colorPalette[16]);
					String str = Integer.toString(seats[i].score);
					ix = 4 + tileSheet.getWidth() / 3 + 4;
					ix += (116 - tileSheet.getWidth() / 3) / 2;
					g.setClip(0, 0, 128, 149);
					g.setColor(colorPalette[22]);
					int fHeight = chipImage.getHeight();
					if (fHeight < fontHeight)
						fHeight = fontHeight;
					int ix1 = ix - chipImage.getWidth()
							/ 1;
					ix1 -= 1;
					ix1 += (116 - tileSheet.getWidth() / 3) / 2 * 3 / 4;
					g.drawString(str, ix1 - font.stringWidth(str), iy1
							- fontHeight / 2, 4 | 16);
					int awx = animPhase % 1;
					drawCursor(g, awx, ix1 + chipImage.getWidth()
							/ 1 / 2, iy1 - 1);
					if (dialogStep == 2) {
						// Only nonzero changes are drawn. Positive values get a "+" and negatives
						// already carry their sign.
						if (seats[i].change != 0) {
							String str1 = seats[i].change > 0 ? "+" : "";
							str1 = new StringBuffer().append(str1).append(
									Integer.toString(seats[i].change))
									.toString();
							int iy2 = iy1 + fHeight;
							g.setClip(0, 0, 128, 149);
							g.drawString(str1, ix1 - font.stringWidth(str1),
									iy2 - fontHeight / 2, 4 | 16);
							drawCursor(g, awx, ix1 + chipImage.getWidth()
									/ 1 / 2, iy2 - 1);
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
				lastActor2 = currentPlayer;
				viewMode = 1;
				drawBoard(g);
				drawHandBack(g);
				drawPlayers(g);
				int i = digitImages[1].getWidth() / 9;
				int height = digitImages[1].getHeight() / 4;
				String str = getString(dialogStep == 0 ? 167 : 168);
				int width = font.stringWidth(str);
				// The box is the text width plus 6 pixels of padding. Step 1 adds 2 pixels more
				// plus one tile width, and the box is centered on the 128-pixel screen.
				n = width + 2 + 4;
				if (dialogStep == 1)
					n += 2 + i;
				int ix1 = (128 - n) / 2;
				// The clip limits the backdrop repaint to the box area.
				g.setClip(ix1, 76, n, 28);
				drawBackdrop(g, false);
				g.setColor(colorPalette[19]);
				g.drawRect(ix1, 76, n - 1, 27);
				g.setColor(colorPalette[20]);
				g.setFont(font);
				ix1 += 3;
				g.drawString(str, ix1, 76 + (28 - fontHeight)
						/ 2, 4 | 16);
				if (dialogStep == 1)
					drawTileFace(g, ix1 + (width + 2),
							76 + (28 - height) / 2, candidateTile, 2, 1);
				break;
			}
			case 34:
				switch (dialogStep) {
				case 1:
					int cellWidth2 = digitImages[1].getWidth() / 9;
					int cellHeight = digitImages[1].getHeight() / 4;
					drawBackdrop(g, true);
					n = 10;
					for (int y1 = 0; y1 < 3; y1++) {
						// Each row of 14 tiles is drawn as two lines of 7, each line centered,
						// with rowGaps[1] between the lines and 32 pixels between rows.
						int x1 = (128 - cellWidth2
								* 14 / 2) / 2;
						if (y1 == optionIndex) {
							g.setClip(0, 0, 128, 149);
							g.setColor(colorPalette[21]);
							g.drawRect(0, n - 1, 127, cellHeight
									+ GameListener.rowGaps[1] + 1);
						}
						for (int x2 = 0; x2 < 14; x2++) {
							if (x2 == 7) {
								n += GameListener.rowGaps[1];
								x1 = (128 - cellWidth2
										* 14 / 2) / 2;
							}
							drawTileFace(g, x1, n,
									cells[y1][x2], 2, 1);
							x1 = x1 + cellWidth2;
						}
						n += 32;
					}
					break;
				}
				break;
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
			case 44:
				if (animFrame == 0)
					if (dialogStep == 8 || dialogStep == 6)
						break;
				drawResultScreen(g);
				break;
			case 45:
				if (dialogStep >= 1 && dialogStep <= 4) {
					paintDialog(g);
					g.setColor(colorPalette[0]);
					g.setClip(0, 0, 128, 149);
					g.fillRect(dialogX2, 60, dialogWidth2,
							dialogHeight2);
					if (backImage != null)
						drawBorderedFrame(g, panelImage, dialogX2, 60,
								dialogWidth2, dialogHeight2, frameBytes);
					else {
						g.setColor(colorPalette[1]);
						g.drawRect(dialogX2, 60, dialogWidth2, dialogHeight2);
						g.setColor(colorPalette[2]);
						g.drawRect(dialogX2 + 2, 62, dialogWidth2 - 4,
								dialogHeight2 - 4);
					}
					g.setClip(0, 0, 128, 149);
					setString(1, Integer.toString(bonus));
					String s = getString(114);
					drawText(g, s, dialogX2 + (dialogWidth2 - font.stringWidth(s))
							/ 2, 65, 16777216);
					String s1 = getString(113);
					drawText(g, s1, dialogX2 + (dialogWidth2 - font.stringWidth(s1))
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
			case 100:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 149);
				if (logo != null) {
					n = (128 - logo.getWidth()) / 2;
					int image5ie = (149 - logo.getHeight()) / 2;
					g.drawImage(logo, n, image5ie, 4 | 16);
				}
				break;
			}
		}
		if (flag4)
			paintMenuBar(g);
		if (busy)
			if (flag)
				drawDialog(g);
		// Overlays paint in a fixed order: action panel, dialog2, dialog3, then the item list.
		// When dialog2 or dialog3 reports true from paint, everything painted after it in this
		// method is skipped.
		if (flag) {
			if (flag1)
				if (dialog2.paint(g))
					flag = false;
			if (flag2)
				if (dialog3.paint(g))
					flag = false;
		}
		if (hasOverlay)
			if (flag)
				drawItemList(g);
	}

	// Handles the pending claims of the other seats, then hands the turn on.
	private boolean advanceTurn() {
		// A seat that has not yet decided (claim below zero) but has a pending event stops the
		// loop. turnIndex is left unchanged, so the next call resumes at that same seat. An
		// undecided seat with no event is treated as passing (claim 0).
		while (turnIndex < 2) {
			if (seats[turnOrder[turnIndex]].claim < 0) {
				if (seats[turnOrder[turnIndex]].pendingEvent != 0) {
					handleSeatEvent(seats[turnOrder[turnIndex]].pendingEvent);
					return false;
				}
				seats[turnOrder[turnIndex]].claim = 0;
			}
			turnIndex++;
		}
		turnIndex = 1;
		// A positive claim hands the action to that seat (state 20). Otherwise the turn passes to
		// the other player (state 16).
		if (seats[turnOrder[turnIndex]].claim > 0) {
			activeSlot = turnOrder[turnIndex];
			setState(20);
			return true;
		}
		currentPlayer = flipTurn(currentPlayer);
		setState(16);
		return true;
	}

	private void prepareTurnOrder() {
		turnOrder[0] = currentPlayer;
		for (int i = 1; i < 2; i++) {
			turnOrder[i] = flipTurn(turnOrder[i - 1]);
			// Every seat after the current player starts undecided (-1), which advanceTurn relies
			// on. levelTable is indexed with stage - 1, so stage must be at least 1.
			seats[turnOrder[i]].claim = -1;
			seats[turnOrder[i]].setLevel(levelTable[stage - 1]);
			if (i >= 2)
				seats[turnOrder[i]].pendingEvent &= ~1;
		}
		turnIndex = 1;
		// Automatic seats decide only after all claims and levels above have been reset.
		for (int i = 1; i < 2; i++) {
			if (seats[turnOrder[i]].automatic)
				seats[turnOrder[i]].autoPlay();
		}
	}

	public final void onAction(Dialog action) {
		actionType2 = action.type;
		actionArg = action.arg;
		actionValue = action.value;
		switch (actionType2) {
		case 1:
			// actionArg is compared against the item count, so these branches pick the last,
			// second-last and third-last items.
			if (actionArg == actionValue - 1) {
				startRound(0);
				setState(5);
			} else if (actionArg == actionValue - 2) {
				startRound(0);
				setState(3);
			} else if (actionArg == actionValue - 3) {
				resetHand();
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
			if (actionArg == 0) {
				int target = hoverSlot - 1;
				bonusScore = target;
				// In mode 1, a roll below the percentage in table entry 10 replaces the choice
				// with slot 5. The player is then asked to choose between the original slot and
				// slot 5, and action type 6 resolves the answer.
				if (mode == 1
						&& randomInt(100) < readTileAt(10))
					target = 5;
				if (target == bonusScore)
					selectSlot(target);
				else {
					dialog2 = createSprite(dialog2, 6, 0,
							backImage, bgPattern, 4, 14, 120, 120);
					dialog2.setOption(0, 12);
					setString(0, getString(20 + bonusScore));
					dialog2.addLine(getString(129));
					String s = getString(20 + bonusScore);
					dialog2.addItem(s, s);
					String s1 = getString(25);
					dialog2.addItem(s1, s1);
					dialog2.setOption(1, 0);
					dialog2.setVisible(true);
				}
			}
			break;
		case 4:
			if (actionArg == 0)
				confirmSelection();
			break;
		case 5:
			if (actionArg == 0) {
				// The score is clamped to the seat limit before it is added to the budget.
				if (seats[0].score > seats[0].limit)
					seats[0].score = seats[0].limit;
				budget = baseValue + seats[0].score;
				setState(6);

			} else
				needsRedraw = true;
			break;
		case 6:
			selectSlot(actionArg == 0 ? bonusScore : 5);
			break;
		case 7:
			switch (actionArg) {
			case 0:
				pauseGame();
			}
			break;
		case 8:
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
				startRound(modeIndex);
				setState(5);
				break;
			case 0:
				mode = modeIndex;
				resetHand();
			}
			break;
		case 10:
			switch (actionArg) {
			case 0:
				dialogStep = 1;
			}
			break;
		case 11:
			switch (actionArg) {
			case 1:
				setState(1);
				break;
			case 0:
				busy2 = true;
				setState(7);
			}
			break;
		case 12:
			switch (actionArg) {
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
				// phase is incremented first, so the cost entry (41 + phase) and name string (36 +
				// phase) refer to the new phase.
				phase++;
				budget -= readTileAt(41 + phase);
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
				counts2[cellValues[cursor2]] += betAmount;
				// The stake is the bet times the unit price of the selected cell value.
				budget -= betAmount
						* readTileAt(135 + cellValues[cursor2]);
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
				// example, item 0 at count 0 costs readTileAt(89).
				budget -= readTileAt(costs[cellValues[cursor2]]
						+ counts3[cellValues[cursor2]]);
				counts3[cellValues[cursor2]]++;
				// Message 177 is shown once the next level would reach the cap in table entry 104
				// + item. Otherwise message 178 is shown followed by the next level number.
				if (counts3[cellValues[cursor2]] + 1 >= readTileAt(104 + cellValues[cursor2]))
					setString(2, getString(177));
				else
					setString(2, new StringBuffer().append(getString(178))
							.append(Integer.toString(counts3[cellValues[cursor2]] + 1))
							.toString());
				showTextMessage(getString(176), 45);
				setPhase(4);
				break;
			}
			break;
		case 16:
			switch (actionArg) {
			case 0:
				saveState();
				setState(98);
				break;
			}
		}
	}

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

	private void applyEffect(int seat, int code) {
		if (code >= 9)
			return;
		// A stock of 127 is never decremented, so it acts as an unlimited count. Only seat 0
		// spends stock.
		if (seat == 0 && counts2[code] != 127)
			counts2[code]--;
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
			// Effect 4 does not set its own flag when the seat carries flag 2 from an opponent's
			// effect 5. It only cancels that flag, and effect 5 cancels an existing flag 8 in the
			// same way. Effects 3 and 5 set flags on the opponent (1 - seat) but record their
			// state on the caster, so seat must be 0 or 1.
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
		// Seat 0 uses its upgrade count as the level, while the other seat reads a fixed level
		// from table entry 104 + code - 1. For example, code 2 at level 1 reads table entry 119 +
		// 1 = 120.
		short level = seat == 0 ? (short) counts3[code] : readTileAt(104 + code - 1);
		seats[seat].effectValues[code] = readTileAt(costBase[code] + level);
		setState(nextState);
	}

	private boolean hasMaxStreak() {
		if (maxStreak >= 2)
			return true;
		return false;
	}

	public final int lookup(int index, int arg) {
		return lookup(index, arg, 1);
	}

	// Asks the board only when the matching bit is set in flags2.
	private int lookup(int index, int arg, int count) {
		int result = -1;
		boolean enabled = false;
		try {
			// An index outside Board.masks throws, which leaves the lookup disabled. Any disabled
			// lookup returns -1 without asking the board.
			enabled = (flags2 & Board.masks[index]) != 0;
		} catch (Exception e) {}
		if (enabled)
			result = board.lookup(index, arg, count);
		return result;
	}
}
