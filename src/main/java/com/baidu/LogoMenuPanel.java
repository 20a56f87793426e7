/*
 * Shows a paged grid menu in a popup over the candidate bar and runs the chosen entry. onLayout
 * loads the labels and icon sheet, and must come first because onPrepare reads menuIcons.
 * onPrepare sizes the grid from screen density: 2×3 in portrait, 1×6 in landscape. onShown then
 * builds the cell rectangles for one page. onDown, onMove and onUp shift y by scrollOffset and
 * hit-test cells to set pressedIndex and pendingCommand. On release, onUp either turns the page
 * after a fast swipe or runs the command. onDraw paints the dividers and either the current page
 * or two sliding pages while a page turn animates.
 */
package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.Toast;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.R;

public final class LogoMenuPanel extends PopupLayout {
	/**
	 * Three gradient stops, so each divider fades in from its ends toward a stronger middle.
	 */
	private static final float[] gradientStops;
	/**
	 * Seven codes, but onPrepare sets menuItemCount to length - 1, so six items are shown. Label 6
	 * is reached only by drawPage, which swaps it in for code 4 when Big5 is on.
	 */
	private static final byte[] defaultCodes;
	private String[] labels;
	/**
	 * Indexed by item position; gives the patch in menuIcons used as that item's icon.
	 */
	private int[] iconIndex;
	private NinePatchImage menuIcons;
	private int maxIconHeight = 0;
	private int labelHeight;
	private Rect dismissRect;
	private Paint iconPaint = new Paint();
	private Paint textPaint = new Paint();
	protected Bitmap logoBitmap;
	/**
	 * Set when a press lands in hintRect; consumed by onUp only when the release falls outside the
	 * panel's vertical range.
	 */
	private boolean hintPressed;
	private Rect hintRect=null;
	private long touchDownTime;
	private int touchDownX;
	/**
	 * Page-slide length in milliseconds. onUp sets it to 560, and each animated frame takes 15 off
	 * it.
	 */
	private int scrollDuration;
	/**
	 * 0 means no slide, 1 means the previous page is sliding in, and -1 means the next page is.
	 */
	private int scrollDirection;
	/**
	 * Code of the item under the finger. It is -1 for none, and 100 marks a swipe so that no
	 * command runs.
	 */
	private int pendingCommand;
	private int menuItemCount;

	private int contentWidth;
	private int contentHeight;
	private int paddingX;
	private int paddingLeft;
	private int paddingTop;
	private int paddingBottom;
	private int columns;
	private int rows;
	private int cellInsetY;
	private int cellPadding;
	private int rowHeight;
	private int cellWidth;
	private int pageSize;
	/**
	 * Cell rectangles for a single page, relative to the grid origin; drawPage and hitTestCell
	 * offset them.
	 */
	private Rect[] cellRects;
	private byte[] itemCodes;

	public LogoMenuPanel(KeymapPopupView keymapPopupView) {
		super(keymapPopupView);
		arrowOffset = 4;
	}

