package com.rennovik.android.paygwizard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.rennovik.android.paygwizard.AppHarness;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WizardJSONAPITest extends AppHarness {

	private TreeMap<String, String> costLookup() {
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		params.put("method", "getPrepayBillingPlan");
		params.put("identifier", phoneId);
		params.put("number", "07700900123");
		return params;
	}

	@Test
	public void theStubApiAcceptsTheRequestsSignature() throws Exception {
		JSONObject response = new WizardJSONAPI(app, "", costLookup()).getResponse();
		assertEquals(response.toString(), "OK", response.getString("status"));
		assertEquals("Mobile", response.getJSONObject("response").getJSONArray("results").getJSONObject(0).getString("label"));
	}

	@Test
	public void apiErrorsAreMadeFriendly() {
		assertEquals("Please check you have a working data connection.", WizardJSONAPI.friendlyErrorMessage("IOEE: refused"));
		assertEquals("The request was malformed.  Please check and try again.", WizardJSONAPI.friendlyErrorMessage("MUEE: bad"));
		assertEquals("The overlay number could not be generated at this time. Please try again later.", WizardJSONAPI.friendlyErrorMessage("alloc.fail"));
		assertEquals("The number you're trying to call appears to be an invalid number. Please check and try again.", WizardJSONAPI.friendlyErrorMessage("ddi.dis"));
		assertEquals("There seemed to be a problem with this App.", WizardJSONAPI.friendlyErrorMessage("class.invalid"));
		assertEquals("There was an unexpected error.  Please try again in a few minutes.", WizardJSONAPI.friendlyErrorMessage("odd"));
		assertEquals("odd", WizardJSONAPI.friendlyErrorMessage("odd", true));
		assertEquals("", WizardJSONAPI.friendlyErrorMessage(null));
	}

	@Test
	public void aCancelledTaskDismissesItsProgressAndNeverAnswers() throws Exception {
		final AtomicBoolean answered = new AtomicBoolean();
		JSONTask task = new JSONTask(app, null, "", costLookup(), "Checking number...");
		task.setTaskListener(response -> answered.set(true));
		task.execute();
		final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		task.cancel(true);
		await(() -> !progress.isShowing());
		Thread.sleep(200);
		await(() -> true);
		assertFalse(answered.get());
	}
}
