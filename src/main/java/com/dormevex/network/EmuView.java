package com.dormevex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;

/**
 * The screen: draws the last frame scaled into the view with the virtual pad over it, and turns
 * touches on the pad into the pad state that the frame loop reads.
 */
public class EmuView extends View {

	private static final String[] BUTTON_NAMES = {
		"Up", "Down", "Left", "Right", "Select", "Start", "B", "A"
	};

	private static final int[] PAD1_BUTTONS = {
		EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT, EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD1_BUTTON_PRESS_START,
		EmuEngine.EMU_PAD1_BUTTON_PRESS_B, EmuEngine.EMU_PAD1_BUTTON_PRESS_A
	};

	private static final int[] PAD2_BUTTONS = {
		EmuEngine.EMU_PAD2_BUTTON_PRESS_UP, EmuEngine.EMU_PAD2_BUTTON_PRESS_DOWN,
		EmuEngine.EMU_PAD2_BUTTON_PRESS_LEFT, EmuEngine.EMU_PAD2_BUTTON_PRESS_RIGHT,
		EmuEngine.EMU_PAD2_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD2_BUTTON_PRESS_START,
		EmuEngine.EMU_PAD2_BUTTON_PRESS_B, EmuEngine.EMU_PAD2_BUTTON_PRESS_A
	};

	/**
	 * Column and row of each button on a grid of 10 x 4 cells that fills the bottom half. Pad 2 is
	 * the same grid turned 180 degrees in the top half.
	 */
	private static final int[][] BUTTON_CELLS = {
		{1, 0}, {1, 2}, {0, 1}, {2, 1}, {4, 3}, {5, 3}, {7, 1}, {9, 1}
	};

	private Bitmap mBitmap = null;
	private boolean mVPadEnabled = true;
	private boolean mPad2Enabled = false;
	private volatile int mPadState = 0;

	private final Paint mPaint = new Paint();
	private final Rect mRect = new Rect();

	public EmuView(Context context) {
		super(context);

		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getPadState() {
		return mPadState;
	}

	// called by the frame loop's thread
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}

	public void setVPadEnabled(boolean enabled) {
		mVPadEnabled = enabled;
		mPadState = 0;
		invalidate();
	}

	public void setPad2Enabled(boolean enabled) {
		mPad2Enabled = enabled;
		mPadState = 0;
		invalidate();
	}

	// the button's rectangle in pad 1's half
	private Rect getButtonRect(int index) {
		int cellWidth = getWidth() / 10;
		int cellHeight = getHeight() / 8;
		int left = BUTTON_CELLS[index][0] * cellWidth;
		int top = getHeight() / 2 + BUTTON_CELLS[index][1] * cellHeight;

		mRect.set(left, top, left + cellWidth, top + cellHeight);
		return mRect;
	}

	// the bits of the buttons under a point
	private int getButtonsAt(float x, float y) {
		int[] buttons = PAD1_BUTTONS;

		// pad 2 is pad 1 turned around the view's centre
		if(mPad2Enabled && y < getHeight() / 2) {
			x = getWidth() - x;
			y = getHeight() - y;
			buttons = PAD2_BUTTONS;
		}

		for(int i = 0; i < buttons.length; i++) {
			if(getButtonRect(i).contains((int)x, (int)y))
				return buttons[i];
		}

		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int padState = 0;

		if(mVPadEnabled) {
			for(int i = 0; i < event.getPointerCount(); i++) {
				// a pointer that goes up presses nothing any more
				if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())
				)
					continue;

				padState |= getButtonsAt(event.getX(i), event.getY(i));
			}
		}

		if(padState != mPadState) {
			mPadState = padState;
			invalidate();
		}

		return true;
	}

	private void drawPad(Canvas canvas, int[] buttons) {
		mPaint.setTextSize(getHeight() / 24);

		for(int i = 0; i < buttons.length; i++) {
			Rect rect = getButtonRect(i);

			mPaint.setColor((mPadState & buttons[i]) != 0 ? Color.BLUE : Color.DKGRAY);
			canvas.drawRect(rect, mPaint);

			mPaint.setColor(Color.WHITE);
			canvas.drawText(BUTTON_NAMES[i], rect.exactCenterX(), rect.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap != null) {
			mRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBitmap, null, mRect, null);
		}

		if(!mVPadEnabled)
			return;

		drawPad(canvas, PAD1_BUTTONS);

		if(mPad2Enabled) {
			canvas.save();
			canvas.rotate(180, getWidth() / 2, getHeight() / 2);
			drawPad(canvas, PAD2_BUTTONS);
			canvas.restore();
		}
	}

}
