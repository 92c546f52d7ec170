/*
 * Shows the favourite stations as a list, rebuilds it from Favoritos whenever the favourites
 * change, and opens a station dialog when a row is tapped. The Favoritos listener is registered
 * only between onStart and onStop. The StationsFile listener lives from onCreateView until
 * onDestroyView and refreshes the names of rows already shown. Codes for which StationsFile
 * returns an empty name are left out of the list. The first visible position is saved under
 * "firstVisible" and used to restore the scroll position.
 */
package cat.olivarra1.livewind.main.favoritos;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cat.olivarra1.livewind.EstacioAdapter;
import cat.olivarra1.livewind.EstacioDialog;
import cat.olivarra1.livewind.components.BounceListView;
import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.storage.StationsFile;

public class FavoritosFragment extends Fragment implements Favoritos.FavoritosListener {

    private EstacioAdapter adapter;
    private ListView listView;
    
    /**
     * Only renames rows in the adapter for favourites whose name is now known; it neither adds nor
     * removes rows.
     */
    private final StationsFile.StationsFileListener sfListener = new StationsFile.StationsFileListener() {

        @Override
        public void onStationsFileUpdated() {
            String[] favoritos = Favoritos.getInstance().getFavoritoArray();

            for (int i = 0; i < favoritos.length; i++) {
                if (!StationsFile.getInstance().getNameFromCode(favoritos[i]).equals("")) {
                    adapter.setStationName(favoritos[i], StationsFile.getInstance().getNameFromCode(favoritos[i]));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        adapter = new EstacioAdapter(inflater.getContext());
        StationsFile.getInstance().addListener(sfListener);
        
        // Uses the bouncing list on Gingerbread (API 9) and later, and a plain ListView on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	listView = new BounceListView(getActivity());
        } else {
        	listView = new ListView(getActivity());
        }
        listView.setDividerHeight(0);

        return listView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onActivityCreated once the adapter has been filled.
    	outState.putInt("firstVisible", listView.getFirstVisiblePosition());
    }
    
    /**
     * Does nothing unless the key is present and the list view has already been created.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState.containsKey("firstVisible")) {
    		if(listView != null) {
        		listView.setSelectionFromTop(savedInstanceState.getInt("firstVisible", 0), 0);
        	}
    	}
    	
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter position maps directly to a station, and that station's code opens the
        // dialog through the Main activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // v is the view that was clicked
                EstacioAdapter.Estacio est = (EstacioAdapter.Estacio) adapter.getItem(position);
                ((Main) getActivity()).showDialog(EstacioDialog.newInstance(est.codi));
            }
        });

        listView.setAdapter(adapter);

        // Fills the adapter before restoring the scroll position, so the saved position points at
        // existing rows. The fill happens here because the Favoritos listener is added only later,
        // in onStart.
        onFavoritosChange();
        if (savedInstanceState != null) {
        	listView.setSelectionFromTop(savedInstanceState.getInt("firstVisible", 0), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Changes made while the fragment is stopped are not delivered here.
        Favoritos.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Favoritos.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Added again with the next view, so the singleton holds no finished page.
        StationsFile.getInstance().removeListener(sfListener);
        // Calls the adapter's own stop step once the view that uses it is gone.
        adapter.onStop();
    }

    /**
     * Clears and rebuilds every row. For example, with favourites [A, B] where B has an empty
     * name, only A is shown.
     */
    @Override
    public void onFavoritosChange() {
        String[] favoritos = Favoritos.getInstance().getFavoritoArray();

        adapter.clear();

        for (int i = 0; i < favoritos.length; i++) {
            if (!StationsFile.getInstance().getNameFromCode(favoritos[i]).equals("")) {
                adapter.afegirEstacio(new EstacioAdapter.Estacio(favoritos[i],
                        StationsFile.getInstance().getNameFromCode(favoritos[i])));
            }
        }
    }
}
