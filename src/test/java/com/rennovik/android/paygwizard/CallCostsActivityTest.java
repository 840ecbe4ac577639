/*
 * Exercises the call-costs screen under Robolectric: the tariff shown for a dialled number, the
 * logged-out and logged-in footers, and where the Call button leads. Each test reaches the screen
 * in one of two ways: through the harness's callCosts from a running main screen, or through
 * costsFor, which builds it straight from an intent carrying a fixed number and a hand-written
 * tariff JSON. Outcomes are read from started intents, popups, the activity's result and the
 * recent-calls table of WizardDbAdapter.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rennovik.android.paygwizard.utilities.WizardDbAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallCostsActivityTest extends AppHarness {

	/**
	 * Logged out, only the costs are shown. Register/Log in finishes the screen with RESULT_OK,
	 * and once that result is handed to the main screen and its looper runs, the pager sits on
	 * index 3, the Settings tab.
	 */
	@Test
	public void loggedOutItShowsTheCostsAndRegisterLogInReturnsToTheSettingsTab() {
		MainActivity main = startMain();
		CallCostsActivity costs = callCosts(main, "07700900123");
		assertEquals("07700900123", text(costs.getWindow().getDecorView(), R.id.tvDialledNumber));
		assertEquals("Mobile - UK mobile", text(costs.getWindow().getDecorView(), R.id.tvNumberLabel));
		assertEquals("£0.06 / min", text(costs.getWindow().getDecorView(), R.id.tvCallCost));
		assertEquals("£0.75", text(costs.getWindow().getDecorView(), R.id.tvFiveMinute));
		assertEquals(View.GONE, costs.findViewById(R.id.llLoggedInFooter).getVisibility());

		costs.findViewById(R.id.btnRegisterLogIn).performClick();
		assertTrue(costs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(costs).getResultCode());
		// Robolectric does not pass results between activities on its own, so the costs screen's
		// result intent is delivered to the main screen by hand.
		shadowOf(main).receiveResult(new Intent(main, CallCostsActivity.class), Activity.RESULT_OK, shadowOf(costs).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	/**
	 * Logged in with CALL_PHONE granted, Call starts an ACTION_CALL to a number from the
	 * 0330123000 range rather than to the dialled one. The newest recent-calls row pairs the
	 * dialled number with that overlay number.
	 */
	@Test
	public void loggedInCallDialsTheNumberTheApiGivesAndRecordsTheCall() {
		MainActivity main = logIn("alice@helpdesk.example", "secret1");
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		CallCostsActivity costs = callCosts(main, "07700900123");
		View screen = costs.getWindow().getDecorView();
		assertEquals(View.GONE, costs.findViewById(R.id.llLoggedOutFooter).getVisibility());
		assertEquals("1h 23m 20s", text(screen, R.id.tvCallDuration));
		assertEquals("07700900001", text(screen, R.id.tvAllowedCLI));

		costs.findViewById(R.id.btnCall).performClick();
		Intent call = awaitStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The scheme-specific part of the tel: URI is the bare overlay number, later matched
		// against the stored final number.
		String overlay = call.getData().getSchemeSpecificPart();
		assertTrue(overlay.startsWith("0330123000"));
		assertTrue(costs.isFinishing());

		WizardDbAdapter db = new WizardDbAdapter(app).open();
		ArrayList<HashMap<String, String>> calls = db.fetchAllRecentCalls();
		db.close();
		assertEquals("07700900123", calls.get(0).get(WizardDbAdapter.KEY_ORIGNUM));
		assertEquals(overlay, calls.get(0).get(WizardDbAdapter.KEY_FINALNUM));
	}

	/**
	 * No CALL_PHONE grant is made here, so the click only records a permission request. The call
	 * starts once the grant is fed to onRequestPermissionsResult under request code 2.
	 */
	@Test
	public void withoutCallPhoneTheCallWaitsForThePermission() {
		CallCostsActivity costs = callCosts(logIn("alice@helpdesk.example", "secret1"), "02079460000");
		costs.findViewById(R.id.btnCall).performClick();
		await(() -> shadowOf(costs).getLastRequestedPermission() != null);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(costs).getLastRequestedPermission().requestedPermissions[0]);
		costs.onRequestPermissionsResult(2, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_CALL, awaitStarted().getAction());
	}

	/**
	 * Per the test name this account has a zero balance, so Call opens AdActivity first, carrying
	 * the advert URL and both numbers, instead of dialling.
	 */
	@Test
	public void aZeroBalanceOpensTheAdvertFirst() {
		CallCostsActivity costs = callCosts(logIn("bob@helpdesk.example", "secret2"), "07700900123");
		costs.findViewById(R.id.btnCall).performClick();
		Intent advert = awaitStarted();
		assertEquals(AdActivity.class.getName(), advert.getComponent().getClassName());
		assertTrue(advert.getStringExtra("adURL").contains("/wizard/advert"));
		assertEquals("07700900123", advert.getStringExtra("originalNumber"));
		assertTrue(advert.getStringExtra("overlaidNumber").startsWith("0330123000"));
	}

	/**
	 * Three calls to different numbers each get an overlay number and start a call; the fourth
	 * number is refused with the popup message below.
	 */
	@Test
	public void aDepletedOverlayPoolIsAnError() {
		MainActivity main = logIn("alice@helpdesk.example", "secret1");
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		for (String number : new String[] { "01130000001", "01130000002", "01130000003" }) {
			callCosts(main, number).findViewById(R.id.btnCall).performClick();
			assertEquals(Intent.ACTION_CALL, awaitStarted().getAction());
		}
		CallCostsActivity fourth = callCosts(main, "01130000004");
		assertEquals("The overlay number could not be generated at this time. Please try again later.",
				popupMessageAfterClick(fourth.findViewById(R.id.btnCall)));
	}

	/**
	 * Builds the screen directly, without a main screen, for the fixed number 08451234567 and
	 * whatever COSTS_DETAILS string is given.
	 */
	private CallCostsActivity costsFor(String tariff) {
		Intent intent = new Intent(app, CallCostsActivity.class).putExtra(CallCostsActivity.DIALLED_NUMBER, "08451234567")
				.putExtra(CallCostsActivity.COSTS_DETAILS, tariff);
		return Robolectric.buildActivity(CallCostsActivity.class, intent).setup().get();
	}

	/**
	 * Unparseable COSTS_DETAILS makes the activity finish during setup.
	 */
	@Test
	public void costDetailsThatAreNotJsonCloseTheScreen() {
		assertTrue(costsFor("not json").isFinishing());
	}

	/**
	 * The user row is written locally with 5.00. Because cost 5 shows as £0.05 / min, that is 500
	 * pence, and the expected durations follow from it: 500 / 5 per minute = 100 minutes = 1h 40m
	 * 0s, and 500 / 0.1295 per second ≈ 3861 s = 1h 4m 21s. The per-second rate shows per minute
	 * as 0.1295 × 60 = 7.77 pence, so £0.08.
	 */
	@Test
	public void perMinuteAndPerSecondRatesAndTheCallTimeABalanceBuys() {
		WizardDbAdapter db = new WizardDbAdapter(app).open();
		db.userDataSet("1001", "07700900001", "0", "0", "5.00", "Y");
		db.close();

		View perMinute = costsFor("{\"label\":\"Business\",\"sublabel\":\"084\",\"cost\":5,\"average\":7,\"roundToNearest\":\"minute\"}").getWindow().getDecorView();
		assertEquals("£0.05 / min", text(perMinute, R.id.tvCallCost));
		assertEquals("£0.10", text(perMinute, R.id.tvFiveMinute));
		assertEquals("1h 40m 0s", text(perMinute, R.id.tvCallDuration));

		View perSecond = costsFor("{\"label\":\"Premium\",\"sublabel\":\"09\",\"cost\":0.1295,\"average\":0.1,\"roundToNearest\":\"second\"}").getWindow().getDecorView();
		assertEquals("£0.08 / min", text(perSecond, R.id.tvCallCost));
		assertEquals("£0.00", text(perSecond, R.id.tvFiveMinute));
		assertEquals("1h 4m 21s", text(perSecond, R.id.tvCallDuration));
	}
}
