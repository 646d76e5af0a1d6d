package com.almera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almera.business.movies.DialogMovieSeekPosition;
import com.almera.business.movies.HttpMovieData;
import com.almera.business.movies.IHttpMovieDataListener;
import com.almera.business.users.DialogLoginSelection;
import com.almera.lib.video.VideoView;
import com.almera.model.MovieDB;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import mediaservice.MediaService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

public class MoviesTest extends LaunchedApp {
	/**
	 * Marks the shared user info as logged in with user id 7, with no network login; the same 7 is
	 * the last argument of getSeekTime in stoppedMovieResumesWhereItStopped.
	 */
	private static void logIn() {
		AppHost.global().getUserInfo().setIsLogin(true);
		AppHost.global().getUserInfo().setUserId(7);
	}

	/**
	 * position picks the tile in grdMenuMovie, and expected is the movie count the first page must
	 * reach: category 0 gives 6, and category 2 gives the single series tile.
	 */
	private MovieActivity openCategory(int position, int expected) throws Exception {
		main.findViewById(R.id.tab2).performClick();
		AppHost.tap((GridView) main.findViewById(R.id.grdMenuMovie), position);
		return waitForGrid(AppHost.follow(main), expected);
	}

	/**
	 * Generic over the activity type, so MovieActivity and MovieSeriesActivity both come back
	 * typed; the count check runs inside waitFor because the grid is filled after a fetch, not
	 * while the screen is created.
	 */
	private static <T extends android.app.Activity> T waitForGrid(T screen, int expected) {
		GridView grid = screen.findViewById(R.id.grdMovieContainer);
		AppHost.waitFor(() -> grid.getAdapter().getCount() == expected, 10000);
		AppHost.surface((VideoView) screen.findViewById(R.id.videoPlayer));
		return screen;
	}

	@Test
	public void categoryPagesThroughItsMovies() throws Exception {
		// Category 0 holds seven movies over two pages, 6 on page one and 1 on page two, so the
		// spinner lists 2 pages.
		MovieActivity screen = openCategory(0, 6);
		assertEquals("หนังไทย", ((TextView) screen.findViewById(R.id.txt_groupTitle)).getText().toString());
		Spinner pages = screen.findViewById(R.id.spinnerPageNo);
		assertEquals(2, pages.getAdapter().getCount());
		Object firstPage = pages.getAdapter().getItem(0);
		// The next page replaces the grid contents, so waiting for a count of 1 proves the second
		// page arrived before the spinner position is checked.
		screen.findViewById(R.id.btnPaggingNext).performClick();
		waitForGrid(screen, 1);
		assertEquals(1, pages.getSelectedItemPosition());
		// Within one category the page list is built once.
		assertSame(firstPage, pages.getAdapter().getItem(0));
	}

	@Test
	public void theCategoryMenuFollowsTheAdultSetting() throws Exception {
		MovieActivity screen = openCategory(0, 6);
		// Counts the overflow menu entries as a guest, before the adult setting is on.
		screen.findViewById(R.id.navOverflow).performClick();
		int shown = ShadowPopupMenu.getLatestPopupMenu().getMenu().size();
		logIn();
		AppHost.global().getUserInfo().setShow18Menu(true);
		// The open screen learns of the changed setting through this broadcast; idle(100) lets the
		// receiver run before the menu is opened again, which must then hold exactly one more
		// entry.
		AppHost.global().sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("APP_CONFIG_CHANGED", "CONFIG_OVERRIDE:SHOW_18_MOVIES"));
		AppHost.idle(100);
		screen.findViewById(R.id.navOverflow).performClick();
		assertEquals(shown + 1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
	}

