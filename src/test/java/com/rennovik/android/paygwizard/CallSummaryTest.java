package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rennovik.android.paygwizard.fragments.CallHistoryFragment;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallSummaryTest extends AppHarness {

	/** Records the call and opens its summary from the History tab. */
	private View summaryOf(String dialled, String called) {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.createRecentCall(dialled, called);
		db.close();
		ListView list = ((CallHistoryFragment) tab(startMain(), 0)).getListView();
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		return Robolectric.buildActivity(CallSummary.class, awaitStarted()).setup().get().getWindow().getDecorView();
	}

	@Test
	public void itShowsTheCallAndRedialLooksTheCostUpAgain() {
		View summary = summaryOf("07700900123", "03301230001");
		assertEquals("07700900123", text(summary, R.id.OrigNum));
		assertEquals("0330123XXXX", text(summary, R.id.FinalNum));
		assertTrue(text(summary, R.id.StartTime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

		summary.findViewById(R.id.redialButton).performClick();
		Intent costs = awaitStarted();
		assertEquals(CallCostsActivity.class.getName(), costs.getComponent().getClassName());
		assertEquals("07700900123", costs.getStringExtra(CallCostsActivity.DIALLED_NUMBER));
	}

	@Test
	public void aRedialOfAnUnsupportedPrefixIsAnError() {
		View summary = summaryOf("05512345678", "03301230001");
		assertEquals("This number contained an unsupported prefix.", popupMessageAfterClick(summary.findViewById(R.id.redialText)));
	}
}
