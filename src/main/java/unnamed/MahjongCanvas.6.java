package unnamed;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends Canvas implements Runnable, GameListener {


	public static final int[] colors = {0x404040, 0xF0A000, 0xf00000, 0xffffff};



	public MusicPlayer board = null;
	public short[] gridOffsets;

	/** Record store names of the save slots. */
	public static final String[] labels2 = {"save", "extra"};




	public static final int[] BAR_COLORS = new int[] {0xffffff, 0x5C2700, 0xEAB744, 0};




	public MyMIDlet midlet;
	public Random random;
	public boolean[] flags;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static int fontHeight = MahjongCanvas.font.getHeight();
	public static int smallFontHeight = MahjongCanvas.menuFont.getHeight();


	public Dialog dialog2;
	public Panel dialog = null;


	public int[] counts;
	public byte[] counts2;
	public byte[] capacities;
	public byte[] counts3;
	public String message;
	public short flagBits;
	public short hoverSlot;
	public short maxStreak;
	public int mode;
	public int baseValue;
	public short levelCode;
	public int bonusScore;
	public byte phase;
	public byte colorScheme;
	public short messageTimer;
	public String message2;
	public String[] playerNames;
	public short[] birthDates;
	public byte[] moveCodes;
	public int[] handValues;
	public short statusCode;







	public short menuCursor = 0;

	public int bonus;

	public short lastShown = 0;
	public short flags2 = 0;
	public short optionFlags = 0;
	public short prevSoundLevel = 0;

	public int action;
	public int savedStep;
	public int savedPhase;
	public int currentState = 0;

	public int dialogStep = 0;


	public int budget;

	public int tick = 0;

	public int cursor3;
	public int activeSlot;


	public boolean inMenu = false;
	public short difficulty;
	public byte cursorRow2;


	public int itemCount2 = 0;
	public int actionArg;
	public byte directionState;

	public int actionValue;
	public byte lastItem;

	public byte moveTimer;
	public int handCount;

	public int lastActor;

	public int scrollOffset = 0;

	public int pending = 0;
	private boolean running;

	public int drawFlags = 0;


	public volatile Thread gameThread = null;
	public int bet = 0;
	public int betAmount = 0;


	public int direction = 0;
	public Seat[] seats = null;

	public boolean hidden = false;

	public static final int[] rowY;

	public int flashFrame = 0;
	public int blockInput = 0;
	public Image chipImage = null;
	public Image backgroundImage = null;
	public Image backgroundImage2 = null;
	public Image arrowImage = null;
	public Image sliderImage = null;
	public Image logo = null;
	public Image backImage = null;
	public Image screenBuffer = null;
	public Image[] digitImages = null;

	public boolean exitPending;
	public static final byte[] bgPattern = MahjongCanvas.patternBytes;
	private boolean stopRequested = false;
	private boolean busy2 = false;



	private int animFrame = 0;
	private int animPhase = 0;


	public int menuFocus = 0;
	private Seat activeSeat = null;
	private byte[][] cells;
	private int frameCount = 0;


	/** Game loop: repaints and updates about every 50 ms until stopped. */
	public final void run() {
		Thread current = Thread.currentThread();
		// The loop ends when gameThread is replaced or a stop is requested. Only a stop request
		// destroys the MIDlet.
		while (current == gameThread && !stopRequested) {
			try {
				long start = System.currentTimeMillis();
				// Painting and update() hold the canvas lock, so other code synchronized on this
				// canvas never runs mid-frame.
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
				// Frames are paced to about 50 ms. A frame that took 47 ms sleeps 5 ms rather than
				// 3, and one taking 50 ms or more does not sleep at all.
				if ((elapsed = System.currentTimeMillis() - start) < 50L) {
					int delay;
					if ((delay = 50 - (int) elapsed) < 5) {
						delay = 5;
					}
					Thread.sleep(delay);
				}
			} catch (Exception e) {
				// After any exception the loop backs off for a second before the next frame.
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e2) {
				}
			}
			frameCount++;
		}
		if (stopRequested) {
			gameThread = null;
			midlet.notifyDestroyed();
		}
	}

	private void setPhase(int phase) {
		this.animFrame = 0;
		this.dialogStep = phase;
	}

	private void resetTitle() {
		// With hoverSlot at -1, as resetAnimation leaves it, this shows string 12. The message
		// lasts 60 ticks.
		message2 = getString(13 + hoverSlot);
		messageTimer = 60;
	}

	/**
	 * Pairs with restoreState; only one state can be saved at a time.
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
		// Re-entering the current state does nothing, so its images are not reloaded and its step
		// and frame are kept.
		if (this.currentState == newState) {
			return;
		}
		// Resources of the old state are released first; the new state then loads what it needs.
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
				dialog2 = noSprite(dialog2);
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
					// currentState still holds the old state until the end of this method, so
					// these checks see where the switch comes from.
					if (this.currentState == 29) {
						this.board.setPlaying(false);
					}
					backgroundImage2 = null;
					this.screenBuffer = null;
					break;
				case 5:
				case 7:
					saveState();
					resetCounters();
					if (this.screenBuffer == null) {
						this.screenBuffer = loadImage("/t");
					}
					break;
				case 2:
				case 9:
					// The "/t" image is loaded for 2 and 9 only when coming from 1 or 6. From
					// other states the buffer already present is kept.
					if (this.currentState == 1 || this.currentState == 6) {
						if (this.screenBuffer == null) {
							this.screenBuffer = loadImage("/t");
						}

					}
					break;
				case 6:
					this.screenBuffer = null;
					busy2 = false;
					resetTitle();
					break;
				case 10:
					if (this.screenBuffer == null) {
						this.screenBuffer = loadImage("/t");
					}
					this.board.setPlaying(false);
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
					queryFlag((this.lastActor == 0 ? 2 : 3), 0);
					break;
				case 28:
					lookupFlag(1, 3, -1);
					break;
				case 44:
					this.backgroundImage2 = null;
					this.backgroundImage = loadImage("/sh");
					break;
				case 38:
					// Records the state being left so it can be returned to.
					this.action = this.currentState;
					break;
				case 37:
					queryFlag(4, 0);
					break;
				case 99:
					queryFlag(4, 0);
					break;
			}
		} catch (Exception e) {
		}
		this.currentState = newState;
		this.dialogStep = 0;
		this.animFrame = 0;
	}



	private void commitOptions() {
		// The options screen shows and edits prevSoundLevel and optionFlags, so the stored values
		// are copied into them first.
		saveState();
		prevSoundLevel = lastShown;
		optionFlags = flags2;
		setState(2);
	}

	private void drawOptions(Graphics g) {
		drawFrame(g, true);
		g.setColor(colorPalette[26]);
		String title;
		int titleWidth = textWidth(title = getString(90));
		g.setFont(font);
		// Text is centred on the 128-pixel width. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
		g.drawString(title, (128 - titleWidth) / 2, 0, 20);
		String leftLabel = getString(116);
		String rightLabel = getString(105);
		g.drawString(leftLabel, 0, 149 - fontHeight, 20);
		g.drawString(rightLabel, 127, 149 - fontHeight, 24);

		g.setColor(menuCursor == 0 ? colorPalette[26] : colorPalette[27]);
		String soundLabel = getString(152);
		String soundText;
		int x0 = (128 - textWidth(soundText = new StringBuffer().append(soundLabel)
				.append((optionFlags & 1) != 0 ? getString(182) : getString(147)).toString())) / 2;
		g.drawString(soundText, x0, rowY[0], 20);

		g.setColor(menuCursor == 1 ? colorPalette[26] : colorPalette[27]);
		String levelText;
		int x1 = (128 - textWidth(levelText = new StringBuffer().append(getString(155)).append(prevSoundLevel).toString())) / 2;
		g.drawString(levelText, x1, rowY[1], 20);

		g.setColor(menuCursor == 2 ? colorPalette[26] : colorPalette[27]);
		String secondText;
		int x2 = (128 - textWidth(secondText = new StringBuffer().append(getString(153))
				.append((optionFlags & 2) != 0 ? getString(151) : getString(150)).toString())) / 2;
		g.drawString(secondText, x2, rowY[2], 20);

		g.setColor(menuCursor == 3 ? colorPalette[26] : colorPalette[27]);
		String thirdText;
		int x3 = (128 - textWidth(thirdText = new StringBuffer().append(getString(154))
				.append((optionFlags & 4) != 0 ? getString(151) : getString(150)).toString())) / 2;
		g.drawString(thirdText, x3, rowY[3], 20);
	}

	private void showPanel(boolean enabled) {
		dialog = new Panel(this, enabled);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		Display.getDisplay(midlet).setCurrent(dialog);
		inMenu = true;
	}


	private static void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >> 16 & 255);
		buffer[offset + 2] = (byte) (value >> 8 & 255);
		buffer[offset + 3] = (byte) (value & 255);
	}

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

		// Advances past the 2-byte length plus 2 bytes per char, so "ab" moves the position by 6.
		// An empty string still moves it by 2.
		posRef[0] += (result.length() + 1) * 2;
		return result;
	}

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
		// Must advance exactly as readString(byte[], int[]) does, or every later field shifts.
		posRef[0] += (value.length() + 1) * 2;
	}

	private void handleSelect(boolean isSelect) {
		// Only step 1 reacts. Select opens a two-choice dialog when loading a named slot in state
		// 7 and moves to the next step. Back goes to state 1 from 5, returns to the saved state
		// when it was 29, and otherwise goes to 6.
		if (dialogStep == 1) {
			if (isSelect) {
				if (playerNames[cursorRow2] != "" && currentState == 7) {
					dialog2 = createSprite(this.dialog2, 2, 0, this.backImage, bgPattern, 4, 37, 120, 74);
					this.dialog2.setOption(0, 4);
					this.dialog2.setTitle(getString(123));
					String str = getString(182);
					this.dialog2.addItem(str, str);
					String str1 = getString(147);
					this.dialog2.addItem(str1, str1);
					this.dialog2.setOption(1, 0);
					this.dialog2.setActive(true);
				}
				dialogStep++;
				return;
			}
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
			busy2 = false;
		}
	}



	private boolean saveOptions() {
		byte[] buffer = new byte[50];
		int[] posRef = new int[1];
		posRef[0] = 0;
		writeShort(difficulty, buffer, posRef);
		writeShort(lastShown, buffer, posRef);
		writeShort(flags2, buffer, posRef);
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore("option", true);
		} catch (Exception e) {
			ok = false;
		}
		if (ok) {
			try {
				// setRecord fails when record 1 does not exist yet, so the first save falls back
				// to addRecord. Only 6 of the 50 bytes are written.
				store.setRecord(1, buffer, 0, posRef[0]);
			} catch (Exception e) {
				try {
					store.addRecord(buffer, 0, posRef[0]);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}
		return ok;
	}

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
			lastShown = readShort(buffer, posRef);
			flags2 = readShort(buffer, posRef);
		} catch (Exception e) {
			ok = false;
		}
		// Any failure, including a missing or too-short record, restores all three defaults
		// together.
		if (!ok) {
			// defaults when no options were stored
			difficulty = 1;
			lastShown = 3;
			flags2 = 6;
		}

		// Volume is applied from stored or default values alike.
		this.board.setVolume(lastShown, true);
	}

	private boolean saveQuickSave() {
		byte[] buffer = new byte[200];
		int[] posRef = new int[1];
		posRef[0] = 0;
		// mode comes first so peekQuickSave can read it without parsing the rest. The whole record
		// takes 94 + 2 * name length bytes of the 200.
		writeInt(mode, buffer, posRef);
		writeHeader(buffer, posRef);
		writeShort(levelCode, buffer, posRef);
		writeInt(handCount, buffer, posRef);
		writeInt(baseValue, buffer, posRef);
		writeInt(bonusScore, buffer, posRef);
		for (int i = 0; i < 2; i++) {
			writeInt(seats[i].score, buffer, posRef);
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
				// Record 1 is created empty if missing so the setRecord below has a target.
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
	 * Returns the stored mode, or -1 when there is no quick save or it cannot be read.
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

	private void resumeGame() {
		// The table is reset before loading so the loaded values overwrite the fresh ones.
		startDeal();
		resetTable();
		if (loadQuickSave()) {
			// The quick save is deleted whether or not it loaded, so a resume can only be tried
			// once.
			deleteQuickSave();
			showTitleScreen();
			setState(11);
			this.board.setPlaying(false);
			return;
		}
		deleteQuickSave();
		showTextMessage(getString(157), 45);
		setState(1);
	}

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
			// Read order must mirror saveQuickSave field for field.
			mode = readInt(buffer, posRef);
			readHeader(buffer, posRef);
			levelCode = readShort(buffer, posRef);
			handCount = readInt(buffer, posRef);
			baseValue = readInt(buffer, posRef);
			bonusScore = readInt(buffer, posRef);
			for (int i = 0; i < 2; i++) {
				seats[i].score = readInt(buffer, posRef);
				seats[i].wins = readInt(buffer, posRef);
				seats[i].games = readInt(buffer, posRef);
			}
		}
		return ok;
	}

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
		int version = 256;
		writeInt(version, buffer, posRef);
		String name = getString(3);
		writeString(name, buffer, posRef);
		// Calendar fields 1, 2, 5, 11, 12 and 13 are year, month, day, hour of day, minute and
		// second. Month is zero-based in Calendar, hence the + 1.
		writeShort((short) cal.get(1), buffer, posRef);
		writeByte((byte) (cal.get(2) + 1), buffer, posRef);
		writeByte((byte) cal.get(5), buffer, posRef);
		writeByte((byte) cal.get(11), buffer, posRef);
		writeByte((byte) cal.get(12), buffer, posRef);
		writeByte((byte) cal.get(13), buffer, posRef);
		writeInt(this.budget, buffer, posRef);
		writeByte(this.phase, buffer, posRef);
		writeByte(this.colorScheme, buffer, posRef);
		// Each of the 9 entries is written as a triple, not as three separate arrays, and is read
		// back in the same interleaved order.
		for (int i = 0; i < 9; i++) {
			writeByte(counts2[i], buffer, posRef);
			writeByte(capacities[i], buffer, posRef);
			writeByte(counts3[i], buffer, posRef);
		}
		writeShort(flagBits, buffer, posRef);
		writeShort(hoverSlot, buffer, posRef);
		writeShort(maxStreak, buffer, posRef);
	}

	private boolean saveSlot(int slot, int index) {
		byte[] buffer = new byte[200];
		int[] posRef = new int[1];
		posRef[0] = 0;
		writeHeader(buffer, posRef);
		boolean ok = true;
		RecordStore store = null;
		try {
			String docName = labels2[slot];
			store = RecordStore.openRecordStore(docName, true);
		} catch (Exception e) {
			ok = false;
		}
		// Record ids start at 1 and setRecord needs the id to exist, so empty records are added
		// until record index + 1 exists. Slot index 0 therefore lives in record 1.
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

	private boolean loadSlot(int slot, int index, boolean header) {
		boolean ok = true;
		RecordStore store = null;
		byte[] buffer = null;
		try {
			String docName = labels2[slot];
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

	private boolean readHeader(byte[] buffer, int[] posRef) {
		boolean ok = true;
		try {
			// Any version tag other than 256 leaves every field untouched and still returns true.
			// A record cut short throws partway and returns false with some fields already
			// overwritten.
			int version = readInt(buffer, posRef);
			if (version == 256) {
				this.message = readString(buffer, posRef);
				// The date and time fields are skipped here; readSlotData keeps them instead.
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
					this.counts2[i] = readByte(buffer, posRef);
					this.capacities[i] = readByte(buffer, posRef);
					this.counts3[i] = readByte(buffer, posRef);
				}
				this.flagBits = readShort(buffer, posRef);
				this.hoverSlot = readShort(buffer, posRef);
				this.maxStreak = readShort(buffer, posRef);
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	private boolean readSlotData(byte[] buffer, int[] posRef, int index) {
		boolean ok = true;
		try {
			// Unlike readHeader, a version tag other than 256 counts as a failure here.
			int version = readInt(buffer, posRef);
			if (version == 256) {
				this.playerNames[index] = readString(buffer, posRef);
				// Six shorts per slot: year, month, day, hour, minute and second as written by
				// writeHeader. Slot 2 uses entries 12 to 17.
				this.birthDates[6 * index] = readShort(buffer, posRef);
				this.birthDates[6 * index + 1] = (short) readByte(buffer, posRef);
				this.birthDates[6 * index + 2] = (short) readByte(buffer, posRef);
				this.birthDates[6 * index + 3] = (short) readByte(buffer, posRef);
				this.birthDates[6 * index + 4] = (short) readByte(buffer, posRef);
				this.birthDates[6 * index + 5] = (short) readByte(buffer, posRef);
				this.handValues[index] = readInt(buffer, posRef);
				this.moveCodes[index] = readByte(buffer, posRef);
			} else {
				ok = false;
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	private void showTitleScreen() {
		setString(3, this.message);
		setString(5, getString(36 + this.phase));
	}



	private void resetAnimation() {
		this.boardWidth = 10;
		this.boardHeight = 70;
		this.boardDepth = 0;
		this.hoverSlot = -1;
		this.messageTimer = 0;
		this.animDone = false;
	}

	/**
	 * boardDepth is the speed: it rises by 2 per call up to 10. Starting at width 10 the widths
	 * run 12, 16, 22, 30, 40, 50 and so on, reaching the 137 cap on the 15th call.
	 */
	private void updateAnimation() {
		this.boardDepth += 2;
		if (this.boardDepth > 10) {
			this.boardDepth = 10;
		}
		this.boardWidth += this.boardDepth;
		if (this.boardWidth > 137) {
			this.boardWidth = 137;
			this.animDone = true;
		}
	}



	private void drawSlider(Graphics g) {
		// boardHeight is the left x of the 40-pixel bar and boardWidth its bottom y. The clip is
		// widened by 3 pixels each side for the border lines.
		g.setClip(this.boardHeight - 3, 10, 46, this.boardWidth - 10);
		g.setColor(BAR_COLORS[0]);
		g.fillRect(this.boardHeight, 10, 40, this.boardWidth);
		for (int i = 1; i <= 3; i++) {
			g.setColor(BAR_COLORS[i]);
			g.drawLine(this.boardHeight - i, 10, this.boardHeight - i, this.boardWidth);
			g.drawLine((this.boardHeight + 40) - 1 + i, 10, (this.boardHeight + 40) - 1 + i, this.boardWidth);
		}
		g.drawImage(this.sliderImage, this.boardHeight + ((40 - this.sliderImage.getWidth()) / 2), 10 + ((127 - this.sliderImage.getHeight()) / 2), 20);
		g.setClip(0, 0, 128, 149);
		g.drawImage(this.arrowImage, this.boardHeight - 12, (10 - this.arrowImage.getHeight()) + 2, 20);
		g.drawImage(this.arrowImage, this.boardHeight - 12, this.boardWidth - 2, 20);
	}



	private void resetCounters() {
		this.directionState = 0;
		this.cursorRow2 = 0;
		this.moveTimer = 0;
		this.lastItem = 1;
	}


	/** Draws the left and right arrows; the one given by mode (-1 or 1) is shown pressed. */
	private static void drawArrows(Graphics g, int mode) {
		g.setClip(0, 0, 128, 149);
		g.setColor(colorPalette[12]);
		for (int i = 0; i < 5; i++) {
			g.drawLine(2 + i, 76 - i, 2 + i, 76 + i);
			g.drawLine(127 - i, 76 - i, 127 - i, 76 + i);
		}
		// The shadow triangles are drawn first. The pressed arrow is shifted by 2 pixels and uses
		// colour 13 instead of 14.
		for (int i = 0; i < 5; i++) {
			int left = mode == -1 ? colorPalette[13] : colorPalette[14];
			int sl = mode == -1 ? 2 : 0;
			g.setColor(left);
			g.drawLine(i + sl, (76 - 2) - i + sl, i + sl, (76 - 2) + i + sl);
			int right = mode == 1 ? colorPalette[13] : colorPalette[14];
			int sr = mode == 1 ? 2 : 0;
			g.setColor(right);
			g.drawLine((127 - i) - (2 - sr), (76 - 2) - i + sr, (127 - i) - (2 - sr), (76 - 2) + i + sr);
		}
	}




	public int boardWidth;
	public int boardHeight;
	public int boardDepth;
	private boolean animDone = false;
}
