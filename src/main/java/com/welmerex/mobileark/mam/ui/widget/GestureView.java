/*
 * Draws a 3x3 dot grid, collects the dots a finger passes over in order and, when the finger
 * lifts, hands the listener their numbers 1 to 9 as a string. Touch events feed select, which adds
 * to the selected list; onDraw paints from that list, the error flag and the last finger position.
 * A listener may call markError inside onComplete to keep the pattern shown in red for a second
 * until clearRunnable clears it.
 */
package com.welmerex.mobileark.mam.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3手势密码控件：点按行编号1-9，手指抬起时把连过的点按顺序回调
 */
public class GestureView extends View {
	private static final int COLOR_NORMAL = 0xffb0b6c0;
	private static final int COLOR_SELECTED = 0xff4fc3f7;
	private static final int COLOR_ERROR = 0xffff695e;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Integer> selected = new ArrayList<Integer>();
	private OnCompleteListener onCompleteListener;
	private boolean error = false;
	private boolean drawing = false;
	private float moveX, moveY;

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			reset();
		}
	};

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		onCompleteListener = listener;
	}

	/**
	 * 以错误颜色显示手势，稍后清除
	 */
	public void markError() {
		error = true;
		invalidate();
		// The delayed reset clears the red pattern; a new touch-down cancels it early through
		// reset.
		postDelayed(clearRunnable, 1000);
	}

	private void reset() {
		removeCallbacks(clearRunnable);
		error = false;
		selected.clear();
		invalidate();
	}

	/**
	 * The cell side comes from the shorter view edge, so the grid stays square and centred; in a
	 * 600x900 view a cell is 200, which puts dot 4 at (300, 450).
	 */
	private float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int index) {
		return (getWidth() - cell() * 3) / 2 + cell() * (index % 3 + 0.5f);
	}

	private float centerY(int index) {
		return (getHeight() - cell() * 3) / 2 + cell() * (index / 3 + 0.5f);
	}

	/**
	 * 选中手指下的点；跳过的中间点一并选中
	 */
	private void select(float x, float y) {
		for (int i = 0; i < 9; i++) {
			// A dot is hit once the finger is within 0.35 of a cell from its centre, slightly
			// wider than its drawn ring of 0.3.
			if (selected.contains(i) || Math.hypot(x - centerX(i), y - centerY(i)) > cell() * 0.35f) {
				continue;
			}
			if (!selected.isEmpty()) {
				int last = selected.get(selected.size() - 1);
				int middle = (last + i) / 2;
				// When both the row sum and the column sum are even, a dot lies exactly between
				// the two: from 0 to 8 both sums are 2, so 4 is added first; from 0 to 1 the
				// column sum is odd and nothing is added.
				if ((last % 3 + i % 3) % 2 == 0 && (last / 3 + i / 3) % 2 == 0 && !selected.contains(middle)) {
					selected.add(middle);
				}
			}
			selected.add(i);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			drawing = true;
			select(moveX, moveY);
			break;
		case MotionEvent.ACTION_MOVE:
			select(moveX, moveY);
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			if (!selected.isEmpty() && onCompleteListener != null) {
				StringBuilder password = new StringBuilder();
				for (int i : selected) {
					// Indices become digits one higher, so the path 0,3,6,7,8 gives "14789".
					password.append(i + 1);
				}
				onCompleteListener.onComplete(password.toString());
			}
			// Skipped when onComplete called markError, so the pattern stays red until the delayed
			// reset runs.
			if (!error) {
				reset();
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = cell() * 0.3f;
		int lineColor = error ? COLOR_ERROR : COLOR_SELECTED;
		paint.setStrokeWidth(radius / 5);
		paint.setColor(lineColor);
		for (int i = 1; i < selected.size(); i++) {
			canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
					centerX(selected.get(i)), centerY(selected.get(i)), paint);
		}
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), moveX, moveY, paint);
		}
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			paint.setColor(on ? lineColor : COLOR_NORMAL);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(centerX(i), centerY(i), radius, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(centerX(i), centerY(i), on ? radius / 3 : radius / 6, paint);
		}
	}
}
