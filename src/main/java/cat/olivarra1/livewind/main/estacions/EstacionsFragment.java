/*
 * Shows stations as a text-filtered list and, on demand, as an osmdroid map laid over that list.
 * onCreateView builds the layout, list and adapter, and onActivityCreated must run after it to
 * wire the adapter and click handling, fill the list and restore the scroll position. Between
 * onStart and onStop the fragment listens to StationsFile and rebuilds the list on each update,
 * and search text arrives through onQueryTextChange. onMapaClick builds the map on first use and
 * later only shows it again, while onBackKeyPressed hides it.
 */
package cat.olivarra1.livewind.main.estacions;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cat.olivarra1.livewind.EstacioAdapter;
import cat.olivarra1.livewind.EstacioDialog;
import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.components.BounceListView;
import cat.olivarra1.livewind.components.PinchableMapView;
import cat.olivarra1.livewind.main.BackKeyListener;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class EstacionsFragment extends Fragment implements BackKeyListener,
		StationsFile.StationsFileListener {

	// GUI:
	/** The list view. */
	private ListView listView;

	/** The adapter. */
	private EstacioAdapter adapter;

	/** The base layout. */
	private RelativeLayout baseLayout = null;

	/** The UI layout. */
	private LinearLayout UILayout = null;

	/** The mapview. */
	private MapView mapview = null;

	/** The filter string, for filtering the station list. */
	private String filterString = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.
	 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A RelativeLayout root lets the map, when added later, stack over the list with the same
		// full-size params.
		baseLayout = new RelativeLayout(inflater.getContext());

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// This also creates listView and adapter, which onActivityCreated relies on.
		UILayout = createLinearLayout();
		UILayout.setLayoutParams(p);
		baseLayout.addView(UILayout);

		return baseLayout;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When choosing a station from the list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Tapping a row opens the detail dialog for the station code held by the adapter item
			// at that position.
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				EstacioAdapter.Estacio est = (EstacioAdapter.Estacio) adapter
						.getItem(position);
				((Main) getActivity()).showDialog(EstacioDialog
						.newInstance(est.codi));
			}
		});

		// Set the list adapter, now all the containers are created.
		listView.setAdapter(adapter);

		// Refreshes the list, as we may have been recreated.
		refrescaLlista();
		// Restoring after refrescaLlista means the list already holds its rows when the saved
		// position is applied.
		if (savedInstanceState != null)
			onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so store updates refresh the list only while the
		// fragment is started.
		StationsFile.getInstance().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		StationsFile.getInstance().removeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index of the first visible row is kept; its pixel offset is dropped and comes
		// back as 0.
		outState.putInt("firstVisible", listView.getFirstVisiblePosition());

	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("firstVisible")) {
			if (listView != null) {
				listView.setSelectionFromTop(
						savedInstanceState.getInt("firstVisible", 0), 0);
			}
		}
	}

	/** Loads all the osmdroid stuff to create the map. **/
	private MapView createMapView() {
		Context context = getActivity();
		Context applicationContext = context.getApplicationContext();
		IRegisterReceiver registerReceiver = new SimpleRegisterReceiver(
				applicationContext);

		ResourceProxy resourceProxy = new ResourceProxyImpl(
				context.getApplicationContext());

		String[] baseURL = new String[] {
				"http://otile1.mqcdn.com/tiles/1.0.0/map/",
				"http://otile2.mqcdn.com/tiles/1.0.0/map/",
				"http://otile3.mqcdn.com/tiles/1.0.0/map/",
				"http://otile4.mqcdn.com/tiles/1.0.0/map/" };
		// Tiles are 256 pixels, zoom levels 6 to 12, with a .jpg extension, fetched from any of
		// the four base URLs.
		ITileSource provider = new XYTileSource("Mapnik",
				ResourceProxy.string.mapnik, 6, 12, 256, ".jpg", baseURL);

		TileWriter tileWriter = new TileWriter();

		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(
				registerReceiver, provider);

		NetworkAvailabliltyCheck networkCheck = new NetworkAvailabliltyCheck(
				context);
		MapTileDownloader downloaderProvider = new MapTileDownloader(provider,
				tileWriter, networkCheck);

		// The array tries its modules in order, so tiles cached on the file system are used before
		// the downloader, which stores fetched tiles through tileWriter.
		MapTileProviderArray tileProvider = new MapTileProviderArray(provider,
				registerReceiver, new MapTileModuleProviderBase[] {
						fileSystemProvider, downloaderProvider });

		MapView mapv = new PinchableMapView(context, 256, resourceProxy,
				tileProvider);
		mapv.getController().setCenter(
				new GeoPoint(40.876, 0.555));
		// Zoom 6 is the lowest level the tile source offers.
		mapv.getController().setZoom(6);

		// Markers are made once here; since the map is built only on the first onMapaClick, their
		// colours reflect the wind data present at that moment.
		addEstacions(mapv);
		return mapv;
	}

	/**
	 * Adds the estacions.
	 * 
	 * @param mapView
	 *            the mapview to add the estacions to
	 */
	private void addEstacions(MapView mapView) {
		// Each station code becomes one overlay item titled with that code, which the tap handler
		// passes to EstacioDialog.
		Context context = getActivity();
		ResourceProxy resourceProxy = new ResourceProxyImpl(
				context.getApplicationContext());
		// One drawable shared by every station that has no data or no wind.
		Drawable defaultMarker = getActivity().getResources().getDrawable(R.drawable.spot);
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		ArrayList<String> codis = StationsFile.getInstance().getCodes();
		for (String codi : codis) {
			OverlayItem stationItem = new OverlayItem(codi, "", new GeoPoint(
					StationsFile.getInstance().getLatitudeFromCode(codi),
					StationsFile.getInstance().getLongitudeFromCode(codi)));
			// Only stations with a data entry and a non-null wind value get a coloured marker.
			if (Dades.getInstance().getDada(codi) != null && Dades.getInstance().getDada(codi).wind != null) {
				int wind = Dades.getInstance().getDada(codi).wind.intValue();
				// mutate gives this marker its own state, so the colour filter does not tint
				// defaultMarker or other markers drawn from the same resource.
				Drawable windMarker = getActivity().getResources().getDrawable(R.drawable.spot)
						.mutate();
				// OR-ing 0xFF000000 forces full opacity onto the colour from
				// EstacioAdapter.getColor, which is then multiplied into the marker's pixels.
				windMarker.setColorFilter(0xFF000000
						| EstacioAdapter.getColor(wind),
						PorterDuff.Mode.MULTIPLY);
				stationItem.setMarker(windMarker);
			} else
				stationItem.setMarker(defaultMarker);

			// The bottom centre of the marker sits on the station's coordinates.
			stationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			items.add(stationItem);
		}

		Overlay stationsOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						((Main) getActivity()).showDialog(EstacioDialog
								.newInstance(item.getTitle()));
						// Returning true marks the tap as handled.
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						// Returning false leaves long presses unhandled by this overlay.
						return false;
					}
				}, resourceProxy);
		mapView.getOverlays().add(stationsOverlay);
	}

	/** Creates the linear layout for the listview. **/
	private LinearLayout createLinearLayout() {
		LinearLayout b = new LinearLayout(getActivity());
		b.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// BounceListView is used only on Gingerbread and later; older systems get a plain
		// ListView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			listView = new BounceListView(getActivity());
		else
			listView = new ListView(getActivity());

		listView.setLayoutParams(lp);
		// A zero divider height removes the row separators.
		listView.setDividerHeight(0);

		// The adapter is created here but attached to the list only in onActivityCreated.
		adapter = new EstacioAdapter(getActivity());
		b.addView(listView);
		return b;
	}

	/**
	 * Called by StationsFile while this fragment is a registered listener, between onStart and
	 * onStop.
	 */
	@Override
	public void onStationsFileUpdated() {
		refrescaLlista();
	}

	/**
	 * Updates the list.
	 */
	public void refrescaLlista() {
		// The adapter is rebuilt from scratch each time, and stations with an empty name are
		// skipped in both modes.
		ArrayList<String> codis = StationsFile.getInstance().getCodes();
		adapter.clear();
		// A filter of the form est, letters, a dot, then text switches to hidden stations; any
		// other filter matches visible station names.
		if (filterString.matches("est[a-z]+\\..*")) {
			String type = filterString.substring(3, filterString.indexOf("."));
			// Example: "estabc. foo" gives type "abc" and leaves filterString as "foo"; since the
			// field itself is overwritten, the next refresh runs in the normal mode with "foo".
			filterString = filterString.replace("est" + type + ".", "").trim();
			Log.d("StationsList", "Match," + type + "," + filterString);
			for (String codi : codis) {
				if (StationsFile.getInstance().getNameFromCode(codi).equals(""))
					continue;
				if (!StationsFile.getInstance().isHidden(codi))
					continue;
				// Only codes made of the type followed by a slash pass, for example "abc/12" for
				// type "abc".
				if (!codi.matches(type + "/.*"))
					continue;
				if (StationsFile.getInstance().getNameFromCode(codi)
						.toLowerCase(Locale.getDefault()).contains(filterString))
					adapter.afegirEstacio(new EstacioAdapter.Estacio(codi,
							StationsFile.getInstance().getNameFromCode(codi)));
			}
		} else {
			for (String codi : codis) {
				if (StationsFile.getInstance().getNameFromCode(codi).equals(""))
					continue;
				if (StationsFile.getInstance().isHidden(codi))
					continue;
				// filterString is already lower case from onQueryTextChange; an empty filter
				// matches every name, so all visible named stations are listed.
				if (StationsFile.getInstance().getNameFromCode(codi)
						.toLowerCase(Locale.getDefault()).contains(filterString))
					adapter.afegirEstacio(new EstacioAdapter.Estacio(codi,
							StationsFile.getInstance().getNameFromCode(codi)));
			}
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		// The list is made visible in every case.
		UILayout.setVisibility(View.VISIBLE);
		if (isMapOpen()) {
			mapview.setVisibility(View.GONE);
			// True tells the caller the back press was used to close the map; false lets the
			// caller handle back normally.
			return true;
		}
		return false;
	}

	public boolean isMapOpen() {
		// False until the first onMapaClick, because mapview stays null until then.
		return mapview != null && mapview.getVisibility() != View.GONE;
	}

	public void onMapaClick() {
		UILayout.setVisibility(View.GONE);
		if (mapview == null) {
			mapview = createMapView();
			// The map takes the list's full-size params and is added after it, so it covers the
			// list area.
			mapview.setLayoutParams(UILayout.getLayoutParams());
			baseLayout.addView(mapview);
		} else
			mapview.setVisibility(View.VISIBLE);
	}

	public void onQueryTextChange(String newText) {
		// Lower-cased with the default locale, the same one refrescaLlista uses for station names.
		filterString = newText.toLowerCase(Locale.getDefault());
		refrescaLlista();
	}
}
