/*
 * Drives a popup panel that shows keyMap, a scrollable candidate list or key grid, above the
 * keyboard. onTouchEvent debounces taps and forwards touches to keyMap. In list mode a press
 * schedules a long-press for the word dialog, and release turns tracked velocity into a Scroller
 * fling. Scrolling advances one step per onDraw through continueScroll, whose final step snaps to
 * whole rows via alignScroll. flingVelocity's sign gives the direction for every scroller run,
 * lastScrollY holds the last applied scroller position, and scrollIdle makes the scrollbar-hide
 * task post only once per scroll. setKeymapType picks the view type and skin before show sizes and
 * places the popup.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.Scroller;

import com.baidu.BitmapLoader;
import com.baidu.KeyInfo2;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeService;

public final class MoreCandidateWordView extends AbsSoftView
{
	KeymapCandidateView keyMap;
	
	private Paint paint;
	private PopupWindow popupWindow;
	
	/** 上次滚动位置 */
	private int lastScrollY;
	
	/** 触摸防抖基准时间 */
	public int lastTapTime;
	private Scroller scroller;
	/**
	 * The scroller always runs toward positive Y. A positive value applies its movement as +delta,
	 * moving scrollY toward 0, and a negative value applies -delta.
	 */
	private int flingVelocity;
	private int minFlingVelocity;
	/** 触摸速率追踪 */
	private VelocityTracker velocityTracker;
	
	private String keymapKey;
	
	/** 是否在面板上方的偏移区域按下 */
	private boolean pressedAtTop;
	/**
	 * Height added above the keymap when the popup is stretched down to the keyboard bottom;
	 * drawing shifts down by it and touch Y shifts up by it.
	 */
	private int offsetY;
	
	/** 按下时是否打断了正在进行的滚动 */
	private boolean wasScrolling;
	
	public MoreCandidateWordView(ImeService _ime)
	{
		super(_ime, (byte) 3);
		keyMap = new KeymapCandidateView();
		wordDialog = WordActionDialog.getInstance(_ime);
		paint = new Paint();
		popupWindow = new PopupWindow(this);
		scroller = new Scroller(_ime);
		
		minFlingVelocity = ViewConfiguration.get(_ime).getScaledMinimumFlingVelocity();
		lastScrollY = 0;
		lastTapTime = 0;
	}
	
	/** 上次滚动是否结束 */
	private boolean scrollIdle = true;
	
	@Override
	protected boolean cantGoon(int eventX, int eventY)
	{
		return !hostState.isReady();
	}
	
	/**
	  * 滚动停止1.5秒后隐藏滚动条
	  */
	private final Runnable hideScrollBarTask = new HideScrollBarTask(this);
	
	/** 滚动停止后对齐到整行 */
	private final void alignScroll()
	{
		if (viewKind == 3)
		{
			int remainder = -keyMap.getScrollY() % keyMap.getCellHeight();
			if (remainder != 0)
			{
				if (flingVelocity > 0)
					scroller.startScroll(0, 0, 0, remainder, 500);
				else
					scroller.startScroll(0, 0, 0, keyMap.getCellHeight() - remainder, 500);
				lastScrollY = 0;
				postInvalidate();
			}
			else
			{
				hostState.setFlag((byte) 4, false);
				scroller.abortAnimation();
				// The hide task is posted once per scroll, then scrollIdle blocks repeats until a
				// new movement clears it.
				if (!scrollIdle)
				{
					postDelayed(hideScrollBarTask, 1500L);
					scrollIdle = true;
				}
			}
		}
	}
	
	/** 按滚动器的当前位置推进列表滚动 */
	private final void continueScroll()
	{
		if (scroller.computeScrollOffset())
		{
			int currY = scroller.getCurrY();
			if (lastScrollY != currY)
			{
				removeCallbacks(hideScrollBarTask);
				scrollIdle = false;
				hostState.setFlag((byte) 4, true);
				if (flingVelocity > 0)
					keyMap.scrollBy(currY - lastScrollY);
				else
					keyMap.scrollBy(lastScrollY - currY);
				postInvalidate();
				lastScrollY = currY;
			}
			else
			{
				// If the scroller did not move this frame and is still at 0, the partial row is
				// snapped at once. Otherwise an alignment scroll starts.
				int remainder = -keyMap.getScrollY() % keyMap.getCellHeight();
				if (remainder != 0)
				{
					if (currY == 0)
					{
						if (flingVelocity > 0)
							keyMap.scrollBy(remainder);
						else
							keyMap.scrollBy(-(keyMap.getCellHeight() - remainder));
						postInvalidate();
						scroller.abortAnimation();
					}
					else
					{
						alignScroll();
					}
				}
				else
				{
					hostState.setFlag((byte) 4, false);
					scroller.abortAnimation();
					if (!scrollIdle)
					{
						postDelayed(hideScrollBarTask, 1500L);
						scrollIdle = true;
					}
				}
			}
		}
		else
		{
			alignScroll();
		}
	}

	/** 复位 */
	public final void clearListSelection()
	{
		if (keyMap != null && keyMap.candidateList != null)
		{
			keyMap.candidateList.clearSelection();
			keyMap.candidateList.clearPendingSelection();
		}
	}
	
	/** 清理皮肤 **/
	public final void cleanSkins()
	{
		keyMap.clean();
		keyMap.invalidateCache();
		keymapKey = null;
	}
	
	/** 关闭浮动面版 */
	public final void dismiss()
	{
		if (popupWindow.isShowing())
		{
			hostState.setFlag((byte) 10, false);
			removeCallbacks(hideScrollBarTask);	// 删除隐藏滚动条任务
			popupWindow.dismiss();
			release();
			
			lastTapTime = 0;
			
			offsetY = 0;
			pressedAtTop = false;
		}
	}
	
	/** 得到当前显示的键盘引用 */
	public final KeymapCandidateView getCurrentKeyMap() { return keyMap; }
	
	/** 获取当前按下的键值引用 */
	@Override
	protected final KeyInfo2 getHoldKey() {
		// Index 0 counts as no key held.
		return (keyMap != null && keyMap.pressedIndex > 0) ? keyMap.keys[keyMap.pressedIndex] : null; 
	}
	
	/** 获取浮动面板中默认选中的列表项 */
	public final String getSelectedLabel()
	{ return keyMap.candidateList.getSelectedLabel(); }
	
	public final void initPageScrollBar()
	{
		keyMap.updateScrollRange();
	}
	
	/** 浮动面板是否被显示出来 */
	public final boolean isShowing()
	{ return popupWindow.isShowing(); }
	
	/** 画自身 */
	@Override
	protected final void onDraw(Canvas canvas)
	{
		boolean needPlay = false;
		
		// Nothing is drawn while bit 2 of hostState.loadFlags is set.
		if ((hostState.loadFlags & 2) == 0)
		{
			if (offsetY > 0)
			{
				canvas.save();
				canvas.translate(0, offsetY);
			}
			
			if (isListNeedStick())
			{
				setNeedStickScrollBar(true);
				needPlay = true;
			}
			else
			{
				setNeedStickScrollBar(false);
			}
			
			if (firstLoad)
			{
				if (!keyMap.isCurrentPageLast())
				{
					needPlay = true;
					keyMap.setThumbShown(true);
				}
			}
			
			// A shown scrollbar is hidden 1.5 s later, and firstLoad is cleared so this happens
			// once per load.
			if (needPlay)
			{
				setFirstLoad(false);
				// 1.5秒后隐藏滚动条
				postDelayed(hideScrollBarTask, 1500L);
			}
			
			// 画自身
			keyMap.draw(canvas, paint, 0);
			
			// Redraws continue while any scroll-back or page change is pending; each frame also
			// calls continueScroll, so drawing is what moves the list.
			if (needScroll() || needScrollBack() || needPageChange())
				postInvalidate();
			else
			{
				needStickScrollBar();
				hostState.setFlag((byte) 3, false);
			}

			continueScroll();
			
			playMedia();
			
			// 画小键盘控制
			if (ImeState.layoutMode > 0)
			{
				drawMiniCtrl(canvas, paint, keyMap.keymapConfig.keyboardRect.height(), false);
			}
		}
	}
	
	@Override
	protected final void onRelease()
	{
		keyMap.clearAll();
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		if (this.hostState != null && KeyMap.current != null && this.hostState.loadFlags == 0)
		{
			int eventType = touch.action;
				
			// Example: with lastTapTime 1000, an event at 1200 gives 200 and is ignored. An UP
			// resets lastTapTime to 0, so later events normally pass.
			int elapsed = (int) (System.currentTimeMillis() & 0xFFFFFF) - lastTapTime;
			if (elapsed < 320)
			{
				if (eventType == MotionEvent.ACTION_UP)
					lastTapTime = 0;
			}
			else
			{
				KeyInfo2 key;
				int X = touch.pointerAt(touch.pointerNumber).x;
				int Y = touch.pointerAt(touch.pointerNumber).y;
				// Touches in the band above the keymap are not forwarded. A press there marks
				// pressedAtTop, and a release there moves the tips view's edit position and
				// consumes the event.
				if (offsetY > 0)
				{
					Y -= offsetY;
					
					if (Y < 0)
					{
						if (eventType == MotionEvent.ACTION_DOWN)
							pressedAtTop = true;
						else if (pressedAtTop && eventType == MotionEvent.ACTION_UP)
						{
							tipsView.setEditPos((byte) 4, true);
							tipsView.update();
							return true;
						}
					}
				}
				keyMap.touchMode = 1;
				switch (eventType)
				{
				case MotionEvent.ACTION_DOWN:
					scrollIdle = false;
					if (velocityTracker == null)
						velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					
					keyMap.onTouchDown(X, Y);
					
					startMedia(keyMap.gestureMode ? -1 : keyMap.pressedIndex);
					
					// Remembers that this press stopped a fling, so the release can skip
					// selecting.
					wasScrolling = false;
					if (!scroller.isFinished())
					{
						scroller.abortAnimation();
						wasScrolling = true;
					}

					hostState.setFlag((byte) 4, false);
					// The touched candidate goes to the word dialog and titleString, and this view
					// runs as the long-press Runnable after 800 ms unless release or movement
					// cancels it.
					if (keyMap.listMode)
					{
						keyMap.setTouchPoint(X, Y);
						CoreString cword = keyMap.getTouchedCandidate();
						if (cword != null)
						{
							wordDialog.setWord(cword);
							ImeState.titleString.copy(cword);
							longPressPending = true;
							postDelayed(this, 800L);
						}
					}
					else
					{
						startHold(getHoldKey());
					}
					lastTapTime = 0;
					break;
				case MotionEvent.ACTION_UP:
					pressedAtTop = false;
					if (velocityTracker != null)
					{
						velocityTracker.addMovement(event);
						VelocityTracker tracker = velocityTracker;
						// Velocity is in pixels per second; only the Y part is used.
						tracker.computeCurrentVelocity(1000);
						flingVelocity = (int) tracker.getYVelocity();
						lastScrollY = 0;
						longPressPending = false;
						removeCallbacks(this);
						
						if (velocityTracker != null)
						{
							velocityTracker.recycle();
							velocityTracker = null;
						}
						
						keyMap.resetTouch();
						lastTapTime = 0;
						
						if (keyMap.listMode)
						{
							// A fling needs speed above the system minimum and a release inside
							// keyMap. Flinging past the top (scrollY 0) or the bottom (maxScroll)
							// aborts instead, and fling distance is capped at twice the bounds
							// height.
							if (java.lang.Math.abs(flingVelocity) > minFlingVelocity && keyMap.isInside(X, Y))
							{
								if (flingVelocity > 0)
								{
									if (keyMap.getScrollY() == 0)
									{
										scroller.abortAnimation();
									}
									else
									{
										if (ImeState.prefs.getBoolean(1815))
										{
											ImeState.prefs.addCount(1680);
										}
										scroller.fling(0, 0, 0, flingVelocity, 0, 0, 0, keyMap.getBoundsHeight() * 2);
									}
								}
								else
								{
									if (-keyMap.getScrollY() == keyMap.getMaxScroll())
									{
										scroller.abortAnimation();
									}
									else
									{
										if (ImeState.prefs.getBoolean(1815))
										{
											ImeState.prefs.addCount(1682);
										}
										scroller.fling(0, 0, 0, -flingVelocity, 0, 0, 0, keyMap.getBoundsHeight() * 2);
									}
								}
							}
							else
								scroller.abortAnimation();
	
							// A release outside keyMap, or one that stopped a fling away from the
							// edge, resets the tracker and skips onTouchUp.
							if (!keyMap.contains(X, Y))
							{
								KeyMap.touchTracker.reset();
								break;
							}
							if (wasScrolling && !keyMap.isAtScrollEdge())
							{
								KeyMap.touchTracker.reset();
								break;
							}
						}
						else
						{
							endHold();
						}
						keyMap.onTouchUp(X, Y);
					}
					else
						return true;
					break;
				default:
					if (!keyMap.contains(X, Y))
						longPressPending = false;
					
					if (keyMap.listMode)
						removeCallbacks(hideScrollBarTask);
					
					if (keyMap.gestureMode)
					{
					}
					
					// Moves without a tracked press are consumed without effect.
					if (null == velocityTracker)
						return true;
					
					scroller.abortAnimation();
					velocityTracker.addMovement(event);
					
					keyMap.onTouchMove(X, Y, event.getHistorySize());
					keyMap.resetTouch();
					
					if (keyMap.pressedIndex > 0)
					{
						key = keyMap.keys[keyMap.pressedIndex];
						if (key != null)
						{
							// The key code holds a category in bits 16-23 and a code in the low 16
							// bits; only category 0xF0000 with code 0x37 sends this core event.
							int key_cat = key.code & 0xFF0000;
							int key_code = key.code & 0xFFFF;
							if (key_cat == 0xF0000)
							{
								if (key_code == 0x0037)
								{
									ImeState.sendCoreEventTriple((byte) 10, (byte) 1, (byte) -73);
									keyMap.setTouchPoint(X, Y);
								}
							}
						}
					}
					break;
				}
				imeCore.update();
			}
		}
		return true;
	}
	
	public final void pageDown()
	{
		// The -1 only sets direction. The distance is one bounds height over 500 ms, and it is
		// applied as onDraw calls continueScroll.
		flingVelocity = -1;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, keyMap.getBoundsHeight(), 500);
	}
	
	public final void pageUp()
	{
		flingVelocity = 1;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, keyMap.getBoundsHeight(), 500);
	}
	
	public final void releasePressedEffect()
	{
		if (keyMap != null)
		{
			keyMap.resetTouch();
			keyMap.resetKeys();
			if (KeyMap.touchTracker != null)
			{
				KeyMap.touchTracker.reset();
			}
		}
	}
	
	/** 重置键盘大小 */
	public final void resetSize()
	{
		if (parentView != null)
		{
			parentView.sizeFlag = 1;
			parentView.updateSize();
		}
		if (keyMap != null)
			keyMap.resetSize();
	}
	
	public final void setKeymapType(String name)
	{
		// Defaults are type 4 and read index 16. Without a custom skin: held gives 1, locked gives
		// 5, and otherwise key type decides (17 gives 3; 33-35 give 2; 36-37 keep 4; others give
		// 0).
		byte viewType = 4;
		hostState.readIndex = 16;
		
		if (ImeState.customSkin == null)
		{
			// 分体键盘
			if (keyState.isHeld)
			{
				viewType = 1;
				hostState.readIndex = 14;
			}
			// 一体锁定键盘
			else if (keyState.isLocked)
			{
				viewType = 5;
				hostState.readIndex = 14;
			}
			else
			{
				switch (keyState.keyType)
				{
				case 17:
					viewType = 3;
					break;
				case 33:
				case 34:
				case 35:
					viewType = 2;
					break;
				case 36:
				case 37:
					break;
				default:
					viewType = 0;
					break;
				}
			}
		}
		
		keyMap.setViewType(viewType);
		
		String realName = ResourceStrings.resolveName(name, !ImeState.isSkinApplied);
		
		// 加载键盘皮肤
		if (!realName.equals(keymapKey) || ImeState.layoutMode > 0)
		{
			keyMap.loaderIndex = 16;
			BitmapLoader loader = BitmapLoader.loaders[16];
			
			if (loader != null)
			{
				loader.clean();
				loader.load((byte) 16, realName, true);
			}
			else
			{
				loader = new BitmapLoader();
				loader.load((byte) 16, realName, true);
				BitmapLoader.loaders[16] = loader;
			}
			keyMap.reloadSkin();
			keymapKey = realName;
		}

		keyMap.init();
		setFirstLoad(true);
		
		tipsView.resetList();
		
		setSublist(keyMap.candidateList);
		tipsView.setSublist(keyMap.candidateList);
		
		scroller.abortAnimation();
		stateChanged = false;
		scrollIdle = true;

		
		if (sublistShown)
			candidateList.scrollToSelection();
	}
	
	public final void setListItems(String[] items)
	{
		if (keyMap != null)
		{
			keyMap.setListItems(items);
		}
	}
	
	/**
	 * 显示面板
	 */
	public final void show(View anchor)
	{
		// Example: keymap height 400 with keyboard top 300 and height 250 gives bottom 550, so
		// offsetY is 150 and the popup is 550 high. In fullscreen, offsetY keeps its earlier
		// value.
		int height = keyMap.keymapConfig.keyboardRect.height();
		if (!ImeState.fullscreen)
		{
			if ((keyState.isHeld || keyState.isLocked) && (ImeState.keyboardPos == 2))
			{
				int bottom = ImeState.keyboardTop + ImeState.keyboardHeight;
				if (bottom > height)
				{
					offsetY = bottom - height;
					height = bottom;
				}
				else
				{
					offsetY = 0;
				}
			}
			else
			{
				offsetY = 0;
			}
		}
		pressedAtTop = false;
		if (!popupWindow.isShowing())
		{
			// A new popup opens only over an anchor that is attached and shown.
			if (anchor != null && anchor.getWindowToken() != null && anchor.isShown())
			{
				popupWindow.setWidth(keyMap.keymapConfig.keyboardRect.width());
				popupWindow.setHeight(height);
				popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			}
		}
		else
		{
			// An already open popup is resized in place rather than reopened.
			popupWindow.update(0, 0, keyMap.keymapConfig.keyboardRect.width(), height);
		}
		popupShown = true;
	}
	
	public final void switchSymList()
	{
		keyMap.setSelection(ImeState.symListIndex);
	}
}
