/*
 * Sends HTTP POST requests through Apache HttpClient, copies the response body into a
 * caller-supplied stream and returns the status code. post builds the request and hands it to
 * execute, which configures a fresh client, picks a proxy through applyProxy, runs the request and
 * then releases the stream and connections. The static context, network type and extra info are
 * shared state that isNetworkAvailable refreshes on every request. initNetworkType must run before
 * any request, because isNetworkAvailable reads contextRef without a null check.
 */
package com.qf.game.sdk.basic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {
	/**
	 * Held weakly so it does not keep the context from being collected; once it is cleared,
	 * network checks report available and leave the cached fields unchanged.
	 */
	static WeakReference<Context> contextRef;
	/**
	 * Holds the last type seen by isNetworkAvailable, or -1 when no network was active; it is 0
	 * until the first check.
	 */
	static int networkType;
	static String networkExtraInfo = null;

	/**
	 * Stores the context and does one network check at once, so the returned type is current.
	 */
	public static int initNetworkType(Context context) {
		HttpHelper.contextRef = new WeakReference<Context>(context);
		isNetworkAvailable();
		return HttpHelper.networkType;
	}

	/**
	 * Returns the number of bytes copied; a null os returns 0 without reading. For example, a
	 * 1200-byte body is read as 512, 512 and 176 bytes, giving 1200.
	 */
	static int copyStream(InputStream is, OutputStream os, String ce) throws IOException {
		int count = 0;
		if (os != null) {
			byte[] buffer = new byte[512];
			for (int read = 0; (read = is.read(buffer)) != -1;) {
				count += read;
				os.write(buffer, 0, read);
			}
		}
		return count;
	}

	/**
	 * Headers are added in the map's iteration order, and a null or empty content sends no entity
	 * at all.
	 */
	public static int post(String url, Map<String, String> headers, byte[] content, OutputStream os) {
		Log.d("Ready for HTTP/POST: " + url);
		HttpPost req = new HttpPost(url);
		if (headers != null) {
			for (String key : headers.keySet()) {
				req.addHeader(key, headers.get(key));
			}
		}
		if ((content != null) && (content.length > 0)) {
			req.setEntity(new ByteArrayEntity(content));
		}
		return execute(req, os);
	}

	static int execute(HttpUriRequest req, OutputStream os) {
		// Stays -1 when no status line arrives or the body can't be read whole, so callers can tell
		// "no response" apart from any HTTP status.
		int statusCode = -1;
		InputStream content = null;

		// A new client is built for each call, and its connection manager is shut down afterwards,
		// so no connection outlives the call.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// Allows 10 seconds to connect and 30 seconds of silence between reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
		applyProxy(httpClient);
		// With expect-continue off, the body goes out with the headers without waiting for a 100
		// response.
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);

		// Every failure is logged and swallowed. A read error, even after the status line, returns -1,
		// so a body cut short is not taken for success; any other error keeps the status.
		try {
			HttpResponse resp = httpClient.execute(req);
			statusCode = resp.getStatusLine().getStatusCode();
			Log.d("HTTP Status: " + statusCode);
			HttpEntity entity = resp.getEntity();
			Header header = entity.getContentEncoding();
			String ce = header == null ? "" : header.getValue();
			Log.d("Response content-encoding: " + ce);
			Log.d("Response content-length: " + entity.getContentLength());
			content = entity.getContent();
			int count = copyStream(content, os, header == null ? null : header.getValue());
			Log.d("Response bytes received: " + count);
		} catch (Exception e) {
			if (e instanceof IOException) {
				statusCode = -1;
			}
			e.printStackTrace();
			Log.e(e.getMessage());
		} finally {
			if (content != null) {
				try {
					content.close();
				} catch (Exception e) {
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		return statusCode;
	}

	// Routes through the system proxy unless the active network is Wi-Fi (type 1).
	private static void applyProxy(DefaultHttpClient httpClient) {
		// Runs a fresh network check on every request; when no network is active, no proxy is set.
		if (isNetworkAvailable()) {
			if (HttpHelper.networkType != ConnectivityManager.TYPE_WIFI) {
				String proxyHost = Proxy.getDefaultHost();
				// A null host means no system proxy is configured, so the connection is direct.
				if (proxyHost != null) {
					int proxyPort = Proxy.getDefaultPort();
					HttpHost proxy = new HttpHost(proxyHost, proxyPort);
					Log.d("Use proxy: " + proxy);
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
		}
	}

	static boolean isNetworkAvailable() {
		Context context = HttpHelper.contextRef.get();
		if (context == null) {
			return true;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			// -1 marks "no network" and stays apart from every real type, including TYPE_MOBILE
			// (0).
			HttpHelper.networkType = -1;
			HttpHelper.networkExtraInfo = null;
			Log.w("No active connectivity available.");
			return false;
		}
		HttpHelper.networkType = networkInfo.getType();
		HttpHelper.networkExtraInfo = networkInfo.getExtraInfo();
		Log.d("Active connectivity details: type=" + HttpHelper.networkType + ", extra=" + networkInfo.getExtraInfo()
				+ ", more=[" + null + "]");

		return true;
	}
}
