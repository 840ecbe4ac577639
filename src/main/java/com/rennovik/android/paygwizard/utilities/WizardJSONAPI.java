package com.rennovik.android.paygwizard.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.rennovik.android.paygwizard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardJSONAPI {
	private final static String		API_APPID		= "YOUR_APP_ID";
	private final static String		API_SALT		= "YOUR_API_SALT";
	private final static String		API_URL			= System.getProperty("paygwizard.api.url", "https://api.example/wizard/API/");

	/**
	 * The constructor replaces this map with the caller's map. Key order, and so the signature,
	 * follow that map's comparator.
	 */
	private TreeMap<String, String>	mParams			= new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	private volatile boolean		keepRunning		= true;

	WizardJSONAPI(Context context, String module, TreeMap<String, String> inParams) {
		super();

		// load the parameters passed in to this API call
		mParams = inParams;

		// add application identification parameters
		mParams.put("appID", API_APPID);
		String deviceMaker = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
		String deviceModel = (Build.MODEL == null ? "" : Build.MODEL);
		mParams.put("os", Integer.toString(Build.VERSION.SDK_INT));
		mParams.put("appversion", context.getString(R.string.app_version));
		// The maker is not repeated when the model already starts with it. An empty maker gives
		// the model alone.
		mParams.put("device", (deviceModel.startsWith(deviceMaker) ? deviceModel : deviceMaker + " " + deviceModel));
		mParams.put("API_FORMAT", "json");
	}

	public static boolean isStag() {
		// Staging is detected purely from "_stag" appearing in the API URL.
		return API_URL.contains("_stag");
	}

	/**
	 * Creates the MD5 signature for the URL call.
	 * 
	 * @return the formatted MD5 signature (lower case)
	 */
	private String md5Signature() {
		// Joins the values in key order with the salt between them but not after the last one.
		// Values a, b, c give a+SALT+b+SALT+c. Keys are not signed, so the signature changes with
		// any change to the parameters or their order. The server must build the same string.
		StringBuilder sortedParamBuilder = new StringBuilder();
		Collection<String> paramValues = mParams.values();
		int paramIndex = 0;
		int totalParams = paramValues.size();
		for (String value : paramValues) {
			sortedParamBuilder.append(value);
			if (++paramIndex != totalParams)
				sortedParamBuilder.append(API_SALT);
		}

		return md5(sortedParamBuilder.toString());
	}

	private String buildUrlString() throws UnsupportedEncodingException {
		// add the request signature to the URL String
		StringBuilder urlStringBuilder = new StringBuilder(API_URL).append("?signature=").append(URLEncoder.encode(md5Signature(), "UTF-8"));

		// add all parameters to the URL
		for (Map.Entry<String, String> param : mParams.entrySet()) {
			urlStringBuilder.append("&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		return urlStringBuilder.toString();
	}

	/**
	 * Makes a call to the API and returns a JSONObject of the response to building the request
	 * 
	 * @return the response as a JSONObject
	 */
	public JSONObject getResponse() {
		String jsonString = "";

		try {
			// This is a process-wide system property, so it affects every URL connection in the
			// app, not only this one.
			System.setProperty("http.keepAlive", "false");

			URL url = new URL(buildUrlString());
			Log.d("WEPAYYOU", url.toExternalForm());

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");

			// Cancellation is only seen at these checkpoints. A blocked connect or read carries on
			// until it returns.
			if (!keepRunning)
				return cancelledError();

			InputStream in = urlConnection.getInputStream();

			String encoding = urlConnection.getContentEncoding();
			// gzip is requested, but the stream is only decompressed when the server reports gzip
			// content encoding.
			InputStream inputStream = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in) : in;

			if (!keepRunning)
				return cancelledError();

			String line;
			StringBuilder resultBuilder = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = r.readLine()) != null) {
				resultBuilder.append(line);
			}

			if (!keepRunning)
				return cancelledError();

			jsonString = resultBuilder.toString();
		} catch (MalformedURLException e) {
			// Quotes are removed so the message fits inside the JSON string literal. The
			// "MUEE"/"IOEE" prefixes are what friendlyErrorMessage matches on. A null message
			// becomes "null".
			jsonString = "{\"status\":\"ERROR\",\"error\":\"MUEE: " + String.valueOf(e.getMessage()).replace("\"", "") + "\"}";
		} catch (IOException e) {
			jsonString = "{\"status\":\"ERROR\",\"error\":\"IOEE: " + String.valueOf(e.getMessage()).replace("\"", "") + "\"}";
		}

		JSONObject response;
		try {
			response = new JSONObject(jsonString);
		} catch (JSONException e) {
			// Every failure path still returns an object with a "status" field.
			response = new JSONObject();
			try {
				response.put("status", "ERROR");
				response.put("error", "JSON: " + e.getMessage());
			} catch (JSONException e2) {
				Log.d("08WIZARD", "Failed to add error \"JSON: " + e.getMessage().replace("\"", "") + "\" with error " + e2.getMessage());
			}
		}

		return response;
	}

	private JSONObject cancelledError() {
		JSONObject response = new JSONObject();
		try {
			response.put("status", "CANCELLED");
			response.put("error", "The request was cancelled before it could complete.");
		} catch (JSONException e) {
			Log.d("08WIZARD", "Failed to create cancelled error.");
		}
		return response;
	}

	/**
	 * Converts an internal API error to one that the user will understand. Provides a default if the supplied API error doesn't have a friendly equivalent. The raw error is appended while a debugger is connected.
	 * 
	 * @param apiError
	 * @return user friendly error message
	 */
	public static String friendlyErrorMessage(String apiError) {
		return friendlyErrorMessage(apiError, false);
	}

	/**
	 * Converts an internal API error to one that the user will understand. If returnRawIfNotFound is true then this will return the same message if no rewrite can be made, otherwise a default
	 * message is returned.
	 * 
	 * @param apiError
	 * @param returnRawIfNotFound
	 * @return user friendly error message
	 */
	public static String friendlyErrorMessage(String apiError, boolean returnRawIfNotFound) {
		Log.d("WIZARD08", "Called friendlyErrorMessage with " + apiError);
		if (apiError == null)
			return "";

		String originalCode = "";
		// The check is strictly longer than 4, so a bare "IOEE" is not mapped. Errors built by
		// getResponse always carry ": " and a message after the prefix.
		if (apiError.length() > 4) {
			originalCode = apiError.substring(0, 4);
		}

		String debug = "";
		if (Debug.isDebuggerConnected())
			debug = " (" + apiError + ")";

		if (originalCode.equals("MUEE"))
			return "The request was malformed.  Please check and try again." + debug;

		if (originalCode.equals("IOEE"))
			return "Please check you have a working data connection." + debug;

		if (apiError.equals("alloc.pool.depleted") || apiError.equals("alloc.fail"))
			return "The overlay number could not be generated at this time. Please try again later." + debug;

		if (apiError.equals("ddi.missing") || apiError.equals("ddi.dis") || apiError.equals("ddi.invalid"))
			return "The number you're trying to call appears to be an invalid number. Please check and try again." + debug;

		if (apiError.equals("ref.missing") || apiError.equals("ref.toolong") || 
				apiError.equals("class.missing") || apiError.equals("ref.dup") || 
				apiError.equals("class.chargecode.missing") || apiError.equals("class.dialcode.missing") || 
				apiError.equals("class.invalid"))
			return "There seemed to be a problem with this App." + debug;

		if (!returnRawIfNotFound)
			return "There was an unexpected error.  Please try again in a few minutes." + debug;

		return apiError;
	}

	/**
	 * Encodes a string into an MD5 hash code. If no MD5 method is available on the device, this method will return "NOMD5AVAILABLE". If no UTF8 method is available on the device, this method will
	 * return "NOUTF8AVAILABLE".
	 * 
	 * @param valueToEncode
	 * @return the string converted into MD5 hash or an error string as defined above.
	 */
	private String md5(String valueToEncode) {
		byte[] encodeMe;
		try {
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			encodeMe = md5Digest.digest(valueToEncode.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return "NOMD5AVAILABLE";
		} catch (UnsupportedEncodingException e1) {
			return "NOUTF8AVAILABLE";
		}

		StringBuilder hexString = new StringBuilder(encodeMe.length * 2);
		for (byte encodedByte : encodeMe) {
			// Masking treats the byte as unsigned. Padding below 0x10 keeps every byte at two hex
			// digits, giving 32 characters for MD5.
			int maskedValue = (0x000000FF & encodedByte);
			if (maskedValue < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(maskedValue));
		}

		return hexString.toString();
	}

	/**
	 * Takes effect at the next checkpoint in getResponse, which then returns status CANCELLED. The
	 * flag is volatile, so another thread can call this.
	 */
	public void cancel() {
		keepRunning = false;
	}

	public static String getAppId() {
		return API_APPID;
	}
}
