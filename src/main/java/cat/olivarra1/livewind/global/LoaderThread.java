package cat.olivarra1.livewind.global;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cat.olivarra1.livewind.main.ProgressBarDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Thread que carga con el tiempo el texto de una direccion. Luego,
 * puede ser llamado para obtener el texto y el status de la carga.
 * 
 * Notificará a través del handler pasado por constructor, entregando
 * como "obj" el propio LoaderThread, cuando termine la descarga.
 */
public class LoaderThread extends Thread {
	String url;
	private String result;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_FETCHING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_NOT_FOUND = 3;
	public static final int STATUS_FAIL = 4;
	public static final String NOT_FOUND_CODE = "catavent_err_404";
	public static final String ERR_CODE = "catavent_err";
	private ProgressBarDisplayer pbd = null;
	private boolean notFound = false;
	private int status;
	private Handler handler;
	
	public LoaderThread(Handler handler, String url, ProgressBarDisplayer pbd) {
		this.handler = handler;
		this.url = url;
		this.setStatus(STATUS_IDLE);
		this.pbd = pbd;
	}
	
	public LoaderThread(Handler handler, String url) {
		this(handler, url, null);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void run() {
		if (pbd != null)
			pbd.showProgressBar();
		setStatus(STATUS_FETCHING);
		result = null;
		
		for (int n = 0; n < 2 && getStatus() == STATUS_FETCHING; n++) { //intenta 2 vegades
			String str = DownloadText(url);
			if (!str.equals(ERR_CODE) && !str.contains("BODY")) { //todo ok
				result = str;
				if (notFound) setStatus(STATUS_NOT_FOUND);
				else setStatus(STATUS_SUCCESS);
			}
		}
		
		if (getStatus() == STATUS_FETCHING) { // intentar ip en caso de problema DNS
			String ip = url.replace(Constants.SERVER_HOST, Constants.SERVER_IP);
			String str = DownloadText(ip);
			if (str != ERR_CODE && !str.contains("BODY")) { //todo ok
				result = str;
				if (notFound) setStatus(STATUS_NOT_FOUND);
				else setStatus(STATUS_SUCCESS);
			}
		}
		if (getStatus() == STATUS_FETCHING) setStatus(STATUS_FAIL);
		
		//notice handler that everything finished
		Message msg = new Message();
		msg.obj = this;
		handler.sendMessage(msg);
		if (pbd != null)
			pbd.hideProgressBar();
	}
	
	public String getResult() {
		return result;
	}
	
	public synchronized int getStatus() {
		return this.status;
	}
	
	private synchronized void setStatus(int status) {
		Log.v("LoaderThread", url + " changed status to " + status);
		this.status = status;
	}
	
    /**
     * Opens an http connection and returns an inputStream.
     * 
     * @param urlString Url to fetch
     * @return Returns the inputStream to retrieve text from.
     * @throws IOException If there's problems with connecting
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;
               
        URL url = new URL(urlString); 
        URLConnection conn = url.openConnection();
               
        if (!(conn instanceof HttpURLConnection))                     
            throw new IOException("Not an HTTP connection");
        
        notFound = false;
        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();                 
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();                                 
            }
            else if (response == HttpURLConnection.HTTP_NOT_FOUND) {
            	notFound = true;
            	in = httpConn.getErrorStream();
            }
        }
        catch (Exception ex) {
            throw new IOException("Error connecting");           
        }
        return in;     
    }
    
    /**
     * Downloads text from the given URL
     * 
     * @param URL The string URL to retrieve text from
     * @return ERR_CODE if error, text otherwise
     */
    private String DownloadText(String URL)
    {
    	int BUFFER_SIZE = 2000;
    	InputStream in;
        try {
        	Log.d("LoaderThread","Downloading from " + URL);
            in = OpenHttpConnection(URL);
            if (in == null) return ERR_CODE;
        } catch (IOException e1) {
            e1.printStackTrace();
            return ERR_CODE;
        }
        
        InputStreamReader isr = new InputStreamReader(in);
        int charRead;
        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];         
        // The stream is closed after the read, whether it ends or fails
        try (in) {
            while ((charRead = isr.read(inputBuffer)) > 0)                 
            {                     
                //---convert the chars to a String---
                String readString = 
                    String.copyValueOf(inputBuffer, 0, charRead);                    
                str += readString;
                inputBuffer = new char[BUFFER_SIZE];
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ERR_CODE;
        }    
        return str;
    }
}
