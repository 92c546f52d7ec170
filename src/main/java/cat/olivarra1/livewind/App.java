package cat.olivarra1.livewind;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cat.olivarra1.livewind.global.Constants;

/**
 * The application: gives the classes without a context of their own the app's context and its
 * options.
 */
public class App extends Application {
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	public static SharedPreferences getOptionsSharedPreferences() {
		return instance.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