	/**
	 * Draws the cells of one page at (x, y). Cells past menuItemCount or with a negative code stay
	 * empty, but the pressed background is still drawn.
	 */
	private final void drawPage(Canvas canvas, int x, int y, int pageIndex) {
		Rect cellRect = new Rect();
		// Item positions run across pages. For example, page 1 with pageSize 6 covers positions 6
		// to 11.
		int startIndex = pageIndex * pageSize;
		if (ImeSettings.nightMode) {
			iconPaint.setAlpha(0xcc);
		} else {
			iconPaint.setAlpha(0xff);
		}
		for (int i = 0; i < pageSize; ++i) {
			cellRect.set(cellRects[i]);
			cellRect.offset(x, y);
			if (i == pressedIndex)
				pressedBackground.draw(canvas, cellRect);
			// Centres the icon-plus-label block vertically. labelHeight already covers the icon,
			// the text line and smallOffset.
			cellRect.top += (cellRect.height() - labelHeight >> 1);
			// Positions at or past menuItemCount leave their cell empty.
			if (startIndex < menuItemCount) {
				byte code = itemCodes[startIndex];
				if (code >= 0) {
					Bitmap icon = menuIcons.patches[iconIndex[startIndex]].bitmap;
					// Centres the icon horizontally: a 100 px cell with a 40 px icon moves left by
					// 30.
					cellRect.left += cellRect.width() - icon.getWidth() >> 1;
					cellRect.right = cellRect.left + icon.getWidth();
					cellRect.bottom = cellRect.top + icon.getHeight();
					canvas.drawBitmap(icon, null, cellRect, iconPaint);
					if (4 == code&&ImeSettings.isBig5) {
						code = 6;//繁体字
					}
					// The baseline sits maxIconHeight below the cell top, so labels line up even
					// under icons of different heights.
					canvas.drawText(labels[code], cellRect.centerX(), cellRect.top + maxIconHeight + lineHeight + ImeState.smallOffset, textPaint);
				}
			}
			startIndex++;
		}
	}

	/**
	 * Shrinks the text when the longest label plus 10 px margin does not fit a cell. For example,
	 * 130 px measured against a 100 px cell with 6 characters lowers lineHeight by 30/6 + 1 = 6.
	 * It needs cellWidth and the paint size set first.
	 */
	private void fitTextSize() {
		if (this.labels != null) {
			int longest = -1;
			int maxLength = 0;
			for (int i = 0; i < labels.length; i++) {
				if (labels[i].length() > maxLength) {
					maxLength = labels[i].length();
					longest = i;
				}

			}
			if (longest >= 0) {
				float f = this.textPaint.measureText(this.labels[longest]) + 10;
				if (f >= cellWidth) {
					lineHeight -= (int) ((f - cellWidth) / maxLength + 1);
					this.textPaint.setTextSize(lineHeight);
				}
			}
		}
	}

	private final void runSelectedCommand() {
		// Runs only when a cell is pressed and that cell maps to an item.
		if (pressedIndex < 0 || pendingCommand < 0) {
			return;
		}
		switch (pendingCommand) {
		case 0:
			ImeState.prefs.addCount(1584);
			ActionDispatcher.dispatch(
					imeService, (byte) 34, null);
			imeController.notifyStateChange((byte) 2, -1, 1);
			CandidateRenderer.resetNotiAnim();
			ImeState.keymapPopup.dismiss();
			break;
		case 1:
		case 2: {
			ImeState.keymapPopup.dismiss();
			if (pendingCommand == 1) {
				ImeState.prefs.addCount(1618);
				imeService.keyHandler.showSettingDialog((byte) 27);
			} else if (pendingCommand == 2) {
				ImeState.prefs.addCount(1620);
				imeService.keyHandler.showSettingDialog((byte) 25);
			}
		}
			break;
		case 3: {
			ImeState.prefs.addCount(1586);
			boolean barClosed = false;
			// When the candidate bar is showing, it is first closed through function key 4. The
			// popup is then reopened with handler 7, unless the bar was closed and isSkinDefault
			// was false; in that case only the flag is set.
			if (ImeState.isShowCandidateBar
					&& imeService.candidateBarView.isShown()) {
				imeService.keyHandler.dispatchFunctionKey(4);
				barClosed = true;
			}
			ImeState.keymapPopup.dismiss();
			ImeState.keymapPopup.setPopupHandler((byte) 7);
			if (!barClosed || ImeState.isSkinDefault) {
				ImeState.keymapPopup.show(imeService.mainView);
			} else {
				ImeState.isSkinDefault = true;
			}

			break;
		}
		case 4:
			ImeState.prefs.addCount(1614);
			// The flag is flipped and written to the default preferences file,
			// packageName_preferences, with commit. State is reset unless the candidate bar is on
			// screen.
			ImeSettings.isBig5 = !ImeSettings.isBig5;
			SharedPreferences.Editor edit = imeService.getSharedPreferences(imeService.getPackageName() + "_" + "preferences", Context.MODE_PRIVATE).edit();
			edit.putBoolean("BIG5",ImeSettings.isBig5);
			edit.commit();
			if (ImeState.isShowCandidateBar) {
				if (!imeService.candidateBarView.isShown()) {
					imeService.resetSysState();
				}
			}else
				imeService.resetSysState();
			ImeState.keymapPopup.dismiss();
			break;
			
		case 5:
			ImeState.prefs.addCount(1578);
			// The launcher reads the settings file again, before the keyboard's onFinishInput saves it.
			ImeState.prefs.save(false);
			ActionDispatcher.dispatch(imeService, (byte)2, null);
			CandidateRenderer.resetNotiAnim();
			ImeState.keymapPopup.dismiss();
			break;
		}
	}

