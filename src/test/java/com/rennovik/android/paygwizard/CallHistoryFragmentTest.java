/*
 * Drives the History tab: the recent-calls list read from WizardDbAdapter, its tap, delete and
 * clear actions, and the stats panel with its CLI field, which is hidden until a user is logged
 * in. Rows are checked through the list adapter, dialogs through the harness's popup helpers, and
 * calls through the next started intent.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennovik.android.paygwizard.fragments.CallHistoryFragment;
import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class CallHistoryFragmentTest extends AppHarness {

	/**
	 * Renders the row at a position afresh from the adapter and reads its number field.
	 */
	private static String rowNumber(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.tvRowNumber);
	}

	/**
	 * The adapter holds one row more than the stored calls, with the calls from position 1 onward,
	 * newest first. After one delete the count drops to 2, and after Clear all it is 1.
	 */
	@Test
	public void recentCallsNewestFirstTapOpensTheSummaryDeleteRemovesOneAndClearAll() {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.createRecentCall("07700900111", "03301230001");
		db.createRecentCall("07700900222", "03301230002");
		db.close();
		MainActivity main = startMain();
		final CallHistoryFragment history = (CallHistoryFragment) tab(main, 0);
		final ListView list = history.getListView();
		assertEquals(View.GONE, history.getView().findViewById(R.id.llStatsSummaryBlock).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("07700900222", rowNumber(list, 1));
		assertEquals("07700900111", rowNumber(list, 2));

		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent summary = awaitStarted();
		assertEquals(CallSummary.class.getName(), summary.getComponent().getClassName());
		// 2 is the id of the newer of the two rows inserted above, the one shown at position 1.
		assertEquals(2, summary.getLongExtra("_id", 0));

		// The context menu is faked: item id 3, with menu info pointing at position 1, removes the
		// newer call and leaves 07700900111 at position 1.
		history.onContextItemSelected(new RoboMenuItem(3) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, list.getItemIdAtPosition(1));
			}
		});
		assertEquals(2, history.getListView().getAdapter().getCount());
		assertEquals("07700900111", rowNumber(history.getListView(), 1));

		AlertDialog confirm = popupAfter(() -> shadowOf(main).clickMenuItem(R.id.action_clear));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> history.getListView().getAdapter().getCount() == 1);
	}

	/**
	 * One more call through the costs screen raises the History call count by one. The stats panel
	 * then shows the account's CLI, a total of one minute per call, and savings as pounds with two
	 * decimals.
	 */
	@Test
	public void loggedInTheStatsPanelIsRefreshedFromCallStats() {
		MainActivity main = logIn("alice@helpdesk.example", "secret1");
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		int callsBefore = callsOnHistory(main);
		callCosts(main, "01134960000").findViewById(R.id.btnCall).performClick();
		awaitStarted();

		int calls = callsOnHistory(main);
		View panel = tab(main, 0).getView();
		assertEquals(callsBefore + 1, calls);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.llStatsSummaryBlock).getVisibility());
		assertEquals("07700900001", text(panel, R.id.etUserCLI));
		assertEquals(calls + "m 00s", text(panel, R.id.tvTotalMinutes));
		assertTrue(text(panel, R.id.tvTotalSavings).matches("£\\d+\\.\\d\\d"));
	}

	@Test
	public void theCliIsCheckedBeforeSaving() {
		View panel = tab(logIn("alice@helpdesk.example", "secret1"), 0).getView();
		// The three inputs are 7 digits, 12 digits, and 11 digits starting 02; each is turned away
		// with its own message.
		String[][] cases = { { "0770090", "Phone number is too short" }, { "077009000011", "Phone number is too long" },
				{ "02079460000", "Please enter a valid phone number beginning 07." } };
		for (String[] c : cases) {
			type(panel, R.id.etUserCLI, c[0]);
			assertEquals(c[1], popupMessageAfterClick(panel.findViewById(R.id.btnUpdate)));
		}
	}

	/**
	 * A new, unverified CLI first brings the validation offer. Cancelling puts 07700900001 back;
	 * accepting starts an ACTION_CALL to 08001234567.
	 */
	@Test
	public void anUnverifiedCliOffersTheVerificationCallAndCancelPutsTheOldOneBack() {
		View panel = tab(logIn("alice@helpdesk.example", "secret1"), 0).getView();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		for (boolean verify : new boolean[] { false, true }) {
			type(panel, R.id.etUserCLI, "07700900999");
			AlertDialog offer = popupAfter(panel.findViewById(R.id.btnUpdate)::performClick);
			assertEquals("Please validate your mobile number", shadowOf(offer).getTitle());
			offer.getButton(verify ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			await(() -> true);
			if (!verify)
				assertEquals("07700900001", text(panel, R.id.etUserCLI));
		}
		Intent call = awaitStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:08001234567"), call.getData());
	}

	/**
	 * The user row is written locally with id 1001 instead of through logIn, so opening History
	 * makes the stats refresh fail with this message.
	 */
	@Test
	public void anAccountTheServerDoesNotKnowGetsAnError() {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.userDataSet("1001", "07700900001", "0", "0", "5.00", "Y");
		db.close();
		MainActivity main = startMain();
		assertEquals("Unable to update stats.  Please try again in a few minutes.", message(popupAfter(() -> tab(main, 0))));
	}
}
