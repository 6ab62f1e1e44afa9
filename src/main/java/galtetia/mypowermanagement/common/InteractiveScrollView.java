/*
 * Extends ScrollView to report scroll events to four optional listeners: reaching the bottom,
 * reaching the top, scrolling up and scrolling down. Each listener is stored in a field by its
 * setter. On every scroll change, onScrollChanged checks the position and direction, calls
 * whichever listeners are non-null, and then hands the event to the superclass.
 */
package galtetia.mypowermanagement.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView{

	OnUpScrollListener upScrollListener;
	OnDownScrollListener downScrollListener;
	OnBottomReachedListener bottomReachedListener;
	OnTopReachedListener topReachedListener;

	public InteractiveScrollView(Context context) {
		super(context);
	}

	public InteractiveScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnBottomReachedListener getOnBottomReachedListener() {
		return bottomReachedListener;
	}

	public OnDownScrollListener getOnDownScrollListener() {
		return downScrollListener;
	}

	public OnTopReachedListener getOnTopReachedListener() {
		return topReachedListener;
	}

	public OnUpScrollListener getOnUpScrollListener() {
		return upScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The last child's bottom edge marks the end of the content, so at least one child is
		// expected.
		View view = getChildAt(getChildCount() - 1);
		// Gap between the content's bottom and the visible bottom; child bottom 1500, height 500,
		// scrollY 1000 gives 0.
		int diff = (view.getBottom() - (getHeight() + getScrollY()));

		// Only an exact zero counts, and top is checked only when bottom did not fire.
		if (diff == 0 && bottomReachedListener != null) {
			bottomReachedListener.onBottomReached();
		} else if (getScrollY() == 0 && topReachedListener != null) {
			topReachedListener.onTopReached();
		}
		// A smaller new t means the view moved toward the top; an unchanged t fires neither
		// direction.
		if (oldt > t) {
			if (upScrollListener != null) upScrollListener.onUpScroll();
		}
		if (t > oldt) {
			if (downScrollListener != null) downScrollListener.onDownScroll();
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		bottomReachedListener = listener;
	}

	public void setOnDownScrollListener(OnDownScrollListener listener) {
		downScrollListener = listener;
	}

	public void setOnTopReachedListener(OnTopReachedListener listener) {
		topReachedListener = listener;
	}

	public void setOnUpScrollListener(OnUpScrollListener listener) {
		upScrollListener = listener;
	}

	public interface OnBottomReachedListener {
		public void onBottomReached();
	}

	public interface OnDownScrollListener {
		public void onDownScroll();
	}

	public interface OnTopReachedListener {
		public void onTopReached();
	}

	public interface OnUpScrollListener {
		public void onUpScroll();
	}

}
