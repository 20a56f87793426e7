/*
 * Draws an animated hint over the keyboard that points the user at one spot: a key, or the
 * candidate bar's slide area. setHint picks the hint type and frame counts, onLayout loads the
 * shared hint strings and bitmaps, and onShown picks the arrow and starts the timer. Each onDraw
 * finds the anchor again and dims the keyboard except at the anchor. It then draws the finger,
 * ripple, arrow and text bubble for the current frame, advances the frame and schedules the next
 * one. If no anchor is found, or after one full cycle, run() dismisses the popup. The finger's
 * position carries over from frame to frame in fields that the drawing helpers share.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.input.ime.InputTypes;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.R;

public final class HintAnimator extends PopupLayout implements Runnable {
	/**
	 * Static, so decoded once and shared by every instance. onHide never clears them.
	 */
	private static Bitmap arrowBitmap1;
	private static Bitmap arrowBitmap2;
	private long startTime;
	private long nowTime;
	/**
	 * Loaded once from the "hints" asset array. getHintText indexes it by hintType, and getHint by
	 * hintType+1 for the second line of type 2.
	 */
	private static String[] hints;
	/**
	 * A quarter of the smaller of ImeState.displayHeight and ImeState.displayWidth, e.g. 480 and 720
	 * give 120. It is static final, so it is fixed when the class loads and later changes to
	 * ImeState are not picked up.
	 */
	public static final int unitSize = Math.min(ImeState.displayHeight, ImeState.displayWidth) >> 2;
	private Paint paint;
	private Canvas canvas;
	/**
	 * Keeps the type passed to setHint, which can differ from hintType, and is what markShown
	 * receives.
	 */
	private byte hintCode;
	/**
	 * Per-show arrow. For type 0 it is a rotated copy, so the static bitmaps are never changed.
	 */
	private Bitmap arrowBitmap;
	private int circleRadius;
    private Bitmap fingerBitmap;
    private NinePatch bubbleNinePatch;
    /**
     * Set to -1 by setHint and clamped to 0 before use.
     */
    private int strokeAlpha;
    private int bubbleAlpha;
    private int bubbleY;
    private int baseY;
    private Rect anchorRect;
    private int delayFrames;//delay
	private int showFrames;//animation
	private int holdFrames;//hold
	private int totalFrames;
	/**
	 * Current frame, from 0 to totalFrames. At the end of a cycle it goes back to 0.
	 */
	private int frame;
	private int cycles;
	private byte hintType;
	private int fingerX;
	private int fingerY;
	private int bubbleX;
	/**
	 * Height of the screen not covered by the canvas, recomputed in every onDraw.
	 */
	private int topOffset;
	private char keyChar;
	private int candHeight;
	private int targetX;
	private int targetY;
	
	public HintAnimator(KeymapPopupView view){
		super(view);
	}

	@Override
	protected int measureHeight(int viewWidth) {
		return 0;
	}

	@Override
	protected void onLayout() {
		if(hints==null){
			hints=AssetUtil.loadStringArray(imeService, "hints");
		}
		if(arrowBitmap1==null){
			arrowBitmap1=BitmapFactory.decodeResource(imeService.getResources(),R.drawable.ophint_arrow1);
		}
		if(arrowBitmap2==null){
			arrowBitmap2=BitmapFactory.decodeResource(imeService.getResources(),R.drawable.ophint_arrow2);
		}
		if(fingerBitmap==null){
			fingerBitmap=BitmapFactory.decodeResource(imeService.getResources(),R.drawable.ophint_finger);
		}
		if(bubbleNinePatch==null){
			Bitmap btnBase=BitmapFactory.decodeResource(imeService.getResources(),R.drawable.mod_key3);
			bubbleNinePatch=new NinePatch(btnBase.extractAlpha(),btnBase.getNinePatchChunk(),null);
		}
	}

	@Override
	protected final void onDown(int x,int y) {
		if(hintType==0){
			nowTime=System.currentTimeMillis();
			// For type 0 a touch dismisses only after the hint has been shown for more than 1000
			// ms since onShown, so an early tap is ignored. Every other type dismisses on the
			// first touch.
			if(nowTime-startTime>1000){
				ImeState.keymapPopup.dismiss();
			}
		}else{
			ImeState.keymapPopup.dismiss();
		}
	}
	
	@Override
	protected final void onUp(int x,int y) {
	}
	
	@Override
	protected final void onMove(int x,int y) {
	}

	@Override
	protected void onShown() {
		switch(hintType){
		case 0:
		case 1:
			arrowBitmap=arrowBitmap1;
			break;
		case 2:
			arrowBitmap=arrowBitmap2;
			break;
		default:
			break;
		}
		Matrix matrix=new Matrix();
		if(hintType==0&&arrowBitmap!=null){
			// Rotating by -90 degrees turns the arrow for the type 0 hint.
			matrix.postRotate(-90);
			arrowBitmap=Bitmap.createBitmap(arrowBitmap,0,0,arrowBitmap.getWidth(),arrowBitmap.getHeight(),matrix,true);
		}
		startTime=System.currentTimeMillis();
	}

	@Override
	protected void onHide() {
		// The finger bitmap and bubble are dropped on hide, and onLayout decodes them again before
		// the next show.
		arrowBitmap=null;
		fingerBitmap=null;
		bubbleNinePatch=null;
	}

	@Override
	protected void onPrepare() {
		
	}
	
	/**
	 * Each of the three setters rebuilds totalFrames from all three counts, so they can be called
	 * in any order. Delay 5, show 5 and hold 0 give 10.
	 */
	public void setDelayFrames(int delayFrames) {
		this.delayFrames = delayFrames;
		this.totalFrames=delayFrames;
		this.totalFrames+=showFrames;
		this.totalFrames+=holdFrames;
	}

	public void setShowFrames(int showFrames) {
		this.showFrames = showFrames;
		this.totalFrames=showFrames;
		this.totalFrames+=delayFrames;
		this.totalFrames+=holdFrames;
	}

	public void setHoldFrames(int holdFrames) {
		this.holdFrames = holdFrames;
		this.totalFrames=holdFrames;
		this.totalFrames+=delayFrames;
		this.totalFrames+=showFrames;
	}

	/**
	 * Type 3 with a phrase is drawn as type 2, but hintCode keeps 3 for markShown. For type 2,
	 * delayFrames is not set, so it keeps its previous value, 0 on a fresh instance. Normal
	 * totals: 5+5+0 = 10 frames.
	 */
	public void setHint(byte type,boolean isPhrase){
		hintCode=type;
		hintType=type;
		if(type==3&&isPhrase){
			hintType=2;
		}
		if(hintType!=2){
			setDelayFrames(5);
		}
		if(hintType==0){
			// locked is set only for type 0 and is not cleared anywhere in this class.
			locked = true;
		}
		setHoldFrames(0);
		setShowFrames(5);
		strokeAlpha=-1;
		bubbleAlpha=-1;
		cycles=0;
		// 20 density units, so densityY 2.0 gives a radius of 40 px.
		circleRadius=(int)(20.0f*ImeState.densityY);
	}
	
	private void computeAnchor(){
		if(imeService==null){
			anchorRect = null;
		}else{
			anchorRect=new Rect();
			candHeight=0;
			if(imeService.candidateBarView!=null){
				candHeight=imeService.candidateBarView.getHeight();
			}
			// offsetY turns keyboard-relative key bounds into canvas coordinates. The candidate bar hint
			// moves up by its height, which baseY already subtracts.
			baseY=ImeState.displayHeight-ImeState.keymapHeight-topOffset-candHeight;
			int offsetY=ImeState.displayHeight-ImeState.keymapHeight-topOffset;
			int k=0;
			switch(hintType){
			case 0:
				// A type 0 anchor that is not found leaves anchorRect null, and onDraw then
				// dismisses the popup.
				k=KeyMap.current.indexOf((byte) 2,983076);
				if(k!=-1){
					anchorRect.set(KeyMap.current.keys[k].rect);
				}else{
					anchorRect=null;
				}
				break;
            case 1:
				keyChar='3';
				// The 1 hint points at the '3' key, or at '7' on the alternate layout, and keyChar
				// is also the letter drawn in the key preview.
				if(InputTypes.isAltLayout(KeyMap.current.type)){
					keyChar='7';
				}
				k=KeyMap.current.indexOf((byte) 0,keyChar);
				if(k!=-1){
					anchorRect.set(KeyMap.current.keys[k].rect);
				}else{
					anchorRect=null;
				}
				break;
            case 2:
            	// The slide area is used only when the keymap type is not 13. Its horizontal span
            	// comes from CandidateRenderer.regions[1] shifted by the slide rect's left edge,
            	// and its vertical span from the slide rect.
            	if(imeService.candidateBarView!=null
            			&&imeService.candidateBarView.renderer!=null
                        &&KeyMap.current.type!=13){
                    Rect r=imeService.candidateBarView.renderer.getSlideRect();
			        if(r!=null&&r.width()>0){
			            anchorRect.set(CandidateRenderer.regions[1].left,r.top,
			                    CandidateRenderer.regions[1].right,r.bottom);
					    anchorRect.offset(r.left,0);
					    offsetY-=candHeight;
				    }else{
					    anchorRect=null;
				    }
                }else{
					anchorRect=null;
				}
				break;
            default:
				break;
			}
			if(anchorRect!=null){
				anchorRect.offset(0, offsetY);
			}
		}
	}
	
	private void drawHighlightBox(){
		// onDraw calls this only while frame is below holdFrames, so with the hold of 0 that
		// setHint sets the box is never drawn.
		if(anchorRect!=null&&frame<showFrames+holdFrames){
			// 绘制高亮方块
			if(strokeAlpha<=0){
				strokeAlpha=0;
			}
			paint=new Paint();
			paint.setColor(Color.parseColor("#4392DB"));//4392DB
			paint.setAlpha(strokeAlpha);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			// The box sits 5 px outside the key on the left and top and 4 px on the right and
			// bottom, so the 5 px stroke rings the key.
			Rect box=new Rect(anchorRect.left-5,anchorRect.top-5,anchorRect.right+4,
					anchorRect.bottom+4);
			canvas.drawRect(box,paint);
			// The alpha rises for the first half of the hold frames and falls after. With
			// holdFrames 10 the step is 255/5 = 51.
			if(frame<(holdFrames>>1)){
			    strokeAlpha+=255/(holdFrames>>1);
			}else{
				strokeAlpha-=255/(holdFrames>>1);
			}
		}
	}
	/**
	 * Draw the dim background covering the keyboard area.
	 */
	private void drawDimBackground(){
		// The dimmed area starts keyboardHeight above the keymap's top edge and runs to the bottom
		// of the display.
		int top=ImeState.displayHeight-ImeState.keymapHeight-ImeState.keyboardHeight-topOffset;
		Rect r=new Rect(0,top,ImeState.displayWidth,ImeState.displayHeight);
		
		paint=new Paint();
		paint.setColor(Color.BLACK);
		// 204 out of 255 dims the area to about 80 percent.
		paint.setAlpha(204);
		canvas.drawRect(r,paint);
	}
	
	private boolean prepareAnchor(){
		computeAnchor();
		boolean res=false;
		if(anchorRect != null)// 截取绘制区域
		{
			// Clipping out the anchor keeps it undimmed. onDraw restores the canvas right after
			// the dim pass, so later drawing is not clipped.
			canvas.clipRect(anchorRect,Region.Op.DIFFERENCE);
			res=true;
		}
		return res;
	}
	
	private void drawBubble(){
		if(anchorRect!=null&&arrowBitmap!=null){
			// 绘制气泡区域
			switch(hintType){
			case 0:
				bubbleX=targetX-arrowBitmap.getWidth();
				bubbleY=(int) (targetY-2.0f*ImeState.densityY);
				break;
			case 1:
				bubbleX=targetX-(arrowBitmap.getWidth()>>1);
				bubbleY=targetY-arrowBitmap.getHeight();
				break;
            case 2:
			    bubbleX=(int) (anchorRect.left-arrowBitmap.getWidth()-12.0f*ImeState.densityY);
			    bubbleY=(int) (baseY+12.0f*ImeState.densityY);
				break;
			default:
				break;
			}
			// The type 2 arrow is drawn in every frame at full opacity. Other types fade in only
			// after the approach ends.
			if(hintType==2){
				canvas.drawBitmap(arrowBitmap,bubbleX,bubbleY,null);
			}else if(frame>=showFrames+holdFrames)
			{
				if(bubbleAlpha<=0){
					bubbleAlpha=0;
				}
				// Adding 60 a frame gives 60, 120, 180, 240 and then 255. The value carries over
				// from frame to frame and is set to 0 at the end of a cycle.
				bubbleAlpha+=60;
				if(bubbleAlpha>255)
					bubbleAlpha=255;
				// paint is the field left by the previous draw call in the same frame.
				paint.setAlpha(bubbleAlpha);
				canvas.drawBitmap(arrowBitmap,bubbleX,bubbleY,paint);
			}
		}
	}

	private void drawAnimationStep(){
		// 绘制动画步骤
		if(frame-holdFrames<showFrames)
		{
			if(frame==showFrames+holdFrames-1){
				drawTapRipple(false);
			}
			drawFinger();
		}else{
			if(delayFrames<=0){
				return;
			}
			drawTapRipple(true);
			drawFingerBitmap();
		}
	
	}
	
	private void drawKeyPreview(){
		if(hintType==1&&frame!=totalFrames&&anchorRect!=null){
			SubConfig skinManager=null;
			SkinTable skinTable=null;
			skinManager=ImeState.skinManager;
			skinTable=BitmapLoader.skinTable;

			if(skinManager==null||skinTable==null)
				return;
			KeyInfo key=skinManager.subConfig.findKey(skinManager.subConfig.currentKeyId);
			if(key==null)
				return;
			CandidateStyle style=skinTable.getEntry(key.backgroundStyleId);
			if(style==null)
				return;
			int width=key.size[0];
			int height=key.size[1];
			// The preview is centred on the anchor and rises 16 px per frame past show+hold. Frame
			// 7 with show 5 and hold 0 lifts it 32 px, and it is clamped at the top of the canvas.
			int left=anchorRect.centerX()-(width>>1);
			int right=left+width;

			int offsetY=0;
			offsetY=frame-showFrames-holdFrames;
			offsetY<<=4;
			int top=baseY-height-offsetY;
			if(top<0){
				top=0;
			}
			Rect r=new Rect(left,top,right,top+height);
			// 绘制键盘预览图
			paint=new Paint();
			style.drawWithMode(canvas,paint,r,false,(byte) 0);
			// 绘制键盘预览文本
			style=BitmapLoader.skinTable.getEntry(key.textStyleId);
			if(style==null)
				return;

			int textSize=style.width;
			int color=style.normalFillColor;
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(color);
			// Half the text size below the centre puts the baseline near the middle of the
			// preview.
			top=r.centerY()+(textSize>>1)-ImeState.smallOffset;

			canvas.drawText(String.valueOf(keyChar),r.centerX(),top,paint);
		}
	}
	
	private void drawFingerBitmap(){
        if(hintType==1){
        	canvas.drawBitmap(fingerBitmap,fingerX,fingerY,null);
        }else{
        	canvas.drawBitmap(fingerBitmap,fingerX,fingerY,null);
        }
        if(hintType==1){
        	// Only type 1 gets the floating key preview on top of the finger.
        	drawKeyPreview();
        }
	}
	
	private void drawFinger(){
		switch(hintType)
		{
			case 0:
				if(ImeState.isPortrait){
					targetX=(int) (anchorRect.right-30.0f*ImeState.densityY);
				    targetY=(int) (anchorRect.top+24.0f*ImeState.densityY+(arrowBitmap
				    		.getHeight()>>1));
				}else{
					targetX=(int) (anchorRect.left+19.0f*ImeState.densityY+arrowBitmap.getWidth());
				    targetY=anchorRect.bottom-(arrowBitmap.getHeight()>>1);
				}
				break;
			case 1:
				if(ImeState.isPortrait){
					targetX=(int) (anchorRect.right-4.0f*ImeState.densityY
							-(arrowBitmap.getWidth()>>1));
					targetY=(int) (anchorRect.bottom-9.0f*ImeState.densityY);
					if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
						targetX=anchorRect.right-(arrowBitmap
							.getWidth()>>2);
					}
				}else{
				    targetX=(int) (anchorRect.right-16.0f*ImeState.densityY
				   		 -(arrowBitmap.getWidth()>>1));
				    targetY=(int) (anchorRect.bottom-3.0f*ImeState.densityY);
				    if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
						targetX=anchorRect.right-(arrowBitmap
							.getWidth()>>1);
					}
				}
				break;
            case 2:
            	if(ImeState.isPortrait){
            		targetX=(int) (anchorRect.right-ImeState.densityY-circleRadius);
				    targetY=(int) (anchorRect.top+11.0f*ImeState.densityY);
            	}else{
            		targetX=(int) (anchorRect.right-ImeState.densityY-circleRadius);
				    targetY=(int) (anchorRect.top+8.0f*ImeState.densityY);
            	}
                targetX+=circleRadius>>2;
				targetY+=circleRadius>>2;
				break;
			default:
				break;
		}
		int tempFingerX=targetX;
		int tempFingerY=targetY;
		// The offset shrinks as frame rises. Show 5, hold 0: frame 1 puts the finger 16 px right
		// and 8 px down from the target, or 8 px right for type 0, and frame 4 puts it 4 px right
		// and 2 px down.
		int k=(showFrames-(frame-holdFrames))<<2;
		fingerX=tempFingerX+k;
		if(hintType==0){
			fingerX=tempFingerX+(((showFrames-(frame-holdFrames))<<1));
		}
		fingerY=tempFingerY+(((showFrames-(frame-holdFrames))<<1));

		Matrix matrix=new Matrix();
		// The scale falls from 1.09 at frame 1 to 1.0 at frame 4, so the finger shrinks to its
		// natural size as it arrives.
		float scale=1.0f+0.03f*(showFrames-(frame-holdFrames)-1);
		matrix.setScale(scale,scale);

		// A new scaled bitmap is made on each approach frame.
		Bitmap scaledFinger=Bitmap.createBitmap(fingerBitmap, 0,0,fingerBitmap.
		getWidth(),fingerBitmap.getHeight(),matrix,true);
		canvas.drawBitmap(scaledFinger,fingerX,fingerY,null);
	}
	
	private void drawTapRipple(boolean backward){
		// In the tap phase the finger drifts unitSize/delayFrames per frame, left for type 0 and
		// up otherwise. unitSize 120 with delay 5 gives 24 px.
		if(frame<totalFrames&&delayFrames>0&&backward){
			if(hintType==0){
			    fingerX-=(unitSize/delayFrames);
			}else{
			    fingerY-=(unitSize/delayFrames);
			}
		}
		// The ripple is drawn after the approach ends, or in every call when there is no delay.
		if(frame>showFrames+holdFrames||delayFrames==0){
			int centerX=fingerX;
			int centerY=fingerY+ImeState.smallOffset;


			paint=new Paint();
			paint.setColor(Color.parseColor("#4392DB"));
			paint.setAlpha(85);
			// A faint outer circle of half the radius around an opaque inner circle of a quarter
			// radius.
			canvas.drawCircle(centerX,centerY,(circleRadius>>1),paint);
			paint.setAlpha(255);
			canvas.drawCircle(centerX,centerY,(circleRadius>>2),paint);
		}
	}

	/**
	 * Draw the hint text in a bubble next to the anchor key.
	 */
	private void drawHintText()
	{
		int defaultX=0;
		int defaultY=0;

		if(anchorRect==null||anchorRect.width()==0){
			return;
		}

		paint=new Paint();
		paint.setTextSize(18.0f*ImeState.densityY);
		Paint.FontMetrics fm=paint.getFontMetrics();
		// Line height is the font's ascent plus descent, rounded up, plus 2 px.
		int height=(int) (Math.ceil(fm.descent-fm.ascent)+2);
		paint.setAntiAlias(true);// 设置画面具有抗锯齿效果

		int width=0;
		int textHeight=height;
		if(hintType!=2){
			width=(int) paint.measureText(getHintText());
		}else{
			width=(int) paint.measureText(getHint(hintType+1));
			// Type 2 shows two lines: it measures the second line for width and makes the bubble
			// two lines plus 4 density units tall.
			textHeight=(int) ((height<<1)+4*ImeState.densityY);
		}

		switch(hintType)
		{
			case 0:
				if(ImeState.isPortrait){
	                   defaultX=(int) (anchorRect.right-16*ImeState.densityY-width);
	                   defaultY=(int) (anchorRect.bottom+anchorRect.height()+ImeState.smallOffset*ImeState.densityY);
	                   if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
	                	   defaultY=anchorRect.top-(anchorRect.height()>>1);
					   }
				}else{
				   defaultX=(int) (anchorRect.right-16*ImeState.densityY-width);
               defaultY=anchorRect.bottom+(anchorRect.height()<<1);
               if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
               	   defaultY=anchorRect.top-(anchorRect.height()>>1);
			   }
				}
				break;
			case 1:
				if(ImeState.isPortrait){
	                   defaultX=(int) (anchorRect.right-30*ImeState.densityY-width);
	                   defaultY=anchorRect.bottom+anchorRect.height();
	                   if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
	                	   defaultX=anchorRect.left-width;
	        		   }
				}else{
			    defaultX=(int) (anchorRect.right-30*ImeState.densityY-width);
				defaultY=anchorRect.bottom+anchorRect.height();
                if(InputTypes.isAltLayout(imeService.keyboardState.keyCode)){
             	   defaultX=anchorRect.left-width;
     		   }
				}
				break;
            case 2:
            	if(ImeState.isPortrait){
                   defaultX=(int) (anchorRect.right-width+20*ImeState.densityY);
                   defaultY=(int) (bubbleY+(arrowBitmap.getHeight()<<1)+10*ImeState.densityY);
				}else{
			    defaultX=(int) (anchorRect.right-width-30*ImeState.densityY);
				defaultY=(int) (bubbleY+(arrowBitmap.getHeight()<<1)+10*ImeState.densityY);
				}
				break;
            default:
				break;
		}
		// Keep the text at least 8 density units right of ImeState.barLeft.
		if(defaultX<ImeState.densityY*8+ImeState.barLeft){
			defaultX=(int) (ImeState.densityY*8+ImeState.barLeft);
		}
		if(bubbleNinePatch!=null){
			int offSet=ImeState.smallOffset*4;
			Rect r=new Rect();
			// The bubble extends smallOffset*4 on each side horizontally and starts one line above
			// the text baseline.
			r.set(defaultX-offSet,defaultY-height,defaultX-offSet+width+(offSet
					<<1),defaultY+textHeight-offSet);
			paint.setColor(Color.WHITE);
			bubbleNinePatch.draw(canvas,r,paint);
		}
		paint.setColor(Color.WHITE);

		canvas.drawText(getHintText(),defaultX,defaultY,paint);
		if(hintType==2){
			// The second line sits one line height plus 4 density units below the first.
			canvas.drawText(getHint(hintType+1),defaultX,height+(defaultY+4*ImeState.densityY),paint);
		}
	}
	
	private String getHint(int resIDx){
		if(hints!=null){
			// Returns null when the index is past the end of the array or the strings are not
			// loaded.
			if(resIDx<hints.length){
				return hints[resIDx];
			}else{
				return null;
			}
		}
		return null;
	}
	
	private String getHintText(){
		if(hints!=null){
			return hints[hintType];
		}else{
			return null;
		}
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.save();
		this.canvas = canvas;
		Rect r=canvas.getClipBounds();
		// A 1280 px display with a 1200 px tall clip gives a topOffset of 80, which computeAnchor
		// and drawDimBackground subtract.
		topOffset=ImeState.displayHeight-r.height();

		if(!prepareAnchor())
		{
			// Posting this runs run(), which dismisses the popup when no anchor can be found.
			view.post(this);
			return;
		}else{
			if(imeService.keyHandler.tipHelper!=null){
				// markShown is called on every frame drawn with an anchor, not only the first.
				imeService.keyHandler.tipHelper.markShown(hintCode);
			}
		}

		// This dims everything except the anchor, because prepareAnchor clipped the anchor out.
		drawDimBackground();

		canvas.restore();
		// At frame == holdFrames, which is frame 0 with the default hold of 0, neither branch
		// runs, so only the dim layer, arrow and text show.
		if(frame<holdFrames){
			drawHighlightBox();
		}else if(frame>holdFrames){
			drawAnimationStep();
		}

		drawBubble();
		drawHintText();

		// Frames advance at about one per 100 ms. After the frame numbered totalFrames is drawn,
		// the counters reset. Then cycles reaches 1 and run() dismisses the popup 800 ms later, so
		// the animation plays exactly once.
		if(frame<=totalFrames){
        	frame++;
        	if(frame==totalFrames+1){
        		frame=0;
        		bubbleAlpha=0;
        		++cycles;
        		if(cycles==1){
        			this.view.postDelayed(this,800);
        			return;
        		}
        	}
        	this.view.postInvalidateDelayed(100);
		}
	}
	
	@Override
	public final void run() {
		ImeState.keymapPopup.dismiss();
	}
}
