// A small stand-in written for this project: the notice server cannot be had, so this serves the two
// replies Notice reads, from files it is given and read anew on each request: /page (the first page,
// holding the notice address between \&amp;cc\&amp; markers) and /notice (a "show\&<title>" line, then
// the HTML body). Start: java ... com.cc.dsmm.stub.NoticeServer <port> <page file> <notice file>,
// then run the app with -Ddsmm.notice.url=http://127.0.0.1:<port>/page
package com.cc.dsmm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NoticeServer {

	private final HttpServer server;

	/**
	 * Listens on 127.0.0.1 at the given port (0 = a free one); a missing file answers 404.
	 */
	public NoticeServer(int port, File page, File notice) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/page", new FileHandler(page));
		server.createContext("/notice", new FileHandler(notice));
	}

	public NoticeServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The address of a path on this server, e.g. url("/page").
	 */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	private static class FileHandler implements HttpHandler {
		private final File file;

		FileHandler(File file) {
			this.file = file;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			} finally {
				exchange.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: NoticeServer <port> <page file> <notice file>");
			System.exit(2);
		}
		NoticeServer s = new NoticeServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).start();
		System.out.println("notice stand-in: " + s.url("/page") + " (notice at " + s.url("/notice") + ")");
	}
}
