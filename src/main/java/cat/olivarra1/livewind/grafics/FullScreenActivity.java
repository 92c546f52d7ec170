package cat.olivarra1.livewind.grafics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.Globals;

/**
 * Shows the chart handed over in Globals.dades on the whole screen, over the startTime..endTime
 * range of the intent.
 */
public class FullScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fullscreen);

		GraficView graficView = (GraficView) findViewById(R.id.graficView);
		graficView.setDades(Globals.dades);
		graficView.setRange(getIntent().getIntExtra("startTime", 0), getIntent().getIntExtra("endTime", 24 * 60));
	}
}
