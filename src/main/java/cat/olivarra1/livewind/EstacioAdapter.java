package cat.olivarra1.livewind;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.storage.Dades;

import java.util.ArrayList;

/** List adapter that shows the wind data of each station */
public class EstacioAdapter extends BaseAdapter implements
		Dades.DadesListener {

	// ArrayList of stations
	private ArrayList<Estacio> estacions = new ArrayList<Estacio>();

	private LayoutInflater mInflater;

	private static int MIN_DEGRADAT_SIZE = 20;

	/** Creates the adapter and registers it for data changes */
	public EstacioAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);

		// Registers with the shared Dades instance. onStop must be called to remove this listener
		// again.
		Dades.getInstance().addDadesListener(this);
	}

	/***********************************************
	 * 
	 * Controller functions
	 * 
	 ***********************************************/

	/** Controller function */
	public void onStop() {
		Dades.getInstance().removeDadesListener(this);
	}

	/** Controller function */
	public void afegirEstacio(Estacio est) {
		estacions.add(est);
		// Copies any values Dades already holds. Otherwise the fields stay null and the row shows
		// blanks.
		Dades.Dada d = Dades.getInstance().getDada(est.codi);
		if (d != null) {
			est.vent = d.wind;
			est.direccio = d.direction;
			est.time = d.time;
		}
		notifyDataSetChanged();
	}

	/** Controller function */
	public void clear() {
		estacions.clear();
		notifyDataSetChanged();
	}
	
	/************************************************
	 * 
	 * Callback functions
	 * 
	 ************************************************/

	/** Callback function */
	@Override
	public void onDadesChange() {
		for (int i = 0; i < estacions.size(); ++i) {
			Estacio est = estacions.get(i);
			Dades.Dada d = Dades.getInstance().getDada(est.codi);
			// Stations with no entry keep their previous values rather than being cleared.
			if (d != null) {
				est.vent = d.wind;
				est.direccio = d.direction;
				est.time = d.time;
			}
		}
		notifyDataSetChanged();
	}

	/** Callback function */
	public void setDades(String codiEst, Number vent, Number direccio,
			Integer time) {
		for (int i = 0; i < estacions.size(); ++i) {
			Estacio est = estacions.get(i);
			// Every station with a matching code is updated, not only the first.
			if (est.codi.equals(codiEst)) {
				est.vent = vent;
				est.direccio = direccio;
				est.time = time;
			}
		}
		notifyDataSetChanged();
	}

	/** Callback function */
	public void setStationName(String codiEst, String name) {
		for (int i = 0; i < estacions.size(); ++i) {
			Estacio est = estacions.get(i);
			if (est.codi.equals(codiEst)) {
				est.nom = name;
			}
		}
		notifyDataSetChanged();
	}

	/***********************************************
	 * 
	 * Implementation of BaseAdapter functions
	 * 
	 ***********************************************/
	@Override
	public int getCount() {
		return estacions.size();
	}

	@Override
	public Object getItem(int position) {
		return estacions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable when stations are added or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.estacio_adapter, null);
		}

		// Assign the position background
		if (position == 0) { // Top of list
			if (getCount() == 1) { // Single element in the list
				convertView.setBackgroundResource(R.drawable.generic_background);
			} else { // When its not the only element in the list
				convertView.setBackgroundResource(R.drawable.item_top);
			}
		} else if (position == getCount() - 1) { // Bottom of list
			convertView.setBackgroundResource(R.drawable.item_bottom);
		} else { // Middle elements
			convertView.setBackgroundResource(R.drawable.item_middle);
		}

		// Get views
		TextView txtEstacio = (TextView) convertView.findViewById(R.id.txtEstacio);
		TextView txtDireccio = (TextView) convertView.findViewById(R.id.txtDireccio);
		TextView txtVent = (TextView) convertView.findViewById(R.id.txtVent);
		TextView txtTime = (TextView) convertView.findViewById(R.id.txtTime);
		ImageView imgDegradat = (ImageView) convertView.findViewById(R.id.imgDegradat);
		
		// Get data
		Estacio est = estacions.get(position);

		// Load station name
		txtEstacio.setText(est.nom);

		// Load text direction
		if (est.direccio != null) {
			txtDireccio.setText(Constants.getDirName(est.direccio.intValue()));
		} else {
			txtDireccio.setText("");
		}
		
		// Load wind speed
		if (est.vent != null) {
			txtVent.setText(est.vent.intValue() + " Knts");
		
			imgDegradat.setImageResource(R.drawable.degradat);
			imgDegradat.setVisibility(View.VISIBLE);
			// Uses the list's current width. Before the parent has been measured this is 0, and
			// the bar width becomes 0.
			imgDegradat.getLayoutParams().width = getDegradatWidth(est.vent.intValue(), parent.getWidth());
			// The add colour has zero RGB, so the gradient image is only multiplied by the speed
			// colour.
			ColorFilter cf = new LightingColorFilter(getColor(est.vent.intValue()), 0xFF000000);
			imgDegradat.setColorFilter(cf);
		} else {
			txtVent.setText("");
			imgDegradat.setVisibility(View.GONE);
		}

		// Load time
		if (est.time != null) {
			int now = Constants.getTime();
			// Readings more than 5 units older than Constants.getTime() show their time. Past 20
			// units the text turns dark red. Fresher readings are dark green and show no time.
			if (est.time < now - 5) {
				txtTime.setText(Constants.timeToString(est.time));
				if (est.time < now - 20) {
					txtDireccio.setTextColor(0xFF7F0000);
					txtVent.setTextColor(0xFF7F0000);
				} else {
					txtDireccio.setTextColor(0xFF000000);
					txtVent.setTextColor(0xFF000000);
				}
			} else {
				txtTime.setText("");
				txtDireccio.setTextColor(0xFF003F00);
				txtVent.setTextColor(0xFF003F00);
			}
		} else {
			txtTime.setText("");
		}

		return convertView;
	}

	/** Limit the maximum with of the speed indicator */
	private int getDegradatWidth(int vent, int maxWidth) {
		// Integer math gives a base of MIN_DEGRADAT_SIZE plus vent/60 of the row width, capped at
		// a third of it. For example, at width 600 and vent 10 this is 20 + 100 = 120. From vent
		// 18 on, it hits the 200 cap.
		return Math.min(maxWidth/3, MIN_DEGRADAT_SIZE + vent * maxWidth / 60);
	}
	
	/** Returns the color for the given wind speed */
	public static int getColor(int vent) {
		// Packs 24-bit RGB with no alpha. For any vent of 0 or more, each component stays in
		// 0..255, so the shifted fields never overlap. The scale runs 0 blue, 10 cyan, 20 green,
		// 30 yellow and 40 red, then heads toward magenta up to 49.
		return (getRed(vent) << 16) | (getGreen(vent) << 8) | getBlue(vent);
	}

	/** Returns the red color component */
	private static int getRed(int vent) {
		// Speed is clamped to 49 and offset by 20, so n runs 20..69. Above 60 it wraps by 60 to
		// 1..9. For example, vent 45 gives n 65, wrapped to 5.
		vent = Math.min(vent, 49);
		int n = 20 + vent;
		if (n > 60) { // wrap high speeds back to the start of the scale
			n -= 60;
		}
		if (n < 10) {
			return 255;
		} else if (n < 20) {
			return 255 - 255 * (n - 10) / 10;
		} else if (n < 40) {
			return 0;
		} else if (n < 50) {
			return 255 * (n - 40) / 10;
		} else {
			return 255;
		}
	}
	
	/** Returns the green color component */
	private static int getGreen(int vent) {
		vent = Math.min(vent, 49);
		int n = 20 + vent;
		if (n > 60) { // wrap high speeds back to the start of the scale
			n -= 60;
		}
		if (n < 20) {
			return 0;
		} else if (n < 30) {
			return 255 * (n - 20) / 10;
		} else if (n < 50) {
			return 255;
		} else {
			return 255 - 255 * (n - 50) / 10;
		}
	}
	
	/** Returns the blue color component */
	private static int getBlue(int vent) {
		vent = Math.min(vent, 49);
		int n = 20 + vent;
		if (n > 60) { // wrap high speeds back to the start of the scale
			n -= 60;
		}
		if (n < 10) {
			return 255 * n / 10;
		} else if (n < 30) {
			return 255;
		} else if (n < 40) {
			return 255 - 255 * (n - 30) / 10;
		} else {
			return 0;
		}
	}
	
	/** Data of a single station */
	public static class Estacio {
		// attributes
		public String codi;
		public String nom;
		public Number direccio = null;
		public Number vent = null;
		public Integer time = null;

		public Estacio(String codi, String nom) {
			this.codi = codi;
			this.nom = nom;
		}
	}
}
