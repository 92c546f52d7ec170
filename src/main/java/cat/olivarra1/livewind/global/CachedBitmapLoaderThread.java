/*
 * Puts the file cache in front of the bitmap download. run first serves a cached file younger than
 * the timeout (30 minutes by default) and downloads only when that yields no bitmap. A successful
 * download is written to the cache under the last path segment of the URL before the handler is
 * notified.
 */
package cat.olivarra1.livewind.global;

import android.os.Handler;

import cat.olivarra1.livewind.main.ProgressBarDisplayer;

public class CachedBitmapLoaderThread extends BitmapLoaderThread {
	private final int timeout;
	
	public CachedBitmapLoaderThread(Handler handler, String url, ProgressBarDisplayer pbd) {
		this(handler, url, pbd, 30);
	}
	
	public CachedBitmapLoaderThread(Handler handler, String url, ProgressBarDisplayer pbd, int timeoutMinutes) {
		super(handler, url, pbd);
		this.timeout = timeoutMinutes;
	}
	
	@Override
	public void run() {
		String filename = getFilename(url);
		boolean cached = CacheManager.fileIsCached(filename, timeout);
		
		if (cached)
			result = CacheManager.loadBitmap(filename);
		// A cached file that doesn't decode, such as one a preload is still writing, is downloaded
		if (result != null) {
			this.setStatus(BitmapLoaderThread.STATUS_SUCCESS);
			// This calls the parent's notification directly, so a bitmap read from the cache isn't
			// written back and its file age isn't renewed.
			super.onFinishDownload();
		}
		else super.run();
	}
	
	@Override
	protected void onFinishDownload() {
		String filename = getFilename(url);
		if (this.getStatus() == BitmapLoaderThread.STATUS_SUCCESS)
			CacheManager.cacheBitmap(filename, result);
		super.onFinishDownload();
	}
	
	private String getFilename(String url) {
		// For example, ".../img/a.png" gives "a.png"; a URL with no slash gives the whole string,
		// since lastIndexOf returns -1.
		int slashIndex = url.lastIndexOf('/');
		return url.substring(slashIndex + 1);
	}
}