	/**
	 * Sets each item position's icon patch. Position 4 switches patch in Big5 mode. It needs
	 * labels to have at least seven entries, because iconIndex is sized from labels.
	 */
	private void initIconMap() {
		iconIndex[0] = 6;
		iconIndex[1] = 7;
		iconIndex[4] = 2;
		iconIndex[2] = 1;
		iconIndex[3] = 3;
		iconIndex[5] = 5;
		if (ImeSettings.isBig5)
			iconIndex[4] = 4;
		iconIndex[6] = 4;
	}
	private final void hitTestCell(int x, int y) {
		pressedIndex = -1;
		pendingCommand = -1;
		// Converts the touch point into the coordinates of cellRects; the first cell containing it
		// wins.
		int top = bounds.top + paddingTop;
		int left = bounds.left + paddingLeft;
		y -= top;
		x -= left;
		if (cellRects == null) {
			return;
		}
		for (int i = 0; i < pageSize; ++i) {
			if (cellRects[i].contains(x, y)) {
				if (pressedIndex != i) {
					pressedIndex = i;
				}
				break;
			}
		}
		if (pressedIndex < 0) {
			return;
		}
		// Page 1, cell 2 with pageSize 6 gives item 8, which is at or past menuItemCount 6, so
		// pendingCommand stays -1.
		int itemIndex = selectedIndex * pageSize + pressedIndex;
		if (itemIndex < menuItemCount) {
			pendingCommand = itemCodes[itemIndex];
		}
	}

	private final void updateHintRect(Canvas canvas) {
		// Uses the same vertical offset as dismissRect in onDraw, to bring the candidate
		// renderer's slideRect into popup coordinates.
		int offsetY =  ImeState.displayHeight - inputBottom - scrollOffset-ImeState.keyboardHeight;
        if(imeService.candidateBarView.renderer != null &&  imeService.candidateBarView.renderer.slideRect != null){
        	hintRect = new Rect();
        	hintRect.set(imeService.candidateBarView.renderer.slideRect);
            hintRect.offset(0, offsetY);
            
        }
	}
	public final void handleTouchAction(int action, int x, int y) {
		// Cleared first, so a touch outside the bounds leaves no highlight.
		pressedIndex = -1;
		// Releasing outside the bounds dismisses the popup.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (bounds.contains(x, y))
				this.hitTestCell(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (bounds.contains(x, y)) {
				hitTestCell(x, y);
				runSelectedCommand();
			} else {
				view.dismiss();
			}
			break;
		}
	}

	@Override
	public final void onLayout() {
		this.labels = imeService.getResources().getStringArray(R.array.elder_logo_menu);
		menuIcons = new NinePatchImage();
		menuIcons.loadFromResource("elder_logo_menu");
		iconIndex = new int[labels.length];
		initIconMap();
		// logoBitmap is loaded only when coreVersionInfo[1] is 0; otherwise it keeps its previous
		// value.
		if(ImeState.coreVersionInfo[1]==0){
			logoBitmap = BitmapLoader.getBitmap((byte) 66);
		}
	}

