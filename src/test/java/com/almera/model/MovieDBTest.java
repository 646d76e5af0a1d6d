package com.almera.model;

import static org.junit.Assert.assertEquals;

import com.almera.business.movies.MovieData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieDBTest {
	@Test
	public void favoritesAreReadBackForTheirUserOnly() {
		MovieDB db = new MovieDB(RuntimeEnvironment.getApplication());
		db.setFavorite(5001, 7, "");
		db.setFavorite(5401, 7, "18");
		db.setFavorite(5002, 8, "");

		ArrayList<MovieData> favorites = db.getFavorite(7);
		assertEquals(2, favorites.size());
		assertEquals(5001, favorites.get(0).getId());
		assertEquals("18", favorites.get(1).getRate());
	}
}
