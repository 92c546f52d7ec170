package cat.olivarra1.livewind;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cat.olivarra1.livewind.grafics.GraficsActivity;
import cat.olivarra1.livewind.main.favoritos.Favoritos;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

/**
 * Shows station details
 * 
 */
public class EstacioDialog extends DialogFragment implements
		ViewTreeObserver.OnGlobalLayoutListener {

	/** code of the station */
	private String codi;

	/** "favorite" buttons and image */
	private ImageView imgFavorito;
	private Button btFavorito;

	/** Function called when favorite button is pressed */
	private View.OnClickListener onFavoritoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Favoritos.getInstance().esFavorito(codi)) {
				Favoritos.getInstance().eliminarFavorito(codi);
			} else {
				Favoritos.getInstance().afegirFavorito(codi);
			}
			refreshBtFavorito();
		}
	};

	
	/**
	 * Create a new instance of DialogFragment, providing "codi" as an
	 * argument.
	 */
	public static EstacioDialog newInstance(String codi) {
		EstacioDialog f = new EstacioDialog();

		// Supply the station code as an argument.
		Bundle args = new Bundle();
		// The "codi" key must match the getString in onGlobalLayout.
		args.putString("codi", codi);
		f.setArguments(args);

		return f;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.estacio_dialog, container, false);
		
		int width;
		// Display.getSize exists from API 13 on. Older devices fall back to getWidth, and the lint
		// suppression covers this guarded call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			width = size.x;
		} else {
			width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		}
		// The dialog is at least 90% of screen width, for example 972 px on a 1080 px display.
		v.setMinimumWidth((int) (width * 0.9));
		
		ViewTreeObserver observer = v.getViewTreeObserver();
	    // Setup waits for the first layout because the arrow matrix needs imgDir's measured size;
	    // onGlobalLayout then removes the listener, since its own changes would lay out again.
	    observer.addOnGlobalLayoutListener(this);

	    return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must come before the dialog's content is set, so it is done as soon as
		// the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onGlobalLayout() {
		getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		String nom;
		
		// Recover code and name of the station
		codi = getArguments().getString("codi");
		nom = StationsFile.getInstance().getNameFromCode(codi);

		// Assign station name
		TextView txtNomEstacio = (TextView) getView().findViewById(R.id.txtNomEstacio);
		txtNomEstacio.setText(nom);

		// Handle favorite buttons
		imgFavorito = (ImageView) getView().findViewById(R.id.imgFavorito);
		btFavorito = (Button) getView().findViewById(R.id.btFavorito);
		refreshBtFavorito();

		imgFavorito.setOnClickListener(onFavoritoClick);
		btFavorito.setOnClickListener(onFavoritoClick);

		// Handle exit button
		ImageView imgTancar = (ImageView) getView().findViewById(R.id.imgTancar);
		imgTancar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Handle station data
		Dades.Dada d = Dades.getInstance().getDada(codi);

		// Assign wind speed text
		TextView txtVent = (TextView) getView().findViewById(R.id.txtVent);
		if (d != null && d.wind != null) {
			txtVent.setText(d.wind.intValue() + " knts");
		} else {
			txtVent.setText("- knts");
		}

		// Assign wind gust text
		TextView txtRatxa = (TextView) getView().findViewById(R.id.txtRatxa);
		if (d != null && d.gust != null) {
			txtRatxa.setText(d.gust.intValue() + " knts");
		} else {
			txtRatxa.setText("- knts");
		}

		// Assign direction text and icon
		TextView txtDireccio = (TextView) getView().findViewById(R.id.txtDireccio);
		if (d != null && d.direction != null) {
			// Shows the raw Number, so decimals may appear, while the arrow rotates by its integer
			// value.
			txtDireccio.setText(d.direction + "º");
		} else {
			txtDireccio.setText("-");
		}
		// The arrow is only made visible when a direction is known. Otherwise it keeps the
		// layout's visibility.
		if (d != null && d.direction != null) {
			// display rotated arrow
			ImageView imgDir = (ImageView) getView().findViewById(R.id.imgDir);
			imgDir.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix m = new Matrix();
			// Centres the drawable inside the view, then rotates about the view centre.
			// Post-concatenation applies them in that order. For example, a 100x100 view with a
			// 60x60 drawable shifts by 20,20 and rotates about 50,50.
			m.postTranslate(
					(imgDir.getWidth() - imgDir.getDrawable().getBounds().width()) / 2, 
					(imgDir.getHeight() - imgDir.getDrawable().getBounds().height()) / 2);
			m.postRotate(d.direction.intValue(), imgDir.getWidth() / 2, imgDir.getHeight() / 2);
			imgDir.setImageMatrix(m);
			imgDir.setVisibility(View.VISIBLE);
		}

		// Assign link to station information
		Button btWebEstacio = (Button) getView().findViewById(R.id.btWebEstacio);
		String webEstacio = StationsFile.getInstance().getWebNameFromCode(codi);
		// An empty web name leaves the button's layout text in place.
		if (!webEstacio.equals("")) {
			btWebEstacio.setText(webEstacio);
		}
		btWebEstacio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StationsFile.getInstance().getWebFromCode(codi)));
				startActivity(browserIntent);
			}
		});
		
		// Assign graphics button
		Button btGrafic = (Button) getView().findViewById(R.id.btGrafics);
		btGrafic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Open the graphics activity
				Intent intent = new Intent(getActivity(),
						GraficsActivity.class);
				intent.putExtra("codi", codi);
				startActivity(intent);

				// Dismiss the station details dialog
				dismiss();
			}
		});
		
		// Assign 4 hours button
		Button bt4Hores = (Button) getView().findViewById(R.id.bt4Hores);
		bt4Hores.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Open the graphics activity
				Intent intent = new Intent(getActivity(),
						GraficsActivity.class);
				intent.putExtra("codi", codi);
				// The "type" extra is what separates this from the plain graphics button. Both
				// pass the same "codi" key.
				intent.putExtra("type", "4hores");
				startActivity(intent);

				// Dismiss the station details dialog
				dismiss();
			}
		});
	}

	/**
	 * Refresh the add/remove favorite button and image depending on whether
	 * the station is already a favorite
	 */
	private void refreshBtFavorito() {
		if (Favoritos.getInstance().esFavorito(codi)) {
			// Already on "Favorite" list
			imgFavorito.setImageResource(R.drawable.bookmark_on);
			btFavorito.setText(R.string.eliminar_favorito);
		} else {
			// new favorite
			imgFavorito.setImageResource(R.drawable.bookmark_off);
			btFavorito.setText(R.string.afegir_favorito);
		}
	}
}