	@Override
	public final void onHide() {
		if (menuIcons != null) {
			menuIcons.clean();
			menuIcons = null;
		}
		labels = null;
		dismissRect = null;
		logoBitmap = null;
	}
	@Override
	public final void onPrepare() {
		itemCodes = defaultCodes;
		// itemCount is the page count. Six items fit one page in either orientation, because
		// pageSize is 6 for both 2×3 and 1×6.
		menuItemCount = itemCodes.length - 1;
		lineHeight = (int) (18 * ImeState.densityY);
		anchorY = (int) (15 * ImeState.densityY);
		
		int width = (int) (84 * ImeState.densityY);
		paddingTop = (int) (4 * ImeState.densityY);
		paddingBottom = (int) (4 * ImeState.densityY);

		paddingX = (int) (0 * ImeState.densityY);
		paddingLeft = (int) (5 * ImeState.densityY);
		cellInsetY = (int) (6 * ImeState.densityY);
		cellPadding = (int) (8 * ImeState.densityY);
		contentWidth = (ImeState.barRight-ImeState.barLeft) - (paddingX * 2);
		
		int gridWidth = contentWidth - paddingLeft * 2;
		if (ImeState.isPortrait) {
			rows = 2;
			columns = 3;
		} else {
			rows = 1;
			columns = 6;
		}
		rowHeight = (int) (105 * ImeState.densityY);
		if (columns <= 6) {
		} else {
			columns = 6;
		}
		// For example, a 600 px grid in portrait gives 200 px cells.
		cellWidth = gridWidth / columns;
		pageSize = columns * rows;
		itemCount = menuItemCount / pageSize;
		if (menuItemCount % pageSize > 0) {
			itemCount++;
		}
		contentHeight = rowHeight * rows + paddingBottom + paddingTop;
		bounds.left = paddingX+ImeState.barLeft;
		bounds.right = bounds.left + contentWidth;
		selectedIndex = 0;
		scrollDirection = 0;
		pressedIndex = -1;
		// -1 is opaque white as an ARGB int.
		int color = -1;
		if (ImeSettings.nightMode) {
			color = CandidateStyle.halveColorChannels(color);
		}
		textPaint.setColor(color);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(lineHeight);
		textPaint.setTextAlign(Paint.Align.CENTER);
		fitTextSize();
		// maxIconHeight is never reset, so across prepares it only grows to the tallest icon seen.
		for (int i = 1; i <= menuIcons.patchCount; ++i) {
			Bitmap bmap = menuIcons.patches[i].bitmap;
			if (bmap != null && bmap.getHeight() > maxIconHeight) {
				maxIconHeight = bmap.getHeight();
			}
		}
		// drawPage uses this height to centre the icon and label vertically in each cell.
		labelHeight = lineHeight + maxIconHeight + ImeState.smallOffset;
	}

	@Override
	public final void onShown() {
		cellRects = new Rect[pageSize];
		int x = 0;
		int y = 0;
		// Cells fill row by row, each inset by cellInsetY at top and bottom. In portrait, cells 0
		// to 2 sit at y 0 and cells 3 to 5 one rowHeight lower.
		for (int i = 0; i < pageSize; ++i) {
			cellRects[i] = new Rect(x, y + cellInsetY, x + cellWidth, y + rowHeight - cellInsetY);
			x += cellWidth;
			if (i + 1 == columns) {
				y += rowHeight;
				x = 0;
			}
		}
	}

	@Override
	public final void onRefresh() {
		if (CandidateRenderer.isNotiShown()) {
			imeService.keyHandler.dispatchFunctionKey(110);
		}
	}

	@Override
	protected final void onMove(int x, int y) {
		// dismissRect covers the keyboard area, so touching it closes the popup.
		if (dismissRect != null && dismissRect.contains(x, y)) {
			view.dismiss();
		} else {
			handleTouchAction(MotionEvent.ACTION_MOVE, x, y + scrollOffset);
			view.invalidate();
		}
	}

