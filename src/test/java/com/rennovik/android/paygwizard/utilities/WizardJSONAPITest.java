/*
 * Tests WizardJSONAPI and JSONTask over HTTP. A signed cost lookup must be accepted by the API
 * server. An empty body labelled gzip, served from a JDK response cache, must come back as an
 * ERROR response with the connection message. API error codes must turn into readable messages. A
 * JSONTask cancelled while running must close its progress dialog and never call its listener.
 */
package com.rennovik.android.paygwizard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.rennovik.android.paygwizard.AppHarness;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WizardJSONAPITest extends AppHarness {

	/**
	 * A case-insensitive TreeMap holds the parameters in the same key order the stub server uses
	 * when it rebuilds the signature.
	 */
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
		// The whole response is the assertion message, so a failed check shows the server's error
		// text.
		assertEquals(response.toString(), "OK", response.getString("status"));
		assertEquals("Mobile", response.getJSONObject("response").getJSONArray("results").getJSONObject(0).getString("label"));
	}

	/** Answers every request from the cache with an empty body that says it is gzip. */
	private static class EmptyGzipAnswer extends ResponseCache {
		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			return new SecureCacheResponse() {
				public Map<String, List<String>> getHeaders() {
					// A gzip stream needs a header, so a gzip label over zero bytes cannot be
					// decoded. The test expects that failure to be reported like any other IO
					// error.
					return Collections.singletonMap("Content-Encoding", Collections.singletonList("gzip"));
				}
				public InputStream getBody() {
					return new ByteArrayInputStream(new byte[0]);
				}
				public String getCipherSuite() {
					return null;
				}
				public List<Certificate> getLocalCertificateChain() {
					return null;
				}
				public List<Certificate> getServerCertificateChain() {
					return null;
				}
				public Principal getPeerPrincipal() {
					return null;
				}
				public Principal getLocalPrincipal() {
					return null;
				}
			};
		}

		@Override
		public CacheRequest put(URI uri, URLConnection connection) {
			return null;
		}
	}

	@Test
	public void anEmptyGzipAnswerIsAConnectionError() throws Exception {
		// The default ResponseCache applies to the whole JVM, so the finally block removes it and
		// later tests reach the server again.
		ResponseCache.setDefault(new EmptyGzipAnswer());
		try {
			JSONObject response = new WizardJSONAPI(app, "", costLookup()).getResponse();
			assertEquals("ERROR", response.getString("status"));
			assertEquals("Please check you have a working data connection.", WizardJSONAPI.friendlyErrorMessage(response.getString("error")));
		} finally {
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void apiErrorsAreMadeFriendly() {
		// The "IOEE:" and "MUEE:" prefixes each select a message whatever follows them. Known
		// codes get fixed texts, anything else gets the generic message, true as the second
		// argument returns the code unchanged, and null gives "".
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
		// An AtomicBoolean gives the lambda a holder it can set, and it is readable from any
		// thread the listener might run on.
		final AtomicBoolean answered = new AtomicBoolean();
		JSONTask task = new JSONTask(app, null, "", costLookup(), "Checking number...");
		task.setTaskListener(response -> answered.set(true));
		task.execute();
		// The progress dialog shown by execute is the latest dialog, which is how the test gets
		// hold of it.
		final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		task.cancel(true);
		await(() -> !progress.isShowing());
		// The pause and the always-true wait give any listener call still in flight time to
		// arrive, so the assertion below does not pass merely by running too early.
		Thread.sleep(200);
		await(() -> true);
		assertFalse(answered.get());
	}
}
