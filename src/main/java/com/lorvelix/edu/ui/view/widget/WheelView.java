/*
 * A vertical picker wheel built on TosGallery overlays the centred selection slot with two
 * separator lines and dims the items above and below with translucent white bands. It also plays a
 * key click on every selection change. onLayout computes the slot geometry from the selected
 * child, and dispatchDraw paints the lines and then the bands over the children it has already
 * drawn. clearLines and resetLines let callers hide and restore the separators while the content
 * changes.
 */
package com.lorvelix.edu.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lorvelix.edu.R;

public class WheelView extends TosGallery{
	/**
	 * Cached result of getSelectedItemHeight; 0 means it has not been computed yet.
	 */
	private int selectedHeight = 0;
	private Paint mPaint;
	/**
	 * Slot geometry in pixels, set in onLayout and read when drawing.
	 */
	private int lineHeight, shadowHeight, top, bottom, height;
	/**
	 * innerFade at alpha 166 covers a band next to the slot and the more opaque outerFade at alpha
	 * 204 covers the rest, so items fade more the further they are from the centre.
	 */
	private GradientDrawable innerFade, outerFade;
	
	public WheelView(Context context) {
		super(context);
		initialize(context);
	}
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
    
    private void initialize(Context context) {
    	setVerticalScrollBarEnabled(false);
    	setSlotInCenter(true);
    	// vertical orientation
    	setOrientation(2);
    	setGravity(Gravity.CENTER_HORIZONTAL);
    	setUnselectedAlpha(1f);
    	setWillNotDraw(false);
    	setSoundEffectsEnabled(false);
    	// Thickness of each separator line, also the gap left between the slot bottom and the
    	// lower inner band.
    	lineHeight = getResources().getDimensionPixelSize(R.dimen.d_1);
    	mPaint = new Paint();
    	mPaint.setColor(getResources().getColor(R.color.color_alpha_30_000000));
    	
    	innerFade = new GradientDrawable();
    	innerFade.setColor(getResources().getColor(android.R.color.white));
    	innerFade.setAlpha(166);
    	
    	outerFade = new GradientDrawable();
    	outerFade.setColor(getResources().getColor(android.R.color.white));
    	outerFade.setAlpha(204);
	}
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// Children are drawn first so the lines and bands land on top of them.
    	super.dispatchDraw(canvas);
    	drawLine(canvas);
    	drawShadows(canvas);
    }
    

    private void drawShadows(Canvas canvas){
    	// With top 175, bottom 225, shadowHeight 31 and lineHeight 1, the inner bands span
    	// 144..175 and 226..257 and the outer bands cover 0..144 and 257 to the view's height.
    	innerFade.setBounds(0, top-shadowHeight, getWidth(), top);
		innerFade.draw(canvas);
		innerFade.setBounds(0, bottom+lineHeight, getWidth(), bottom+lineHeight+shadowHeight);
		innerFade.draw(canvas);
		
		outerFade.setBounds(0, 0, getWidth(), top-shadowHeight);
		outerFade.draw(canvas);
		outerFade.setBounds(0, bottom+lineHeight+shadowHeight, getWidth(), getHeight());
		outerFade.draw(canvas);
    }
    
    private void drawLine(Canvas canvas){
    	canvas.drawRect(0, top, getWidth(), top+lineHeight, mPaint);
    	canvas.drawRect(0, bottom, getWidth(), bottom+lineHeight, mPaint);
    }
    
    /**
     * Rejects orientation value 1 with an exception; initialize passes 2.
     */
    @Override
    public void setOrientation(int orientation) {
    	if (1 == orientation) {
    		throw new IllegalArgumentException("The orientation must be VERTICAL");
    	}
    	super.setOrientation(orientation);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int center = getCenterOfGallery();
        View view = getSelectedView();
        // Falls back to 50 pixels when nothing is selected; with center 200 and height 50, top is
        // 175, bottom 225 and shadowHeight 31 after truncating 31.25.
        height = view != null ? view.getMeasuredHeight() : 50;
        top = center - height/2;
        bottom = top + height;
        shadowHeight = (int) (height/1.6f);
    }

    /**
     * Computed once as 1.6 times getItemViewMinHeight and cached.
     */
    public int getSelectedItemHeight(){
    	if(selectedHeight==0){
    		selectedHeight = (int) (getItemViewMinHeight() * 1.6f);
    	}
    	return selectedHeight;
    }
    
    /**
     * Paints the separators transparent until resetLines restores the colour; both invalidate so
     * the change shows on the next draw.
     */
    public void clearLines(){
    	mPaint.setColor(Color.TRANSPARENT);
    	invalidate();
    }
    
    public void resetLines(){
    	mPaint.setColor(getResources().getColor(R.color.color_alpha_30_000000));
    	invalidate();
    }

	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		// Clicks on every selection change, even with view sound effects switched off in
		// initialize: the click goes straight to the AudioManager, which the view's switch does
		// not gate (the system's touch-sound setting still does).
		((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
}
