/*
 * Exercises the match guide opened from the main screen's third tab. A @Before method follows the
 * started SchedulesActivity, waits for its list to reach 3 groups and readies its VideoView. Group
 * 0 holds upcoming matches and the later groups hold leagues with their matches; tests reach these
 * through match and tapMatch. tapMatch calls onChildClick directly with the match id instead of
 * clicking a row view, and tests that stop MediaService restart it in finally blocks.
 */
package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.almera.business.schedules.ScheduleAdapter;
import com.almera.business.schedules.ScheduleData;
import com.almera.business.users.DialogLoginSelection;
import com.almera.common.ExpandableListGroup;
import com.almera.lib.video.VideoView;
import com.almera.model.ScheduleDB;

import java.util.ArrayList;

import mediaservice.MediaService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SchedulesTest extends LaunchedApp {
	private SchedulesActivity guide;
	private ExpandableListView list;

	@Before
	public void openGuide() throws Exception {
		main.findViewById(R.id.tab3).performClick();
		guide = AppHost.follow(main);
		list = guide.findViewById(R.id.gridSchedule);
		// The adapter is set only after the guide data arrives, so the null check has to come
		// before the group count check.
		AppHost.waitFor(() -> list.getExpandableListAdapter() != null
				&& list.getExpandableListAdapter().getGroupCount() == 3, 10000);
		AppHost.surface((VideoView) guide.findViewById(R.id.videoPlayer));
	}

	@SuppressWarnings("unchecked")
	private ScheduleData match(int group, int child) {
		// Each group object is an ExpandableListGroup of ScheduleData indexed by child position;
		// the cast is unchecked because the adapter returns Object.
		return ((ExpandableListGroup<ScheduleData>) list.getExpandableListAdapter().getGroup(group)).get(child);
	}

	private void tapMatch(int group, int child) {
		AppHost.layout(guide);
		// The child view is passed as null, so the handler can rely only on the list, the
		// positions and the id.
		guide.onChildClick(list, null, group, child, match(group, child).getId());
	}

	@Test
	public void guideShowsComingMatchesAndLeaguesWithCountdowns() {
		ScheduleAdapter adapter = (ScheduleAdapter) list.getExpandableListAdapter();
		assertEquals(guide.getString(R.string.schedule_commimg_title), ((ExpandableListGroup<?>) adapter.getGroup(0)).getTitle());
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("ไทยลีก", ((ExpandableListGroup<?>) adapter.getGroup(1)).getTitle());
		assertEquals("ลิเวอร์พูล - อาร์เซนอล", match(2, 0).getTitle());

		// Group 1 child 0 is a match already under way and group 0 child 0 is one yet to start;
		// only the upcoming one shows a countdown, and its first field reads 01.
		View running = adapter.getChildView(1, 0, false, null, list);
		View coming = adapter.getChildView(0, 0, false, null, list);
		assertEquals(View.GONE, running.findViewById(R.id.chronometer).getVisibility());
		assertEquals(View.VISIBLE, coming.findViewById(R.id.chronometer).getVisibility());
		assertTrue(((TextView) coming.findViewById(R.id.chronometer)).getText().toString().startsWith("เริ่มในอีก 01:"));
	}

	@Test
	public void freeMatchPlaysItsChannel() {
		// Group 1 child 0 is free, so it plays without a login and the player shows its title.
		tapMatch(1, 0);
		AppHost.waitForPlaying(guide, "ท่าเรือ - บุรีรัมย์");
	}

	@Test
	public void paidMatchForAGuestOpensTheLoginChoice() {
		// Group 1 child 1 is paid; for a guest the tap only opens the login choice, and the player
		// stays stopped.
		tapMatch(1, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);
		assertFalse(((VideoView) guide.findViewById(R.id.videoPlayer)).isPlaying());
	}

	@Test
	public void retryAfterAFailedLoadAsksForTheChosenMatch() throws Exception {
		MediaService.stop();
		try {
			// With the service down the load fails and the retry button appears; after the restart
			// the retry must play the same match.
			tapMatch(1, 0);
			View retry = guide.findViewById(R.id.btnMediaPlayerRefresh);
			AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE, 20000);
		} finally {
			AppHost.startStandIn();
		}
		guide.findViewById(R.id.btnMediaPlayerRefresh).performClick();
		AppHost.waitForPlaying(guide, "ท่าเรือ - บุรีรัมย์");
	}

	@Test
	public void aGuideRequestThatNeverAnswersSaysSoAfterItsTimeout() throws Exception {
		// Removes the cached guide, so the refresh must ask the service instead of reading stored
		// data.
		new ScheduleDB(AppHost.global()).getWritableDatabase().execSQL("DELETE FROM JSON_DATA WHERE KEY_NAME='SCHEDULE_DATA'");
		MediaService.stop();
		try {
			guide.findViewById(R.id.btnRefresh).performClick();
			// 16000 of idle time outlasts the request's timeout while no answer comes.
			AppHost.idle(16000);
		} finally {
			AppHost.startStandIn();
		}
		TextView msg = guide.findViewById(R.id.txtMessage);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals(guide.getString(R.string.http_user_cancel_toast), msg.getText().toString());
	}

	@Test
	public void anEmptyGuideClosesTheWaitDialog() throws Exception {
		// Calls the request callbacks directly: the begin call shows the wait dialog, and an empty
		// JSON object with an empty list must close it and show the message layout.
		guide.onScheduleDataBeginRequest();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		guide.onScheduleDataResponse(new JSONObject(), new ArrayList<>());
		assertFalse(wait.isShowing());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.layoutMessage).getVisibility());
	}
}
