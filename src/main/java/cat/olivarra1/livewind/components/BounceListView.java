package cat.olivarra1.livewind.components;

import android.content.Context;
import android.widget.ListView;

import cat.olivarra1.livewind.global.Constants;

/**
 * ListView that bounces past its ends: it lets the list scroll a little beyond its first and
 * last rows, and springs back.
 */
public class BounceListView extends ListView {
	/** How far past an end the list may go, in dp */
	private static final int MAX_OVERSCROLL = 60;

	public BounceListView(Context context) {
		super(context);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, Constants.dpiToPix(MAX_OVERSCROLL, getContext()), isTouchEvent);
	}
}
