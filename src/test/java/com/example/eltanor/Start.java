/*
 * Drives the whole app in one long test and prints a log of it. The loop advances the main looper
 * half a second at a time, then reads each newly downloaded video, plays or ends videos whose time
 * is up, types the login once, prints any screen text that changed and moves to each activity the
 * current one starts. The maps hold what was last printed per label, when each view's video was
 * prepared and the last length read of each video file, and the first two are cleared whenever a
 * new activity is followed.
 */
package com.example.eltanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.cybenia.eltanor.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * The start: Robolectric stands in for the Android device that hosts the app. It starts the stand-in
 * server, launches the manifest's launcher activity, follows each activity an activity starts,
 * types -Dusername and -Dpassword into the login form, plays the videos the app sets (their size and
 * length read from the files, as a device's media framework would) and runs the main looper for
 * -Dminutes of the app's clock, printing what each screen shows as it changes.
 * Run: mvn test -Dtest=Start -Dusername=demo -Dpassword=demo123
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class Start {
	/**
	 * The last text printed for each label, so a label is printed again only when it changes.
	 */
	final Map<String, String> shown = new HashMap<String, String>();
	/**
	 * The looper time at which each view's current video was prepared, which decides when it ends.
	 */
	final Map<VideoView, Long> started = new HashMap<VideoView, Long>();
	/**
	 * The last length seen of each video file, so a file is read again only when its length
	 * changes, as it does while it downloads.
	 */
	final Map<String, Long> decoded = new HashMap<String, Long>();
	ActivityController<? extends Activity> current;
	boolean typed;
	/**
	 * Each printed time counts from here, on the looper's clock and not on real time.
	 */
	long t0 = SystemClock.uptimeMillis();

	@Test
	public void run() throws Exception {
		HttpServer stub = StubServer.start(0, new File("stubs"));
		String url = "http://127.0.0.1:" + stub.getAddress().getPort();
		System.setProperty("portal.url", url);
		System.setProperty("player.url", url);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity the package manager resolves for the launcher intent, the first match, is
		// the one the manifest marks as launcher.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		follow(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		// Eleven minutes by default, in looper time.
		long end = SystemClock.uptimeMillis() + Long.getLong("minutes", 11) * 60000;
		while (SystemClock.uptimeMillis() < end) {
			decodeVideos();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The short real sleep lets the network and download threads move on between steps of
			// the clock.
			Thread.sleep(5);
			Activity activity = current.get();
			show(activity);
			// Taking the intent removes it, so each one is followed once; intents without a
			// component, such as a browser or home intent, are ignored.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				// The old activity is paused and stopped before the new one is built, as when one
				// activity starts another.
				current.pause().stop();
				follow(next);
			}
		}
		stub.stop(0);
	}

	void follow(Intent intent) throws Exception {
		say("starts " + intent.getComponent().getShortClassName());
		// The intent is passed to the build so the new activity receives it with its extras.
		current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		shown.clear();
		started.clear();
	}

	/** What the device's media framework knows of each video file: its size and length. */
	void decodeVideos() throws Exception {
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.endsWith(".mp4"))) {
			// put returns the length stored before, so an unchanged length skips the file.
			if (Long.valueOf(f.length()).equals(decoded.put(f.getPath(), f.length()))) {
				continue;
			}
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
			int mvhd = find(b, "mvhd"), tkhd = find(b, "tkhd");
			if (mvhd < 0 || tkhd < 0) {
				// A file without both boxes is skipped; it is read again once its length changes.
				continue;
			}
			// Width and height are read as 16.16 fixed-point values, and the shift by 16 keeps the
			// whole part.
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (b.getInt(tkhd + 80) >> 16));
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + (b.getInt(tkhd + 84) >> 16));
			// The value at mvhd + 20 times 1000 over the value at mvhd + 16 gives the length in
			// milliseconds, which ShadowMediaPlayer uses as the duration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
					new ShadowMediaPlayer.MediaInfo((int) (b.getInt(mvhd + 20) * 1000L / b.getInt(mvhd + 16)), 0));
		}
	}

	static int find(ByteBuffer b, String box) {
		// ISO-8859-1 turns each byte into one character, so the index found is the byte offset; -1
		// when the box name is absent.
		return new String(b.array(), StandardCharsets.ISO_8859_1).indexOf(box);
	}

	void show(Activity a) {
		// Only the login screen has this container, so its presence tells the two screens apart.
		View form = a.findViewById(R.id.login_container);
		if (form != null) {
			change("login form", form.getVisibility() == View.VISIBLE ? "shown" : "hidden");
			change("message", ((TextView) a.findViewById(R.id.MessageTxt)).getText().toString());
			// The form is filled once for the whole run, and only when a username property is
			// given; without a password property an empty one is typed.
			if (form.getVisibility() == View.VISIBLE && !typed && System.getProperty("username") != null) {
				typed = true;
				((EditText) a.findViewById(R.id.userNameTxt)).setText(System.getProperty("username"));
				((EditText) a.findViewById(R.id.passwordTxt)).setText(System.getProperty("password", ""));
				say("types " + System.getProperty("username") + " and a password, clicks Login");
				a.findViewById(R.id.button1).performClick();
			}
			return;
		}
		ViewGroup videos = a.findViewById(R.id.videoViewLayout);
		for (int i = 0; i < videos.getChildCount(); i++) {
			// The first child is the normal video view and any other is taken as the full-screen
			// one.
			play((VideoView) videos.getChildAt(i), i == 0 ? "video" : "full-screen video");
		}
		change("top image", images(a.findViewById(R.id.imageSwitcher)));
		change("bottom image", images(a.findViewById(R.id.imageSwitcherBottom)));
		WebView ticker = a.findViewById(R.id.textView1);
		if (shadowOf(ticker).getLastLoadDataWithBaseURL() != null) {
			// Style blocks and then all tags are turned into spaces, leaving the text of the
			// ticker.
			change("ticker", shadowOf(ticker).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").trim());
		}
	}

	/** Prepares each video the app sets, as a device would, and completes it at its end. */
	void play(VideoView v, String name) {
		String path = shadowOf(v).getVideoPath();
		// Views with no video or hidden behind the other one are not played.
		if (path == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		ViewGroup.LayoutParams size = v.getLayoutParams();
		// A new file or a new size counts as a new start: its time is noted and onPrepared is
		// called, as a device would once the video is ready.
		if (change(name, new File(path).getName() + " at " + size.width + "x" + size.height)) {
			started.put(v, SystemClock.uptimeMillis());
			shadowOf(v).getOnPreparedListener().onPrepared(null);
		}
		ShadowMediaPlayer.MediaInfo info = ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(path));
		// The video ends once the elapsed looper time reaches its duration in milliseconds; a file
		// never read gets no info and never ends here.
		if (info != null && SystemClock.uptimeMillis() - started.get(v) >= info.duration) {
			// Removing the label lets the next video be seen as a change, even if the same file at
			// the same size is set again.
			shown.remove(name);
			shadowOf(v).getOnCompletionListener().onCompletion(null);
		}
	}

	static String images(ViewGroup switcher) {
		String uris = "";
		for (int i = 0; i < switcher.getChildCount(); i++) {
			// mUri is read by reflection; it is null for an image not set from a URI, which adds
			// nothing.
			Object uri = ReflectionHelpers.getField(switcher.getChildAt(i), "mUri");
			uris += uri == null ? "" : new File(uri.toString()).getName() + " ";
		}
		return uris.trim();
	}

	boolean change(String what, String now) {
		// put returns the text stored before, so equal text prints nothing and returns false.
		if (now.equals(shown.put(what, now))) {
			return false;
		}
		say(what + ": " + now);
		return true;
	}

	void say(String line) {
		// Seconds since t0 are printed as minutes and seconds, so 125 seconds shows as [02:05].
		long s = (SystemClock.uptimeMillis() - t0) / 1000;
		System.out.printf("[%02d:%02d] %s%n", s / 60, s % 60, line);
	}
}
