/*
 * Adds two-finger pinch zoom to an osmdroid MapView, moving the zoom level one step at a time.
 * onTouchEvent stores the finger spacing when a second pointer goes down. On each move it compares
 * the current spacing with that stored value: a shrink below 0.75 zooms out, a growth above 1.5
 * zooms in, and either one makes the current spacing the new value. The zooming flag and oldDist
 * are the state carried from one touch event to the next.
 */
package cat.olivarra1.livewind.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class PinchableMapView extends MapView {
	private boolean zooming = false;
	private float oldDist;
		
	public PinchableMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinchableMapView(Context context, int tileSizePixels) {
		super(context, tileSizePixels);
		init();
	}

	public PinchableMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
		init();
	}

	public PinchableMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
		init();
	}

	public PinchableMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler);
		init();
	}

	public PinchableMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler, attrs);
		init();
	}

	private void init() {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		switch (evt.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (zooming) {
				float newDist = spacing(evt);
				// The ratio is taken against the spacing at the last zoom step, not at the pinch
				// start; for example, 200 px stored and 140 px now gives 0.7, so one zoomOut runs
				// and 140 becomes the new stored spacing.
				float scale = newDist / oldDist;
				if (scale < 0.75) {
					getController().zoomOut();
					oldDist = newDist;
				}
				else if (scale > 1.5) {
					getController().zoomIn();
					oldDist = newDist;
				}
				// Every move during a pinch is consumed, even one that changed no zoom, so small
				// moves keep adding up against the same stored spacing.
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: //Zoom
			// A third finger going down during a pinch also resets the stored spacing.
			oldDist = spacing(evt);
			zooming = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger that isn't the last one ends the pinch.
			zooming = false;
			break;
		}
		return false;
	}
	
	/**
	 * The straight-line distance between the pointers at index 0 and 1.
	 */
	private float spacing(MotionEvent evt) {
		float x = evt.getX(0) - evt.getX(1);
		float y = evt.getY(0) - evt.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
