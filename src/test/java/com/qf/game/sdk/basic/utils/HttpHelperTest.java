/*
 * Tests HttpHelper against two local HTTP servers: a target that answers 201 and a proxy that
 * answers 200, so the returned status shows which server took a request. Both servers append to
 * seen, which tests compare with the expected order. The Robolectric shadow ConnectivityManager
 * sets the active network, and the http.proxyHost/http.proxyPort system properties point at the
 * proxy. tearDown stops both servers and clears those properties so no test carries proxy settings
 * into the next.
 */
package com.qf.game.sdk.basic.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	// Each request as "server header body", in the order the servers got them.
	final List<String> seen = new CopyOnWriteArrayList<String>();
	final Context context = RuntimeEnvironment.getApplication();
	HttpServer target;
	HttpServer proxy;
	String url;

	@Before
	public void setUp() throws IOException {
		target = start("target", 201);
		proxy = start("proxy", 200);
		url = "http://127.0.0.1:" + target.getAddress().getPort() + "/pay";
	}

	@After
	public void tearDown() {
		target.stop(0);
		proxy.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	HttpServer start(final String name, final int status) throws IOException {
		// Port 0 lets the system pick a free port, which setUp and useProxy read back from
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// getFirst gives null when X-Sdk is absent, and concatenation turns it into "null",
			// hence expectations such as "target null b".
			seen.add(name + " " + exchange.getRequestHeaders().getFirst("X-Sdk") + " " + new String(body));
			// The declared length equals the written byte count only because the names are ASCII.
			exchange.sendResponseHeaders(status, name.length());
			exchange.getResponseBody().write(name.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	void setNetwork(int type) {
		// A negative type stands for no active network, so the shadow reports null network info.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	void useProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
	}

	@Test
	public void initNetworkTypeReturnsActiveNetworkType() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// ConnectivityManager.TYPE_WIFI is 1, the value initNetworkType is expected to return.
		assertEquals(1, HttpHelper.initNetworkType(context));
	}

	@Test
	public void postSendsHeadersAndBodyAndCopiesResponse() {
		HttpHelper.initNetworkType(context);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertEquals(201, HttpHelper.post(url, Collections.singletonMap("X-Sdk", "v1"), "hello".getBytes(), os));
		assertEquals("target", os.toString());
		assertEquals(Arrays.asList("target v1 hello"), seen);
		// A body cut short after the status line is no success.
		target.createContext("/cut", exchange -> {
			// Declaring 100 bytes but writing 3 makes the client hit end of stream before the body
			// is complete.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("cut".getBytes());
			exchange.close();
		});
		assertEquals(-1, HttpHelper.post(url.replace("/pay", "/cut"), null, null, new ByteArrayOutputStream()));
	}

	@Test
	public void proxyIsUsedOffWifiOnly() {
		useProxy();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		HttpHelper.initNetworkType(context);
		assertEquals(200, HttpHelper.post(url, null, "a".getBytes(), null));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The network switches to Wi-Fi without another initNetworkType call, and the request is
		// still expected to skip the proxy.
		assertEquals(201, HttpHelper.post(url, null, "b".getBytes(), null));
		assertEquals(Arrays.asList("proxy null a", "target null b"), seen);
	}

	@Test
	public void noActiveNetworkGivesMinusOneAndPostGoesDirect() {
		useProxy();
		setNetwork(-1);
		assertEquals(-1, HttpHelper.initNetworkType(context));
		assertEquals(201, HttpHelper.post(url, null, "a".getBytes(), null));
		assertEquals(Arrays.asList("target null a"), seen);
	}

	@Test
	public void noResponseGivesMinusOne() {
		HttpHelper.initNetworkType(context);
		// With the target stopped the connection fails, so post is expected to give -1 rather than
		// throw.
		target.stop(0);
		assertEquals(-1, HttpHelper.post(url, null, "a".getBytes(), new ByteArrayOutputStream()));
	}

	@Test
	public void nullBodySendsNoEntityAndNullStreamStillGivesStatus() {
		HttpHelper.initNetworkType(context);
		assertEquals(201, HttpHelper.post(url, null, null, null));
		// The trailing space is the empty body after "null", showing that the server got no bytes.
		assertEquals(Arrays.asList("target null "), seen);
	}
}
