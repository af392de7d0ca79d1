/*
 * Text box drawn on the game canvas that wraps text into lines, can group those lines into
 * selectable items, and shows them in a scrolling window with a highlight, scrollbar, border and
 * side icon. A caller first runs configure, which sets the owner, flags and geometry and then runs
 * layout. Layout must give a positive visibleLines before append, appendAndScroll or addItem,
 * because wrapping is skipped otherwise. Appending expands %n% placeholders through
 * owner.getString, wraps the text with two wrapLines passes, and extends the line tables, which
 * index into one growing text string, and the item tables, which index lines. handleKey moves the
 * selection or runs the mode's action, setActive(false) reports closure to owner.onAction, update
 * drives the countdown and owner.nextStage, and paint draws the current window.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel implements GameListener {

	public int slot;
	public boolean active = false;

	/**
	 * Seven colours copied from MahjongCanvas.colorPalette: 0 fill, 1 and 2 outer and inner
	 * border, 3 scrollbar track, 4 thumb outline, 5 thumb fill, 6 selection highlight.
	 */
	public int[] colors;

	public int layoutFlags;

	/**
	 * CLOSED is reported by isClosed and handleKey, HAS_ACTION by paint, and UPDATE by update;
	 * KEYS_LOCKED makes handleKey ignore keys.
	 */
	public int stateFlags = 0;
	static final int FLAG_CLOSED      = 0x01;
	static final int FLAG_KEYS_LOCKED = 0x02;
	static final int FLAG_HAS_ACTION  = 0x04;
	static final int FLAG_UPDATE      = 0x08;

	/**
	 * AUTOHEIGHT sizes the panel to its lines, CENTER_ITEMS centres item lines horizontally,
	 * SCROLLBAR reserves and draws a bar, CANCELABLE lets key -22 dismiss the panel, FLAT skips
	 * the border, and NOFILL skips the background fill.
	 */
	static final int LAYOUT_AUTOHEIGHT   = 0x01;
	static final int LAYOUT_CENTER_ITEMS = 0x02;
	static final int LAYOUT_SCROLLBAR    = 0x04;
	static final int LAYOUT_CANCELABLE   = 0x08;
	static final int LAYOUT_FLAT         = 0x10;
	static final int LAYOUT_NOFILL       = 0x20;

 	public short iconPadding;
	public short iconMargin;

	public String text;
	public String[] itemLabels;

	public int x = 0, y = 0;
	public int width = 0, height = 0;
	/**
	 * Width left for wrapped text after insets, margins, icon and scrollbar are removed; layout
	 * sets it, and wrapLines and the centring in paint read it.
	 */
	public int textWidth = 0;
	public int textAreaHeight = 0;

	/**
	 * Decremented by update in mode 3, and zeroed in that mode by the cancel key or by select.
	 */
	public int countdown = 0;

	public short marginX, marginY;
	public short insetX, insetY;

	/**
	 * Per-line tables, all lineCount long: the offset into text, the character count without the
	 * newline, and the alignment code passed to drawText.
	 */
	public short[] lineStarts;
	public short[] lineLengths;
	public byte[] lineAligns;

	public short lineCount;
	public short lineSpacing;
	public int visibleLines;
	/**
	 * Paragraph count from the last wrapLines pass; appendText uses it to size and extend the item
	 * tables.
	 */
	public int newLineCount = 0;

	/**
	 * Inclusive first and last line index of each item, so item i spans lines highlightStarts[i]
	 * to highlightEnds[i].
	 */
	public short[] highlightStarts;
	public short[] highlightEnds;
	public short itemCount;
	/**
	 * Index of the highlighted item, or -1 after reset, which paint treats as no highlight.
	 */
	public short selectedItem;
	/**
	 * First line shown; the window covers lines scrollTop to scrollTop+visibleLines-1.
	 */
	public short scrollTop = 0;
	public short scrollBarWidth, scrollThumbY, scrollThumbHeight;

	/**
	 * Behaviour selector: 0 closes on select, 1 pages through text and refuses items, and 3 uses
	 * the countdown.
	 */
	public short mode;
	public boolean pendingRefresh;
	public MahjongCanvas owner;

	public Image background = null;
	public byte[] backgroundMask = null;
	public Image icon = null;
	/**
	 * Source rectangle in the icon image: x, y, width, height.
	 */
	public short[] iconBounds = new short[4];
	public short iconAlign = 0;
	public int iconX = 0, iconY = 0;

	/*
	 * Sets the panel's side icon
	 * icon: image to display
	 * align: 0 for left, otherwise right
	 * x, y, w, h: sub-region to use from the image
	 */
	public final void setIcon(Image img, int align, int ix, int iy, int iw, int ih) {
		this.iconAlign = (short)align;
		this.icon = img;
		this.iconBounds[0] = (short)ix;
		this.iconBounds[1] = (short)iy;
		this.iconBounds[2] = (short)iw;
		this.iconBounds[3] = (short)ih;
		// Padding adds to the minimum auto height; margin separates the icon from the panel edge
		// and from the text.
		this.iconPadding = 3;
		this.iconMargin = 3;
		// layout() recomputes textWidth and the icon position, but lines already wrapped keep
		// their old breaks.
		this.layout();
	}

	/*
	 * Sets/clears state flags
	 * bitsOn: flags to set
	 * bitsOff: flags to clear
	 */
	public final void setStateBits(int bitsOn, int bitsOff) {
		// Set bits are applied before cleared ones, so a bit given in both arguments ends up
		// cleared.
		stateFlags = (stateFlags | bitsOn) & ~bitsOff;
	}

	/*
	 * Activates or deactivates the panel
	 * isActive: visibility state
	 * (closing the panel notifies the owner)
	 */
	public final void setActive(boolean isActive) {
		// The field changes before onAction runs, so the owner already sees the panel inactive;
		// activation and repeated deactivation do not notify.
		if (!isActive && this.active) {
			this.active = isActive;
			this.owner.onAction(this);
		} else {
			this.active = isActive;
		}
	}

	/*
	 * Moves the cursor/selection
	 * up: direction flag
	 * (true = up/previous, false = down/next)
	 */
	private void moveCursor(boolean up) {
	    // Candidate first line for the view; it becomes scrollTop at the end unless adjustScroll
	    // is cleared.
	    int scrollTarget;
	    boolean adjustScroll = true;

	    // Up: the view scrolls one line up by default, and the selection moves only when the
	    // selected item's first line is visible.
	    if (up) {
	        scrollTarget = this.scrollTop;
	        if (scrollTarget > 0) {
	            scrollTarget--;
	        }

	        if (this.itemCount > 0) {
	            if (this.selectedItem > 0) {
	                if (this.highlightStarts[this.selectedItem] >= this.scrollTop &&
	                    this.highlightStarts[this.selectedItem] < this.scrollTop + this.visibleLines) {

	                    // The previous item lies wholly at or below the top line, so it is already
	                    // visible: select it and leave the view alone.
	                    if (this.highlightEnds[this.selectedItem - 1] >= this.scrollTop &&
	                        this.highlightStarts[this.selectedItem - 1] >= this.scrollTop) {
	                        this.selectedItem--;
	                        scrollTarget++;
	                        adjustScroll = false;
	                    } else if (this.highlightEnds[this.selectedItem - 1] >= scrollTarget) {
	                        this.selectedItem--;
	                        while (this.highlightEnds[this.selectedItem] <= scrollTarget + this.visibleLines &&
	                               this.highlightStarts[this.selectedItem] < scrollTarget &&
	                               scrollTarget > 0) {
	                            scrollTarget--;
	                        }
	                    }
	                }
	            } else {
	                // Up on the first item wraps to the last item, scrolling down while that item
	                // starts below the top and ends below the view, until the text bottom is
	                // reached.
	                this.selectedItem = (short)(this.itemCount - 1);
	                while (this.highlightStarts[this.selectedItem] > scrollTarget &&
	                       this.highlightEnds[this.selectedItem] >= scrollTarget + this.visibleLines &&
	                       this.visibleLines + scrollTarget < this.lineCount) {
	                    scrollTarget++;
	                }
	            }
	        }
	    } else {
	        // Down mirrors up: scroll one line when lines remain below the view, and move only
	        // when the selected item's last line is visible.
	        scrollTarget = this.scrollTop;
	        if (this.visibleLines + this.scrollTop < this.lineCount) {
	            scrollTarget++;
	        }

	        if (this.itemCount > 0) {
	            if (this.selectedItem < this.itemCount - 1) {
	                if (this.highlightEnds[this.selectedItem] >= this.scrollTop &&
	                    this.highlightEnds[this.selectedItem] < this.scrollTop + this.visibleLines) {

	                    // The next item lies wholly inside the current view: select it without
	                    // scrolling.
	                    if (this.highlightStarts[this.selectedItem + 1] < this.scrollTop + this.visibleLines &&
	                        this.highlightEnds[this.selectedItem + 1] < this.scrollTop + this.visibleLines) {
	                        this.selectedItem++;
	                        scrollTarget--;
	                        adjustScroll = false;
	                    } else if (this.highlightStarts[this.selectedItem + 1] < scrollTarget + this.visibleLines) {
	                        this.selectedItem++;
	                        while (this.highlightStarts[this.selectedItem] > scrollTarget &&
	                               this.highlightEnds[this.selectedItem] >= scrollTarget + this.visibleLines &&
	                               this.visibleLines + scrollTarget < this.lineCount) {
	                            scrollTarget++;
	                        }
	                    }
	                }
	            } else {
	                // Down on the last item wraps to item 0 and scrolls up until its first line is
	                // in view.
	                this.selectedItem = 0;
	                while (this.highlightEnds[this.selectedItem] <= scrollTarget + this.visibleLines &&
	                       this.highlightStarts[this.selectedItem] < scrollTarget &&
	                       scrollTarget > 0) {
	                    scrollTarget--;
	                }
	            }
	        }
	    }

	    // adjustScroll stays true when there are no items or the selection cannot move, so the
	    // plain one-line scroll applies.
	    if (adjustScroll) {
	        this.scrollTop = (short)scrollTarget;
	    }
	}

	/*
	 * Check if panel is closed
	 */
	public final boolean isClosed() {
		if ((stateFlags & FLAG_CLOSED) != 0) {
			return true;
		}
		return false;
	}

	/*
	 * Handles keyboard input
	 * keyCode: JavaME keycode
	 * Returns true if the closed flag is set
	 */
	public final boolean handleKey(int keyCode) {
		// With FLAG_KEYS_LOCKED set, keys are ignored and only the closed state is reported.
		if ((stateFlags & FLAG_KEYS_LOCKED) == 0) {
			int gameAction;
			boolean doBack = false;

			// Handle specific key codes (softkeys)
			if (keyCode == -22 && (this.layoutFlags & LAYOUT_CANCELABLE) != 0) {
				// Key -22 on a cancelable panel stores 28672 as the selection, then ends the
				// countdown in mode 3 and otherwise closes through setActive so the owner is
				// notified.
				this.selectedItem = 28672;
				if (this.mode == 3) {
					this.countdown = 0;
				} else {
					this.setActive(false);
				}
			}

			// Key -21 acts like FIRE and runs handleBack.
			if (keyCode == -21) {
				doBack = true;
			}

			// Translate to game actions
			switch (gameAction = ((Canvas)this.owner).getGameAction(keyCode)) {
			case 1: // UP
				this.moveCursor(true);
				break;

			case 6: // DOWN
				this.moveCursor(false);
				break;

			case 8: // FIRE
				doBack = true;
				break;
			}

			if (doBack) {
				this.handleBack();
			}
		}

		if ((stateFlags & FLAG_CLOSED) != 0) {
			return true;
		}

		return false;
	}

	/*
	 * Handles the select action
	 * Behavior depends on mode
	 */
	final private void handleBack() {
		switch (this.mode) {
		case 0: // Close panel
			this.setActive(false);
			break;

		// Pages by a full screen. On the last page it sets pendingRefresh, and the next update()
		// calls owner.nextStage(). Modes other than 0, 1 and 3 ignore the action.
		case 1: // Next page
			// Example: with 12 lines and 5 visible, scrollTop goes 0, 5, 10; at 10 no lines remain
			// below, so the next select sets pendingRefresh.
			if (this.visibleLines + this.scrollTop < this.lineCount) {
				this.scrollTop += this.visibleLines;
			} else {
				this.pendingRefresh = true;
			}
			break;

		case 3: // Stop countdown
			this.countdown = 0;
			break;
		}
	}

	/*
	 * Sets/clears layout flags
	 * flagsToSet: flags to enable
	 * flagsToClear: flags to disable
	 */
	public final void setLayoutFlags(int flagsToSet, int flagsToClear) {
		this.layoutFlags = (this.layoutFlags | flagsToSet) & ~flagsToClear;

		if ((this.layoutFlags & LAYOUT_AUTOHEIGHT) != 0) {
			// Same height calculation as layout but without the icon minimum; layout() then
			// repeats it and moves y again only when the icon raises the height.
			int contentHeight = this.lineCount * (MahjongCanvas.fontHeight + this.lineSpacing) + this.marginY * 2;
			int newHeight = contentHeight + this.insetY * 2;

			// Height is capped at 204 pixels and pinned to the top; otherwise y moves up by half
			// the growth to keep the centre, so height 50 becoming 70 moves y up by 10.
			if (newHeight > 204) {
				this.y = 0;
				this.height = 204;
			} else {
				this.y -= (newHeight - this.height) / 2;
				this.height = newHeight;
			}

			this.layout();
		}

		// Only the stored bar width changes here; textWidth keeps the value that layout computed.
		if ((this.layoutFlags & LAYOUT_SCROLLBAR) != 0) {
			this.scrollBarWidth = 3;
		} else {
			this.scrollBarWidth = 0;
		}
	}

	/*
	 * Renders the panel
	 * g: graphics context
	 * Returns true if panel requests action
	 */
	public final boolean paint(Graphics g) {
		int textOffsetY;

		// Fill background
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(this.colors[0]);

		if ((this.layoutFlags & LAYOUT_NOFILL) == 0) {
			g.fillRect(this.x, this.y, this.width, this.height);
		}

		g.setFont(MahjongCanvas.font);
		g.setClip(this.x, this.y, this.width, this.height);

		// Splits the space the visible rows leave over in the text area evenly above and below
		// them, centring them vertically.
		textOffsetY = (this.textAreaHeight - this.visibleLines * (MahjongCanvas.fontHeight + this.lineSpacing)) / 2;

		try {
			// Determine initial highlight item
			int startItemIndex = 0;
			// With item centring, start from the first item containing scrollTop; the index only
			// moves forward as lines go down, so each line needs only a forward search.
			if ((this.layoutFlags & LAYOUT_CENTER_ITEMS) != 0 && this.itemCount > 0) {
				if (this.highlightStarts[0] > this.scrollTop) {
					startItemIndex = 0;
				} else {
					startItemIndex = 0;
					while (startItemIndex < this.itemCount &&
							(this.highlightStarts[startItemIndex] > this.scrollTop ||
								this.scrollTop > this.highlightEnds[startItemIndex])) {
						startItemIndex++;
					}
				}
			}

			// Draw lines
			for (int i = 0; i < this.visibleLines; ++i) {
				// Rows past the end of the text are left blank.
				if (i + this.scrollTop < this.lineCount) {
					String suffix = "";
					String lineText = this.text.substring(
							this.lineStarts[i + this.scrollTop],
							this.lineStarts[i + this.scrollTop] + this.lineLengths[i + this.scrollTop]);

					// Draw selection highlight
					if (this.selectedItem >= 0 &&
							i + this.scrollTop >= this.highlightStarts[this.selectedItem] &&
							i + this.scrollTop <= this.highlightEnds[this.selectedItem]) {
						g.setColor(this.colors[6]);
						g.fillRect(
								this.x + this.insetX + this.marginX,
								this.y + textOffsetY + this.insetY + this.marginY + i * (MahjongCanvas.fontHeight + this.lineSpacing),
								this.width - this.insetX * 2 - this.marginX * 2 - this.scrollBarWidth,
								MahjongCanvas.fontHeight + this.lineSpacing);
					}

					// Check for tab character
					boolean hasTab = true;
					for (int c = 0; c < lineText.length(); ++c) {
						if (lineText.charAt(c) == '\t') {
							suffix = lineText.substring(c + 1, lineText.length());
							lineText = lineText.substring(0, c);
							hasTab = false;
							break;
						}
					}

					// Determine text position
					int drawX = this.x + this.insetX + this.marginX;
					// Lines that belong to an item are centred within textWidth; lines between
					// items stay at the left edge.
					if ((this.layoutFlags & LAYOUT_CENTER_ITEMS) != 0 &&
							startItemIndex < this.itemCount && this.itemCount > 0) {
						while (startItemIndex < this.itemCount &&
								i + this.scrollTop >= this.highlightStarts[startItemIndex]) {
							if (i + this.scrollTop >= this.highlightStarts[startItemIndex] &&
									i + this.scrollTop <= this.highlightEnds[startItemIndex]) {
								drawX += (this.textWidth - MahjongCanvas.textWidth(lineText)) / 2;
								break;
							}
							startItemIndex++;
						}
					}

					// Draw main text
					MahjongCanvas.drawText(g, lineText, drawX,
							this.y + textOffsetY + this.insetY + this.marginY + i * (MahjongCanvas.fontHeight + this.lineSpacing) + this.lineSpacing / 2,
							this.lineAligns[i + this.scrollTop]);

					// Draw tab-separated text
					if (!hasTab) {
						int suffixWidth = MahjongCanvas.textWidth(suffix);
						MahjongCanvas.drawText(g, suffix,
								this.x + this.width - this.insetX - this.marginX - suffixWidth,
								this.y + textOffsetY + this.insetY + this.marginY + i * (MahjongCanvas.fontHeight + this.lineSpacing) + this.lineSpacing / 2,
								this.lineAligns[i + this.scrollTop]);
					}
				}
			}
		} catch (Exception ignored) {}

		// Draw scrollbar
		if (this.lineCount > this.visibleLines && (this.layoutFlags & LAYOUT_SCROLLBAR) != 0) {
			int barX = this.x + this.width - this.insetX - this.scrollBarWidth - this.marginX;
			int barY = this.y + this.insetY + this.marginY;
			int barHeight = this.height - this.insetY * 2 - this.marginY * 2;

			// Draw scrollbar background
			g.setColor(this.colors[3]);
			g.fillRect(barX, barY, this.scrollBarWidth, barHeight);

			// Calculate thumb position and size
			this.scrollThumbHeight = (short)(barHeight * this.visibleLines / this.lineCount);
			this.scrollThumbY = (short)(barY + barHeight * this.scrollTop / this.lineCount);

			if (barHeight >= 0) {
				// Draw scrollbar thumb
				g.setColor(this.colors[5]);
				g.fillRect(barX - 1, this.scrollThumbY, this.scrollBarWidth + 1, this.scrollThumbHeight);
				g.setColor(this.colors[4]);
				g.drawRect(barX - 1, this.scrollThumbY, this.scrollBarWidth + 1, this.scrollThumbHeight);
			}
		}

		// Draw border
		if ((this.layoutFlags & LAYOUT_FLAT) == 0) {
			// With a background image the frame comes from drawBorderedFrame and its mask;
			// otherwise two rectangles are drawn, the inner one inset by 2 pixels.
			if (this.background != null) {
				MahjongCanvas.drawBorderedFrame(g, this.background, this.x, this.y, this.width, this.height, this.backgroundMask);
			} else {
				g.setColor(this.colors[1]);
				g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
				g.setColor(this.colors[2]);
				g.drawRect(this.x + 2, this.y + 2, this.width - 5, this.height - 5);
			}
		}

		// Draw icon
		if (this.icon != null) {
			// Clipping to the icon size and offsetting by the source origin shows only the
			// iconBounds sub-region; anchor 20 is TOP|LEFT.
			g.setClip(this.iconX, this.iconY, this.iconBounds[2], this.iconBounds[3]);
			g.drawImage(this.icon, this.iconX - this.iconBounds[0], this.iconY - this.iconBounds[1], 20);
		}

		if ((this.stateFlags & FLAG_HAS_ACTION) != 0) {
			return true;
		}

		return false;
	}

	/*
	 * Updates panel state (timers, etc.)
	 * Returns true if the update flag is set
	 */
	public final boolean update() {
		// The countdown runs only in mode 3, one tick per update call, and stops at 0.
		if (this.mode == 3 && this.countdown > 0) {
			--this.countdown;
		}

		if (this.pendingRefresh) {
			// The flag is cleared before the call, so each request triggers nextStage once.
			this.pendingRefresh = false;
			this.owner.nextStage();
		}

		if ((stateFlags & FLAG_UPDATE) != 0) {
			return true;
		}
		return false;
	}

	/*
	 * Resets panel content
	 */
	public final void reset() {
		// text must be empty, not null, because appendText reads its length and appends to it;
		// selectedItem -1 turns off the highlight in paint.
		this.scrollTop = 0;
		this.lineCount = 0;
		this.itemCount = 0;
		this.lineStarts = null;
		this.lineLengths = null;
		this.lineAligns = null;
		this.highlightStarts = null;
		this.highlightEnds = null;
		this.itemLabels = null;
		this.text = "";
		this.selectedItem = -1;
	}

	/*
	 * Sets panel size
	 * width: new width
	 * height: new height
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// layout() recomputes visibleLines and textWidth, but text already wrapped keeps its old
		// breaks.
		this.layout();
	}

	/*
	 * Sets panel position
	 * x, y: new position
	 */
	public final void setPosition(int x, int y) {
		// Only x and y change; iconX and iconY keep the values from the last layout().
		this.x = x;
		this.y = y;
	}

	/*
	 * Configures panel
	 * owner: parent canvas
	 * slot: panel ID
	 * mode: display mode
	 * bg: background image
	 * bgMask: background mask data
	 * x, y, width, height: position and size
	 */
	public final void configure(MahjongCanvas owner, int slot, int mode, Image bg, byte[] bgMask, int x, int y, int width, int height) {
		this.slot = slot;
		this.owner = owner;
		this.pendingRefresh = false;
		this.mode = (short)mode;
		this.x = x;
		this.y = y;
		this.lineSpacing = 0;
		this.colors = null;
		this.colors = new int[7];
		// The colors are copied, so edits to one panel leave MahjongCanvas.colorPalette unchanged.
		System.arraycopy(MahjongCanvas.colorPalette, 0, this.colors, 0, 7);

		// New panels start with CLOSED, HAS_ACTION and UPDATE set, so isClosed is true until a
		// caller clears CLOSED.
		this.stateFlags = FLAG_CLOSED | FLAG_HAS_ACTION | FLAG_UPDATE;
		this.layoutFlags = LAYOUT_CENTER_ITEMS;

		// Mode 1 pages without a scrollbar and cannot be dismissed with key -22; other modes get
		// both.
		if (this.mode != 1) {
			this.layoutFlags |= LAYOUT_SCROLLBAR | LAYOUT_CANCELABLE;
			this.scrollBarWidth = 3;
		} else {
			this.scrollBarWidth = 0;
		}

		this.reset();

		this.width = width;
		this.height = height;
		this.insetY = 1;
		this.insetX = 1;
		this.marginX = 3;
		this.marginY = 3;

		// The background is replaced only when both image and mask are given; otherwise the
		// previous pair stays.
		if (bg != null && bgMask != null) {
			this.background = bg;
			this.backgroundMask = bgMask;
		}

		this.icon = null;
		// layout() runs here so that visibleLines is positive before any text is appended.
		this.layout();
	}

	/*
	 * Calculates panel layout
	 */
	public final void layout() {
		int contentHeight;
		int newHeight;

		if ((this.layoutFlags & LAYOUT_AUTOHEIGHT) != 0) {
			contentHeight = this.lineCount * (MahjongCanvas.fontHeight + this.lineSpacing) + this.marginY * 2;

			// An icon sets a minimum content height of its own height plus padding on both sides.
			if (this.icon != null && contentHeight < this.iconBounds[3] + this.iconPadding * 2) {
				contentHeight = this.iconBounds[3] + this.iconPadding * 2;
			}

			newHeight = contentHeight + this.insetY * 2;

			if (newHeight > 204) {
				this.y = 0;
				this.height = 204;
			} else {
				this.y -= (newHeight - this.height) / 2;
				this.height = newHeight;
			}
		}

		// Example: height 60, insets 1, margins 3 and 12-pixel rows give 52/12 = 4 visible lines.
		this.visibleLines = (this.height - this.insetY * 2 - this.marginY * 2) / (MahjongCanvas.fontHeight + this.lineSpacing);
		this.textWidth = this.width - this.insetX * 2;

		// The icon is centred vertically, its width plus both margins is taken from the text
		// width, and its x follows iconAlign.
		if (this.icon != null) {
			this.iconY = this.y + (this.height - this.iconBounds[3]) / 2;
			this.textWidth -= this.iconBounds[2] + this.iconMargin * 2 + this.marginX;

			if (this.iconAlign == 0) {
				this.iconX = this.x + this.insetX + this.iconMargin;
			} else {
				this.iconX = this.x + this.width - this.insetX - this.iconMargin - this.iconBounds[2];
			}
		} else {
			this.textWidth -= this.marginX * 2;
		}

		if ((this.layoutFlags & LAYOUT_SCROLLBAR) != 0) {
			this.textWidth -= this.scrollBarWidth + 2;
		}

		this.textAreaHeight = this.height - this.insetY * 2 - this.marginY * 2;
	}

	/*
	 * Adds item to list
	 */
	public final void addItem(String itemText, String placeholder) {
		// Mode 1 panels take plain text only.
		if (this.mode == 1) {
			return;
		}

		short oldItemCount = this.itemCount;
		// In item mode appendText makes each newline-terminated paragraph one item.
		this.appendText(itemText, true);

		short newItemCount = this.itemCount;
		// An unchanged item count means the text was empty or could not be parsed, so the labels
		// stay as they were.
		if (oldItemCount != newItemCount) {
			String[] newLabels = new String[newItemCount];

			for (int n = 0; n < oldItemCount; ++n) {
				newLabels[n] = new String();
				newLabels[n] = this.itemLabels[n];
			}
			// Every new item gets the same label string.
			for (int n = oldItemCount; n < newItemCount; ++n) {
				newLabels[n] = new String();
				newLabels[n] = placeholder;
			}

			this.itemLabels = newLabels;
		}

		// The first item added to an unselected list becomes selected.
		if (this.itemCount > 0 && this.selectedItem < 0) {
			this.selectedItem = 0;
		}
	}

	/*
	 * 添加文本
	 */
	public final void append(String text) {
		this.appendText(text, false);
	}

	/*
	 * Appends text and scrolls
	 */
	public final void appendAndScroll(String text) {
		short oldLineCount = this.lineCount;
		this.appendText(text, false);

		// Example: 10 old lines, 4 visible, scrollTop 0, then 3 lines appended (13 in all):
		// scrolling stops at 9, where the last line shows.
		while (this.scrollTop < oldLineCount &&
				this.scrollTop + this.visibleLines < this.lineCount) {
			++this.scrollTop;
		}
	}

	/*
	 * Expands placeholders in text
	 * Uses %n% syntax for string table references
	 */
	private String expandPlaceholders(String input) {
		String result = "";
		int segmentStart = 0;
		int pos = 0;

		while (pos < input.length()) {
			while (pos < input.length()) {
				// A backslash skips the next character, so a backslash-percent pair is not read as
				// a placeholder; the escape stays in the result for wrapLines.
				if (input.charAt(pos) == '\\') {
					if (pos < input.length() - 1) {
						pos += 2;
					} else {
						++pos;
					}
				} else if (input.charAt(pos) == '%') {
					break;
				} else {
					++pos;
				}
			}

			result += input.substring(segmentStart, pos);
			segmentStart = pos;

			// pos is at a '%': the number up to the next '%' or the end is looked up with
			// owner.getString, so "A%12%B" gives "A" + getString(12) + "B".
			if (pos < input.length()) {
				int indexStart = ++pos;

				while (pos < input.length() && input.charAt(pos) != '%') {
					++pos;
				}
				pos++; // 过滤'%'字符

				// A non-numeric index throws NumberFormatException, which appendText catches,
				// dropping the whole append.
				int tableIndex = Integer.parseInt(input.substring(indexStart, pos-1));
				String replacement = this.owner.getString(tableIndex);
				result += replacement;

				segmentStart = pos;
			}
		}

		if (segmentStart < input.length()) {
			result += input.substring(segmentStart, input.length());
		}

		return result;
	}

	/*
	 * Core text appending logic
	 * Parses text and updates line/item tables
	 */
	private void appendText(String rawInput, boolean parseMode) {
		short[] newLineStarts;
		short[] newLineLengths;
		short[] newItemStarts;
		short[] newItemEnds;

		byte[] tempAligns;

		try {
			String expanded = this.expandPlaceholders(rawInput);
			int length = expanded.length();

			// Empty text, including text that expands to nothing, adds nothing.
			if (length == 0) {
				return;
			}

			// A trailing newline closes the last paragraph, so it gets an item end and counts in
			// newLineCount.
			if (expanded.charAt(length - 1) != '\n') {
				expanded += "\n";
			}

			this.newLineCount = 0;
			// The first pass, with null outputs, only counts lines and paragraphs to size the
			// arrays; the second pass fills them.
			int lineCount = this.wrapLines(expanded, parseMode, null, null, null, null, null);

			if (lineCount > 0) {
				short[] wrappedStarts = new short[lineCount];
				short[] wrappedLengths = new short[lineCount];
				byte[] wrappedAligns = new byte[lineCount];
				short[] wrappedHighlightStarts = new short[this.newLineCount];
				short[] wrappedHighlightEnds = new short[this.newLineCount];

				this.wrapLines(expanded, parseMode, wrappedStarts, wrappedLengths, wrappedAligns, wrappedHighlightStarts, wrappedHighlightEnds);

				int oldTextLength = this.text.length();
				newLineStarts = new short[lineCount + this.lineCount];
				newLineLengths = new short[lineCount + this.lineCount];
				tempAligns = new byte[lineCount + this.lineCount];

				for (int n = 0; n < this.lineCount; ++n) {
					newLineStarts[n] = this.lineStarts[n];
					newLineLengths[n] = this.lineLengths[n];
					tempAligns[n] = this.lineAligns[n];
				}

				for (int n = 0; n < lineCount; ++n) {
					// New offsets are shifted by the old text length because the new text is
					// appended after it; offsets are shorts, so positions past 32767 wrap
					// negative.
					newLineStarts[n + this.lineCount] = (short)(wrappedStarts[n] + oldTextLength);
					newLineLengths[n + this.lineCount] = wrappedLengths[n];
					tempAligns[n + this.lineCount] = wrappedAligns[n];
				}

				// Item line indices are shifted by the old line count; sizing by old lineCount
				// suffices because every item has at least one line.
				if (parseMode) {
					newItemStarts = new short[this.lineCount + this.newLineCount];
					newItemEnds = new short[this.lineCount + this.newLineCount];

					for (int n = 0; n < this.itemCount; ++n) {
						newItemStarts[n] = this.highlightStarts[n];
						newItemEnds[n] = this.highlightEnds[n];
					}
					for (int n = 0; n < this.newLineCount; ++n) {
						newItemStarts[n + this.itemCount] = (short)(wrappedHighlightStarts[n] + this.lineCount);
						newItemEnds[n + this.itemCount] = (short)(wrappedHighlightEnds[n] + this.lineCount);
					}

					this.highlightStarts = newItemStarts;
					this.highlightEnds = newItemEnds;
					this.itemCount = (short)(this.itemCount + this.newLineCount);
				}

				this.lineStarts = null;
				this.lineLengths = null;
				this.lineAligns = null;
				this.lineStarts = newLineStarts;
				this.lineLengths = newLineLengths;
				this.lineAligns = tempAligns;

				this.text += expanded;
				this.lineCount = (short)(lineCount + this.lineCount);
			}
		} catch (Exception dummy) {}
	}

	/*
	 * Line wrapping engine
	 * Parses text and calculates line breaks
	 */
	private int wrapLines(String text, boolean parseMode,
						   short[] outStarts, short[] outLengths, byte[] outAligns,
						   short[] outHighlightStarts, short[] outHighlightEnds) {
		// Until layout gives a positive visibleLines, nothing is wrapped and appends are ignored.
		if (this.visibleLines <= 0) {
			return 0;
		}

		short totalLines = 0;
		short textPos = 0;
		short textLength = (short)text.length();
		short segmentStart = 0;
		short currentPos = 0;
		short currentLineWidth;
		short lineLength;
		char ch;
		// currentIndent is 1 when the next line starts a new paragraph; textPos counts finished
		// paragraphs and indexes the item arrays.
		int currentIndent = 1;
		byte currentAlign = 0;

		while (currentPos < textLength) {
			currentLineWidth = 0;
			lineLength = 0;

			// The alignment in force when a line starts is recorded for it, so a digit escape
			// takes effect from the following line.
			if (outAligns != null) {
				outAligns[totalLines] = currentAlign;
			}
			if (outStarts != null) {
				outStarts[totalLines] = currentPos;
			}
			if (parseMode && currentIndent != 0 && outHighlightStarts != null) {
				outHighlightStarts[textPos] = totalLines;
				currentIndent = 0;
			}

			segmentStart = currentPos;

			while (currentPos < textLength && (ch = text.charAt(currentPos)) != '\n') {
				// A backslash before a backslash or '%' is stepped over and the escaped character
				// measured; a digit escape sets currentAlign and takes no width, yet both
				// characters stay inside the line's range.
				if (ch == '\\' && currentPos < textLength - 1) {
					char nextChar = text.charAt(currentPos + 1);
					if (nextChar == '\\' || nextChar == '%') {
						++currentPos;
					} else if (nextChar >= '0' && nextChar <= '9') {
						currentAlign = (byte)(nextChar - 48);
						currentPos += 2;
						continue;
					}
				}

				int charWidth;

				// Characters the font reports as zero width count as 12 pixels.
				if ((charWidth = MahjongCanvas.font.charWidth(text.charAt(currentPos))) == 0) {
					charWidth = 12;
				}

				// Example: textWidth 50 and 12-pixel characters fit 4 per line, so a 10-character
				// paragraph becomes lines of 4, 4 and 2.
				if (charWidth + currentLineWidth > this.textWidth) {
					break;
				}

				currentLineWidth = (short)(currentLineWidth + charWidth);
				++currentPos;
			}

			lineLength = (short)(currentPos - segmentStart);

			// The newline is consumed but not counted in lineLength; it closes the paragraph and
			// records its last line.
			if (currentPos < textLength && text.charAt(currentPos) == '\n') {
				++currentPos;
				if (outHighlightEnds != null) {
					outHighlightEnds[textPos] = totalLines;
					currentIndent = 1;
				}
				++textPos;
			}

			if (outLengths != null) {
				outLengths[totalLines] = lineLength;
			}

			++totalLines;
		}

		this.newLineCount = textPos;
		return totalLines;
	}

	/*
	 * Releases panel resources
	 */
	public final void release() {
		// Drops the image and colour references and clears the text tables; configure must run
		// again before paint, because colors is null.
		this.background = null;
		this.colors = null;
		this.icon = null;
		this.reset();
	}
}
