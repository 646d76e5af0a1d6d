package com.almera.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigDBTest {
	@Test
	public void storedCredentialsAreEncryptedAndReadBackPlain() {
		AppConfigDB cfg = new AppConfigDB(RuntimeEnvironment.getApplication());
		cfg.setAuthenCredentials("fan@example.com", "secret1");

		SQLiteDatabase db = cfg.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT VAL_1, VAL_2 FROM APP_CONFIG WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS'", null);
		c.moveToFirst();
		String storedName = c.getString(0);
		String storedPwd = c.getString(1);
		c.close();
		assertFalse(storedName.contains("fan"));
		assertNotEquals("secret1", storedPwd);

		String[] read = cfg.getAuthenCredentials();
		assertArrayEquals(new String[] {"fan@example.com", "secret1"}, new String[] {read[0], read[1]});
	}
}
