/*
 * Covers the screen for one past call, opened from the newest row on the History tab. It shows the
 * dialled number, the masked called number and the start time, and Redial sends the dialled number
 * back through the costs lookup. A logged-out redial that picks Register/Log in also closes the
 * summary, and the main screen then lands on Settings.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.rennovik.android.paygwizard.fragments.CallHistoryFragment;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CallSummaryTest extends AppHarness {

	/**
	 * Writes one recent-calls row straight into the database.
	 */
	private void record(String dialled, String called) {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.createRecentCall(dialled, called);
		db.close();
	}

	/** Opens the newest call's summary from the History tab. */
	private CallSummary summaryFrom(MainActivity main) {
		ListView list = ((CallHistoryFragment) tab(main, 0)).getListView();
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The History tap only records a started intent, so the summary activity is built from
		// that intent.
		return Robolectric.buildActivity(CallSummary.class, awaitStarted()).setup().get();
	}

	/** Records the call and opens its summary from the History tab. */
	private View summaryOf(String dialled, String called) {
		record(dialled, called);
		return summaryFrom(startMain()).getWindow().getDecorView();
	}

	@Test
	public void itShowsTheCallAndRedialLooksTheCostUpAgain() {
		View summary = summaryOf("07700900123", "03301230001");
		assertEquals("07700900123", text(summary, R.id.OrigNum));
		// Only the last four digits of the called number are hidden: 03301230001 becomes
		// 0330123XXXX.
		assertEquals("0330123XXXX", text(summary, R.id.FinalNum));
		// The start time depends on the clock, so only its shape is checked: two digits, two
		// digits, four digits, then hours, minutes and seconds.
		assertTrue(text(summary, R.id.StartTime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		summary.findViewById(R.id.redialButton).performClick();
		Intent costs = awaitStarted();
		assertEquals(CallCostsActivity.class.getName(), costs.getComponent().getClassName());
		assertEquals("07700900123", costs.getStringExtra(CallCostsActivity.DIALLED_NUMBER));
	}

	/**
	 * The main screen is paused while the summary and costs screens are in front, and resumed
	 * after the result. The costs screen's result is passed to the summary by hand, and the
	 * summary then finishes.
	 */
	@Test
	public void loggedOutRegisterLogInOnTheRedialsCostsReturnsToTheSettingsTab() {
		record("07700900123", "03301230001");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		CallSummary summary = summaryFrom(main.get());
		main.pause();
		summary.findViewById(R.id.redialButton).performClick();
		Intent redial = awaitStarted();
		CallCostsActivity costs = Robolectric.buildActivity(CallCostsActivity.class, redial).setup().get();
		costs.findViewById(R.id.btnRegisterLogIn).performClick();
		shadowOf(summary).receiveResult(redial, Activity.RESULT_OK, shadowOf(costs).getResultIntent());
		assertTrue(summary.isFinishing());
		main.resume();
		assertEquals(3, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aRedialOfAnUnsupportedPrefixIsAnError() {
		// 055 is a prefix the lookup does not support, so tapping the redial text gives the prefix
		// error.
		View summary = summaryOf("05512345678", "03301230001");
		assertEquals("This number contained an unsupported prefix.", popupMessageAfterClick(summary.findViewById(R.id.redialText)));
	}
}
