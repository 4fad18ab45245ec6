/*
 * Starts a loopback HTTP server on the fixed port 18173 that answers /7.html with a stream status
 * line, /more.m3u with a one-entry playlist, and 404 otherwise. The caller must stop it before
 * starting another.
 */
package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The network peer of Audio173908's tracks on 127.0.0.1:18173: the live stream's SHOUTcast status
 * page and the remote .m3u playlist.
 */
class TestServer
{
	static final String STATUS = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
	static final String M3U = "#EXTM3U\n#EXTINF:-1,Remote tone\nhttp://127.0.0.1:18173/tone3\n";

	static HttpServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18173), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The playlist entry points back at this server's /tone3, which gets the empty 404
			// answer.
			String body = path.equals("/7.html") ? STATUS : path.equals("/more.m3u") ? M3U : "";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer the response has no body.
			exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length > 0 ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
		});
		server.start();
		return server;
	}
}
