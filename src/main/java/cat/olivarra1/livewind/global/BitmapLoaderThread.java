package cat.olivarra1.livewind.global;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cat.olivarra1.livewind.main.ProgressBarDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Thread que carga con el tiempo un bitmap web. Luego,
 * puede ser llamado para obtener el bitmap y el status de la carga.
 * 
 * Notificará a través del handler pasado por constructor, entregando
 * como "obj" el propio BitmapLoaderThread, cuando termine la descarga.
 */
public class BitmapLoaderThread extends Thread {
	public final String url;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_FETCHING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_NOT_FOUND = 3;
	public static final int STATUS_FAIL = 4;
	public static final String NOT_FOUND_CODE = "catavent_err_404";
	public static final String ERR_CODE = "catavent_err";
	protected ProgressBarDisplayer pbd = null;
	protected Bitmap result;
	private int status;
	private Handler handler;
	private Object handlerLock;
	
	/**
	 * Crea un nuevo BitmapLoaderThread que cargará asincronamente (si run() es llamado) el bitmap de la URL.
	 * Notificará el mensaje a través del handler proporcionado.
	 */
	public BitmapLoaderThread(Handler handler, String url, ProgressBarDisplayer pbd) {
		this.handler = handler;
		this.url = url;
		this.setStatus(STATUS_IDLE);
		this.pbd = pbd;
		handlerLock = new Object();
	}
	
	public BitmapLoaderThread(Handler handler, String url) {
		this(handler, url, null);
	}
	
	public void setHandler(Handler handler) {
		//handler can be modified by another thread
		synchronized (handlerLock) {
			this.handler = handler;
		}
	}
	
	@Override
	public void run() {
		if (pbd != null)
			pbd.showProgressBar();
		setStatus(STATUS_FETCHING);
		result = null;
		
		for (int n = 0; n < 2 && getStatus() == STATUS_FETCHING; n++) { //intenta 2 vegades
			try {
				URL webUrl = new URL(url);
				try (InputStream in = (InputStream) webUrl.getContent()) {
					result = BitmapFactory.decodeStream(in);
				}
				if (result != null) setStatus(STATUS_SUCCESS);
			} catch (MalformedURLException e) {
				setStatus(STATUS_NOT_FOUND);
			} catch (IOException | OutOfMemoryError e) {
				// A failed try, like a null bitmap, leaves the status FETCHING, so the second try
				// and the address below run.
			}
		}
		
		if (getStatus() == STATUS_FETCHING) { // intentar ip en caso de problema DNS
			String ip = url.replace(Constants.SERVER_HOST, Constants.SERVER_IP);
			try {
				URL webUrl = new URL(ip);
				try (InputStream in = (InputStream) webUrl.getContent()) {
					result = BitmapFactory.decodeStream(in);
				}
				if (result != null) setStatus(STATUS_SUCCESS);
			} catch (MalformedURLException e) {
				setStatus(STATUS_NOT_FOUND);
			} catch (IOException e) {
			}
		}
		if (getStatus() == STATUS_FETCHING) setStatus(STATUS_FAIL);
		
		onFinishDownload();
	}
	
	protected void onFinishDownload() {
		//notice handler that everything finished
		Message msg = new Message();
		msg.obj = this;
		
		synchronized (handlerLock) {
			if (handler != null)
				handler.sendMessage(msg);
		}
		if (pbd != null)
			pbd.hideProgressBar();
	}
	
	public Bitmap getResult() {
		return result;
	}
	
	public synchronized int getStatus() {
		return this.status;
	}
	
	protected synchronized void setStatus(int status) {
		Log.v("LoaderThread", url + " changed status to " + status);
		this.status = status;
	}
}