	@Test
	public void retryAfterAFailedLoadAsksForTheSameMovie() throws Exception {
		// Logging in first sends the tap straight to loading rather than to the login choice that
		// a guest gets.
		logIn();
		MovieActivity screen = openCategory(0, 6);
		// With the service stopped the load fails and the retry button appears; the finally block
		// restarts the service so the retry click below can succeed.
		MediaService.stop();
		try {
			AppHost.tap((GridView) screen.findViewById(R.id.grdMovieContainer), 0);
			View retry = screen.findViewById(R.id.btnMediaPlayerRefresh);
			AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE, 10000);
		} finally {
			AppHost.startStandIn();
		}
		// Playback after the retry shows the failed request was repeated rather than the player
		// being left idle.
		screen.findViewById(R.id.btnMediaPlayerRefresh).performClick();
		AppHost.waitForPlaying(screen);
	}

	@Test
	public void freeMoviePlaysForAMemberAndAGuestIsSentToLogin() throws Exception {
		MovieActivity screen = openCategory(0, 6);
		GridView grid = screen.findViewById(R.id.grdMovieContainer);
		// As a guest, even the free movie opens the login choice dialog and nothing plays.
		AppHost.tap(grid, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogLoginSelection);

		logIn();
		AppHost.tap(grid, 0);
		AppHost.waitForPlaying(screen);
		// The prepare screen title shows the tapped movie's name, which ties the playback to grid
		// item 0.
		assertEquals("บ้านริมน้ำ", ((TextView) screen.findViewById(R.id.txtPrepareScreenTitle)).getText().toString());
	}

	@Test
	public void searchListsMatchesAndAnEmptyKeywordIsRefused() throws Exception {
		main.findViewById(R.id.btnMovieSearch).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		// Searching with the keyword box left empty must raise the alert with
		// movie_search_keyword_required; trim drops padding around the dialog message.
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals(main.getString(R.string.movie_search_keyword_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());

		((EditText) search.findViewById(R.id.txtKeyword)).setText("ฝน");
		search.findViewById(R.id.btnSearch).performClick();
		// Results open in a new MovieActivity, followed from main, that holds the one matching
		// movie.
		MovieActivity results = waitForGrid(AppHost.follow(main), 1);
		assertEquals(main.getString(R.string.movie_search_result_title),
				((TextView) results.findViewById(R.id.txt_groupTitle)).getText().toString());
	}

	@Test
	public void stoppedMovieResumesWhereItStopped() throws Exception {
		logIn();
		MovieActivity screen = openCategory(0, 6);
		GridView grid = screen.findViewById(R.id.grdMovieContainer);
		AppHost.tap(grid, 0);
		AppHost.waitForPlaying(screen);
		// Lets playback run for 8000 of idle time, so the stored seek point passes 6000 with
		// margin.
		AppHost.idle(8000);
		// Back stops playback and stores the seek time for this movie and user 7; MovieDB is
		// polled because the test does not wait on that write directly.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MovieDB movies = new MovieDB(AppHost.global());
		AppHost.waitFor(() -> movies.getSeekTime(5001, 0, 7) > 6000, 5000);

		// A second tap on the same movie now offers a choice of start point through
		// DialogMovieSeekPosition.
		AppHost.tap(grid, 0);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof DialogMovieSeekPosition);
		// layoutSelection2 is the resume choice; playback must then start at or after the 6000
		// recorded before.
		offer.findViewById(R.id.layoutSelection2).performClick();
		AppHost.waitForPlaying(screen);
		assertTrue(((VideoView) screen.findViewById(R.id.videoPlayer)).getCurrentPosition() >= 6000);
	}

	/**
	 * Category 2 holds one series tile; tapping it must start MovieSeriesActivity, whose grid
	 * lists the 3 episodes.
	 */
	private MovieSeriesActivity openSeries() throws Exception {
		logIn();
		MovieActivity screen = openCategory(2, 1);
		AppHost.tap((GridView) screen.findViewById(R.id.grdMovieContainer), 0);
		// peekNextStartedActivity reads the intent without removing it, so AppHost.follow can
		// still pick up the same activity afterwards.
		Intent intent = shadowOf(screen).peekNextStartedActivity();
		assertEquals(MovieSeriesActivity.class.getName(), intent.getComponent().getClassName());
		return waitForGrid(AppHost.follow(screen), 3);
	}

	@Test
	public void seriesOpensItsEpisodesAndOneOfThemPlays() throws Exception {
		MovieSeriesActivity series = openSeries();
		// Position 1 is the second of the three episodes.
		AppHost.tap((GridView) series.findViewById(R.id.grdMovieContainer), 1);
		AppHost.waitForPlaying(series);
	}

	@Test
	public void finishedEpisodeGoesOnToTheNextAndTheLastEnds() throws Exception {
		MovieSeriesActivity series = openSeries();
		AppHost.tap((GridView) series.findViewById(R.id.grdMovieContainer), 1);
		// The expected text is the series title over "2 / 3", the episode number and the episode
		// total.
		AppHost.waitForPlaying(series, "ซีรีส์ครอบครัว\n2 / 3");
		AtomicInteger players = new AtomicInteger();
		// Counts media players created from here on, so each episode change can be counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		// 61000 of idle time runs episode 2 to its end, after which episode 3 must start with
		// exactly one new player.
		AppHost.idle(61000);
		AppHost.waitForPlaying(series, "ซีรีส์ครอบครัว\n3 / 3");
		assertEquals(1, players.get());

		// The same idle time ends episode 3; nothing follows the last episode, so no new player is
		// made and the video stops.
		AppHost.idle(61000);
		// This waits 1500 of real clock time, which gives background work a chance to start
		// another episode before the checks run.
		long until = System.currentTimeMillis() + 1500;
		AppHost.waitFor(() -> System.currentTimeMillis() > until, 5000);
		assertFalse(((VideoView) series.findViewById(R.id.videoPlayer)).isPlaying());
		assertEquals(1, players.get());
	}

	@Test
	public void failedSearchIsRetriedWithItsKeyword() throws Exception {
		// Holds the JSON passed to the success callback; the fail callback does nothing, so only a
		// later success can fill it.
		AtomicReference<JSONObject> answer = new AtomicReference<>();
		HttpMovieData http = new HttpMovieData(AppHost.global(), 3);
		http.setListener(new IHttpMovieDataListener() {
			@Override
			public void onHttpMovieDataFetchSuccess(long catId, int pageNo, JSONObject json) {
				answer.set(json);
			}

			@Override
			public void onHttpMovieDataFetchFail(long catId, int pageNo) {
			}
		});
		MediaService.stop();
		try {
			// Starts a keyword search while the service is down, so the first request fails.
			http.fetchData("ทะเล", "", 0, 1);
			// The failure waits on the main looper while the service comes back.
			Thread.sleep(1500);
		} finally {
			// After the restart, the retried request must succeed with the same keyword, as the
			// cmd and the first movie title of the answer show.
			AppHost.startStandIn();
		}
		AppHost.waitFor(() -> answer.get() != null, 10000);
		assertEquals("get_movies_search", answer.get().getString("cmd"));
		assertEquals("ทะเลใจ", answer.get().getJSONArray("MOVIES").getJSONObject(0).getString("TITLE_NAME_TH"));
	}

	@Test
	public void searchFromALaterPageStartsAtItsFirstPage() throws Exception {
		MovieActivity screen = openCategory(0, 6);
		// Moves to page 2 first, so the search begins from a later page.
		screen.findViewById(R.id.btnPaggingNext).performClick();
		waitForGrid(screen, 1);
		// Page 2 of the category also holds one movie, so the count alone cannot tell the two
		// apart; the title and group title checks show the grid now holds the search result.
		screen.onSearchButtonClick("ฝน", "", 0);
		waitForGrid(screen, 1);
		assertEquals("ฝนแรก", ((com.almera.business.movies.MovieData) ((GridView) screen
				.findViewById(R.id.grdMovieContainer)).getAdapter().getItem(0)).getTitle());
		assertFalse(((TextView) screen.findViewById(R.id.txt_groupTitle)).getText().toString().equals("หนังไทย"));
	}
}
