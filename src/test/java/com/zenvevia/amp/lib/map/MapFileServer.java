/*
 * Serves byte bodies registered with serve from an HTTP server on the loopback address and logs
 * each request as its method plus path in requested. A test registers bodies, hands base() to the
 * code under test, waits for that code, and then calls stop.
 */
package com.zenvevia.amp.lib.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** A small HTTP server on this machine answering fixed paths; it records the paths asked for. */
public final class MapFileServer {
	private final HttpServer server;
	private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
	private final Map<String, String> types = new HashMap<String, String>();
	public final java.util.List<String> requested = new java.util.ArrayList<String>();

	public MapFileServer() throws IOException {
		// Port 0 lets the system pick a free port, and base reads back the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// getPath drops the query string, so a request for files/park.zip?v=2 matches the
				// body served under /files/park.zip.
				String path = exchange.getRequestURI().getPath();
				// The handler runs on a server thread while the test may read requested, so each
				// add holds the list's lock.
				synchronized (requested) {
					requested.add(exchange.getRequestMethod() + " " + path);
				}
				byte[] body = bodies.get(path);
				if (body == null) {
					// A path with no registered body gets a 404 with length -1, which sends no
					// body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().add("Content-Type", types.get(path));
					exchange.sendResponseHeaders(200, body.length);
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	public void serve(String path, String contentType, byte[] body) {
		bodies.put(path, body);
		types.put(path, contentType);
	}

	/** http://127.0.0.1:port/ */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
