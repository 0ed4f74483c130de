/*
 * Checks small parts on their own under Robolectric: how AspectRatioVideoView and
 * Utilities.returnAspectRatio fit a video into a box, how SMFile and SortArrayBySortOrder sort,
 * and that MySingleton is shared between activities.
 */
package com.example.eltanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;

import com.eltanor.aspectratio.video.AspectRatioVideoView;
import com.example.eltanor.smvideo.SMFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

	static String measured(int videoWidth, int videoHeight) {
		AspectRatioVideoView view = new AspectRatioVideoView(RuntimeEnvironment.getApplication());
		// A zero width leaves the size unset, which lets the view fill the whole measure.
		if (videoWidth > 0) {
			view.setVideoSize(videoWidth, videoHeight);
		}
		// One EXACTLY spec of 960 for both sides makes a square box.
		int spec = MeasureSpec.makeMeasureSpec(960, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioVideoViewFitsTheVideoInsideItsSize() {
		// 1920x1080 divided by the larger ratio, 2, gives 960x540.
		assertEquals("960x540", measured(1920, 1080));
		assertEquals("540x960", measured(1080, 1920));
		assertEquals("960x960", measured(0, 0));
	}

	static String size(RelativeLayout.LayoutParams params) {
		return params.width + "x" + params.height;
	}

	@Test
	public void returnAspectRatioFitsTheVideoInTheBoxOrFillsItWhenTheSizeIsUnknown() {
		Utilities ut = new Utilities();
		// Height comes before width; 1080x1920 in 810x960 gives a ratio of the larger of 1.333 and
		// 2, so 960x540.
		assertEquals("960x540", size(ut.returnAspectRatio(810, 960, "1080", "1920")));
		// The ratio is the larger of 1920/810 = 2.370 and 1080/960 = 1.125; 1080/2.370 rounds to
		// 456 and 1920/2.370 gives 810.
		assertEquals("456x810", size(ut.returnAspectRatio(810, 960, "1920", "1080")));
		assertEquals("960x810", size(ut.returnAspectRatio(810, 960, null, null)));
	}

	static SMFile file(int sortOrder) {
		SMFile f = new SMFile();
		f.set_SortOrder(sortOrder);
		return f;
	}

	@Test
	public void filesSortBySortOrderAndIntegersByValue() {
		List<SMFile> files = new ArrayList<SMFile>(Arrays.asList(file(3), file(1), file(2)));
		Collections.sort(files);
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(files.get(0).get_SortOrder(), files.get(1).get_SortOrder(), files.get(2).get_SortOrder()));
		Integer[] numbers = { 5, -2, 9, 0 };
		// The comparator orders plain Integers by value, negatives first.
		Arrays.sort(numbers, new SortArrayBySortOrder());
		assertArrayEquals(new Integer[] { -2, 0, 5, 9 }, numbers);
	}

	@Test
	public void singletonIsSharedSetsMyVariableAndRunsOnce() {
		// get() without setup() builds the activities without running any lifecycle step.
		MainActivity one = Robolectric.buildActivity(MainActivity.class).get();
		MainActivity two = Robolectric.buildActivity(MainActivity.class).get();
		MySingleton singleton = MySingleton.getInstance(one);
		// The second call returns the same instance and still sets myVariable on the activity it
		// was given.
		assertSame(singleton, MySingleton.getInstance(two));
		assertTrue(one.myVariable && two.myVariable);
		// A second run keeps isRunning true and does not fail.
		singleton.run();
		singleton.run();
		assertTrue(ReflectionHelpers.<Boolean>getStaticField(MySingleton.class, "isRunning"));
	}
}
