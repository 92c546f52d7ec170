/*
 * Unit tests for three parts of the storage code. StationsFile is checked on its bundled list and
 * on public and hidden lists parsed from text. ParcelableArrayList is checked through a write and
 * read of a Parcel. Dades is checked on listeners that unregister while being notified. Each test
 * takes the shared instance from getInstance.
 */
package cat.olivarra1.livewind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import cat.olivarra1.livewind.components.ParcelableArrayList;
import cat.olivarra1.livewind.storage.Dades;
import cat.olivarra1.livewind.storage.StationsFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StorageTest extends AppTestBase {

	@Test
	public void theBundledListIsLoadedOnAFirstStart() {
		StationsFile stations = StationsFile.getInstance();

		assertEquals(1, stations.getVersion());
		// Seven codes kept in the bundled list's order.
		assertEquals(Arrays.asList("cnle", "cnpa", "cmv", "cng", "cms", "cmt", "cna"), stations.getCodes());
		assertEquals("Palamós", stations.getNameFromCode("cnpa"));
	}

	@Test
	public void aPublicListReplacesTheStationsAndReturnsTheNewCodes() {
		StationsFile stations = StationsFile.getInstance();
		// The header's leading number becomes the version, the line starting with # and the
		// three-field line add no station, and fields after the fifth are optional.
		List<String> added = stations.loadFromString("7 stations of the season\n"
				+ "# a comment\tzz\n"
				+ "Palamós\tcnpa\t15/6/2011\thttp://p.example/\tPort\t-\t41.8\t3.1\n"
				+ "Roses\tros\t2/3/2021\thttp://r.example/\tRoses\n"
				+ "Short\tshort\t1/1/2020\n", false);

		// Only "ros" is returned, because cnpa was already in the list.
		assertEquals(Arrays.asList("ros"), added);
		assertEquals(7, stations.getVersion());
		assertEquals(Arrays.asList("cnpa", "ros"), stations.getCodes());
		assertEquals(41.8, stations.getLatitudeFromCode("cnpa"), 0);
		// A station with no latitude field reads as 0.
		assertEquals(0, stations.getLatitudeFromCode("ros"), 0);
		assertFalse(stations.isHidden("ros"));
		assertEquals(2021, stations.getStartDate("ros").get(java.util.Calendar.YEAR));
		// Calendar months count from 0, so 2 is March, which shows the start date is read as
		// day/month/year.
		assertEquals(2, stations.getStartDate("ros").get(java.util.Calendar.MONTH));
	}

	@Test
	public void aHiddenListIsAddedToThePublicOneAndKeepsItsVersion() {
		StationsFile stations = StationsFile.getInstance();
		List<String> added = stations.loadFromString("9 hidden\nRiera\tgrp/riera\t1/1/2020\thttp://c.example/\tC\n", true);

		assertEquals(Arrays.asList("grp/riera"), added);
		assertEquals(1, stations.getVersion());
		// Eight is the seven bundled codes plus the hidden one.
		assertEquals(8, stations.getCodes().size());
		assertTrue(stations.isHidden("grp/riera"));
		// A code that is not in the list also counts as hidden.
		assertTrue(stations.isHidden("unknown"));
	}

	@Test
	public void aParcelableListOfTheAppsOwnElementsComesBackFromAParcel() {
		ParcelableArrayList<ParcelableArrayList<Parcelable>> list = new ParcelableArrayList<>();
		list.add(new ParcelableArrayList<>());
		Bundle bundle = new Bundle();
		bundle.putParcelable("list", list);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed before the parcel can be read back from its start.
		parcel.setDataPosition(0);

		// The app's class loader lets the nested list be rebuilt.
		List<?> back = parcel.readBundle(ParcelableArrayList.class.getClassLoader()).getParcelable("list");
		assertEquals(1, back.size());
		assertTrue(back.get(0) instanceof ParcelableArrayList);
	}

	@Test
	public void aListenerCanRemoveItselfWhileTheListenersAreCalled() {
		Dades dades = Dades.getInstance();
		List<String> calls = new ArrayList<>();
		dades.addDadesListener(new Dades.DadesListener() {
			public void onDadesChange() {
				calls.add("once");
				dades.removeDadesListener(this);
			}
		});
		dades.addDadesListener(() -> calls.add("always"));

		dades.triggerChange();
		dades.triggerChange();

		// The remaining listener is still called on the first trigger after the other one removes
		// itself.
		assertEquals(Arrays.asList("once", "always", "always"), calls);
	}
}
