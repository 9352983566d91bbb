/*
 * Singleton client that sends HTTPS POST requests to an elevator server and hands the JSON replies
 * to a ResponseCallback. init has to run first. It reads the server URL and token from site data,
 * loads a PKCS12 key store from the site's stored certificate or from the bundled global_keys
 * resource, and builds the SSL context that each request then reuses. Most request methods put
 * their parameters in a map and let RequestBuilder check and encode them against the site's API
 * schema; when the result is empty the callback gets 301 instead. RequestTask posts the body,
 * reads one line of reply and turns a JSON "status" of 0 into onSuccess and any other value into
 * onError, recording errors in the shared status field.
 */
package com.jalveria.mop;

import android.app.Application;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ElevatorClient
{
	/**
	 * Eager singleton with a private constructor, so every caller shares one URL, token and SSL
	 * state.
	 */
	public static final ElevatorClient INSTANCE = new ElevatorClient();

	private class AllowAllHostnameVerifier implements HostnameVerifier
	{
		@Override public boolean verify(String hostname, SSLSession session) { return true; }
	}

	/**
	 * Runs one request; execute must receive method, base URL, API name and encoded body in that
	 * order, because doInBackground reads them as params[0] to params[3].
	 */
	private class RequestTask extends AsyncTask<String, Integer, String>
	{
		private final ResponseCallback callback;
		/**
		 * The Handler binds to the looper of the thread that builds the task, so the timeout and
		 * postError callbacks run there; that thread needs a Looper or new Handler() throws.
		 */
		private final Handler handler = new Handler();

		// Reports a timeout if no response has been handled within the delay
		private final Runnable timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// status is the client's shared field; a failure path in doInBackground sets it to
				// 2001 after posting its own error, so this check keeps the callback from hearing
				// 2001 twice.
				if (status != 2001)
				{
					status = 2001;

					RequestTask.this.callback.onError(2001);
				}
			}
		};

		public RequestTask(ResponseCallback callback)
		{
			super();

			this.callback = callback;
		}

		// Hands an error found in the background to the callback on the handler's thread
		private void postError(final int error)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onError(error);
				}
			});
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(String... params) // METHOD, URL, API_NAME, PARAMS
		{
			HttpsURLConnection con = null;
			InputStream is = null;
			String response = null;

			try
			{
				// Armed before the connection opens; unless onPostExecute removes it within 20000
				// ms the callback gets 2001, which comes before the 30000 ms connect timeout can
				// trip.
				handler.postDelayed(timeoutRunnable, 20000);


				// No separator is inserted, so the base URL must already end where the API name
				// can be appended directly.
				URL url = new URL(params[1] + params[2]);
				con = (HttpsURLConnection)url.openConnection();
				// sslContext stays null when init returned early or threw, and the connection then
				// keeps the platform's default socket factory and hostname verifier.
				if (sslContext != null)
				{
					con.setSSLSocketFactory(sslContext.getSocketFactory());
					con.setHostnameVerifier(new AllowAllHostnameVerifier());
				}
				con.setRequestMethod(params[0]);
				con.setRequestProperty("Accept-Charset", "UTF-8");
				con.setRequestProperty("Connection", "close");
				con.setConnectTimeout(30000);
				con.setAllowUserInteraction(false);
				con.setUseCaches(false);
				// Output is enabled for every call, so even get_version sends its empty body.
				con.setDoOutput(true);
				con.setDoInput(true);

				OutputStream os = con.getOutputStream();
				// getInputStream below completes the exchange after this write, and for some HTTP
				// error replies it throws FileNotFoundException, handled below.
				os.write(params[3].getBytes("UTF-8"));

				is = con.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line = null;
				// Only the first line of the reply is kept; a JSON reply split over several lines
				// reaches onPostExecute truncated and ends as onError(9999) through JSONException.
				line = rd.readLine();
				if (line != null)
				{
					response = line;
				}
			}
			catch (MalformedURLException x)
			{
				// cancel(true) makes AsyncTask skip onPostExecute, so the error reaches the
				// callback only through postError, and setting status to 2001 stops the
				// still-queued timeout from reporting again.
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}
			catch (SSLHandshakeException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;

			}
			catch (IllegalArgumentException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}
			catch (FileNotFoundException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}
			catch (SocketTimeoutException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}
			catch (SocketException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}
			catch (EOFException x)
			{
				cancel(true);

				postError(2001);
				status = 2001;
				x.printStackTrace();
			}

			catch (IOException x)
			{
				// Unlike the branches above, this one posts nothing and leaves status unchanged,
				// so the pending timeout is what delivers 2001 to the callback after 20 seconds.
				cancel(true);
			}

			finally
			{
				// Runs on success and on failure, releasing the stream and the connection so that
				// no socket outlives the request, in line with the "Connection: close" header.
				try
				{
					if (is != null)
						is.close();

					if (con != null)
						con.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(String response)
		{
			// Cleared first so that the value left afterwards reflects only this response.
			status = 0;

			// Cancels the 20-second timeout so a reply that arrived in time is not followed by a
			// 2001 report.
			handler.removeCallbacks(timeoutRunnable);

			JSONObject json = null;
			try
			{
				if (response != null && response.length() > 0)
				{
					json = new JSONObject(response);
				}

				// 9999 is the default for a null or empty body or a reply with no "status" key;
				// for example {"status":0} goes to onSuccess, while {"status":5} gives onError(5)
				// and status 5.
				int responseStatus = 9999;
				if (json != null && json.has("status"))
				{
					responseStatus = json.getInt("status");
				}

				if (responseStatus == 0)
				{
					callback.onSuccess(json);
				}
				else
				{
					callback.onError(responseStatus);
					ElevatorClient.this.status = responseStatus;
				}
			}
			catch (JSONException e)
			{
				callback.onError(9999);
				ElevatorClient.this.status = 9999;
			}
		}
	}

	private KeyStore keyStore;
	private KeyStore trustStore;
	/**
	 * Built by init and applied to every RequestTask connection; null until init gets through all
	 * its key steps.
	 */
	private SSLContext sslContext;

	/**
	 * Set only by checkVersion; getCert and getSchema with useBaseUrl false post to it, so
	 * checkVersion has to come before them.
	 */
	private String registrationUrl = null;
	private String baseUrl = null;
	private String token = null;
	private String activationCode = null;
	private String fingerprint = null;
	private String deviceName = null;

	/**
	 * Last error seen: 2001 for transport failures and timeouts, otherwise the server's non-zero
	 * status or 9999; onPostExecute resets it to 0 before dispatching.
	 */
	private int status = 0;
	private final RequestBuilder requestBuilder = new RequestBuilder();

	private ElevatorClient()
	{
	}

	public int getStatus() { return status; }

	/**
	 * Returns true on every path, even when the serial is empty and nothing is set up, or when a
	 * key or SSL step throws and leaves the later fields and sslContext unset.
	 */
	public boolean init(Application app)
	{
		status = 0;

		try
		{
			String serial = WelcomeActivity.getSerialNumber();

			if(serial.equals("")) return true;

			// A non-empty server URL selects the site's stored PKCS12 bytes; otherwise the bundled
			// global_keys resource is loaded.
			baseUrl = MOPApplication.getInstance().getSiteData().getServerUrl();
			token = MOPApplication.getInstance().getSiteData().getServerToken();
			trustStore = KeyStore.getInstance("PKCS12");
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaultTrustManagerFactory.init(trustStore);
			keyStore = KeyStore.getInstance("PKCS12");

			// Both values come from the serial and are later sent by getCredentials; for example
			// serial "A1B2" gives device name "Droid-A1B2".
			deviceName = "Droid" + "-" + serial;

			fingerprint = AppHelper.sha1Hex(serial, "");

			if(baseUrl != null && baseUrl.length() > 0)
			{
				byte rawCerts[] =  MOPApplication.getInstance().getSiteData().getSiteCertificate();

				ByteArrayInputStream bis = new ByteArrayInputStream ( rawCerts );

				keyStore.load(bis, "test".toCharArray());
			}
			else
			{
				keyStore.load(app.getResources().openRawResource(R.raw.global_keys), "test".toCharArray());
			}

			// The key manager lets the TLS handshake present the client key and certificate from
			// keyStore, opened with the same password used to load it.
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, "test".toCharArray());
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), new X509TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, new SecureRandom());
		}
		catch (KeyStoreException e) { }
		catch (CertificateException e) { }
		catch (Resources.NotFoundException e) { }
		catch (IOException e) { }
		catch (UnrecoverableKeyException e) { }
		catch (KeyManagementException e) { }
		catch (NoSuchAlgorithmException e) { }

		return true;
	}

	public boolean getGroupConfiguration(ResponseCallback callback)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteCommonApiVersion();
		params.put("version", version);
		params.put("message_id", "2");
		params.put("token", token);
		schema = MOPApplication.getInstance().getSiteData().getCommonApiSchema(version);

		// An empty result means the schema lookup failed or a parameter was rejected; the callback
		// then gets 301 at once on the caller's thread and no request is sent, while the method
		// still returns true.
		String out = requestBuilder.buildParams("get_group_configuration", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "get_group_configuration", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean getElevatorStatus(ResponseCallback callback, int callId)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteMopApiVersion();
		params.put("version", version);
		params.put("message_id", "2");
		params.put("token", token);
		// The call id travels as a decimal string, and version and schema come from the MOP API
		// rather than the common API.
		params.put("call_id", String.valueOf(callId));

		schema = MOPApplication.getInstance().getSiteData().getMopApiSchema(version);

		String out = requestBuilder.buildParams("get_elevator_status", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "get_elevator_status", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean getState(ResponseCallback callback)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteMopApiVersion();
		params.put("version", version);
		params.put("message_id", "2");
		params.put("token", token);

		schema = MOPApplication.getInstance().getSiteData().getMopApiSchema(version);

		String out = requestBuilder.buildParams("get_state", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "get_state", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean getSchema(ResponseCallback callback, String apiName, boolean useBaseUrl)
	{
		String url = "";
		String out = "";

		if(useBaseUrl)
		{
			url = baseUrl;
		}
		else
		{
			url = registrationUrl;
		}

		// Built by hand with no schema check: String.valueOf turns a null token into "null" before
		// encoding, and apiName is appended unencoded, so it must already be URL-safe.
		out+="&token="+ URLEncoder.encode(String.valueOf(token));
		out+="&api_name="+apiName;
		out+="&message_id=2";
		new RequestTask(callback).execute("POST", url, "get_schema", out);

		return true;
	}

	public boolean requestDestinationCall(ResponseCallback callback, int source, int dest, int callType, int locationId)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteMopApiVersion();
		params.put("version", version);
		params.put("message_id", "2");
		params.put("token", token);
		params.put("source_floor", String.valueOf(source));
		params.put("destination_floor", String.valueOf(dest));
		params.put("call_type", String.valueOf(callType));

		// For version "1.6" the call type goes out twice, as call_type and dest_call_type, with no
		// location_id; any other version keeps call_type and adds location_id.
		if(version.equalsIgnoreCase("1.6"))
		{
			params.put("dest_call_type", String.valueOf(callType));
		}
		else
		{
			params.put("call_type", String.valueOf(callType));
			params.put("location_id", String.valueOf(locationId));
		}

		schema = MOPApplication.getInstance().getSiteData().getMopApiSchema(version);

		String out = requestBuilder.buildParams("destination_call", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "destination_call", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean checkVersion(ResponseCallback callback, String url)
	{
		// Keeps the URL as registrationUrl for later getCert and getSchema calls, then asks for
		// get_version with an empty body and no schema check.
		registrationUrl = url;

		new RequestTask(callback).execute("POST", registrationUrl, "get_version", "");
		return true;
	}

	public void getVersion(ResponseCallback callback)
	{
		// Same request as checkVersion but against baseUrl and without changing registrationUrl.
		new RequestTask(callback).execute("POST", baseUrl, "get_version", "");
	}

	public boolean getCredentials(ResponseCallback callback, String code)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteCommonApiVersion();

		// The code is hashed with itself as the second argument; getCert overwrites the same
		// field.
		activationCode = AppHelper.sha1Hex(code, code);
		params.put("version", version);
		params.put("message_id", "2");
		params.put("activation_code", activationCode);
		// These stay null if init stopped at an empty serial; when the schema lists them,
		// URLEncoder throws inside buildParams, which yields an empty string and error 301.
		params.put("fingerprint", fingerprint);
		params.put("device_name", deviceName);
		params.put("device_type", "1");

		schema = MOPApplication.getInstance().getSiteData().getCommonApiSchema(version);

		String out = requestBuilder.buildParams("get_credentials", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "get_credentials", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean getAccessConfiguration(ResponseCallback callback)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		String version = MOPApplication.getInstance().getSiteData().getSiteCommonApiVersion();
		params.put("version", version);
		params.put("message_id", "2");
		params.put("token", token);
		schema = MOPApplication.getInstance().getSiteData().getCommonApiSchema(version);

		String out = requestBuilder.buildParams("get_access_configuration", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", baseUrl, "get_access_configuration", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}

	public boolean getCert(ResponseCallback callback, String code, String version)
	{
		String schema = "";
		Map<String, String> params = new HashMap<String, String>();

		// The version comes from the caller instead of site data, and the request goes to
		// registrationUrl, not baseUrl.
		activationCode = AppHelper.sha1Hex(code, code);
		params.put("version", version);
		params.put("message_id", "2");
		params.put("activation_code", activationCode);

		schema = MOPApplication.getInstance().getSiteData().getCommonApiSchema(version);

		String out = requestBuilder.buildParams("get_cert", params, schema);
		if(out.length() > 0)
		{
			new RequestTask(callback).execute("POST", registrationUrl, "get_cert", out);
		}
		else
		{
			callback.onError(301);
		}
		return true;
	}
}