	@Override
	protected final void onDown(int x, int y) {
		if (dismissRect != null && dismissRect.contains(x, y)) {
			view.dismiss();
		} else {
			y += scrollOffset;
			// touchDownX and touchDownTime feed the swipe test in onUp. The hint test uses the
			// unshifted y, as hintRect is not offset by scrollOffset.
			touchDownX = x;
			if (hintRect != null
					&& hintRect.contains(x, y - scrollOffset)) {
				hintPressed = true;
			} else {
				touchDownTime = System.currentTimeMillis();
				handleTouchAction(MotionEvent.ACTION_DOWN, x, y);
				view.invalidate();
			}
		}
	}

	@Override
	protected final void onUp(int x, int y) {
		if (dismissRect != null && dismissRect.contains(x, y)) {
			view.dismiss();
		} else {
			y += scrollOffset;
			int maxOffset = bounds.bottom
					+ (int) (20.0F * ImeState.densityY);
			// A release above the panel, or more than 20 dp below it, closes the popup. If the
			// press began on the hint, this first opens action 33, or shows a toast when no
			// storage directory exists.
			if (y < bounds.top || y > maxOffset) {
				if (hintPressed) {
					hintPressed = false;
					if(ImeState.hasStorageDir){
						ImeState.prefs.addCount(1608);
						imeController.imeService.hideSoft();
						ActionDispatcher.dispatch(
								imeService,
								(byte)33, null);
					}else{
						Toast.makeText(
								imeService,
								imeService.getString(R.string.sdcard_removed),
								Toast.LENGTH_SHORT).show();
					}
				}
			
				ImeState.keymapPopup.dismiss();
				return;
			}
			// a quick horizontal swipe wider than a cell turns the page
			long timeSpan = System.currentTimeMillis() - touchDownTime;
			if (timeSpan < 271L) {
				// A right swipe goes to the previous page and a left swipe to the next. At either
				// end the page stays, but pendingCommand is still 100, so nothing runs.
				if (x - touchDownX > cellWidth) {
					if (selectedIndex > 0) {
						selectedIndex--;
						scrollDirection = 1;
					}
					pendingCommand = 100;
				} else if (touchDownX - x > cellWidth) {
					if (selectedIndex + 1 < itemCount) {
						selectedIndex++;
						scrollDirection = -1;
					}
					pendingCommand = 100;
				}
			}
			if (pendingCommand < 100) {
				handleTouchAction(MotionEvent.ACTION_UP, x, y);
			} else {
				// The page turn restarts the clock, which onDraw reads as the animation start.
				touchDownTime = System.currentTimeMillis();
				scrollDuration = 560;
			}
			pressedIndex = -1;
			pendingCommand = -1;
			view.invalidate();
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		Rect frameRect = drawFrame(canvas);
		drawIndicators(canvas, frameRect.centerX(), frameRect.top + paddingTop);
		int x;
		Paint linePaint = new Paint();
		x = frameRect.left + paddingLeft;
		// column dividers
		for (int i = 1; i < columns; ++i) {
			x += cellWidth;
			linePaint.setShader(new LinearGradient(x, frameRect.top + paddingTop, x,
							frameRect.bottom - paddingBottom, new int[] { 0x0a0d0d0d, 0x7f0d0d0d,
									0x0a0d0d0d }, gradientStops, Shader.TileMode.MIRROR));
			canvas.drawLine(x, frameRect.top + paddingTop, x, frameRect.bottom - paddingBottom, linePaint);
			linePaint.setShader(new LinearGradient(x + 1, frameRect.top + paddingTop, x + 1,
							frameRect.bottom - paddingBottom, new int[] { 0x0a676767, 0x7f676767,
									0x0a676767 }, gradientStops, Shader.TileMode.MIRROR));
			canvas.drawLine(x + 1, frameRect.top + paddingTop, x + 1, frameRect.bottom - paddingBottom, linePaint);
		}
		// row divider
		if (rows > 1) {
			int inset = (int) (8 * ImeState.densityY);
			int y = frameRect.centerY();
			linePaint.setShader(new LinearGradient(frameRect.left + inset, y - 1, frameRect.right - inset, y - 1,
							new int[] { 0x0a0d0d0d, 0x7f0d0d0d, 0x0a0d0d0d }, gradientStops, Shader.TileMode.MIRROR));
			canvas.drawLine(frameRect.left + inset, y - 1, frameRect.right - inset, y - 1, linePaint);
			linePaint.setShader(new LinearGradient(frameRect.left + inset, y, frameRect.right - inset, y,
							new int[] { 0x0a676767, 0x7f676767, 0x0a676767 }, gradientStops, Shader.TileMode.MIRROR));
			canvas.drawLine(frameRect.left + inset, y, frameRect.right - inset, y, linePaint);
		}
		int y = frameRect.top + paddingTop;
		x = frameRect.left + paddingLeft;
		if (scrollDirection == 0) {
			iconPaint.setColor(0xffff00ff);
			drawPage(canvas, x, y, selectedIndex);
		} else {
			// The variable first holds the elapsed time since the page turn. Past scrollDuration,
			// or if the clock went backwards, the slide ends and only the current page is drawn.
			long pageWidth = System.currentTimeMillis() - touchDownTime;
			int i = selectedIndex;
			int distance;
			if (pageWidth > scrollDuration || pageWidth < 0L) {
				scrollDirection = 0;
			} else {
				canvas.clipRect(frameRect, Region.Op.REPLACE);
				// For example, a 600 px frame at 280 of 560 ms gives distance 300. With 590 px
				// pages and direction -1, the new page is drawn at x + 290 and the previous page
				// at x - 300.
				distance = (int) (pageWidth * frameRect.width() / scrollDuration);
				// Shortening the duration each frame makes the slide speed up toward its end.
				scrollDuration -= 15;
				pageWidth = cellWidth * columns;
				if (scrollDirection < 0) {
					distance = (int) (x + (pageWidth - distance));
				} else {
					distance = (int) (x - (pageWidth - distance));
				}
				drawPage(canvas, distance, y, i);
				if (scrollDirection < 0) {
					i--;
					x = distance - cellWidth * columns;
				} else {
					i++;
					x = distance + cellWidth * columns;
				}
			}
			drawPage(canvas, x, y, i);
			// Redrawing continues until the frame that finds the slide over.
			view.postInvalidate();
		}
		if (dismissRect == null) {
			dismissRect = new Rect();
			dismissRect.left = ImeState.keyboardBounds.left;
			dismissRect.right = ImeState.keyboardBounds.right;
		}
		// Recomputed on every draw because scrollOffset can change.
		dismissRect.top = ImeState.keyboardBounds.top
				+ (ImeState.displayHeight - inputBottom
				- scrollOffset - ImeState.keyboardHeight);
		dismissRect.bottom = dismissRect.top + ImeState.keyboardBounds.height();
		// Once a notification manager and commit string exist, the notice is shown through
		// function key 110 and hintRect follows the slide area.
		if (ImeState.notificationManager != null
				&& ImeState.commitString != null) {
			if (!CandidateRenderer.isNotiShown()) {
				imeService.keyHandler.dispatchFunctionKey(110);
			}
			updateHintRect(canvas);
		}
	}

	@Override
	public final int measureHeight(int maxHeight) {
		// The popup's arrow points up only when the content is shorter than the space offered; the
		// full height is returned either way.
		arrowUp = contentHeight < maxHeight;
		return contentHeight;
	}

	static {
		gradientStops = new float[] { 0.0F, 0.5F, 1.0F };
		defaultCodes = (new byte[] { 0, 1, 2, 3, 4, 5, 6});
	}
}
