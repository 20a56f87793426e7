/*
 * Draws an input method's candidate bar, which has three parts: a row of skinned region buttons,
 * an optional tab-label area in the "main" region, and a strip of candidate words. Subclasses
 * supply drawContent, the touch handlers and fillCandidates; fillCandidates places each word
 * through layoutCandidate, which writes five ints per word into layoutBounds, and
 * drawCandidateList later reads them back. The expected order is attach, then setCandidateState
 * (styles, colours, text size), then init (region rects and bitmaps), then refreshCandidates, then
 * draw on each frame; stepAnimation reports whether another frame is needed. The strip and slide
 * bitmaps, the animation mode, scrollDelta and the timestamps are static, so every instance shares
 * them. The strip is cached in stripBitmap and is repainted only when stripDirty is set.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.CandButton;
import com.baidu.CandidateState;
import com.baidu.CandidateStyle;
import com.baidu.BitmapLoader;
import com.baidu.ImageResource;
import com.baidu.input.ime.CandTabs;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.CandidateManager;
import com.baidu.input.ime.ImeConfig;
import com.baidu.input.ime.ImeKeyHandler;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

public abstract class CandidateRenderer {

	/**
	 * Horizontal shift of the tab labels while the notice slides in or out. Zero means the plain
	 * labels from slideBitmap are drawn. Any other value sends draw through drawMainLabel, which
	 * moves it by an eighth of the slide width per frame.
	 */
	private static int notiOffset;
	/**
	 * 1 while the notice text is shown (see isNotiShown), 0 otherwise. setNotiAni toggles it, and
	 * selectTabAt reads it to decide whether tabs can be picked.
	 */
	private static byte notiAnimState;
	/**
	 * Offscreen copy of the tab labels, sized to the main region. init reallocates it whenever
	 * that size changes, and drawSlideLabels fills it.
	 */
	public static Bitmap slideBitmap;
	private static Canvas slideCanvas;
	/**
	 * Cached image of the candidate list, sized to candRect. It is repainted from
	 * drawCandidateList when stripDirty is set, and also when a drag begins in onScroll.
	 */
	private static Bitmap stripBitmap;
	private static Canvas stripCanvas;
	public static boolean notiPending;
	public static int pendingState;
	/**
	 * 0 when idle. 5 and 6 are finger drags with positive and negative scrollDelta. -2, -1, 1 and
	 * 2 are timed runs set up by startAnim. 7 and 8 slide the notice in and out of the main
	 * region.
	 */
	public static int animMode;
	/**
	 * Horizontal pixel offset of the cached strip inside candRect while paging.
	 */
	private static int scrollDelta;
	/**
	 * Frame countdown. When stepAnimation brings it to zero, it clears animMode and scrollDelta.
	 */
	private static byte animFrames;
	/**
	 * 1 while a timed run from startAnim is going. stepAnimation clears it once timestamps[3] ms
	 * have passed since timestamps[2].
	 */
	private static int animActive;
	/**
	 * Set after a frame of the blinking hint arrows is drawn, so that stepAnimation asks for one
	 * more frame.
	 */
	private static byte hintPhase;
	private static byte blinkIndex;
	/**
	 * Marks a side that has no page to bring in. Value 1 blocks the side used by modes 5, 1 and
	 * -2; value 2 blocks the side used by modes 6, 2 and -1. On a blocked side draw skips the
	 * neighbouring list and onScrollEnd snaps back.
	 */
	public static byte scrollDirection;
	/**
	 * Set by init when the slide area is enabled. draw then rebuilds the labels once and clears
	 * it.
	 */
	public static boolean needsLayout;
	public static boolean stripDirty;
	/**
	 * Three rects relative to the slide rect, built by drawSlideLabels. Entry 0 is empty, so it
	 * never contains a point. Entries 1 and 2 are the left and right halves. The array stays null
	 * until the labels are first built.
	 */
	public static Rect[] regions;
	private static Bitmap shadowSource;
	/**
	 * Alpha mask of shadowSource rotated by 180 degrees, built once in init.
	 */
	private static Bitmap shadowBitmap;
	protected static int lastIndex;
	public static Bitmap badgeBitmap;
	private static Bitmap leftBadgeBitmap;
	public static Bitmap extraBitmap;
	public static long lastCheckTime;
	protected static CandidateManager inputConfig;
	protected static ImeConfig inputController;
	protected static ImeService imeService;
	protected static ImeKeyHandler keyboardHost;
	/**
	 * Number of hint arrows drawn at each blink step: 0, 1 or 2. draw advances through the seven
	 * steps every 95 ms and then wraps around.
	 */
	private static final byte[] blinkPattern = { 1, 1, 2, 2, 2, 0, 0 };
	/**
	 * [0] time of the last blink step; [1] compared against 271 ms in onScrollEnd; [2] start time
	 * of the timed run; [3] length of that run in ms.
	 */
	protected static long[] timestamps = new long[4];
	public static boolean swipeEnabled = true;
	protected short candPadding;
	public boolean commitPending;
	protected byte pendingAction;
	public boolean showIndexNumbers;
	/**
	 * Pixel width of "...", measured in init and stored as a byte. layoutCandidate uses it for
	 * kind 3 entries.
	 */
	private byte ellipsisWidth;
	private int regionCount; // region button count, 1~M
	/**
	 * Visibility of each region, indexed 1..regionCount like regionRects. drawCandidates refreshes
	 * it on every draw.
	 */
	private boolean[] regionVisible;
	/**
	 * 1-based region under the finger, or 0 for none, as set by hitRegion.
	 */
	public short hoverIndex;
	/**
	 * Region forced to draw pressed. openSpecial sets it, and resetSelection clears it.
	 */
	private int focusedIndex;
	/**
	 * Region whose button has key 983071, found in init. Its icon takes the flip animation and
	 * anchors the bubble badge.
	 */
	private int specialIndex;
	private short lastHoverIndex;
	private int accentColor;
	private int secondaryColor;
	public boolean slideEnabled;
	public boolean hasCommitKey;
	protected int commitIndex;
	/**
	 * Region whose button has key 983054. It holds the tab labels and the notice. 0 means none.
	 */
	protected short mainIndex;
	/**
	 * Tab picked in regions: -1 for none, -2 while the notice is shown.
	 */
	protected int selectedIndex;
	public boolean hasSidebar;
	/**
	 * Region whose button has key 983049. drawCandidates copies its rect into hoverRect, where
	 * draw places the kind-3 overlay icon.
	 */
	private int predictIndex;
	/**
	 * True when the theme supplies backgrounds and icons in place of skin images. loadColors sets
	 * it.
	 */
	private boolean useTheme;
	protected boolean hoverActive;
	protected boolean pressActive;
	/**
	 * Candidate under the highlight, counted in layout order. -1 means none.
	 */
	public short cursorIndex;
	private short lastCursorIndex;
	/**
	 * Number of candidates laid out. layoutCandidate increments it for each accepted entry.
	 */
	public int candCount;
	/**
	 * No earlier page. The D-pad up and left keys return 0 here instead of a paging code.
	 */
	public boolean atStart;
	/**
	 * No later page. The D-pad down and right keys return 0 here, and drawSidebarArrow draws
	 * nothing.
	 */
	public boolean atEnd;
	public CandidateState candidateState;
	private CandidateStyle separatorDrawable;
	protected short textSize;
	protected short itemGap;
	protected int highlightedColor;
	protected int firstTextColor;
	protected int separatorColor;
	private Rect bubbleRect;
	private boolean bubbleVisible;
	private Bitmap slideFrameBitmap;
	private int slideAlpha;
	private boolean slideActive;
	/**
	 * Extra decoration for the strip. Value 1 blinks hint arrows after the first candidate.
	 * drawCandidateList sets 2 for a shrink-to-fit entry and 3 when the slot after the last
	 * candidate has index -18. refreshCandidates resets it to 0.
	 */
	public byte overlayType;
	/**
	 * Screen rects of the region buttons, indexed from 1. init computes them from each button's
	 * grid anchor, offset and size.
	 */
	private Rect[] regionRects;
	private Matrix slideMatrix;
	protected int highlightTextColor;
	public int textColor;
	protected int borderColor;
	public CandidateStyle backgroundDrawable;
	/**
	 * Copy of the main region's rect, refreshed on each draw. drawMainLabel and setTabHintRect
	 * convert tab rects from it.
	 */
	public Rect slideRect = new Rect();
	public boolean labelDirty = false;
	protected Paint paint = new Paint();
	protected Rect candRect = new Rect();
	public Rect barRect = new Rect();
	protected Rect hoverRect = new Rect();
	/**
	 * The 80-int layoutBounds holds 16 candidates at five ints each, and drawCandidateList reads
	 * the slot just past candCount. The 17 slots therefore cover a full layout plus that one extra
	 * entry.
	 */
	public CoreString[] candidates = new CoreString[17];

	/** Canvas layout coordinates, five entries per candidate. */
	protected int[] layoutBounds = new int[80];

	/** Candidate drawing enabled. */
	protected boolean drawEnabled = true;

	/**
	 * Scratch rect reused by most drawing methods. drawSlideLabels reads its width and height on
	 * entry, so callers set it to the slide rect first.
	 */
	public Rect tmpRect;

	public CandidateRenderer() {
		// The constructor clears the two shared dirty flags, so a new instance does not repaint
		// the labels or strip until init or refreshCandidates asks for it.
		needsLayout = false;
		stripDirty = false;
		this.tmpRect = new Rect();
	}

	/**
	 * Draws tab label n into slideCanvas at regions[n], so drawSlideLabels must have rebuilt
	 * regions first. Tab 1 uses a fixed colour when not pressed. With a theme, dimmed text has
	 * alpha 136.
	 */
	private final void drawLabel(final int n, final boolean selected,
			final String text, final CandidateStyle defaultLabelEle,
			final CandidateStyle labelEle, final boolean dimmed, int textColor) {
		boolean pressed = false;
		// A label counts as pressed only when highlighting is on and this tab is the one in
		// selectedIndex.
		if (ImeSettings.showHighlight && n == this.selectedIndex) {
			pressed = true;
		}
		if (defaultLabelEle != null) {
			// With a theme, only a pressed tab gets a background. With a skin, the unpressed mode
			// 1 is used on non-default skins.
			if (this.useTheme) {
				if (pressed) {
					BitmapLoader.drawThemedBackground(CandidateRenderer.slideCanvas, this.paint,
							CandidateRenderer.regions[n], true, defaultLabelEle);
				}
			} else {
				defaultLabelEle.drawWithMode(CandidateRenderer.slideCanvas, this.paint,
						CandidateRenderer.regions[n], pressed, (byte) ((BitmapLoader.skinType != 0 && !pressed) ? 1
								: 0));
			}
		}
		if (labelEle != null) {
			final int fontSize = labelEle.width;
			if (this.useTheme) {
				if (pressed) {
					textColor = BitmapLoader.theme.pressedColor;
				}
			} else if (pressed) {
				textColor = labelEle.pressedFillColor;
			}
			// Tab 1 ignores the supplied colour when not pressed and uses a fixed one.
			if (n == 1 && !pressed) {
				this.paint.setColor(-12817489);
			} else {
				this.paint.setColor(textColor);
			}
			if (this.useTheme && dimmed) {
				this.paint.setAlpha(136);
			}
			this.paint.setTextSize((float) fontSize);
			// Centres the text vertically. For example, a region centre of 30, font size 24 and
			// smallOffset 2 give a baseline of 12 + 30 - 2 = 40.
			final int baseline = (fontSize >> 1) + CandidateRenderer.regions[n].centerY()
					- ImeState.smallOffset;
			final int centerX = CandidateRenderer.regions[n].centerX();
			if (text != null) {
				CandidateRenderer.slideCanvas
						.drawText(text, centerX, baseline, this.paint);
				if (CandidateRenderer.shadowSource != null && n != 2 && selected) {
				}
			}
		}
	}

	/**
	 * Must run before any other use, because the static service, manager, config and key handler
	 * fields are read by draw, animation and touch code.
	 */
	public static final void attach(ImeService service) {
		imeService = service;
		inputConfig = ImeService.candidateManager;
		inputController = service.imeConfig;
		keyboardHost = service.keyHandler;
	}

	/**
	 * Each call lowers slideAlpha by 10 and draws only once its magnitude is at most 100. Starting
	 * from 250 (set by setSlideActive), the first 14 calls return false, so the normal icon is
	 * drawn. After that the frame is scaled horizontally from 1.0 down to 0.1 and back up to 1.0,
	 * which looks like a flip. When slideAlpha reaches -100, drawCandidates stops calling this and
	 * ends the slide.
	 */
	private final boolean drawSlideFrame(Rect frame,
			Canvas canvas, CandidateStyle style) {
		boolean effective = false;
		slideAlpha -= 10;
		// Skips zero so the horizontal scale never reaches 0, which would ask createBitmap for an
		// image with no width.
		if (slideAlpha == 0) {
			slideAlpha -= 10;
		}
		if (Math.abs(slideAlpha) <= 100) {
			float ratio = Math.abs(slideAlpha) / 100.0f;
			// The skin image is scaled to the frame size only on first use and kept for later
			// frames.
			if (slideFrameBitmap == null) {
				slideFrameBitmap = BitmapLoader.skinTable.getPatch(style.normalImageId).bitmap;
				if (slideFrameBitmap.getWidth() != frame.width()
						|| slideFrameBitmap.getHeight() != frame.height()) {
					slideFrameBitmap = Bitmap.createScaledBitmap(
							slideFrameBitmap, frame.width(), frame.height(),
							true);
				}
			}
			if (slideFrameBitmap != null) {
				if (slideMatrix == null) {
					slideMatrix = new Matrix();
				}
				slideMatrix.setScale(ratio, 1.0f);
				Bitmap newBitmap = Bitmap.createBitmap(slideFrameBitmap, 0, 0,
						slideFrameBitmap.getWidth(),
						slideFrameBitmap.getHeight(), slideMatrix, true);
				// Centres the narrowed image inside the frame. For example, a 60 px frame and a 30
				// px image give a left edge 15 px in.
				int startX = frame.left
						+ (frame.width() - newBitmap.getWidth() >> 1);
				int startY = frame.top
						+ (frame.height() - newBitmap.getHeight() >> 1);
				canvas.drawBitmap(newBitmap, startX, startY, paint);
				effective = true;
			}
		}
		return effective;
	}

	/** Draws the count badge; a negative count draws the left badge without text. */
	private final void drawBadge(Canvas canvas, Rect anchor, int count) {
		// A count of zero draws nothing, as does a missing notification manager or badge bitmap.
		if (ImeState.notificationManager != null && badgeBitmap != null && count != 0) {
			Bitmap bitmap;
			if (count < 0) {
				bitmap = leftBadgeBitmap;
			} else {
				bitmap = badgeBitmap;
			}
			int halfWidth = bitmap.getWidth() >> 1;
			int halfHeight = bitmap.getHeight() >> 1;
			int left = anchor.left;
			int bottom = anchor.bottom;
			// The text-less left badge moves right by half its width and down 4 px from the
			// anchor's bottom-left corner.
			if (count < 0) {
				left += halfWidth;
				bottom += 4;
			}
			int x;
			// Keeps the badge inside the anchor's right edge and below its top.
			if (left + halfWidth > anchor.right) {
				x = anchor.right - (halfWidth << 1);
			} else {
				x = left - halfWidth;
			}
			int y = bottom - halfHeight;
			if (y < anchor.top) {
				y = anchor.top;
			}
			canvas.drawBitmap(bitmap, x, y, null);
			if (count > 0) {
				// Counts above nine are shown as 'N'
				char digit = count > 0 && count < 10 ? (char) (count + 48) : 'N';
				// Text size is the badge height minus 12. For a 40 px badge that gives 28 px text
				// on a baseline of y + 28 + 4 - 4 = y + 28.
				int size = badgeBitmap.getHeight() - 12;
				paint.setColor(-1);
				paint.setAntiAlias(true);
				paint.setTextSize(size);
				paint.setTextAlign(Paint.Align.CENTER);
				int baseline = y + (size + 4 - size / 6);
				canvas.drawText(String.valueOf(digit), x + halfWidth, baseline, paint);
			}
		}
	}

	/** Horizontal anchor inside the bar for a 1..9 grid position. */
	private int horizontalAnchor(final int position) {
		int x = 0;
		// Positions outside 1..9 leave x at 0, which is the canvas edge and not the bar's edge.
		switch (position) {
		case 1:
		case 4:
		case 7:
			x = this.barRect.left;
			break;
		case 3:
		case 6:
		case 9:
			x = this.barRect.right;
			break;
		case 2:
		case 5:
		case 8:
			x = this.barRect.centerX();
			break;
		}
		return x;
	}

	/** Vertical anchor inside the bar for a 1..9 grid position. */
	private int verticalAnchor(final int position) {
		int y = 0;
		// Positions outside 1..9 leave y at 0.
		switch (position) {
		case 7:
		case 8:
		case 9:
			y = this.barRect.bottom;
			break;
		case 1:
		case 2:
		case 3:
			y = this.barRect.top;
			break;
		case 4:
		case 5:
		case 6:
			y = this.barRect.centerY();
			break;
		}
		return y;
	}

	/**
	 * Draws the main region during the notice animation. The region background is drawn first. The
	 * cached tab labels are then drawn shifted right by offset, and the notice text with its
	 * optional badge is centred in the space the labels have left.
	 */
	private final void drawMainLabel(Canvas canvas, int offset) {
		CandidateStyle background = BitmapLoader.skinTable.getEntry(candidateState.layout.getButton(mainIndex).bgStyleId);
		canvas.clipRect(slideRect, Region.Op.REPLACE);
		if (useTheme) {
			BitmapLoader.drawThemedBackground(canvas, paint, slideRect, false, background);
		} else if (background != null) {
			background.drawWithMode(canvas, paint, slideRect, false, (byte) 0);
		}
		int left = slideRect.left;
		CandidateStyle labelStyle = BitmapLoader.skinTable.getEntry(candidateState.layout.tabTextStyleId);
		if (labelStyle != null) {
			short fontSize = labelStyle.width;
			paint.setAntiAlias(labelStyle.layoutFlag == 1);
			// While part of the labels is still in view, the labels are drawn at left + offset.
			// The clip is then narrowed to the gap on their left, and left becomes the start of a
			// slide-wide box that ends where the labels begin. For example, with width 200 and
			// offset 50 the labels start 50 px in and the notice box starts 150 px left of the
			// region.
			if (notiOffset < slideRect.width()) {
				int x = left + offset;
				tmpRect.top = slideRect.top + ImeState.smallOffset;
				tmpRect.bottom = slideRect.bottom - ImeState.smallOffset;
				tmpRect.left = ImeState.smallOffset + x;
				tmpRect.right = slideRect.right - ImeState.smallOffset;
				canvas.clipRect(tmpRect, Region.Op.REPLACE);
				canvas.drawBitmap(slideBitmap, x, slideRect.top, null);
				tmpRect.left = slideRect.left + ImeState.smallOffset;
				tmpRect.right = x - ImeState.smallOffset;
				canvas.clipRect(tmpRect, Region.Op.REPLACE);
				left = x - slideRect.width();
			}
			String text;
			if (ImeState.commitString != null) {
				text = ImeState.commitString.value;
			} else {
				text = null;
			}
			int count;
			// Without a commit string, the first default notice text is shown with count -1. That
			// means no badge and half alpha.
			if (text == null) {
				text = ResourceStrings.notiTexts[0];
				count = -1;
			} else {
				count = ImeState.notiCounts[0];
			}
			paint.setTextSize(fontSize);
			// Nothing is written while accentColor is 0. updateSlideColors sets it.
			if (accentColor != 0) {
				paint.setColor(accentColor);
				int available = slideRect.width() - (ImeState.smallOffset << 1);
				int badgeWidth;
				if (count > 0) {
					paint.setAlpha(255);
					badgeWidth = badgeBitmap.getWidth();
				} else {
					paint.setAlpha(128);
					badgeWidth = 0;
				}
				int textWidth = (int) paint.measureText(text);
				int maxWidth = available - badgeWidth;
				// Too-wide text is cut to maxWidth divided by the reference glyph width, minus
				// one, and "..." is appended. For example, maxWidth 100 and a 20 px glyph keep 4
				// characters.
				if (textWidth > maxWidth) {
					int maxChars = maxWidth / (int) paint.measureText(String.valueOf('\u7530')) - 1;
					text = (maxChars > 0 && maxChars < text.length() ? text.substring(0, maxChars) : text) + "...";
					textWidth = (int) paint.measureText(text);
				}
				int totalWidth = badgeWidth + textWidth;
				// Centres the text and badge together as one block inside the slide-wide box.
				int textX = left + (slideRect.width() - totalWidth >> 1);
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(text, textX, slideRect.centerY() + (fontSize >> 1) - ImeState.smallOffset, paint);
				int textEnd = textX + textWidth;
				// The badge anchor begins half a badge to the right of the text's end and reaches
				// up to the top of the text.
				if (count > 0) {
					tmpRect.left = textEnd + (badgeBitmap.getWidth() >> 1);
					tmpRect.top = slideRect.top + ImeState.smallOffset;
					tmpRect.right = slideRect.right;
					tmpRect.bottom = slideRect.centerY() - (fontSize >> 1);
					drawBadge(canvas, tmpRect, count);
				}
			}
			// Only skins draw a foreground overlay. Themes have none here.
			if (!useTheme) {
				CandidateStyle foreground = BitmapLoader.skinTable.getEntry(candidateState.layout.getButton(mainIndex).fgStyleId);
				if (foreground != null) {
					canvas.clipRect(slideRect, Region.Op.REPLACE);
					foreground.drawWithMode(canvas, paint, slideRect, false, (byte) 0);
				}
			}
		}
	}

	private final void drawCandidates(final Canvas canvas, final boolean visible) {
		// Recomputed on each pass, so getCommitRect reflects the buttons seen in the last draw.
		this.hasCommitKey = false;
		this.paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 1; i <= this.regionCount; i++) {
			CandButton button = this.candidateState.layout.getButton(i);
			if (button != null) {
				if (button.key == 983048) {
					this.hasCommitKey = true;
				}
				this.regionVisible[i] = button.isVisible(visible);
				// An alternate button is used only when its id is between 1 and maxButtonId.
				// Visibility and the slot's rect still come from the original slot i.
				if (button.hasAlternate) {
					final short alternateId = button.getAlternateId();
					if (alternateId > 0 && alternateId <= this.candidateState.layout
							.getConfig().maxButtonId) {
						button = this.candidateState.layout.getButtonById(alternateId);
					}
				}
				// The main region is skipped here because draw paints it from the slide bitmap or
				// drawMainLabel.
				if (this.regionVisible[i] && i != this.mainIndex) {
					// A button with key 983049 is hidden once the strip holds at least
					// candsPerPage candidates.
					if (button.key == 983049 && this.candCount >= inputConfig.candsPerPage) {
						this.regionVisible[i] = false;
					} else {
						final boolean pressed = ImeSettings.showHighlight
								&& (i == this.hoverIndex || i == this.focusedIndex);
						this.tmpRect.set(this.regionRects[i]);
						final CandidateStyle background = BitmapLoader.skinTable.getEntry(button.bgStyleId);
						if (background != null) {
							// Themed buttons whose key is 0 get neither background nor icon.
							if (this.useTheme) {
								if (button.key != 0) {
									BitmapLoader.drawThemedButton(canvas, this.paint,
											this.tmpRect, background, pressed);
								}
							} else {
								background.drawWithMode(canvas,
										this.paint, this.tmpRect, pressed,
										(byte) ((!pressed && BitmapLoader.skinType != 0) ? 1
												: 0));
							}
						}
						final CandidateStyle foreground = BitmapLoader.skinTable.getEntry(button.fgStyleId);
						if (foreground != null) {
							this.paint.setAlpha(255);
							if (this.useTheme) {
								if (button.key != 0) {
									if (pressed) {
										this.paint.setColor(BitmapLoader.theme.pressedColor);
									} else {
										this.paint.setColor(BitmapLoader.theme.normalColor);
									}
									BitmapLoader.drawThemedIcon(canvas, this.paint,
											this.tmpRect, null, button.key);
									// Moves the rect's top down to the icon's top, so the bubble
									// anchored below ends right above the icon.
									if (i == this.specialIndex) {
										this.tmpRect.top += this.tmpRect
												.height() - BitmapLoader.iconHeight() >> 1;
									}
								}
							} else {
								ImageResource image;
								if (pressed) {
									image = BitmapLoader.skinTable.getPatch(foreground.pressedImageId);
								} else {
									image = BitmapLoader.skinTable.getPatch(foreground.normalImageId);
								}
								if (image != null) {
									// Shrinks tmpRect to the image size, centred in the region.
									// For example, a 100x60 region and a 40x40 image give offsets
									// of 30 and 10.
									final int[] size = image.getSize();
									final int dx = this.tmpRect.width()
											- size[0] >> 1;
									final int dy = this.tmpRect.height()
											- size[1] >> 1;
									this.tmpRect.left += dx;
									this.tmpRect.top += dy;
									this.tmpRect.right = this.tmpRect.left
											+ size[0];
									this.tmpRect.bottom = this.tmpRect.top
											+ size[1];
									// During the slide animation, flip frames replace the icon
									// until drawSlideFrame returns false while slideAlpha is still
									// above 100. After that the normal icon is drawn.
									if (i == this.specialIndex
											&& this.slideActive
											&& this.slideAlpha > -100) {
										if (!this.drawSlideFrame(
												this.tmpRect, canvas, foreground)) {
											foreground.drawWithMode(canvas, this.paint,
													this.tmpRect, pressed,
													(byte) ((BitmapLoader.skinType == 0) ? 2
															: 3));
										}
									} else {
										// Once slideAlpha has dropped to -100, the animation is
										// turned off here.
										if (i == this.specialIndex
												&& this.slideActive) {
											this.setSlideActive(false);
										}
										foreground.drawWithMode(canvas, this.paint,
												this.tmpRect, pressed,
												(byte) ((BitmapLoader.skinType == 0) ? 2
														: 3));
									}
								}
							}
							// Feature flag 42 turns off both the bubble and the overlay anchor.
							if (ImeState.featureFlags[42]) {
								this.bubbleVisible = false;
								this.hoverRect.set(0, 0, 0, 0);
							} else if (i == this.specialIndex) {
								// The bubble shows only while notice count 3 is positive, the
								// notice is hidden and no animation runs. It spans from the icon's
								// centre to the display's right edge and from the top down to the
								// icon. draw uses it only while the candidate area is hidden.
								if (ImeState.notiCounts[3] > 0
										&& CandidateRenderer.notiAnimState != 1
										&& CandidateRenderer.animMode == 0) {
									if (this.bubbleRect == null) {
										this.bubbleRect = new Rect();
									}
									this.bubbleRect.left = this.tmpRect
											.centerX();
									this.bubbleRect.top = 0;
									this.bubbleRect.right = ImeState.displayWidth;
									this.bubbleRect.bottom = this.tmpRect.top;
									this.bubbleVisible = true;
								} else {
									this.bubbleVisible = false;
								}
							} else if (i == this.predictIndex) {
								this.hoverRect.set(this.tmpRect);
							}
						}
					}
				}
			}
		}
	}

	/** Draws main candidates. */
	private final void drawCandidateList(final Canvas canvas, int offsetX, int offsetY,
			int alpha) {
		// Index numbers use half the candidate text size.
		int indexTextSize = this.textSize >> 1;
		int pos = 0;
		// Vertical centre baseline. For example, height 60, text size 30, offsetY 0 and
		// smallOffset 2 give (90 >> 1) - 2 = 43.
		int baseLine = (this.candRect.height() + this.textSize >> 1) + offsetY
				- ImeState.smallOffset;
		this.paint.setTextAlign(Paint.Align.LEFT);
		ImeState.featureFlags[44] = false;
		for (int index = 0; index < this.candCount; ++index) {
			// Only occupied entries use a five-int layout slot, and pos advances only for them.
			if (this.candidates[index].isOccupted()) {
				int left = this.layoutBounds[pos + 0] + offsetX; // Start x position
				String candWord = this.candidates[index].value;
				boolean selected = this.cursorIndex == index
						&& ImeSettings.showHighlight
						&& CandidateRenderer.animMode == 0
						&& candWord != null;
				this.tmpRect.set(left, offsetY, this.layoutBounds[pos + 1] + offsetX,
						this.candRect.height() + offsetY);
				if (this.separatorDrawable != null) {
					// The last candidate's item background stretches to the full strip width, so
					// no bare gap remains on the right.
					if (1 + index == this.candCount) {
						this.tmpRect.right = this.candRect.width();
						this.separatorDrawable.drawWithMode(canvas, this.paint, this.tmpRect,
								false, (byte) ((BitmapLoader.skinType != 0) ? 1 : 0));
						this.tmpRect.right = this.layoutBounds[pos + 1];
					} else {
						this.separatorDrawable.drawWithMode(canvas, this.paint, this.tmpRect,
								false, (byte) ((BitmapLoader.skinType != 0) ? 1 : 0));
					}
				}
				if (selected) {
					int selectedBackground;
					if (index == 0) {
						selectedBackground = this.separatorColor;
					} else {
						selectedBackground = this.separatorColor;
					}
					// A zero separatorColor means no flat fill, so the item drawable's pressed
					// state is drawn instead.
					if (selectedBackground == 0) {
						if (this.separatorDrawable != null) {
							this.separatorDrawable.drawWithMode(canvas, this.paint, this.tmpRect,
									true, (byte) 0);
						}
					} else {
						this.paint.setColor(selectedBackground);
						canvas.drawRect(this.tmpRect, this.paint);
					}
				}
				int color;
				// The first candidate has its own pair of colours, loaded by loadColors.
				if (selected) {
					color = ((index == 0) ? this.highlightedColor
							: this.highlightTextColor);
				} else {
					color = ((index == 0) ? this.firstTextColor : this.textColor);
				}
				this.paint.setColor(color);
				this.paint.setAntiAlias(true);
				int startX = left + this.layoutBounds[pos + 4];
				int textWidth = 0;
				this.paint.setTextSize((float) this.textSize);
				// Index -18 entries take the caller's alpha. The other entries keep the alpha set
				// by setColor.
				if (this.candidates[index].index == -18) {
					this.paint.setAlpha(alpha);
				}
				// The kind in the slot's fourth entry picks the drawing style: 1 two rows, 3 cut
				// with "...", 5 shrink to fit, 6 emoji, 7 group icons, anything else plain text.
				switch (this.layoutBounds[pos + 3]) {
				case 1: { // Display text, two rows.
					// The row height is half the strip minus smallOffset, capped at textSize -
					// smallOffset. Text that fits in the content width is drawn once on the normal
					// baseline.
					int titleHeight = (this.candRect.height() >> 1)
							- ImeState.smallOffset;
					if (titleHeight >= this.textSize) {
						titleHeight = this.textSize - ImeState.smallOffset;
					}
					this.paint.setTextSize((float) titleHeight);
					textWidth = (int) this.paint.measureText(candWord);
					if (textWidth > this.layoutBounds[pos + 2]) { // Truncated
						final int glyphWidth = (int) this.paint.measureText(String
								.valueOf('\u7530'));
						int charIndex = 0;
						StringBuilder upperRow = new StringBuilder();
						// Upper row y coordinate
						int upperY = (this.candRect.height() >> 1) + offsetY
								- ImeState.smallOffset;
						char[] ch = new char[1];
						boolean fromEnd;
						// When the text is over twice the available width, the bottom row holds
						// the word's tail and the top row holds the part before it, prefixed with
						// "...". Otherwise the top row takes the head of the word and the bottom
						// row takes the rest.
						if (textWidth >> 1 > this.layoutBounds[pos + 2]) {
							fromEnd = true;
						} else {
							fromEnd = false;
						}
						int usedWidth;
						int charWidth;
						if (fromEnd) {
							upperY += titleHeight;
							charIndex = candWord.length() - 1;
							usedWidth = 0;
							charWidth = 0;
							baseLine = upperY;
						} else {
							charWidth = 0;
							usedWidth = 0;
						}
						// Each pass first adds the character measured in the previous pass and
						// then measures the next one. ASCII characters are measured one by one,
						// and others count as one reference glyph. The loop stops once the next
						// character would reach the width, so charIndex ends on the first
						// character that was not placed.
						while (true) {
							int nextWidth = usedWidth + charWidth;
							if (nextWidth >= this.layoutBounds[pos + 2]) {
								break;
							}
							usedWidth += charWidth;
							if (ch[0] != '\0') {
								if (fromEnd) {
									upperRow.insert(0, ch[0]);
									charIndex--;
								} else {
									upperRow.append(ch[0]);
									charIndex++;
								}
							}
							ch[0] = candWord.charAt(charIndex);
							if (ch[0] > '\0' && ch[0] < '\u0080') {
								charWidth = (int) this.paint.measureText(ch, 0, 1);
								continue;
							}
							charWidth = glyphWidth;
						}
						canvas.drawText(upperRow.toString(), startX, upperY,
								this.paint);
						StringBuilder lowerRow = new StringBuilder();
						int lowerY;
						if (fromEnd) {
							lowerY = upperY - titleHeight;
							// Starting from one glyph width leaves room for the "..." prefix on
							// this row.
							int lowerWidth = glyphWidth;
							while (true) {
								int nextWidth = lowerWidth + charWidth;
								if (nextWidth >= this.layoutBounds[pos + 2]) {
									break;
								}
								lowerWidth += charWidth;
								if (ch[0] != '\0') {
									lowerRow.insert(0, ch[0]);
									charIndex--;
								}
								ch[0] = candWord.charAt(charIndex);
								if (ch[0] > '\0' && ch[0] < '\u0080') {
									charWidth = (int) this.paint.measureText(ch, 0, 1);
									continue;
								}
								charWidth = glyphWidth;
							}
							lowerRow.insert(0, "...");
						} else {
							lowerRow.append(candWord.substring(charIndex));
							// Lower row y coordinate
							baseLine = titleHeight + upperY;
							lowerY = baseLine;
						}
						canvas.drawText(lowerRow.toString(), startX, lowerY,
								this.paint);
						break;
					}
					canvas.drawText(candWord, startX, baseLine, this.paint);
					break;
				}
				// Matches layoutCandidate, which sized this entry as its first seven characters
				// plus the ellipsis width.
				case 3: {
					canvas.drawText((candWord.length() > 7 ? candWord.substring(0, 7) : candWord) + "...",
							startX, baseLine, this.paint);
					break;
				}
				case 5: {
					// Lowers the font by smallOffset up to three times. If the word still does not
					// fit, only its last width-divided-by-glyph characters are kept behind "...".
					// For example, a 100 px width and a 20 px glyph keep 5 characters.
					this.overlayType = 2;
					int fitSize = this.textSize;
					textWidth = (int) this.paint.measureText(candWord);
					int j = 0;
					while (textWidth > this.layoutBounds[pos + 2] && j < 3) {
						fitSize -= ImeState.smallOffset;
						this.paint.setTextSize((float) fitSize);
						textWidth = (int) this.paint.measureText(candWord);
						++j;
					}
					if (j >= 3 && textWidth > this.layoutBounds[pos + 2]) {
						int min = (int) this.paint
								.measureText(String.valueOf('\u7530'));
						int num = this.layoutBounds[pos + 2] / min;
						StringBuilder builder = new StringBuilder().append("...");
						int length = candWord.length();
						if (num > 0 && length > num) {
							candWord = candWord.substring(length - num, length);
						}
						candWord = builder.append(candWord).toString();
						textWidth = (int) this.paint.measureText(candWord);
					}
					canvas.drawText(candWord, startX, baseLine, this.paint);
					break;
				}
				case 6: {
					ImeState.emojiPanel
							.drawEmoji(this.candidates[index].emojiIndex, canvas,
									this.paint, this.tmpRect);
					break;
				}
				case 7: {
					// Both icons of the active group are drawn side by side and centred
					// vertically, 4*densityX apart. Nothing is drawn if either type code is -1.
					byte firstIcon = CandidateRenderer.inputConfig.getTypeCode(
							CandidateRenderer.inputConfig.activeGroup, true);
					byte secondIcon = CandidateRenderer.inputConfig.getTypeCode(
							CandidateRenderer.inputConfig.activeGroup, false);
					if (firstIcon != -1 && secondIcon != -1) {
						final Bitmap bitmap = BitmapLoader.getBitmap(firstIcon);
						final Bitmap secondBitmap = BitmapLoader.getBitmap(secondIcon);
						canvas.drawBitmap(bitmap, startX, (this.candRect
								.height() >> 1) + offsetY
								- (bitmap.getHeight() >> 1), this.paint);
						canvas.drawBitmap(secondBitmap, bitmap.getWidth()
								+ (int) (4.0f * ImeState.densityX) + startX,
								(this.candRect.height() >> 1) + offsetY
										- (secondBitmap.getHeight() >> 1),
								this.paint);
					}
					break;
				}
				default: {
					canvas.drawText(candWord, startX, baseLine, this.paint);
					if (this.candidates[index].hasFlag((short) 2)) { // Pinyin shown after the word
						// The pinyin starts right after the word, at half the text size and raised
						// by half the text size.
						startX += (int) this.paint.measureText(candWord);
						final byte[] ps = this.candidates[index].getPinyin();
						this.paint.setTextSize(this.textSize >> 1);
						textWidth = 0;
						int toneMark = 0;
						int toneX = 0;
						// ps[10]: letter count, ps[11]: tone, ps[12]: index of the toned letter
						for (byte letterIndex = 0; letterIndex < ps[10]; letterIndex++) {
							char letter = (char) ps[letterIndex];
							// Only the letter at ps[12] takes the tone, and only for tones 1..4.
							// An 'i' is swapped for a precomposed toned letter. Any other letter
							// gets a separate mark drawn centred over it, between toneX and the
							// letter's right edge. For example, a letter spanning 30..40 gets its
							// mark centred at startX + 35.
							if (ps[11] > 0 && ps[11] <= 4
									&& letterIndex == ps[12]) {
								if (letter == 'i') {
									switch (ps[11]) {
									case 1: {
										letter = '\u012b';
										break;
									}
									case 2: {
										letter = '\u00ed';
										break;
									}
									case 3: {
										letter = '\u01d0';
										break;
									}
									case 4: {
										letter = '\u00ec';
										break;
									}
									default:
										break;
									}
								} else {
									switch (ps[11]) {
									case 1: {
										toneMark = 713;
										break;
									}
									case 2: {
										toneMark = 714;
										break;
									}
									case 3: {
										toneMark = 711;
										break;
									}
									case 4: {
										toneMark = 715;
										break;
									}
									default:
										break;
									}
								}
								toneX = textWidth;
							}
							final String letterText = String.valueOf(letter);
							canvas.drawText(letterText, startX + textWidth, baseLine
									- (this.textSize >> 1)
									+ ImeState.smallOffset, this.paint);
							textWidth = (int) this.paint.measureText(letterText) + textWidth;
							if (toneMark != 0) {
								final String markText = String
										.valueOf((char) toneMark);
								this.paint.setTextAlign(Paint.Align.CENTER);
								canvas.drawText(markText, (textWidth + toneX >> 1)
										+ startX, baseLine
										- (this.textSize >> 1)
										+ ImeState.smallOffset, this.paint);
								this.paint.setTextAlign(Paint.Align.LEFT);
								toneMark = 0;
							}
						}
						break;
					}
					// Candidates that will get an icon record their text width here, so the icon
					// can follow the text. For all others textWidth stays 0.
					if (!this.candidates[index].hasFlag((short) 1)
							&& this.candidates[index].index != -10
							&& !this.candidates[index].isTopPred()
							&& this.candidates[index].index != -18
							&& !this.candidates[index].isGramCJ()
							&& this.candidates[index].index != -13
							&& this.candidates[index].index != -21
							&& this.candidates[index].index != -22) {
						break;
					}
					textWidth = (int) this.paint.measureText(candWord); // Icon offset
					break;
				}
				}
				Bitmap icon;
				// The icon choice mirrors the widths that layoutCandidate reserves. Flag 1 or
				// index -10 uses bitmap 7, a top prediction or a first-slot grammar candidate uses
				// bitmap 8, and index -18 uses bitmap 0 with an extra densityY gap. A two-row
				// grammar entry puts its icon at the content edge, less half the icon.
				if (!this.candidates[index].hasFlag((short) 1)
						&& this.candidates[index].index != -10) {
					if (this.candidates[index].isTopPred()) {
						icon = BitmapLoader.getBitmap((byte) 8);
						if (icon != null) {
							startX += textWidth; // Icon offset
						}
					} else if (this.candidates[index].index == -18) {
						icon = BitmapLoader.getBitmap((byte) 0);
						if (icon != null) {
							startX = (int) (textWidth + ImeState.densityY + startX); // Icon offset
						}
					} else if (index == 0 && ImeState.showGramIcon
							&& this.candidates[index].isGramCJ()) {
						icon = BitmapLoader.getBitmap((byte) 8);
						if (icon != null) {
							if (this.layoutBounds[pos + 3] == 1) {
								startX += this.layoutBounds[pos + 2]
										- (icon.getWidth() >> 1);
							} else {
								startX += textWidth; // Icon offset
							}
						}
					} else {
						icon = null;
					}
				} else {
					icon = BitmapLoader.getBitmap((byte) 7);
					if (icon != null) {
						startX += textWidth; // Icon offset
					}
				}
				if (icon != null) {
					canvas.drawBitmap(icon, startX, (int) ImeState.densityY + offsetY,
							this.paint);
				}
				if (this.showIndexNumbers) { // Candidate index number display
					this.paint.setTextSize((float) (indexTextSize)); // Small size
					this.paint.setTextAlign(Paint.Align.LEFT);
					this.paint.setColor(color);
					// Numbers run 1 to 9, and the tenth slot shows 0. Each number sits in the
					// middle of the candidate's left padding.
					final String number = (index == 9) ? String.valueOf(0)
							: String.valueOf(index + 1);
					final int numberX = (this.layoutBounds[pos + 4] >> 1) + left
							- (indexTextSize >> 2);
					canvas.drawText(number, numberX, baseLine, this.paint);
					// Without highlighting, the cursor is shown as an underline from its number to
					// the end of the candidate's text area.
					if (!ImeSettings.showHighlight && this.cursorIndex == index) {
						final int underlineY = (ImeState.smallOffset << 1) + baseLine;
						canvas.drawLine(numberX, underlineY,
								this.layoutBounds[pos + 1] + offsetX
										- this.layoutBounds[pos + 4], underlineY,
								this.paint);
					}
				}
				pos += 5;
			}
		}
		// Reads the slot just past the last candidate. An available -18 entry there asks draw for
		// the overlay icon above hoverRect.
		if (this.candidates[this.candCount] != null
				&& this.candidates[this.candCount].isAvailable()
				&& this.candidates[this.candCount].index == -18) {
			this.overlayType = 3;
		}
	}

	public static final void resetNotiAnim() {
		notiAnimState = 0;
		notiOffset = 0;
	}

	/**
	 * Precondition: tmpRect has the slide rect's size. The halves are inset by a tenth of a half
	 * on their outer sides. For example, width 200 gives tab 1 at 10..100 and tab 2 at 100..190.
	 */
	private final void drawSlideLabels() {
		slideCanvas.drawColor(0, PorterDuff.Mode.CLEAR); // Clears canvas.
		regions = new Rect[3]; // relative to slide rect.
		final int rectWidth = tmpRect.width() / 2;
		final int rectHRemain = rectWidth / 10;
		regions[0] = new Rect();
		regions[1] = new Rect(rectHRemain, 0, rectWidth, tmpRect.height()); // Left half.
		regions[2] = new Rect(rectWidth, 0, tmpRect.width() - rectHRemain,
				tmpRect.height()); // Right half.
		// tmpRect is now reused as the whole region at the bitmap's origin, for the background and
		// foreground.
		tmpRect.left = 0;
		tmpRect.bottom = this.regionRects[this.mainIndex].height();
		tmpRect.top = 0;
		tmpRect.right = this.regionRects[this.mainIndex].width();
		// The background and overlay are painted only when the notice is not moving. When
		// setNotiAni calls this with notiOffset already 1, the labels land on a clear bitmap, and
		// drawMainLabel supplies the background.
		if (CandidateRenderer.notiOffset == 0) {
			final CandidateStyle background = BitmapLoader.skinTable
					.getEntry(this.candidateState.layout.getButton(this.mainIndex).bgStyleId);
			if (this.useTheme) {
				BitmapLoader.drawThemedBackground(CandidateRenderer.slideCanvas, this.paint, this.tmpRect,
						false, background);
			} else if (background != null) {
				background.drawWithMode(CandidateRenderer.slideCanvas, this.paint,
						this.tmpRect, false,
						(byte) ((BitmapLoader.skinType != 0) ? 1 : 0));
			}
		}
		final CandidateStyle tabStyle = BitmapLoader.skinTable.getEntry(this.candidateState.layout.tabStyleId);
		final CandidateStyle tabBorderStyle = BitmapLoader.skinTable.getEntry(this.candidateState.layout.tabBorderStyleId);
		final CandidateStyle activeTabStyle = BitmapLoader.skinTable.getEntry(this.candidateState.layout.activeTabStyleId);
		final CandidateStyle tabTextStyle = BitmapLoader.skinTable.getEntry(this.candidateState.layout.tabTextStyleId);
		if (tabBorderStyle != null) {
			this.paint.setAntiAlias(tabBorderStyle.layoutFlag == 1);
		}
		this.paint.setTextAlign(Paint.Align.CENTER);
		// Tab 1 uses the active style when selected and a dimmed normal style otherwise. Tab 2
		// always uses the active style with a fixed resource string.
		boolean firstSelected = CandTabs.isSelected(1);
		final String labelEleText = CandTabs.getLabel(0);
		if (firstSelected) {
			this.drawLabel(1, true, labelEleText, activeTabStyle, tabTextStyle, false,
					this.accentColor);
		} else {
			this.drawLabel(1, false, labelEleText, tabStyle, tabTextStyle, true,
					this.accentColor);
		}
		this.drawLabel(2, true,
				CandidateRenderer.imeService.getString(R.string.multimedia_cand_switch),
				activeTabStyle, tabTextStyle, false, this.accentColor);
		if (CandidateRenderer.notiOffset == 0 && !this.useTheme) {
			final CandidateStyle foreground = BitmapLoader.skinTable
					.getEntry(this.candidateState.layout.getButton(this.mainIndex).fgStyleId);
			if (foreground != null) {
				foreground.drawWithMode(CandidateRenderer.slideCanvas, this.paint, this.tmpRect,
						false, (byte) ((BitmapLoader.skinType != 0) ? 1 : 0));
			}
		}
	}

	private final void onCursorMoved() {
		// The title is copied only when the cursor points at a laid-out candidate. The strip is
		// marked dirty in every case.
		if (this.candidates != null && this.cursorIndex >= 0
				&& this.cursorIndex < this.candCount) {
			ImeState.titleString
					.copy(this.candidates[this.cursorIndex]);
		}
		stripDirty = true;
	}

	public static final boolean isNotiShown() {
		return notiAnimState == 1;
	}

	protected final void drawSidebarArrow(final Canvas canvas) {
		// Drawn only when a later page exists and the strip holds candidates.
		if (!this.atEnd && this.candCount != 0) {
			this.paint.setAntiAlias(false);
			if (this.separatorDrawable != null) {
				this.separatorDrawable.drawWithMode(canvas, this.paint, this.hoverRect,
						this.hoverActive && ImeSettings.showHighlight, (byte) 0);
			}
			final short textStyleId = this.candidateState.layout.getConfig().textStyleId;
			final CandidateStyle textStyle = BitmapLoader.skinTable.getEntry(textStyleId);
			if (textStyle != null) {
				if (this.hoverActive && ImeSettings.showHighlight) {
					this.paint.setColor(textStyle.pressedFillColor);
				} else {
					this.paint.setColor(textStyle.normalFillColor);
				}
				final int n = textStyle.width >> 1;
				int centerX = this.hoverRect.centerX();
				int y = (n >> 1) + this.hoverRect.centerY();
				byte step = 0;
				int right = centerX + 1;
				// Draws a triangle line by line, widening upwards
				while (step < n) {
					canvas.drawLine(centerX, y, right, y, this.paint);
					step++;
					right++;
					y--;
					centerX--;
				}
			}
		}
	}

	public boolean layoutBar(final int top) {
		boolean globalExtents = true;
		candidateState.measure();
		// Layout mode 2 takes the bar's horizontal extent from shared state and the height from
		// the measured bounds. Align modes 1 and 2 inset both sides by sideMargin and set
		// scaleFactor, which init applies to button x offsets and widths. For example, display
		// 1080 and margin 54 give 0.9. The method returns true only in this mode.
		if (ImeState.layoutMode == 2) {
			this.barRect.left = ImeState.barLeft;
			this.barRect.top = top;
			this.barRect.right = ImeState.barRight;
			this.barRect.bottom = candidateState.bounds
					.height() + top;
			if (ImeState.alignMode == 1
					|| ImeState.alignMode == 2) {
				ImeState.scaleFactor = 1.0f - ImeState.sideMargin
						* 2.0f / ImeState.displayWidth;
				this.barRect.left += ImeState.sideMargin;
				this.barRect.right -= ImeState.sideMargin;
				ImeState.keysLeft = (short) this.barRect.left;
				ImeState.keysRight = (short) this.barRect.right;
			} else {
				ImeState.sideMargin = 0;
			}
		} else {
			ImeState.sideMargin = 0;
			// Other modes use the measured bounds as the bar and clear sideMargin.
			this.barRect.set(this.candidateState.bounds);
			globalExtents = false;
		}
		return globalExtents;
	}

	public abstract byte handleKey(int keyCode);

	protected final boolean hitRegion(final int x, final int y) {
		boolean hit = false;
		// Returns the first visible region that contains the point and has a non-zero key. When
		// none does, hoverIndex becomes 0 and the method returns false.
		for (short i = 1; i <= this.regionCount; ++i) {
			if (this.regionRects[i] != null
					&& this.regionVisible[i] == true
					&& this.regionRects[i].contains(x, y) == true
					&& this.candidateState.layout
							.getButton(i).key != 0) {
				hit = true;
				this.hoverIndex = i;
				return hit;
			}
		}
		this.hoverIndex = 0;
		return hit;
	}

	/**
	 * Fills slot pos: [0] left, [1] right, [2] content width, [3] kind, [4] left text padding. It
	 * returns the new right edge, or -2 when earlier slots were squeezed to fit. It returns -1
	 * when the entry is rejected, and in that case candCount is not incremented. cellWidth > 0
	 * selects grid mode, where widths snap to cells and icons are counted in.
	 */
	protected final int layoutCandidate(final int pos, final int x, final CoreString candText,
			final int extraGap, final int cellWidth) {
		this.layoutBounds[pos + 0] = x;
		int extraWidth;
		if (candText.isAvailable()) {
			if (candText.isEmoji()) {
				this.layoutBounds[pos + 3] = 6;
				extraWidth = ImeState.emojiPanel.getCellWidth();
			} else {
				String candWord = candText.value;
				extraWidth = (int) this.paint.measureText(candWord);
				if (candText.hasFlag((short) 2)) {
					// Pinyin adds half of the '(' width times the letter count. For example, a 10
					// px '(' and 6 letters add 30 px.
					extraWidth += (int) this.paint.measureText(String.valueOf('(')) * candText
							.getPinyin()[10] >> 1;
				}
				if (cellWidth > 0) {
					if (!candText.hasFlag((short) 1)
							&& candText.index != -10) {
						if (candText.index == -18) {
							extraWidth += BitmapLoader.getBitmap((byte) 0).getWidth();
						} else if (ImeState.showGramIcon
								&& candText.isGramCJ()) {
							extraWidth += BitmapLoader.getBitmap((byte) 8).getWidth();
						} else if (candText.isTopPred()) {
							extraWidth += BitmapLoader.getBitmap((byte) 8).getWidth();
						}
					} else {
						extraWidth += BitmapLoader.getBitmap((byte) 7).getWidth();
					}
				}
				layoutBounds[pos + 3] = 0;
				// Limitable words over 8 characters are measured as their first 7 characters plus
				// "..." and drawn as kind 3.
				if (candWord.length() > 8 && candText.canLimit()) {
					extraWidth = ((int) paint.measureText(candWord.substring(0,
							7)) + ellipsisWidth);
					layoutBounds[pos + 3] = 3;
				}
			}
		} else {
			// Unavailable entries are accepted only with index -14, sized by the group width. They
			// become kind 7 only when a group is active.
			if (candText.index != -14) {
				return -1;
			}
			if (CandidateRenderer.inputConfig.activeGroup > 0) {
				this.layoutBounds[pos + 3] = 7;
			}
			extraWidth = CandidateRenderer.inputConfig.getGroupWidth(true);
		}
		int gap;
		// With flags 40 and 46 off, index -21 takes exactly one page share, with its text centred.
		// For example, width 600 and 6 per page give 100.
		if (candText.index == -21 && !ImeState.featureFlags[40]
				&& !ImeState.featureFlags[46]) {
			this.layoutBounds[pos + 2] = this.candRect.width()
					/ CandidateRenderer.inputConfig.candsPerPage;
			this.layoutBounds[pos + 3] = 0;
			gap = this.layoutBounds[pos + 2] - extraWidth;
			extraWidth = this.layoutBounds[pos + 2];
		} else {
			this.layoutBounds[pos + 2] = extraWidth;
			if (extraWidth > 0) {
				if (cellWidth > 0) {
					// Rounds the width up to the next multiple of cellWidth and always adds at
					// least one cell. With cellWidth 20, widths 45 and 40 both become 60.
					extraWidth = (extraWidth / cellWidth + 1) * cellWidth;
					gap = extraWidth - this.layoutBounds[pos + 2];
				} else {
					// Outside grid mode, each entry gets the item gap plus the caller's extra gap.
					gap = this.itemGap + extraGap;
					extraWidth += gap;
				}
			} else {
				gap = 0;
			}
		}
		int right = extraWidth + x;
		// Half the gap goes before the text, so the text sits centred in its cell.
		this.layoutBounds[pos + 4] = (gap >> 1);
		this.layoutBounds[pos + 1] = right;
		if (right > this.candRect.width()) {
			final int margin = ((cellWidth > 0) ? (ImeState.smallOffset << 1)
					: this.itemGap);
			// A limitable, non-English entry after the first spreads the overflow over the len
			// slots before it, with step rounded up. It is rejected when step reaches
			// itemGap/(len-1) for more than 3 slots, or itemGap/2 otherwise. Grid mode rejects it
			// outright.
			if (candText.canLimit() && !candText.isEn() && pos > 0) {
				if (cellWidth > 0) {
					return -1;
				}
				final int overflow = right - this.candRect.width();
				final int len = pos / 5;
				int step = overflow / len;
				if (overflow % len > 0) {
					++step;
				}
				if (step >= ((len > 3) ? (this.itemGap / (len - 1))
						: (this.itemGap >> 1))) {
					return -1;
				}
				// Squeeze the candidates already laid out to make room
				int shift = len * step;
				// Walks from the new slot back to slot 1, leaving slot 0 in place. For example,
				// len 3 and step 3 (shift 9) move the new slot's right edge by 9 and left edge by
				// 6. Slot 2's edges move by 6 and 3, and slot 1's right edge moves by 3.
				for (int p = pos; p > 0; p -= 5) {
					this.layoutBounds[p + 4] -= (step >> 1);
					this.layoutBounds[p + 1] -= shift;
					shift -= step;
					this.layoutBounds[p + 0] -= shift;
				}
				right = -2;
			} else {
				// A candidate that cannot be shortened, or has none before it to squeeze, is
				// clamped to the strip edge. Only the first slot may keep it: index -18 becomes
				// kind 5 (shrink to fit), anything else kind 1 (two rows). Any later slot is
				// rejected.
				right = this.candRect.width();
				this.layoutBounds[pos + 1] = right;
				if (candText.index == -18) {
					if (pos != 0) {
						this.layoutBounds[pos + 3] = 8;
						return -1;
					}
					// The first slot keeps the room left after the margin, less the icon width in
					// grid mode.
					this.layoutBounds[pos + 2] = right - x - margin;
					if (cellWidth > 0) {
						this.layoutBounds[pos + 2] -= BitmapLoader.getBitmap((byte) 0).getWidth();
					}
					this.layoutBounds[pos + 4] = (margin >> 1);
					this.layoutBounds[pos + 3] = 5;
				} else {
					if (pos != 0) {
						return -1;
					}
					this.layoutBounds[pos + 2] = right - x - margin;
					if (cellWidth > 0 && ImeState.showGramIcon
							&& candText.isGramCJ()) {
						this.layoutBounds[pos + 2] -= BitmapLoader.getBitmap((byte) 8).getWidth();
					}
					this.layoutBounds[pos + 4] = (margin >> 1);
					this.layoutBounds[pos + 3] = 1;
				}
			}
		}
		++this.candCount;
		return right;
	}

	public void setCandidateState(CandidateState candidate) {
		candidateState = candidate;
		// The background style is looked up before the layout null check.
		short backgroundId = candidate.layout.getConfig().backgroundStyleId;
		this.backgroundDrawable = BitmapLoader.skinTable.getEntry(backgroundId);
		if (candidate.layout != null) {
			final short textStyleId = candidate.layout.getConfig().textStyleId;
			CandidateStyle textStyle = BitmapLoader.skinTable.getEntry(textStyleId);
			if (textStyle != null) {
				this.textSize = textStyle.width;
				// The style's size is saved in setting 28 before the later overrides.
				ImeState.prefs.setInt(28, this.textSize);
			}
			// Setting 26 equal to 0 replaces the style's size with an entry from sizeSteps, chosen
			// by setting 27 and scaled by density.
			if (ImeState.prefs.getInt(26) == 0) {
				this.textSize = (short) (MenuDialogLayout.sizeSteps[ImeState.prefs.getInt(27)]
						* ImeState.densityY);
			}
			// With a hardware keyboard the size set on its settings screen (CANDSIZE) applies.
			if (ImeState.uiMode == 2 && ImeSettings.candSize > 0) {
				this.textSize = (short) (ImeSettings.candSize * ImeState.densityY);
			}
			this.loadColors();
		}
		// Lays the bar out at top 0. setOffset can move it afterwards.
		this.layoutBar(0);
	}

	public boolean hitCandidate(final int x) {
		// The cursor is cleared before previousCursor is read. So the strip is marked dirty
		// exactly when some candidate is hit, and the method returns false in every case.
		this.cursorIndex = -1;
		this.hoverIndex = 0;
		final int rx = x - this.candRect.left;
		final short previousCursor = this.cursorIndex;
		int index = 0;
		for (short candIndex = 0; candIndex < this.candCount; ++candIndex) {
			// Uses strict bounds, so a touch exactly on a slot edge hits nothing.
			if (this.layoutBounds[index + 0] < rx && rx < this.layoutBounds[index + 1]) {
				this.cursorIndex = candIndex;
				break;
			}
			index += 5;
		}
		if (previousCursor != this.cursorIndex) {
			stripDirty = true;
		}
		return false;
	}

	public final void resetSelection(final boolean clearCount) {
		this.cursorIndex = -1;
		this.hoverIndex = 0;
		this.commitPending = false;
		if (clearCount) {
			this.candCount = 0;
		}
		this.focusedIndex = 0;
	}

	public final void setSlideActive(final boolean active) {
		// Starting at 250 gives drawSlideFrame 14 plain frames before the flip begins.
		// postInvalidate asks for a redraw and can be called from any thread.
		if (active) {
			this.slideActive = true;
			this.slideAlpha = 250;
			CandidateRenderer.imeService.candidateBarView.postInvalidate();
		} else {
			this.slideActive = false;
		}
	}

	public final void draw(final Canvas canvas, final boolean visible) {
		// In layout modes below 2, the bar's own background is painted first: the skin bitmap or
		// the normal drawable, then the drawable's pressed state on top.
		if (ImeState.layoutMode < 2) {
			canvas.clipRect(this.barRect, Region.Op.REPLACE);
			if (BitmapLoader.skinType > 0) {
				int top = inputController.mode == 2 ? 0 - ImeState.keyboardWidth : 0;
				canvas.drawBitmap(BitmapLoader.background, 0.0f, top, null);
			} else if (this.backgroundDrawable != null) {
				this.backgroundDrawable.drawWithMode(canvas, this.paint, this.barRect, false, (byte) 0);
			}
			if (this.backgroundDrawable != null) {
				this.backgroundDrawable.drawWithMode(canvas, this.paint, this.barRect, true, (byte) 0);
			}
		}
		// Subclass content goes between the background and the region buttons.
		this.drawContent(canvas);
		if (this.drawEnabled) {
			this.drawCandidates(canvas, visible);
			// The slide area needs slideEnabled and a visible main region. With no notice motion
			// the cached labels are drawn, rebuilt once after init.
			if (this.slideEnabled && this.regionVisible[this.mainIndex]) {
				this.tmpRect.set(this.regionRects[this.mainIndex]);
				this.slideRect.set(this.regionRects[this.mainIndex]);
				if (CandidateRenderer.notiOffset == 0) {
					if (needsLayout) {
						needsLayout = false;
						this.drawSlideLabels();
					}
					canvas.drawBitmap(CandidateRenderer.slideBitmap,
							this.slideRect.left, this.slideRect.top, null);
				} else {
					// Each frame moves the notice by an eighth of the width. For example, width
					// 160 gives 20 px per frame. Reaching either end clamps the offset and sets
					// animFrames to 1, so stepAnimation ends the mode on its next call.
					this.drawMainLabel(canvas, CandidateRenderer.notiOffset);
					switch (CandidateRenderer.animMode) {
					case 7: {
						CandidateRenderer.notiOffset += this.slideRect.width()
								>> 3;
						if (CandidateRenderer.notiOffset > this.slideRect
								.width()) {
							CandidateRenderer.notiOffset = this.slideRect
									.width();
							CandidateRenderer.animFrames = 1;
						}
						break;
					}
					case 8: {
						CandidateRenderer.notiOffset -= this.slideRect.width()
								>> 3;
						if (CandidateRenderer.notiOffset < 0) {
							CandidateRenderer.notiOffset = 0;
							CandidateRenderer.animFrames = 1;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		if (ImeState.candidateAreaShown) {
			// The strip is drawn only while the candidate area is shown and there are candidates
			// or composing text.
			if (this.candCount > 0 || ImeState.isComposing) {
				switch (animMode) {
				case -2:
				case -1:
				case 1:
				case 2:
				case 5:
				case 6: {
					canvas.clipRect(this.candRect, Region.Op.REPLACE);
					int n = 0;
					// Timed runs compute progress as elapsed time times width over duration. Drags
					// (5 and 6) keep the scrollDelta built by onScroll. Cutting 12 ms off the
					// duration on each frame speeds the run up as it goes.
					if (animMode != 5 && animMode != 6) {
						n = (int) ((System.currentTimeMillis() - timestamps[2])
								* this.candRect.width() / timestamps[3]);
					}
					timestamps[3] -= 12L;
					// Run 1 slides from 0 to +width and -2 from +width back to 0. Run -1 slides
					// from 0 to -width and 2 from -width back to 0. Progress outside 0..width
					// snaps to the end value.
					switch (animMode) {
					case -2: {
						if (n >= 0 && n <= this.candRect.width()) {
							scrollDelta = this.candRect.width() - n;
							break;
						}
						scrollDelta = 0;
						break;
					}
					case -1: {
						if (n >= 0 && n <= this.candRect.width()) {
							scrollDelta = 0 - n;
							break;
						}
						scrollDelta = 0 - this.candRect.width();
						break;
					}
					case 1: {
						if (n >= 0 && n <= this.candRect.width()) {
							scrollDelta = n;
							break;
						}
						scrollDelta = this.candRect.width();
						break;
					}
					case 2: {
						if (n >= 0 && n <= this.candRect.width()) {
							scrollDelta = n - this.candRect.width();
							break;
						}
						scrollDelta = 0;
						break;
					}
					default:
						break;
					}
					// The cached strip moves by scrollDelta. The list now held in candidates is
					// drawn live in the page-wide space beside it, unless that side is blocked by
					// scrollDirection.
					final int stripLeft = this.candRect.left + scrollDelta;
					canvas.drawBitmap(CandidateRenderer.stripBitmap, stripLeft,
							this.candRect.top, null);
					switch (CandidateRenderer.animMode) {
					case -2:
					case 1:
					case 5: {
						if (CandidateRenderer.scrollDirection != 1) {
							this.drawCandidateList(canvas, stripLeft - this.candRect.width(),
									this.candRect.top, 255);
						}
						break;
					}
					case -1:
					case 2:
					case 6: {
						if (CandidateRenderer.scrollDirection != 2) {
							this.drawCandidateList(canvas, stripLeft + this.candRect.width(),
									this.candRect.top, 255);
						}
						break;
					}
					default:
						break;
					}
					// Resets the clip to the whole keyboard view so later drawing is not cut to
					// the strip.
					canvas.clipRect(0.0f, 0.0f, ImeState.keyboardViewWidth,
							ImeState.keyboardViewHeight, Region.Op.REPLACE);
					break;
				}
				case 0: {
					canvas.clipRect(this.candRect, Region.Op.REPLACE);
					// The strip is repainted only when something marked it dirty. Otherwise the
					// cached bitmap is reused.
					if (CandidateRenderer.stripDirty) {
						CandidateRenderer.stripDirty = false;
						CandidateRenderer.stripBitmap.eraseColor(0);
						this.drawCandidateList(CandidateRenderer.stripCanvas, 0,
								0, 255);
					}
					canvas.drawBitmap(CandidateRenderer.stripBitmap,
							this.candRect.left, this.candRect.top,
							null);
					// Hint arrows blink after the first candidate in ui modes other than 0. The
					// pattern step sets how many arrows are drawn, and the step advances once 95
					// ms have passed.
					if (this.overlayType == 1
							&& ImeState.uiMode != 0) {
						if (CandidateRenderer.blinkIndex >= CandidateRenderer.blinkPattern.length) {
							CandidateRenderer.blinkIndex = 0;
						}
						final byte blink = CandidateRenderer.blinkPattern[CandidateRenderer.blinkIndex];
						final long currentTimeMillis = System
								.currentTimeMillis();
						if (currentTimeMillis
								- CandidateRenderer.timestamps[0] > 95L) {
							CandidateRenderer.timestamps[0] = currentTimeMillis;
							++CandidateRenderer.blinkIndex;
						}
						if (blink > 0) {
							final Bitmap bitmap = BitmapLoader.getBitmap((byte) 1);
							if (bitmap != null) {
								final int centerY = this.candRect.centerY()
										- (bitmap.getHeight() >> 1);
								final int overlap = (int) ImeState.densityX;
								final int totalWidth = (bitmap.getWidth() << 1) - overlap;
								// The pair of arrows is centred on the first candidate's right
								// edge, less a quarter of candPadding, and clamped inside the
								// strip. The second arrow overlaps the first by densityX.
								int arrowLeft = this.candRect.left + this.layoutBounds[1]
										- (this.candPadding >> 2) - (totalWidth >> 1);
								if (arrowLeft + totalWidth > this.candRect.right) {
									arrowLeft = this.candRect.right - totalWidth;
								}
								this.paint.setColor(this.textColor);
								this.paint.setAlpha(102);
								canvas.drawBitmap(bitmap, arrowLeft, centerY,
										this.paint);
								if (blink > 1) {
									final int secondLeft = arrowLeft
											+ (bitmap.getWidth() - overlap);
									this.paint.setColor(this.textColor);
									this.paint.setAlpha(170);
									canvas.drawBitmap(bitmap, secondLeft, centerY,
											this.paint);
								}
							}
						}
						CandidateRenderer.hintPhase = 1;
					}
					break;
				}
				default:
					break;
				}
			}
			// The overlay icon sits above hoverRect's centre, clamped to the bar's top, in the
			// theme's pressed colour or the text colour.
			if (this.overlayType == 3 && this.hoverRect.width() > 0) {
				final Bitmap icon = BitmapLoader.getBitmap((byte) 0);
				if (icon != null) {
					final int left = this.hoverRect.centerX()
							- (icon.getWidth() >> 1); // Bitmap offset
					int top = this.hoverRect.top - icon.getHeight()
							- ImeState.smallOffset; // Bitmap offset
					if (top < this.barRect.top) {
						top = this.barRect.top;
					}
					this.tmpRect.left = left;
					this.tmpRect.top = top;
					this.tmpRect.right = icon.getWidth() + left;
					this.tmpRect.bottom = icon.getHeight() + top;
					canvas.clipRect(this.tmpRect, Region.Op.REPLACE);
					if (this.useTheme) {
						this.paint.setColor(BitmapLoader.theme.pressedColor);
					} else {
						this.paint.setColor(this.textColor);
					}
					this.paint.setAlpha(255);
					canvas.drawBitmap(icon, left, top, this.paint);
				}
			}
		} else if (this.bubbleVisible && this.bubbleRect != null && !this.slideActive) {
			this.drawBadge(canvas, this.bubbleRect, -1);
		}
	}

	public final void setTabHintRect(int tab) {
		// Before the labels are built, the hint rect is a zero rect. Otherwise it is the tab's
		// half, converted to screen x and spanning the main region's height.
		if (regions == null) {
			ImeState.keyboardBounds.set(0, 0, 0, 0);
		} else {
			int top = this.regionRects[this.mainIndex].top;
			int bottom = this.regionRects[this.mainIndex].bottom;
			int left = regions[tab].left + this.slideRect.left;
			int right = regions[tab].right + this.slideRect.left;
			ImeState.keyboardBounds = new Rect(left, top, right, bottom);
		}
		ImeState.isBoundsChanged = true;
	}

	protected final void selectTabAt(int x) {
		// Tabs are hit-tested at the slide's vertical middle. A tap on tab 1 when it is already
		// selected is ignored while swipe is enabled and compose mode is not active. With the
		// notice shown, the selection becomes -2.
		switch (notiAnimState) {
		case 0: {
			int y = this.slideRect.height() >> 1;
			int relativeX = x - this.slideRect.left;
			for (int i = 0; i < regions.length; i++) {
				if (regions[i].contains(relativeX, y)) {
					if (!this.isComposeActive() && swipeEnabled && i == 1 && CandTabs.isSelected(1)) {
						break;
					}
					this.selectedIndex = i;
					break;
				}
			}
			break;
		}
		case 1:
			this.selectedIndex = -2;
			break;
		default:
			break;
		}
	}

	protected final byte onScrollEnd(final int n) {
		int result = 4;
		// Ends a drag. On a blocked side it snaps back. A drag shorter than a third of the width
		// also snaps back if more than 271 ms have passed since timestamps[1]; otherwise the page
		// completes. For example, width 600 gives a 200 px threshold. It returns 4 when it handled
		// a drag and 0 when none was running.
		switch (CandidateRenderer.animMode) {
		case 5: {
			if (CandidateRenderer.scrollDirection == 1) {
				this.startAnim(-2);
				break;
			}
			if (CandidateRenderer.scrollDelta < this.candRect.width() / 3) {
				if (System.currentTimeMillis() - CandidateRenderer.timestamps[1] > 271L) {
					this.startAnim(-2);
					break;
				}
				this.startAnim(1);
				break;
			}
			this.startAnim(1);
			break;
		}
		case 6: {
			if (CandidateRenderer.scrollDirection == 2) {
				this.startAnim(2);
				break;
			}
			if (0 - CandidateRenderer.scrollDelta < this.candRect.width() / 3) {
				if (System.currentTimeMillis() - CandidateRenderer.timestamps[1] > 271L) {
					this.startAnim(2);
					break;
				}
				this.startAnim(-1);
				break;
			}
			this.startAnim(-1);
			break;
		}
		default:
			result = 0;
			break;
		}
		return (byte) result;
	}

	protected void layoutCandRect() {
		int[] regionPadding = this.candidateState.layout.getConfig().padding;
		// Padding entries are left, top, right, bottom. A sidebar is carved off the right of
		// candRect into hoverRect.
		this.candRect.set(this.barRect.left + regionPadding[0], this.barRect.top
				+ regionPadding[1], this.barRect.right - regionPadding[2], this.barRect.bottom
				- regionPadding[3]);
		this.hasSidebar = (this.candidateState.layout.getConfig().sidebarWidth > 0);
		if (this.hasSidebar) {
			this.hoverRect.set(this.candRect);
			this.hoverRect.left = this.hoverRect.right
					- this.candidateState.layout.getConfig().sidebarWidth;
			this.candRect.right = this.hoverRect.left;
		}
	}

	protected final byte onScroll(final int n) {
		int result = 4;
		// While dragging, n accumulates into scrollDelta. Crossing zero switches between modes 5
		// and 6 and returns 8, 9, 12 or 13, depending on whether the side now entered is blocked.
		switch (CandidateRenderer.animMode) {
		case 5: {
			CandidateRenderer.scrollDelta += n;
			if (CandidateRenderer.scrollDelta < 0) {
				CandidateRenderer.animMode = 6;
				result = CandidateRenderer.scrollDirection == 1 ? 9 : 13;
			}
			break;
		}
		case 6: {
			CandidateRenderer.scrollDelta += n;
			if (CandidateRenderer.scrollDelta > 0) {
				CandidateRenderer.animMode = 5;
				result = CandidateRenderer.scrollDirection == 2 ? 8 : 12;
			}
			break;
		}
		// A drag starts only once |n| exceeds ImeState.paddingUnit, with scrollDelta starting at
		// plus or minus the threshold. The strip is repainted with no cursor before it begins to
		// move.
		default: {
			if (n < 0 - ImeState.paddingUnit) {
				CandidateRenderer.scrollDelta = 0 - ImeState.paddingUnit;
			} else {
				if (n <= ImeState.paddingUnit) {
					break;
				}
				CandidateRenderer.scrollDelta = ImeState.paddingUnit;
			}
			this.cursorIndex = -1;
			CandidateRenderer.stripBitmap.eraseColor(0);
			this.drawCandidateList(CandidateRenderer.stripCanvas, 0, 0, 255);
			if (n < 0) {
				CandidateRenderer.animMode = 6;
				result = 10;
				break;
			}
			CandidateRenderer.animMode = 5;
			result = 11;
			break;
		}
		}
		return (byte) result;
	}

	protected abstract void fillCandidates();

	/**
	 * Mode 0 stops the run and clears controller flag 1. Any other mode sets controller flag 1.
	 */
	public final void startAnim(final int animMode) {
		CandidateRenderer.animMode = animMode;
		if (animMode == 0) {
			CandidateRenderer.animActive = 0;
			CandidateRenderer.inputController.setFlag((byte) 1, false);
		} else {
			CandidateRenderer.timestamps[2] = System.currentTimeMillis();
			// Duration is 340 ms plus 60 per unit of densityY. For example, density 2 gives 460
			// ms.
			CandidateRenderer.timestamps[3] = (int) (ImeState.densityY * 60.0f) + 340;
			// The start time is moved back so the run picks up from the current scrollDelta. For
			// example, run 1 with scrollDelta 150, width 600 and 460 ms starts 115 ms early, so
			// its first frame lands at offset 150.
			switch (animMode) {
			case -2: {
				CandidateRenderer.timestamps[2] -= (this.candRect.width() - CandidateRenderer.scrollDelta)
						* CandidateRenderer.timestamps[3]
						/ this.candRect.width();
				break;
			}
			case -1: {
				CandidateRenderer.timestamps[2] -= (0 - CandidateRenderer.scrollDelta)
						* CandidateRenderer.timestamps[3]
						/ this.candRect.width();
				break;
			}
			case 1: {
				CandidateRenderer.timestamps[2] -= CandidateRenderer.scrollDelta
						* CandidateRenderer.timestamps[3]
						/ this.candRect.width();
				break;
			}
			case 2: {
				CandidateRenderer.timestamps[2] -= (this.candRect.width() + CandidateRenderer.scrollDelta)
						* CandidateRenderer.timestamps[3]
						/ this.candRect.width();
				break;
			}
			default:
				break;
			}
			CandidateRenderer.animActive = 1;
			CandidateRenderer.inputController.setFlag((byte) 1, true);
		}
	}

	/** Handles the D-pad key codes 19 (up) to 23 (center). */
	protected final byte onDpadKey(final int keyCode) {
		// Returns 4 when the key is handled inside the page and 0 at an edge or for other keys.
		// Paging moves return 8 (up), 9 (down), 2 (left) or 3 (right), each with the cursor reset
		// to 0.
		int result = 4;
		switch (keyCode) {
		case 19: {
			if (this.atStart) {
				result = 0;
				break;
			}
			this.cursorIndex = 0;
			this.onCursorMoved();
			result = 8;
			break;
		}
		case 20: {
			if (this.atEnd) {
				result = 0;
				break;
			}
			this.cursorIndex = 0;
			this.onCursorMoved();
			result = 9;
			break;
		}
		case 21: {
			if (this.cursorIndex > 0) {
				--this.cursorIndex;
				this.onCursorMoved();
				break;
			}
			if (this.atStart) {
				result = 0;
				break;
			}
			this.cursorIndex = 0;
			this.onCursorMoved();
			result = 2;
			break;
		}
		case 22: {
			if (this.cursorIndex + 1 < this.candCount) {
				++this.cursorIndex;
				this.onCursorMoved();
				break;
			}
			if (this.atEnd) {
				result = 0;
				break;
			}
			this.cursorIndex = 0;
			this.onCursorMoved();
			result = 3;
			break;
		}
		case 23: {
			// The center key only sets commitPending when the cursor is on a laid-out candidate.
			if (this.cursorIndex >= 0 && this.cursorIndex < this.candCount) {
				this.commitPending = true;
			}
			break;
		}
		default: {
			result = 0;
			break;
		}
		}
		return (byte) result;
	}

	public void resetState(final boolean keepCursor, final boolean keepHover) {
		// keepHover also keeps the pending action and tab selection. The hover and press flags are
		// cleared either way.
		if (!keepCursor) {
			this.cursorIndex = -1;
		}
		if (!keepHover) {
			this.pendingAction = 0;
			this.hoverIndex = 0;
			this.selectedIndex = -1;
		}
		this.hoverActive = false;
		this.pressActive = false;
	}

	public abstract boolean onTouchMove(int x, int y, int lastX);

	protected final void loadColors() {
		// Theme colours are used when skinType is above 1 and the theme has feature 1. In night
		// mode each colour goes through halveColorChannels.
		this.useTheme = (BitmapLoader.skinType > 1 && BitmapLoader.theme
				.hasFeature(3145728));
		if (BitmapLoader.skinType > 1 && BitmapLoader.theme
				.hasFeature(1)) {
			this.highlightTextColor = BitmapLoader.theme.highlightTextColor;
			this.textColor = BitmapLoader.theme.textColor;
			this.borderColor = BitmapLoader.theme.selectedColor;
			this.highlightedColor = this.highlightTextColor;
			this.firstTextColor = BitmapLoader.theme.firstTextColor;
			this.separatorColor = this.borderColor;
			if (ImeSettings.nightMode) {
				this.highlightTextColor = CandidateStyle
						.halveColorChannels(this.highlightTextColor);
				this.textColor = CandidateStyle.halveColorChannels(this.textColor);
				this.borderColor = CandidateStyle.halveColorChannels(this.borderColor);
				this.highlightedColor = CandidateStyle
						.halveColorChannels(this.highlightedColor);
				this.firstTextColor = CandidateStyle
						.halveColorChannels(this.firstTextColor);
				this.separatorColor = CandidateStyle
						.halveColorChannels(this.separatorColor);
			}
		} else {
			// Skin colours come from the layout's styles, with fallbacks: missing text styles give
			// 0, a missing first-text style reuses the normal colours, and a missing selected
			// style reuses borderColor.
			final short textStyleId = this.candidateState.layout
					.getConfig().textStyleId;
			final CandidateStyle textStyle = BitmapLoader.skinTable.getEntry(textStyleId);
			if (textStyle == null) {
				this.highlightTextColor = 0;
				this.textColor = 0;
			} else {
				this.highlightTextColor = textStyle.pressedFillColor;
				this.textColor = textStyle.normalFillColor;
			}
			final short backgroundId = this.candidateState.layout
					.getConfig().backgroundStyleId;
			final CandidateStyle background = BitmapLoader.skinTable.getEntry(backgroundId);
			if (background == null) {
				this.borderColor = 0;
			} else {
				this.borderColor = background.pressedFillColor;
			}
			final short firstTextStyleId = this.candidateState.layout
					.getConfig().firstTextStyleId;
			final CandidateStyle firstTextStyle = BitmapLoader.skinTable.getEntry(firstTextStyleId);
			if (firstTextStyle == null) {
				this.highlightedColor = this.highlightTextColor;
				this.firstTextColor = this.textColor;
			} else {
				this.highlightedColor = firstTextStyle.pressedFillColor;
				this.firstTextColor = firstTextStyle.normalFillColor;
			}
			final short selectedStyleId = this.candidateState.layout
					.getConfig().selectedBgStyleId;
			final CandidateStyle selectedStyle = BitmapLoader.skinTable.getEntry(selectedStyleId);
			if (selectedStyle == null) {
				this.separatorColor = this.borderColor;
			} else {
				this.separatorColor = selectedStyle.pressedFillColor;
			}
		}
		// The item gap and item drawable come from the layout config in both branches.
		this.itemGap = this.candidateState.layout
				.getConfig().itemGap;
		this.separatorDrawable = BitmapLoader.skinTable
				.getEntry(this.candidateState.layout
						.getConfig().itemStyleId);
	}

	public final void init() {
		// candRect must be set before the strip bitmap is sized from it.
		this.layoutCandRect();
		resetNotiAnim();
		this.resetSelection(true);
		short textStyleId = candidateState.layout.getConfig().textStyleId;
		final CandidateStyle textStyle = BitmapLoader.skinTable.getEntry(textStyleId);
		this.paint.setTextSize(textStyle.width);
		this.paint.setColor(textStyle.normalFillColor);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setStyle(Paint.Style.FILL);
		// Measured with the text style's size, which may differ from textSize set in
		// setCandidateState.
		this.ellipsisWidth = (byte) this.paint.measureText("...");
		this.hoverIndex = 0;
		this.selectedIndex = -1;
		CandidateRenderer.animActive = 0;
		this.atStart = true;
		this.atEnd = true;
		this.candPadding = 0;
		this.regionCount = 0;
		if (candidateState != null && candidateState.layout != null
				&& candidateState.layout.getConfig() != null) {
			this.regionCount = candidateState.layout.getConfig().regionCount;
			this.candPadding = (short) candidateState.layout.getConfig().candPadding;
		}
		this.mainIndex = 0;
		this.slideEnabled = false;
		this.specialIndex = 0;
		if (this.regionCount > 0) {
			// Index 0 stays unused, so region numbers match button ids 1..regionCount.
			this.regionRects = new Rect[this.regionCount + 1]; // Region rects, 1-based index
			this.regionVisible = new boolean[this.regionCount + 1]; // Region visibility
			for (int i = 1; i <= this.regionCount; i++) {
				CandButton button = candidateState.layout.getButton(i);
				if (button != null) {
					if (button.key == 983054) {
						this.mainIndex = (short) i;
					} else if (button.key == 983071) {
						this.specialIndex = i;
					} else if (button.key == 983048) {
						this.commitIndex = i;
					} else if (button.key == 983049) {
						this.predictIndex = i;
					}
					// Only x offsets and widths are scaled by scaleFactor, not heights. For
					// example, anchor 3 with offset -100 places the region 100 px left of the
					// bar's right edge, at its top.
					final int position = button.anchor; // Grid position 1..9 inside the bar
					final int x = horizontalAnchor(position);
					final int y = verticalAnchor(position);
					final int left = x + (int) (button.offset[0] * ImeState.scaleFactor); // x of region on screen
					final int top = y + button.offset[1]; // y of region on screen
					this.regionRects[i] = new Rect(left, top,
							Math.round(button.size[0] * ImeState.scaleFactor) + left,
							button.size[1] + top);
				}
			}
		}
		if (ImeState.uiMode == 2) {
			this.slideEnabled = false;
		} else {
			// The slide area needs a tab text style and a main region, and is always off in ui
			// mode 2.
			this.slideEnabled = candidateState.layout.tabTextStyleId > 0 & this.mainIndex > 0;
		}
		if (this.slideEnabled) {
			int originalSlideWidth = ((CandidateRenderer.slideBitmap == null) ? 0
					: CandidateRenderer.slideBitmap.getWidth());
			int originalSlideHeight = ((CandidateRenderer.slideBitmap == null) ? 0
					: CandidateRenderer.slideBitmap.getHeight());
			// The slide bitmap is recreated only when the main region's size changes and is not
			// empty. The old bitmap is recycled first.
			if (originalSlideWidth != this.regionRects[this.mainIndex].width()
					|| originalSlideHeight != this.regionRects[this.mainIndex]
							.height()) {
				int canvasWidth = this.regionRects[this.mainIndex].width();
				int canvasHeight = this.regionRects[this.mainIndex].height();
				if (canvasWidth > 0 && canvasHeight > 0) {
					if (CandidateRenderer.slideBitmap != null) {
						CandidateRenderer.slideBitmap.recycle();
						CandidateRenderer.slideBitmap = null;
					}
					CandidateRenderer.slideBitmap = Bitmap.createBitmap(
							canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
					CandidateRenderer.slideCanvas = new Canvas(
							CandidateRenderer.slideBitmap);
				}
			}
			if (CandidateRenderer.shadowSource == null) {
				CandidateRenderer.shadowSource = BitmapLoader.getBitmap((byte) 4);
				if (CandidateRenderer.shadowSource != null) {
					Matrix mtx = new Matrix();
					mtx.setRotate(-180.0f);
					CandidateRenderer.shadowBitmap = Bitmap.createBitmap(
							CandidateRenderer.shadowSource, 0, 0,
							CandidateRenderer.shadowSource.getWidth(),
							CandidateRenderer.shadowSource.getHeight(), mtx,
							false);
					CandidateRenderer.shadowBitmap = CandidateRenderer.shadowBitmap
							.extractAlpha();
				}
			}
			needsLayout = true;
		}
		// Both badges are loaded once and shared by every instance.
		if (CandidateRenderer.badgeBitmap == null) {
			CandidateRenderer.badgeBitmap = BitmapLoader.getBadge((byte) 65);
			CandidateRenderer.leftBadgeBitmap = BitmapLoader.getBadge((byte) 64);
		}
		// The extra badge needs setting 1805 on and bit 0x10 of setting 1887. Otherwise it is
		// dropped.
		if (ImeState.prefs.getBoolean(1805)
				&& (ImeState.prefs.getInt(1887) & 0x10) != 0) {
			if (CandidateRenderer.extraBitmap == null) {
				CandidateRenderer.extraBitmap = BitmapLoader.getBadge((byte) 67);
			}
		} else {
			CandidateRenderer.extraBitmap = null;
		}
		int originalCanvasWidth = ((CandidateRenderer.stripBitmap == null) ? 0
				: CandidateRenderer.stripBitmap.getWidth());
		int originalCanvasHeight = ((CandidateRenderer.stripBitmap == null) ? 0
				: CandidateRenderer.stripBitmap.getHeight());
		// The strip bitmap follows candRect's size in the same way as the slide bitmap.
		if (originalCanvasWidth != this.candRect.width()
				|| originalCanvasHeight != this.candRect.height()) {
			int canvasWidth = this.candRect.width();
			int canvasHeight = this.candRect.height();
			if (canvasWidth > 0 && canvasHeight > 0) {
				if (CandidateRenderer.stripBitmap != null) {
					CandidateRenderer.stripBitmap.recycle();
					CandidateRenderer.stripBitmap = null;
				}
				CandidateRenderer.stripBitmap = Bitmap.createBitmap(canvasWidth,
						canvasHeight, Bitmap.Config.ARGB_8888);
				CandidateRenderer.stripCanvas = new Canvas(
						CandidateRenderer.stripBitmap);
			}
		}
		// A queued animation mode applies only when animations are enabled, but the queue is
		// cleared either way.
		if (pendingState != 0) {
			if (ImeState.animEnabled) {
				CandidateRenderer.animMode = pendingState;
			}
			pendingState = 0;
		}
	}

	public final Rect getSlideRect() {
		// Returns null unless the slide area is enabled and its region exists and is visible.
		if (this.slideEnabled && this.regionRects != null
				&& this.regionVisible[this.mainIndex]
				&& this.regionRects[this.mainIndex] != null) {
			return this.regionRects[this.mainIndex];
		}
		return null;
	}

	public final void setHoverHintRect() {
		// Publishes the hovered region's rect as the keyboard hint bounds and flags them as
		// changed.
		if (this.regionRects != null && this.hoverIndex > 0
				&& this.hoverIndex < this.regionRects.length) {
			if (ImeState.keyboardBounds == null) {
				ImeState.keyboardBounds = new Rect();
			}
			ImeState.keyboardBounds
					.set(this.regionRects[this.hoverIndex]);
			ImeState.isBoundsChanged = true;
		}
	}

	public final Rect getCommitRect() {
		Rect rect = null;
		// hasCommitKey reflects the buttons seen in the most recent draw.
		if (this.hasCommitKey && this.regionRects[this.commitIndex] != null) {
			rect = this.regionRects[this.commitIndex];
		}
		return rect;
	}

	public boolean isComposeActive() {
		// True only in compose mode, with a keyboard state that is in symbol mode or of key type
		// 49.
		return ImeState.composeMode
				&& CandidateRenderer.keyboardHost != null
				&& CandidateRenderer.keyboardHost.keyboardState != null
				&& (CandidateRenderer.keyboardHost.keyboardState.isSymbolMode()
						|| CandidateRenderer.keyboardHost.keyboardState.keyType == 49);
	}

	public final void updateSlideColors() {
		if (this.slideEnabled) {
			// Background brightness is sampled under the main region.
			final int backLuma = BitmapLoader.luminance(BitmapLoader.averageColor(
					BitmapLoader.background,
					this.regionRects[this.mainIndex]));
			// (luma & 0xff) * 65793 spreads one channel value into an opaque gray
			if (this.useTheme) {
				final int themeLuma = BitmapLoader.luminance(BitmapLoader.theme.normalColor);
				// When the label is up to 85 brighter than the background, it is pushed 127
				// brighter as a gray. When it is up to 85 darker, it is pushed 127 darker. For
				// example, background 60 and label 100 give gray 227, and background 200 and label
				// 150 give gray 23.
				if (backLuma <= themeLuma && backLuma + 85 > themeLuma) {
					this.secondaryColor = (themeLuma + 127 & 0xff) * 65793 | 0xff000000;
				} else if (backLuma > themeLuma && themeLuma + 85 > backLuma) {
					this.secondaryColor = (themeLuma - 127 & 0xff) * 65793 | 0xff000000;
				} else {
					this.secondaryColor = BitmapLoader.theme.normalColor;
				}
				this.accentColor = this.secondaryColor;
			} else {
				final CandidateStyle labelStyle = BitmapLoader.skinTable
						.getEntry(this.candidateState.layout.tabTextStyleId);
				if (labelStyle != null) {
					if (BitmapLoader.skinType == 0) {
						this.accentColor = labelStyle.normalFillColor;
					} else {
						final int labelLuma = BitmapLoader.luminance(labelStyle.normalFillColor);
						if (backLuma <= labelLuma && backLuma + 85 > labelLuma) {
							this.accentColor = (labelLuma + 127 & 0xff) * 65793 | 0xff000000;
						} else if (backLuma > labelLuma && labelLuma + 85 > backLuma) {
							this.accentColor = (labelLuma - 127 & 0xff) * 65793 | 0xff000000;
						} else if (BitmapLoader.skinType != 0
								&& labelStyle.pressedAlphaColor != 0) {
							this.accentColor = labelStyle.pressedAlphaColor;
						} else {
							this.accentColor = labelStyle.normalFillColor;
						}
					}
				}
				final CandidateStyle borderStyle = BitmapLoader.skinTable
						.getEntry(this.candidateState.layout.tabBorderStyleId);
				if (borderStyle != null) {
					if (BitmapLoader.skinType != 0
							&& borderStyle.pressedAlphaColor != 0) {
						this.secondaryColor = borderStyle.pressedAlphaColor;
					} else {
						this.secondaryColor = borderStyle.normalFillColor;
					}
				}
			}
		}
	}

	public final boolean fitsComposing() {
		boolean fits;
		if (ImeState.composingText.isAvailable()) {
			this.paint.setTextSize((float) this.textSize);
			int n = (int) this.paint.measureText(ImeState.composingText.value);
			// The composing text, plus half the padding and the item gap in non-zero modes, must
			// fit beside the first candidate's right edge.
			fits = (this.candidateState.mode != 0
					? n + (this.candidateState.layout.getConfig().candPadding >> 1) + this.itemGap
					: n) + this.layoutBounds[1] <= this.candRect.width();
		} else {
			fits = true;
		}
		return fits;
	}

	/** First candidate that is plain text. */
	public final CoreString getFirstTextCandidate() {
		CoreString result = null;
		// Also stops if candCount ever exceeds the array.
		for (int i = 0; i < this.candCount
				&& this.candCount <= this.candidates.length; i++) {
			if (this.candidates[i] != null
					&& !this.candidates[i].isEmoji()
					&& this.candidates[i].index != -14
					&& this.candidates[i].index != -10) {
				result = this.candidates[i];
				break;
			}
		}
		return result;
	}

	public final void clearSelectedTab() {
		this.selectedIndex = -1;
	}

	/** Returns true at most once per day. */
	public final boolean isDailyCheckDue() {
		long currentTimeMillis = System.currentTimeMillis();
		boolean due;
		// lastCheckTime is static and starts at 0, so the first call returns true, and instances
		// share the once-a-day window.
		if (lastCheckTime + 86400000L < currentTimeMillis) {
			lastCheckTime = currentTimeMillis;
			due = true;
		} else {
			due = false;
		}
		return due;
	}

	public void resetAnim() {
		// Clears every shared animation value, including the notice state, unlike resetNotiAnim.
		notiOffset = 0;
		animFrames = 0;
		animMode = 0;
		scrollDelta = 0;
		notiAnimState = 0;
	}

	public final boolean stepAnimation() {
		boolean needsFrame = true;
		// Returns true while another frame is needed. The flip animation always asks for one.
		// Otherwise the frame countdown is served first, then the timed run, then a pending hint
		// frame.
		if (!this.slideActive) {
			if (CandidateRenderer.animFrames > 0) {
				--CandidateRenderer.animFrames;
				if (CandidateRenderer.animFrames <= 0) {
					CandidateRenderer.animFrames = 0;
					CandidateRenderer.animMode = 0;
					CandidateRenderer.scrollDelta = 0;
				}
			} else if (CandidateRenderer.animActive > 0) {
				if (System.currentTimeMillis() - CandidateRenderer.timestamps[2] > CandidateRenderer.timestamps[3]) {
					CandidateRenderer.animActive = 0;
				}
				if (CandidateRenderer.animActive == 0) {
					// A finished -2 run sets action 9 unless scrollDirection is 1. A finished 2
					// run sets action 8 unless it is 2. Other modes clear the action. A set action
					// clears controller flag 1, updates the keyboard host and stops frame
					// requests.
					switch (CandidateRenderer.animMode) {
					case -2:
						if (CandidateRenderer.scrollDirection != 1) {
							this.pendingAction = 9;
						}
						break;
					case 2:
						if (CandidateRenderer.scrollDirection != 2) {
							this.pendingAction = 8;
						}
						break;
					default:
						this.pendingAction = 0;
						break;
					}
					CandidateRenderer.animMode = 0;
					CandidateRenderer.scrollDelta = 0;
					CandidateRenderer.stripDirty = true;
					if (this.pendingAction != 0) {
						CandidateRenderer.inputController.setFlag((byte) 1, false);
						CandidateRenderer.keyboardHost.update();
						needsFrame = false;
					}
				}
			} else if (CandidateRenderer.hintPhase != 0) {
				CandidateRenderer.hintPhase = 0;
			} else {
				needsFrame = false;
			}
		}
		return needsFrame;
	}

	public final int refreshCandidates() {
		int n = 0;
		// With no candidate array or a zero-width bar, returns 0 and changes nothing.
		if (this.candidates == null || this.candidates.length == 0
				|| this.barRect.width() <= 0) {
			return n;
		}
		CandidateRenderer.timestamps[0] = 0L;
		CandidateRenderer.blinkIndex = 0;
		// candCount is cleared because layoutCandidate increments it for each accepted entry. The
		// blink step restarts for the new list.
		this.candCount = 0;
		this.lastHoverIndex = -1;
		this.lastCursorIndex = -1;
		this.paint.setTextSize((float) this.textSize);
		this.atStart = false;
		this.atEnd = false;
		this.overlayType = 0;
		this.fillCandidates();
		CandidateRenderer.stripDirty = true;
		n = this.candCount;
		return n;
	}

	protected final void markCursorPress() {
		// A press with a cursor records it and sets action 15. A press without one sets action 18.
		if (this.cursorIndex < 0) {
			this.lastCursorIndex = -1;
			this.pendingAction = 18;
		} else {
			this.lastCursorIndex = this.cursorIndex;
			this.pendingAction = 15;
		}
	}

	public final void markHoverPress() {
		// A press on a region records it and sets action 17. On the main region it also applies
		// the selected tab through CandTabs.
		if (this.hoverIndex <= 0) {
			this.lastHoverIndex = 0;
			this.pendingAction = 18;
		} else {
			this.lastHoverIndex = this.hoverIndex;
			this.pendingAction = 17;
			if (this.mainIndex == this.hoverIndex) {
				CandTabs.select(this.selectedIndex);
			}
		}
	}

	protected final void markHoverRelease() {
		// A release on the pressed region clears the action. Sliding off a pressed region sets
		// action 18.
		if (this.hoverIndex == this.lastHoverIndex) {
			this.pendingAction = 0;
		} else if (this.lastHoverIndex > 0) {
			this.lastHoverIndex = 0;
			this.pendingAction = 18;
		} else {
			this.pendingAction = 0;
		}
		if (this.mainIndex == this.hoverIndex) {
			CandTabs.select(this.selectedIndex);
		}
	}

	public final CandButton getHoverButton() {
		if (this.hoverIndex < 0) {
			return null;
		}
		return this.candidateState.layout.getButton(this.hoverIndex);
	}

	public final int getSelectedTab() {
		// Reports -1 whenever the slide area is disabled.
		return (this.slideEnabled ? this.selectedIndex : -1);
	}

	public final boolean openSpecial() {
		// Opening the special region closes any open popup and clears any composition. It then
		// publishes the region as the keyboard bounds, marking them changed only in layout mode 2,
		// and draws the region pressed.
		if (this.specialIndex > 0) {
			if (this.regionRects[this.specialIndex] != null) {
				if (CandidateRenderer.keyboardHost.imeService.candidateView.isShowing()) {
					CandidateRenderer.keyboardHost.dismissPopups();
				}
				if (ImeState.candidateAreaShown) {
					CandidateRenderer.keyboardHost.clearComposition();
				}
				ImeState.keyboardBounds = new Rect(
						this.regionRects[this.specialIndex]);
				ImeState.isBoundsChanged = (ImeState.layoutMode == 2);
				this.focusedIndex = this.specialIndex;
				this.hoverIndex = 0;
				// Opening it also clears notice count 3 and settings 2150 and 2151.
				if (ImeState.notiCounts[3] > 0) {
					ImeState.notiCounts[3] = 0;
					ImeState.prefs.setInt(2150, 0);
					ImeState.prefs.setInt(2151, 0);
				}
				return true;
			}
			this.focusedIndex = 0;
			this.hoverIndex = 0;
		}
		return false;
	}

	protected abstract void drawContent(final Canvas canvas);

	public abstract boolean onTouchDown(int x, int y);

	public abstract boolean onTouchUp(int x, int y);

	public final void setNotiAni() {
		// Nine frames are allowed for the slide, which moves an eighth of the width per frame.
		// Showing bumps notiOffset to 1 so draw takes the drawMainLabel path. It also redraws the
		// labels from the slide rect without their background.
		animFrames = 9;
		if (notiAnimState == 1) {
			animMode = 8;
			notiAnimState = 0;
		} else {
			notiOffset++;
			animMode = 7;
			notiAnimState = 1;
			tmpRect.set(slideRect);
			drawSlideLabels();
		}
	}

	public final void setOffset(final int n) {
		// Moves every rect down by n and leaves x alone. The tab rects in regions stay relative to
		// the slide rect, so they need no change.
		if (this.candRect != null) {
			this.candRect.top += n;
			this.candRect.bottom += n;
		}
		if (this.barRect != null) {
			this.barRect.top += n;
			this.barRect.bottom += n;
		}
		if (this.hoverRect != null) {
			this.hoverRect.top += n;
			this.hoverRect.bottom += n;
		}
		if (this.regionCount > 0) {
			for (int i = 1; i <= this.regionCount; ++i) {
				if (this.regionRects[i] != null) {
					this.regionRects[i].top += n;
					this.regionRects[i].bottom += n;
				}
			}
		}
	}
}
