package com.almera.app;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts from the launcher activity's main screen, served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
	protected MainActivity main;

	@BeforeClass
	public static void standIn() throws Exception {
		AppHost.startStandIn();
	}

	@Before
	public void launch() throws Exception {
		main = AppHost.launch();
	}
}
