/*
 * Runs MainActivity signed in through the files the login screen would write, and checks what it
 * shows and which files it keeps, using the stub server's media files in stubs/media as the
 * expected downloads. A downloaded file counts as complete when its length equals that media
 * file's length. The shared controller lets tests pause, stop, destroy or resume the activity, and
 * the helpers advance the main looper's clock so that timed image, ticker and refresh changes can
 * be measured in seconds. Players never prepare or end a video on their own under Robolectric, so
 * tests call the VideoView's completion and error listeners themselves.
 */
package com.example.eltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.cybenia.eltanor.R;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MainActivityTest extends AppTest {
	/**
	 * Kept from the last open() so tests can drive the lifecycle of the activity they are
	 * checking.
	 */
	ActivityController<MainActivity> controller;

	static long media(String name) {
		// Relative to the working directory; the length of the file the stub serves is what a
		// finished download must match.
		return new File("stubs/media", name).length();
	}

	/** A signed-in MainActivity, once it plays its first video and has every file downloaded. */
	MainActivity play() throws Exception {
		MainActivity main = open();
		// Waits for the pod video 501.mp4 to be complete as well as for a video to be set on the
		// main view, so later checks find the files in place.
		idleUntil(() -> file("501.mp4").length() == media("gray.mp4") && shadowOf(main.videoView).getVideoPath() != null);
		return main;
	}

	MainActivity open() throws Exception {
		// Both files are written before the activity is built so it finds a signed-in user and
		// skips the login screen.
		write("username.txt", "demo");
		write("tokenID.txt", "token");
		// setup() runs create, start and resume, which begins fetching the lists and downloading.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	static void offline(Context context) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String playing(VideoView v) {
		// Gives the file name and the view's layout size, such as "101.mp4 240x135", in the form
		// the assertions compare.
		return new File(shadowOf(v).getVideoPath()).getName() + " " + v.getLayoutParams().width + "x" + v.getLayoutParams().height;
	}

	/** Runs the clock a second at a time until the text shows; the seconds it took. */
	static int secondsUntil(Supplier<String> shown, String text) {
		// The text is checked before the clock moves, so 0 means it was already shown; after 60
		// one-second steps without it the test fails.
		for (int s = 0; s < 60; s++) {
			if (shown.get().contains(text)) {
				return s;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		throw new AssertionError(text + " never shown");
	}

	@Test
	public void playlistIsFetchedSavedAndParsedIntoPanels() throws Exception {
		MainActivity main = play();
		assertTrue(read("json.txt").contains("\"playlist\""));
		assertEquals(2, main.PanelAPacks.size());
		// The second item of the first pack is 102.mp4, stored under the app's files directory,
		// with the byte count of the served file and a length of 150.
		assertEquals(file("102.mp4").getPath(), main.PanelAPacks.get(0).getPack().get(1).get_Path());
		assertEquals(media("green.mp4"), (long) main.PanelAPacks.get(0).getPack().get(1).get_ByteCount());
		assertEquals(150, main.PanelAPacks.get(0).getPack().get(1).get_Length());
		assertEquals(file("202.png").getPath(), main.PanelBList.get(1).get_Path());
		assertEquals(2, main.PanelCList.get(1).get_AssetType());
		assertEquals(file("402.png").getPath(), main.PanelDList.get(1).get_Path());
	}

	@Test
	public void aPlaylistThatIsNotJsonIsFetchedOnceMoreOnly() throws Exception {
		// The fake answers every call with this text, so no list can be parsed.
		System.setProperty("player.url", fake("not json"));
		open();
		// The counter counts every request to the fake, whatever it was for; three is the total
		// expected.
		idleUntil(() -> calls == 3);
		// About half a second of real time with the looper run each step, so that any further
		// retry would have shown up in the count before it is checked.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(3, calls);
	}

	@Test
	public void podsAreFetchedSavedAndParsed() throws Exception {
		MainActivity main = play();
		assertTrue(read("podsJson.txt").contains("\"PODS\""));
		assertEquals(1, main.PodsList.size());
		assertEquals(file("501.mp4").getPath(), main.PodsList.get(0).getPod().get(0).get_Path());
		assertEquals(media("gray.mp4"), (long) main.PodsList.get(0).getPod().get(0).get_ByteCount());
	}

	@Test
	public void offlinePlaylistAndPodsComeFromTheSavedFiles() throws Exception {
		play();
		// The first activity is finished before the network is turned off, so the second one must
		// read the lists from json.txt and podsJson.txt saved by the first.
		controller.pause().stop().destroy();
		offline(controller.get());
		MainActivity main = open();
		idleUntil(() -> main.PanelAPacks.size() == 2 && main.PodsList.size() == 1);
		// Panel D is checked too, as it is not part of the wait.
		assertEquals(2, main.PanelDList.size());
	}

	@Test
	public void downloadsTheFirstFiveMinutesFirstThenTheRestAndDeletesStrayFiles() throws Exception {
		// stray.mp4 is not on any list, while notes.txt is a text file, to see which unlisted
		// files are removed.
		write("stray.mp4", "old");
		write("notes.txt", "kept");
		open();
		// The wait ends once two dialogs have been shown and the latest is the progress dialog
		// that stays open while downloads run.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getShownDialogs().size() == 2);
		// Waits up to five seconds of real time for 102.mp4, which belongs to the first part of
		// the downloads.
		for (int i = 0; i < 500 && file("102.mp4").length() != media("green.mp4"); i++) {
			Thread.sleep(10);
		}
		// More real time for the rest of the first part to end before its files are checked.
		Thread.sleep(300);
		assertEquals(media("red.png"), file("201.png").length());
		assertEquals(media("magenta.png"), file("402.png").length());
		// 103.mp4 is not downloaded yet, so it belongs to the later part of the downloads, while
		// the progress dialog is still open.
		assertFalse(file("103.mp4").exists());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idleUntil(() -> file("104.mp4").length() == media("purple.mp4") && file("501.mp4").length() == media("gray.mp4"));
		// The progress dialog closes only once the last files, 104.mp4 and the pod 501.mp4, are
		// complete.
		assertFalse(progress.isShowing());
		assertFalse(file("stray.mp4").exists());
		assertTrue(file("notes.txt").exists());
	}

	@Test
	public void videosPlaySizedToTheirShapeWithPodsFullScreenAfterEachPack() throws Exception {
		// The metadata is added before the activity starts so the app reads these sizes when it
		// sizes each video; files without it fill the whole area.
		ShadowMediaMetadataRetriever.addMetadata(file("101.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(file("101.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
		ShadowMediaMetadataRetriever.addMetadata(file("102.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180");
		ShadowMediaMetadataRetriever.addMetadata(file("102.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");
		MainActivity main = play();
		// the screen is 320x470: the video area is 240x352
		assertEquals("101.mp4 240x135", playing(main.videoView));
		shadowOf(main.videoView).getOnCompletionListener().onCompletion(null);
		// For 180x320 the ratio is the larger of 320/352 = 0.909 and 180/240 = 0.75, and 180/0.909
		// by 320/0.909 rounds to 198x352.
		assertEquals("102.mp4 198x352", playing(main.videoView));
		// An error ends the video as a completion would, which here ends the first pack and starts
		// the pod.
		shadowOf(main.videoView).getOnErrorListener().onError(null, 0, 0);
		assertEquals(View.VISIBLE, main.videoViewFullScreen.getVisibility());
		assertEquals(View.INVISIBLE, main.videoView.getVisibility());
		// The pod has no size metadata, so it fills the whole screen.
		assertEquals("501.mp4 320x470", playing(main.videoViewFullScreen));
		shadowOf(main.videoViewFullScreen).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, main.videoView.getVisibility());
		// 103.mp4 has no metadata either, so it takes the whole 240x352 area.
		assertEquals("103.mp4 240x352", playing(main.videoView));
	}

	@Test
	public void aVideoOfTheWrongSizeIsDeletedAndFetchedAgain() throws Exception {
		MainActivity main = play();
		// The shortened file no longer matches its byte count, so the next step passes over
		// 102.mp4.
		write("102.mp4", "cut short");
		shadowOf(main.videoView).getOnCompletionListener().onCompletion(null);
		// Playback goes from 101.mp4 straight to the pod, and 102.mp4 is downloaded again at full
		// length.
		assertEquals("501.mp4", new File(shadowOf(main.videoViewFullScreen).getVideoPath()).getName());
		idleUntil(() -> file("102.mp4").length() == media("green.mp4"));
	}

	@Test
	public void whenNoVideoIsCompleteItWaitsForTheDownloadsInsteadOfGoingRoundForever() throws Exception {
		MainActivity main = play();
		for (String v : new String[] {"101.mp4", "102.mp4", "103.mp4", "104.mp4", "501.mp4"}) {
			// Every video is made short, so none can be played until a download completes.
			write(v, "cut short");
		}
		shadowOf(main.videoView).getOnCompletionListener().onCompletion(null);
		idleUntil(() -> file("501.mp4").length() == media("gray.mp4"));
		// Ten more seconds of the clock must not change what plays: the full-screen view still
		// holds 501.mp4 once it is downloaded again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("501.mp4", new File(shadowOf(main.videoViewFullScreen).getVideoPath()).getName());
	}

	@Test
	public void topAndBottomImagesRotateEachForItsDuration() throws Exception {
		MainActivity main = play();
		Supplier<String> top = () -> Start.images(main.findViewById(R.id.imageSwitcher));
		Supplier<String> bottom = () -> Start.images(main.findViewById(R.id.imageSwitcherBottom));
		// The first call only waits for a change to line up with; the timed calls after it measure
		// how long each image stays, 7 seconds for 202.png and 5 for 201.png.
		secondsUntil(top, "202.png");
		assertEquals(7, secondsUntil(top, "201.png"));
		assertEquals(5, secondsUntil(top, "202.png"));
		// Two lining-up calls are needed at the bottom, as 401.png may already be shown when the
		// test starts, which would make the first call return at once.
		secondsUntil(bottom, "401.png");
		secondsUntil(bottom, "402.png");
		// 402.png stays 4 seconds and 401.png 6 seconds.
		assertEquals(4, secondsUntil(bottom, "401.png"));
		assertEquals(6, secondsUntil(bottom, "402.png"));
	}

	@Test
	public void tickerShowsFeedItemsThenTheMessageForTenSeconds() throws Exception {
		MainActivity main = play();
		// The ticker is a WebView filled through loadDataWithBaseURL, so the last loaded HTML is
		// what it shows.
		Supplier<String> ticker = () -> shadowOf(main.RssTextView).getLastLoadDataWithBaseURL().data;
		// The angle brackets make each check match a whole item's text.
		secondsUntil(ticker, ">The new wing opens on Monday<");
		assertEquals(8, secondsUntil(ticker, ">Fire drill at noon on Friday<"));
		assertEquals(8, secondsUntil(ticker, ">Welcome to the lobby. Coffee is served at ten.<"));
		// Each feed item lasts 8 seconds, the message 10, and then the feed items come round
		// again.
		assertEquals(10, secondsUntil(ticker, "new wing"));
	}

	@Test
	public void tickerShowsAnAshxTitleAsAnImage() throws Exception {
		MainActivity main = play();
		main.RssFeedList.clear();
		// The cleared list holds just this one item, whose title ends in .ashx, with a duration of
		// 4.
		main.getRssXml(null, "http://feeds/banner.ashx", 4);
		// Such a title is shown as an img tag pointing at it, not as text.
		secondsUntil(() -> shadowOf(main.RssTextView).getLastLoadDataWithBaseURL().data, "<img src='http://feeds/banner.ashx'");
	}

	@Test
	public void everyTenMinutesTheListsAreFetchedAgainAndMissingFilesDownloaded() throws Exception {
		play();
		// Deleting the saved list and one image shows that a refresh fetches and saves both again.
		file("json.txt").delete();
		file("202.png").delete();
		// Ten minutes of the looper clock reach the next refresh; the downloads then take real
		// time, hence the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		idleUntil(() -> file("202.png").length() == media("yellow.png") && file("json.txt").exists());
	}

	@Test
	public void backOpensTheMenuAndRestartGoesToLogin() throws Exception {
		MainActivity main = play();
		// Back returns true, meaning the activity handles it by opening its options menu.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_restartApp));
		shadowOf(main).clickMenuItem(R.id.action_restartApp);
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closeGoesHome() throws Exception {
		MainActivity main = play();
		shadowOf(main).clickMenuItem(R.id.action_Close);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void logoutDeletesEveryFileAndExits() throws Exception {
		MainActivity main = play();
		// System.exit would end the test run, so a security manager turns it into an exception
		// that carries the status, and the old manager is put back in finally.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Every other permission is allowed, so only the exit is stopped.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			shadowOf(main).clickMenuItem(R.id.action_logout);
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// An empty name gives the files directory itself, which must have no entries left.
		assertEquals(0, file("").list().length);
		assertTrue(main.isFinishing());
	}

	@Test
	public void resumeAfterPausePlaysTheNextVideo() throws Exception {
		MainActivity main = play();
		// Resuming after a pause goes on with the next video of the pack, 102.mp4, not the same
		// 101.mp4 again.
		controller.pause().resume();
		assertEquals("102.mp4", new File(shadowOf(main.videoView).getVideoPath()).getName());
	}
}
