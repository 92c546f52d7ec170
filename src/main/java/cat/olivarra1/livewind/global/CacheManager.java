/*
 * Stores and reads bitmaps as PNG files in the app's cache directory, each under a bare file name.
 * Freshness is judged from each file's last-modified time, in whole minutes. fileIsCached is meant
 * to be checked before loadBitmap, and flushCache deletes files older than a day.
 */
package cat.olivarra1.livewind.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cat.olivarra1.livewind.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class CacheManager {
	public static boolean fileIsCached(String filename) {
		// Integer.MAX_VALUE as the limit means any existing file counts as cached, whatever its
		// age.
		return fileIsCached(filename, Integer.MAX_VALUE);
	}
	
	public static boolean fileIsCached(String filename, int minutes) {
		File f = filenameToFile(filename);
		return f.exists() && fileMinutesOld(f) < minutes;
	}
	
	public static void cacheBitmap(String filename, Bitmap bitmap) {
		File f = filenameToFile(filename);
		
		try (FileOutputStream fOut = new FileOutputStream(f)) {
		       // PNG is lossless, so compress ignores the quality value 85.
		       bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
		       fOut.flush();
		        Log.i("CacheManager", "file "  + f + " cached");
		} catch (Exception e) {
			// A file left half written would later be served as cached.
			f.delete();
		}
	}
	
	public static Bitmap loadBitmap(String filename) {
		File f = filenameToFile(filename);
		return BitmapFactory.decodeFile(f.getPath());
	}
	
	public static void flushCache() {
	    Context c = App.getContext();
	    File cacheDir = c.getCacheDir();
	    File[] files = cacheDir.listFiles();
	    
	    for (File file : files) {
	    	// 24 * 60 = 1440 minutes; only plain files are deleted, and subfolders are left alone.
	    	if (file.isFile() && fileMinutesOld(file) > 24 * 60) {
	    		file.delete();
	    	}
	    }
	}
	
	private static int fileMinutesOld(File f) {
		long lastmodified = f.lastModified();
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// Whole minutes, rounded down: a file 119 seconds old counts as 1 minute, so with a
		// 30-minute limit it stays fresh until 30 full minutes have passed.
		return (int) ((now - lastmodified) / (60*1000));
	}
	
	private static File filenameToFile(String filename) {
		Context c = App.getContext();
		File cacheDir = c.getCacheDir();
		return new File(cacheDir, filename);
	}
}
