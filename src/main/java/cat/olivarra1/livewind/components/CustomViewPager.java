package cat.olivarra1.livewind.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Custom viewpager with enabled / disabled swiping
 */
public class CustomViewPager extends ViewPager {
	/** Whether swiping is enabled */
    private boolean enabled = true;
    /** def scroll enabler */
    private ScrollEnabler scrollEnabler = null;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	/**
	 * Allows to set the enabler to enable/disable scroling
	 * 
	 * @param s The scroll enabler
	 */
	public void setScrollEnabler(ScrollEnabler s) {
		scrollEnabler = s;
	}

	/**
	 * Process event (if allowed)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scrollIsEnabled())
    		return super.onTouchEvent(event);
    	else
    		return false;
	}

	/**
	 * Process event (if allowed)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (scrollIsEnabled())
    		return super.onInterceptTouchEvent(event);
    	else
    		return false;
	}

	/**
	 * Allows to disable or enable the swiping
	 * 
	 * @param enabled Whether to enable or disable swiping
	 */
    public void setSwipeEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
	/**
	 * Returns if we should allow swiping: true if swiping is enabled,
	 * otherwise scrollEnabler.scrollTabIsEnabled() (false if there is no enabler)
	 * 
	 * @return Wether to allow swiping
	 */
	private boolean scrollIsEnabled() {
		return enabled || (scrollEnabler != null && scrollEnabler.scrollTabIsEnabled());
	}
	
	/**
	 * Scroll enabler interface
	 *
	 */
	public interface ScrollEnabler {
		public boolean scrollTabIsEnabled();
	}

}
