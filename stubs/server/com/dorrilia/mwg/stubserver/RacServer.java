// Stand-in for the (real, remote) remote app control server that pc.server.ServerClient talks to,
// written for local tests and runs only. It listens on localhost under /rac/, keeps the payloads
// each device posts, and answers GET with its own clock and zone and the app statuses a test or
// run has set on it.
package com.dorrilia.mwg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RacServer {

	public static final int PORT = 18490;

	private static final Pattern DEVICE_ID = Pattern.compile("\"device_id\"\\s*:\\s*\"([^\"]*)\"");

	private HttpServer server;
	// device id -> package -> JSON object text of that app as GET returns it
	private final Map<String, Map<String, String>> apps = new ConcurrentHashMap<>();
	// device id -> raw payloads posted, oldest first
	private final Map<String, List<String>> payloads = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public static RacServer start(int port) throws IOException {
		RacServer s = new RacServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/rac/", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets the status of one app of a device, as GET /rac/apps returns it (status 0 locked, 1 not). */
	public void setApp(String deviceId, String pkg, int status, String timeSlots, long timeLimit) {
		apps.computeIfAbsent(deviceId, k -> new ConcurrentHashMap<>()).put(pkg,
				"{\"package_name\":" + quote(pkg) + ",\"status\":" + status + ",\"time_slots\":"
						+ quote(timeSlots) + ",\"time_limit\":" + timeLimit + "}");
	}

	/** The raw text of the latest payload the device posted, or null. */
	public String lastPayload(String deviceId) {
		List<String> list = payloads.get(deviceId);
		return (list == null || list.isEmpty()) ? null : list.get(list.size() - 1);
	}

	/** Every payload the device posted since it was last deleted, oldest first. */
	public List<String> payloads(String deviceId) {
		List<String> list = payloads.get(deviceId);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	/** "METHOD /path" (with "?query" if any) of each request received, oldest first. */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		requests.add(method + " " + ex.getRequestURI());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String device = ex.getRequestHeaders().getFirst("RAC-DeviceId");
		if (device == null || device.isEmpty()) {
			Matcher m = DEVICE_ID.matcher(body);
			device = m.find() ? m.group(1) : "";
		}
		if (!path.equals("/rac/apps")) {
			FilterServer.reply(ex, 404, "application/json; charset=utf-8", "{\"result\":\"not found\"}");
			return;
		}
		switch (method) {
			case "POST":
				payloads.computeIfAbsent(device, k -> new CopyOnWriteArrayList<>()).add(body);
				FilterServer.reply(ex, 200, "application/json; charset=utf-8", "{\"result\":\"ok\"}");
				break;
			case "GET":
				Map<String, String> deviceApps = apps.getOrDefault(device, Map.of());
				String json = "{\"server_time\":" + System.currentTimeMillis() + ",\"time_zone\":"
						+ quote(ZoneId.systemDefault().getId()) + ",\"apps\":["
						+ String.join(",", deviceApps.values()) + "]}";
				FilterServer.reply(ex, 200, "application/json; charset=utf-8", json);
				break;
			case "DELETE":
				apps.remove(device);
				payloads.remove(device);
				FilterServer.reply(ex, 200, "application/json; charset=utf-8", "{\"result\":\"ok\"}");
				break;
			default:
				FilterServer.reply(ex, 405, "application/json; charset=utf-8", "{\"result\":\"method not allowed\"}");
		}
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
