// Stand-in for com.chauthai.swipereveallayout:swipe-reveal-layout 1.4.1, class
// com.chauthai.swipereveallayout.SwipeRevealLayout (not served). Written from the app's calls
// (setSwipeListener, open, close, isOpened, isClosed, SwipeListener's three callbacks) and the
// ViewBinderHelper stand-in.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Two children: the first is the secondary view (the actions under the row), the second the main
 * view on top. Opening slides the main view to the right by the secondary view's width, so the
 * secondary view shows on the left; closing slides it back. The user opens or closes it by
 * dragging the main view sideways: on release it opens when dragged past half the secondary width.
 */
public class SwipeRevealLayout extends FrameLayout {

	/** Told when the layout is fully closed, fully opened, or while it slides. */
	public interface SwipeListener {
		void onClosed(SwipeRevealLayout view);

		void onOpened(SwipeRevealLayout view);

		void onSlide(SwipeRevealLayout view, float slideOffset);
	}

	/** Lets ViewBinderHelper follow the state of the layouts it binds. */
	interface StateListener {
		void onStateChanged(SwipeRevealLayout layout, boolean opened, boolean byUser);
	}

	private static final int ANIMATION_MS = 200;

	private SwipeListener swipeListener;
	private StateListener stateListener;
	private boolean opened = false;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float startOffset;
	private boolean dragging = false;

	public SwipeRevealLayout(Context context) {
		this(context, null);
	}

	public SwipeRevealLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * XML attributes such as dragEdge and mode are ignored here, so only this left-edge drag
	 * exists; the library reads them.
	 */
	public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListener(SwipeListener listener) {
		this.swipeListener = listener;
	}

	void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return !opened;
	}

	/**
	 * Shows the secondary view.
	 *
	 * @param animation slide there instead of jumping
	 */
	public void open(boolean animation) {
		moveTo(true, animation, false);
	}

	/**
	 * Hides the secondary view.
	 *
	 * @param animation slide there instead of jumping
	 */
	public void close(boolean animation) {
		moveTo(false, animation, false);
	}

	private View mainView() {
		return getChildCount() < 2 ? null : getChildAt(1);
	}

	private int openOffset() {
		View secondary = getChildCount() < 1 ? null : getChildAt(0);
		return secondary == null ? 0 : secondary.getWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The open offset depends on the secondary view's measured width.
		View main = mainView();
		if (changed && main != null && !dragging) {
			main.setTranslationX(opened ? openOffset() : 0);
		}
	}

	private void moveTo(boolean open, boolean animation, boolean byUser) {
		boolean changed = opened != open;
		opened = open;
		View main = mainView();
		if (main != null) {
			float target = open ? openOffset() : 0;
			main.animate().cancel();
			if (animation && isLaidOut()) {
				main.animate().translationX(target).setDuration(ANIMATION_MS).start();
			} else {
				main.setTranslationX(target);
			}
		}
		if (changed) {
			if (swipeListener != null) {
				if (open) swipeListener.onOpened(this);
				else swipeListener.onClosed(this);
			}
			if (stateListener != null) stateListener.onStateChanged(this, open, byUser);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				View main = mainView();
				startOffset = main == null ? 0 : main.getTranslationX();
				dragging = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View main = mainView();
		if (main == null) return super.onTouchEvent(event);
		int max = openOffset();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				startOffset = main.getTranslationX();
				return true;
			case MotionEvent.ACTION_MOVE: {
				dragging = true;
				float offset = Math.max(0, Math.min(max, startOffset + event.getX() - downX));
				main.setTranslationX(offset);
				if (swipeListener != null && max > 0) swipeListener.onSlide(this, offset / max);
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (!dragging) return super.onTouchEvent(event);
				dragging = false;
				float offset = Math.max(0, Math.min(max, startOffset + event.getX() - downX));
				// Only the distance decides here; the library also opens or closes on a fast
				// fling.
				moveTo(offset > max / 2f, true, true);
				return true;
			}
			default:
				return super.onTouchEvent(event);
		}
	}
}
