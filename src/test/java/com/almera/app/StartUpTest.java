package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.almera.app.nav.MenuItemData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@BeforeClass
	public static void standIn() throws Exception {
		AppHost.startStandIn();
	}

	@Test
	public void splashLoadsTheCatalogueIntoTheMainScreen() throws Exception {
		MainActivity main = AppHost.launch();
		GridView tv = main.findViewById(R.id.grdMenuTV);
		// Two TV categories: the 18+ one stays hidden until the setting is on.
		assertEquals(2, tv.getAdapter().getCount());
		MenuItemData sport = (MenuItemData) tv.getAdapter().getItem(1);
		assertEquals("กีฬา", sport.getMenuTitle());
		GridView movies = main.findViewById(R.id.grdMenuMovie);
		assertEquals(3, movies.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.layoutNetworkError).getVisibility());
	}
}
