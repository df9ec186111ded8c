/*
 * Vertical index bar that draws 27 labels in equal bands and maps the y position of a touch to one
 * of them. While the finger is down, a change of index highlights that label, shows it in the
 * optional TextView and passes it to the optional listener. Lifting or cancelling the touch clears
 * the choice and hides the TextView.
 */
package com.misanix.family.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.misanix.family.R;

/**
 * 列表右侧的字母索引条：竖排 A-Z 和 #，按住时把手指下的字母显示在 setTextView 给的 TextView 中，
 * 并告诉监听者，松开后隐藏。
 */
public class SideBar extends View {
	/**
	 * Public and static, so a change affects every SideBar; both drawing and touch mapping use its
	 * length.
	 */
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };
	/**
	 * -1 means no label is chosen; the value stops repeat callbacks while the finger stays within
	 * one band.
	 */
	private int chosen = -1;// 选中的字母
	private Paint paint = new Paint();
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division, so a height of 550 gives 20 px bands and leaves 10 px empty at the
		// bottom.
		int singleHeight = height / letters.length;// 每个字母的高度
		paint.setAntiAlias(true);
		paint.setTextSize(singleHeight * 3 / 4);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == chosen ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == chosen);
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of band i; for example, i=0 draws at y=20 with 20 px
			// bands.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final float y = event.getY();
		// 按点击的高度占总高度的比例算出字母下标
		final int index = (int) (y / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			chosen = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// A drag far outside the view gives an index outside 0..26, which is ignored.
			if (chosen != index && index >= 0 && index < letters.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				chosen = index;
				invalidate();
			}
			break;
		}
		// The event is always consumed, so the bar keeps receiving the rest of the gesture.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
