// Stand-in for the service's JSON API, for tests and the start: a small HTTPS server (JDK only) that
// answers the app's signed GET requests on /wizard/API/ from the tab-separated files in a data
// directory, keeps registered users, logins, overlay allocations and calls in memory for one run,
// and serves a small advert page on /wizard/advert.
// Run: java -cp <classes> stubs.ApiServer <port> <keystore.p12> <storepass> <dataDir>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class ApiServer {
	static final String APP_ID = "YOUR_APP_ID", SALT = "YOUR_API_SALT";
	/** The number the app is told to call to verify its CLI (second word of the ERR7886 error). */
	static final String VERIFY_NUMBER = "08001234567";
	/** The stub never learns how long a real call lasted, so every allocated call counts as this long. */
	static final int ASSUMED_CALL_SECONDS = 60;

	record Tariff(String prefix, String label, String sublabel, double cost, double average, String round) {
		/** (average - cost) per minute in pence (per-second rates times 60), floored at 0. */
		double savingPerMinute() {
			return Math.max(0, (average - cost) * ("second".equals(round) ? 60 : 1));
		}
	}
	record User(String userId, String email, String password, String firstName, String lastName, String phone, long balance) {}
	record Call(String identifier, String userId, String userCLI, String dialled, String overlay, Tariff tariff, long time) {}

	final int port;
	final List<Tariff> tariffs = new ArrayList<>();
	final List<Object> apps = new ArrayList<>();
	final List<String> pool = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>(); // userId -> user, in load/registration order
	final Map<String, Set<String>> logins = new HashMap<>(); // identifier -> userIds that logged in there
	final Map<String, String> lastLogin = new HashMap<>(); // identifier -> userId of the latest login
	final Map<String, Map<String, String>> allocations = new HashMap<>(); // identifier -> dialled -> overlay
	final List<Call> calls = new ArrayList<>();
	int nextUserId = 1001;

	ApiServer(int port, Path dir) throws IOException {
		this.port = port;
		for (String[] f : rows(dir.resolve("tariffs.tsv")))
			tariffs.add(new Tariff(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5]));
		for (String[] f : rows(dir.resolve("apps.tsv")))
			apps.add(obj("name", f[0], "iconPath", f[1], "appStoreURL", f[2]));
		for (String[] f : rows(dir.resolve("users.tsv")))
			addUser(f[0], f[1], f[2], f[3], f[4], Long.parseLong(f[5]));
		for (String[] f : rows(dir.resolve("pool.txt")))
			pool.add(f[0].trim());
	}

	/** Tab-separated rows of a data file, skipping blank and '#' comment lines. */
	static List<String[]> rows(Path file) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.trim().startsWith("#")) out.add(line.split("\t", -1));
		return out;
	}

	User addUser(String email, String password, String first, String last, String phone, long balance) {
		User u = new User(String.valueOf(nextUserId++), email, password, first, last, phone, balance);
		users.put(u.userId(), u);
		return u;
	}

	User userByEmail(String email) {
		return users.values().stream().filter(u -> u.email().equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	/** The tariff with the longest prefix of the number, or null. */
	Tariff tariffFor(String number) {
		Tariff best = null;
		for (Tariff t : tariffs)
			if (number.startsWith(t.prefix()) && (best == null || t.prefix().length() > best.prefix().length())) best = t;
		return best;
	}

	void handleApi(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String pair : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Map<String, Object> answer;
		try {
			synchronized (this) {
				answer = answer(p);
			}
		} catch (RuntimeException e) { // a stub bug or bad data: still answer in JSON
			answer = error("server.error: " + e);
		}
		send(ex, "application/json; charset=utf-8", json(answer, new StringBuilder()).toString());
	}

	Map<String, Object> answer(Map<String, String> p) {
		if (!APP_ID.equals(p.get("appID"))) return error("appID.invalid");
		StringJoiner signed = new StringJoiner(SALT); // values in case-insensitive key order, salt between
		p.forEach((k, v) -> {
			if (!k.equalsIgnoreCase("signature")) signed.add(v);
		});
		if (!md5(signed.toString()).equals(p.get("signature"))) return error("signature.invalid");
		String id = p.getOrDefault("identifier", "");
		switch (p.getOrDefault("method", "")) {
			case "getPrepayBillingPlan": {
				Tariff t = tariffFor(number(p.get("number")));
				return ok(obj("results", t == null ? List.of() : List.of(obj("label", t.label(), "sublabel", t.sublabel(),
						"cost", t.cost(), "average", t.average(), "roundToNearest", t.round(), "prefix", t.prefix()))));
			}
			case "createPrepayUser": {
				for (String field : List.of("email", "password", "phone"))
					if (p.getOrDefault(field, "").isBlank()) return error("The " + field + " field is required.");
				if (userByEmail(p.get("email")) != null) return error("That email address is already registered.");
				User u = addUser(p.get("email").trim(), p.get("password"), p.getOrDefault("firstName", ""),
						p.getOrDefault("lastName", ""), p.get("phone").trim(), 0);
				return ok(obj("userId", u.userId()));
			}
			case "prepayUserLogin": {
				User u = userByEmail(p.getOrDefault("username", ""));
				if (u == null || !u.password().equals(p.get("password"))) return error("The email address or password is incorrect.");
				logins.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(u.userId());
				lastLogin.put(id, u.userId());
				return ok(obj("userId", u.userId(), "cli", u.phone(), "balance", pounds(u.balance()), "accruedCurrent", "0", "accruedTotal", "0"));
			}
			case "prepayUserPasswordResetRequest":
				return userByEmail(p.getOrDefault("email", "")) != null ? ok(obj()) : error("No user matches that email address.");
			case "prepayPhoneUserList": {
				List<Object> results = new ArrayList<>();
				for (String userId : logins.getOrDefault(id, Set.of())) results.add(obj("username", users.get(userId).email()));
				Map<String, Object> a = ok(obj("results", results));
				if (results.isEmpty()) a.putAll(obj("status", "WARNING", "error", "No users found for this device."));
				return a;
			}
			case "wizardAppsGet":
				return ok(obj("add", apps));
			case "prepayHistoryGet": {
				User u = users.get(p.getOrDefault("userID", ""));
				return u == null ? error("user.unknown") : ok(obj("currentBalance", pounds(u.balance())));
			}
			case "callStatsGet":
				return callStats(p, id);
			case "allocateOverlayNumber":
				return allocate(p, id);
			default:
				return error("method.unknown");
		}
	}

	Map<String, Object> callStats(Map<String, String> p, String id) {
		User u = users.get(lastLogin.getOrDefault(id, ""));
		if (u == null) return error("user.unknown");
		String cli = p.getOrDefault("cli", "").trim();
		if (!cli.equals(u.phone())) return obj("status", "ERROR", "code", "ERR7886", "error", "VERIFY " + VERIFY_NUMBER);
		long start = parseLong(p.get("startTime"), 0), end = parseLong(p.get("endTime"), Long.MAX_VALUE), count = 0;
		double savings = 0;
		for (Call c : calls)
			if (cli.equals(c.userCLI()) && c.time() >= start && c.time() <= end) {
				count++;
				savings += c.tariff().savingPerMinute() * ASSUMED_CALL_SECONDS / 60.0;
			}
		return ok(List.of(obj("calls", count, "duration", count * ASSUMED_CALL_SECONDS, "savings", Math.round(savings))));
	}

	Map<String, Object> allocate(Map<String, String> p, String id) {
		String number = number(p.get("number")), overlay = null, dialled = number;
		if (number.isEmpty()) return error("ddi.missing");
		Map<String, String> mine = allocations.computeIfAbsent(id, k -> new LinkedHashMap<>());
		for (Map.Entry<String, String> e : mine.entrySet())
			if (e.getValue().equals(number)) { // an overlay this device was already given: answer it again
				overlay = number;
				dialled = e.getKey();
			}
		Tariff t = tariffFor(dialled);
		if (t == null) return error("ddi.invalid");
		if (overlay == null) overlay = mine.get(dialled);
		if (overlay == null) {
			overlay = pool.stream().filter(n -> !mine.containsValue(n)).findFirst().orElse(null);
			if (overlay == null) return error("alloc.pool.depleted");
			mine.put(dialled, overlay);
		}
		User account = users.get(p.getOrDefault("userId", ""));
		String cli = p.getOrDefault("userCLI", "").trim();
		if (cli.isEmpty() && account != null) cli = account.phone(); // no CLI sent: the account's phone
		Map<String, Object> response = obj("number", overlay);
		if ("1".equals(p.get("allowAdvert")) && account != null && account.balance() <= 0)
			response.put("adURL", "https://localhost:" + port + "/wizard/advert?number=" + overlay);
		else // the call is placed on this answer; after an advert the app asks again
			calls.add(new Call(id, account == null ? "" : account.userId(), cli, dialled, overlay, t, System.currentTimeMillis() / 1000));
		return ok(response);
	}

	void handleAdvert(HttpExchange ex) throws IOException {
		String overlay = "";
		for (String pair : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&"))
			if (pair.startsWith("number=")) overlay = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8).replaceAll("[^0-9+]", "");
		send(ex, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Advert</title></head><body>\n"
				+ "<h1>Helpdesk Business Lines</h1>\n<p>Low-cost calls for your business, with no contract.</p>\n"
				+ "<p><a href=\"sc://dial/continue\">Continue to your call</a></p>\n"
				+ "<p><a href=\"sc://dial/" + overlay + "\">Call our number " + overlay + "</a></p>\n"
				+ "<p><a href=\"mailto:sales@helpdesk.example\">sales@helpdesk.example</a></p>\n</body></html>\n");
	}

	/** Digits as dialled, without spaces; +44 / 0044 become a leading 0. */
	static String number(String raw) {
		String n = raw == null ? "" : raw.replaceAll("\\s", "");
		return n.startsWith("+44") ? "0" + n.substring(3) : n.startsWith("0044") ? "0" + n.substring(4) : n;
	}

	static long parseLong(String s, long dflt) {
		return s != null && s.trim().matches("-?\\d{1,18}") ? Long.parseLong(s.trim()) : dflt;
	}

	static String pounds(long pence) {
		return BigDecimal.valueOf(pence, 2).toPlainString();
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object response) {
		return obj("status", "OK", "response", response);
	}

	static Map<String, Object> error(String error) {
		return obj("status", "ERROR", "error", error);
	}

	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A tiny JSON writer for Map, Collection, String, Number, Boolean and null. */
	static StringBuilder json(Object v, StringBuilder sb) {
		if (v instanceof Map<?, ?> || v instanceof Collection<?>) {
			boolean isMap = v instanceof Map<?, ?>;
			sb.append(isMap ? '{' : '[');
			String sep = "";
			for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
				sb.append(sep);
				sep = ",";
				if (o instanceof Map.Entry<?, ?> e && isMap) json(e.getValue(), json(String.valueOf(e.getKey()), sb).append(':'));
				else json(o, sb);
			}
			return sb.append(isMap ? '}' : ']');
		}
		if (v instanceof Double d) return sb.append(!Double.isFinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : d.toString());
		if (v == null || v instanceof Number || v instanceof Boolean) return sb.append(v);
		sb.append('"');
		for (char ch : v.toString().toCharArray())
			switch (ch) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				default -> sb.append(ch < 0x20 || ch == '\u2028' || ch == '\u2029' ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
			}
		return sb.append('"');
	}

	static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) throw new IllegalArgumentException("usage: stubs.ApiServer <port> <keystore.p12> <storepass> <dataDir>");
		int port = Integer.parseInt(args[0]);
		char[] pass = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		ApiServer api = new ApiServer(port, Path.of(args[3]));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/wizard/API", api::handleApi);
		server.createContext("/wizard/advert", api::handleAdvert);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("ApiServer listening on " + port);
		System.out.flush();
	}
}
