/*
 * Checks the advert screen that follows a call when the API answers with an advert. The setup logs
 * in, notes the History call count, places a call from Call costs and opens AdActivity with the
 * intent that call starts. One test follows the Continue button to a call, and the other drives
 * the page's link handling directly.
 */
package com.rennovik.android.paygwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdActivityTest extends AppHarness {
	private Intent advertIntent;
	private AdActivity advert;
	private WebView page;
	private int callsBefore;

	@Before
	public void openTheAdvertOfAZeroBalanceCall() {
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// logIn returns a fresh main screen, rebuilt after the login reload.
		MainActivity main = logIn("bob@helpdesk.example", "secret2");
		callsBefore = callsOnHistory(main);
		callCosts(main, "07700900123").findViewById(R.id.btnCall).performClick();
		// The next started activity is taken to be the advert; its extras give the page URL and
		// the number to dial.
		advertIntent = awaitStarted();
		advert = Robolectric.buildActivity(AdActivity.class, advertIntent).setup().get();
		page = advert.findViewById(R.id.ad_web_view);
	}

	/**
	 * The tel: URI that each accepted dial should carry, built from the overlaidNumber extra.
	 */
	private Uri overlay() {
		return Uri.parse("tel:" + advertIntent.getStringExtra("overlaidNumber"));
	}

	@Test
	public void itShowsTheAdvertAndContinueDialsThroughTheApi() {
		assertEquals(advertIntent.getStringExtra("adURL"), shadowOf(page).getLastLoadedUrl());
		advert.findViewById(R.id.btnContinue).performClick();
		Intent call = awaitStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(overlay(), call.getData());
		assertTrue(advert.isFinishing());
		// A fresh main screen re-reads the stats, which must show one more call than before.
		assertEquals(callsBefore + 1, callsOnHistory(startMain()));
	}

	@Test
	public void theAdvertsLinksDialItsNumbersRefuseOthersAndMailThroughAChooser() {
		WebViewClient links = shadowOf(page).getWebViewClient();
		// A dial link for a number other than the overlay is consumed yet starts nothing.
		assertTrue(links.shouldOverrideUrlLoading(page, "sc://dial/09012345678"));
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertTrue(links.shouldOverrideUrlLoading(page, "sc://dial/" + advertIntent.getStringExtra("overlaidNumber")));
		assertEquals(overlay(), awaitStarted().getData());
		assertTrue(links.shouldOverrideUrlLoading(page, "sc://dial/continue"));
		assertEquals(overlay(), awaitStarted().getData());

		assertTrue(links.shouldOverrideUrlLoading(page, "mailto:sales@helpdesk.example"));
		Intent chooser = awaitStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:sales@helpdesk.example"), mail.getData());
		// Plain web links return false, so the WebView loads them itself.
		assertFalse(links.shouldOverrideUrlLoading(page, "https://www.helpdesk.example/"));
	}
}
