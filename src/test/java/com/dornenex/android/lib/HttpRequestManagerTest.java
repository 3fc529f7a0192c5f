package com.dornenex.android.lib;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestManagerTest {

	private final HttpRequestManager mManager = new HttpRequestManager();

	@Test
	public void requestsAnswerTheBodyOrTheStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = ("got:" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String root = "http://localhost:" + server.getAddress().getPort();
		try {
			assertEquals("got:", mManager.executeHttpRequest(root + "/echo"));
			assertEquals("{404}", mManager.executeHttpRequest(root + "/missing"));
			assertEquals("got:ID=alice&TYPE=QUERY", mManager.executeHttpPost(root + "/echo", "ID=alice&TYPE=QUERY"));
		} finally {
			server.stop(0);
		}
		assertEquals("{999}", mManager.executeHttpRequest(root + "/echo"));
	}

	@Test
	public void encodingEscapesAsDocumented() {
		assertEquals("a%20%22b%22%20%28c%29%20%7Bd%7D", mManager.decodeToURLEncode("a \"b\" (c) {d}"));
		assertEquals("Az9-_.!~*'()\"%20%09%2F%E9\\u20AC", mManager.encodeURI("Az9-_.!~*'()\" \t/\u00e9\u20ac"));
	}
}
