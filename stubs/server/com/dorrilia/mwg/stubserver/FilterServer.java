// Stand-in for the (real, remote) filter server that pc.filter.FilterClient talks to, written for
// local tests and runs only. It listens on localhost and answers FilterClient's FFI headers:
// page check, validate, validate-user and register. Registration is always refused (the trial and
// install count are decided there): a known account gets "Trial-Period-Ended", others "Deny".
package com.dorrilia.mwg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterServer {

	public static final int PORT = 18480;

	private HttpServer server;
	private final List<String[]> accounts = new CopyOnWriteArrayList<>(); // {userName, token, password}
	private final List<String[]> blocked = new CopyOnWriteArrayList<>(); // {urlPart, reason}
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	private volatile boolean silent;
	private volatile int errorStatus;

	public static FilterServer start(int port) throws IOException {
		FilterServer s = new FilterServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public void addAccount(String userName, String token, String password) {
		accounts.add(new String[] { userName, token, password });
	}

	public void block(String urlPart, String reason) {
		blocked.add(new String[] { urlPart, reason });
	}

	/** The FFI headers of each protocol request received (keys case-insensitive), oldest first. */
	public List<Map<String, String>> requests() {
		return Collections.unmodifiableList(new ArrayList<>(requests));
	}

	/** While silent, requests are recorded and their connections closed without any reply. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** While not 0, requests are recorded and answered with this status and no FFI header, as by an error page. */
	public void setErrorStatus(int status) {
		this.errorStatus = status;
	}

	private void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().equals("/blocked")) {
			blockPage(ex);
			return;
		}
		Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
			if (e.getKey().toLowerCase().startsWith("ffi")) {
				h.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
			}
		}
		requests.add(h);
		if (silent) {
			ex.close();
			return;
		}
		if (errorStatus != 0) {
			reply(ex, errorStatus, "text/html", "<html><body>Service unavailable</body></html>");
			return;
		}
		String password = h.get("FFI-Password");
		if (h.containsKey("FFI-UrlToFilter")) {
			String url = h.get("FFI-UrlToFilter");
			String reason = null;
			for (String[] b : blocked) {
				if (url.contains(b[0])) {
					reason = b[1];
					break;
				}
			}
			if (reason == null) {
				ex.getResponseHeaders().set("FFI-Control", "Allow");
			} else {
				ex.getResponseHeaders().set("FFI-Control", "Deny");
				ex.getResponseHeaders().set("FFI-Reason", reason);
			}
		} else if (h.containsKey("FFI-Validate-User")) {
			boolean ok = findAccount(0, h.get("FFI-LoginUserName"), password);
			ex.getResponseHeaders().set("FFI-Client", ok ? "Allow" : "Deny");
		} else if (h.containsKey("FFI-Validate")) {
			boolean ok = findAccount(1, h.get("FFI-Validate"), password);
			ex.getResponseHeaders().set("FFI-Client", ok ? "Allow" : "Deny");
		} else if (h.containsKey("FFI-LoginUserName")) {
			// Registration: always refused.
			if (findAccount(0, h.get("FFI-LoginUserName"), password)) {
				ex.getResponseHeaders().set("FFI-Client", "Allow");
				ex.getResponseHeaders().set("FFI-Register", "Trial-Period-Ended");
			} else {
				ex.getResponseHeaders().set("FFI-Client", "Deny");
			}
		} else {
			reply(ex, 400, "text/plain", "no FFI request");
			return;
		}
		reply(ex, 200, "text/plain", "");
	}

	// field 0 = user name, 1 = token
	private boolean findAccount(int field, String value, String password) {
		for (String[] a : accounts) {
			if (a[field].equals(value) && a[2].equals(password)) {
				return true;
			}
		}
		return false;
	}

	private void blockPage(HttpExchange ex) throws IOException {
		StringBuilder html = new StringBuilder("<html><body><h1>Page blocked</h1><ul>");
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				html.append("<li>").append(escape(decode(kv[0]))).append(": ")
						.append(kv.length > 1 ? escape(decode(kv[1])) : "").append("</li>");
			}
		}
		html.append("</ul></body></html>");
		reply(ex, 200, "text/html; charset=utf-8", html.toString());
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
