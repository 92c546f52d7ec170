package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import cat.olivarra1.livewind.main.Main;
import cat.olivarra1.livewind.main.favoritos.FavoritosFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTestBase {

	protected static ListView favourites(Main main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FavoritosFragment)
				return (ListView) f.getView();
		throw new AssertionError("no favourites page");
	}

	@Test
	public void startShowsThreeTabsAndTheDefaultFavourites() {
		Main main = startMain().get();

		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals("Favorits", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Estacions", main.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Mapes", main.getSupportActionBar().getTabAt(2).getText());
		assertEquals(Arrays.asList("L'Escala", "Palamós", "Mataró", "Garraf", "Salou", "Torredembarra"),
				rows(favourites(main)));
	}
}
