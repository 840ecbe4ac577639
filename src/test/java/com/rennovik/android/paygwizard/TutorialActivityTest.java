/*
 * Tests the tutorial. It is the launcher activity, shows four pages with one dot per page and a
 * Done button only on the last, and on first launch Done opens the main screen. Later launches
 * skip straight to the main screen, unless the tutorial is opened from About with fromPage "info",
 * in which case Done only closes it.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.rennovik.android.paygwizard.fragments.TutorialPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialActivityTest extends AppHarness {

	private TutorialActivity launch(Intent intent) {
		return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
	}

	/**
	 * Checks each of the four dots by the drawable resource it was created from: dot_on for the
	 * given page, dot_off for the others.
	 */
	private static void assertDotOn(TutorialActivity tutorial, int page) {
		int[] dots = { R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3 };
		for (int i = 0; i < dots.length; i++) {
			ImageView dot = tutorial.findViewById(dots[i]);
			assertEquals(i == page ? R.drawable.dot_on : R.drawable.dot_off, shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void firstLaunchShowsFourPagesAndDoneOnTheLastOpensTheMainScreen() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(TutorialActivity.class.getName(), launcher.getComponent().getClassName());
		final TutorialActivity tutorial = launch(launcher);
		assertNull(shadowOf(app).peekNextStartedActivity());

		ViewPager pager = tutorial.findViewById(R.id.pager);
		View done = tutorial.findViewById(R.id.btnDone);
		assertEquals(4, pager.getAdapter().getCount());
		assertDotOn(tutorial, 0);
		assertEquals(View.INVISIBLE, done.getVisibility());
		await(() -> {
			for (Fragment page : tutorial.getSupportFragmentManager().getFragments())
				if (page instanceof TutorialPageFragment && ((ImageView) page.getView().findViewById(R.id.tutorialImage)).getDrawable() == null)
					return false;
			return true;
		});

		// Done stays invisible on page 2 and shows on page 3, the last one.
		pager.setCurrentItem(2);
		assertDotOn(tutorial, 2);
		assertEquals(View.INVISIBLE, done.getVisibility());
		pager.setCurrentItem(3);
		assertDotOn(tutorial, 3);
		assertEquals(View.VISIBLE, done.getVisibility());

		done.performClick();
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void laterLaunchesGoStraightToTheMainScreen() {
		launch(new Intent());
		TutorialActivity again = launch(new Intent());
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void openedFromAboutItReturnsThere() {
		launch(new Intent());
		TutorialActivity fromAbout = launch(new Intent().putExtra("fromPage", "info"));
		assertFalse(fromAbout.isFinishing());
		assertNull(shadowOf(app).peekNextStartedActivity());
		((ViewPager) fromAbout.findViewById(R.id.pager)).setCurrentItem(3);
		fromAbout.findViewById(R.id.btnDone).performClick();
		assertTrue(fromAbout.isFinishing());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
