/*
 * Test stand-in for the Dropbox API v2 server (not the real service): a small working server with
 * only the routes the app's DropboxManager calls through dropbox-core-sdk 3.1.5. Files are kept in
 * a folder; each file has a real rev, size and Dropbox content hash; every change goes into a log,
 * so list_folder/continue returns what changed after a cursor, deleted entries included. It gives
 * the error replies the app handles: upload and create_folder conflicts, not_found, the cursor
 * reset, and invalid_access_token for a token it did not issue.
 *
 * It speaks HTTPS on 127.0.0.1:443 for both api.dropboxapi.com and content.dropboxapi.com: the test
 * JVM maps those names to 127.0.0.1 (-Djdk.net.hosts.file) and the SDK trusts its certificate
 * through the test-classpath com/dropbox/core/trusted-certs.raw. The pom makes both, with the
 * keystore dropboxstandin/standin.p12, at build time.
 *
 * Simplifications: one account; a cursor always covers the whole tree (recursive, deleted entries
 * included), which is the only listing the app asks for; no paging (has_more is always false).
 */
package dropboxstandin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn
{
	public static final String ACCOUNT_ID = "dbid:standin" + "0000000000000000000000000000";
	public static final String DISPLAY_NAME = "Stand In";

	/** One file or folder; a deleted one stays, so that listings can report it. */
	static final class Item
	{
		String display;
		boolean folder;
		boolean deleted;
		String id;
		String rev;
		String hash;
		String modified;
		long size;
	}

	private final File root;
	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final TreeMap<String, Item> items = new TreeMap<>();
	private final List<String> changes = new ArrayList<>();
	private final Set<String> tokens = new HashSet<>();
	/** "route path" of every call, in order. */
	public final List<String> calls = new ArrayList<>();
	private String generation = UUID.randomUUID().toString().substring(0, 8);
	private long counter = 0x100000000L;

	private DropboxStandIn(File root) throws Exception
	{
		this.root = root;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = DropboxStandIn.class.getResourceAsStream("/dropboxstandin/standin.p12"))
		{
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Starts a server with an empty account whose files are kept under root. */
	public static DropboxStandIn start(File root) throws Exception
	{
		DropboxStandIn standIn = new DropboxStandIn(root);
		standIn.server.start();
		return standIn;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	//---- What a test does in the place of the sign-in or of another device

	/** A token the server accepts, as the sign-in would hand it over. */
	public synchronized String issueToken()
	{
		String token = "sl." + UUID.randomUUID();
		tokens.add(token);
		return token;
	}

	public synchronized boolean accepts(String token)
	{
		return tokens.contains(token);
	}

	/** Writes a file as another device's upload would (overwrite). */
	public synchronized void putFile(String path, byte[] data) throws IOException
	{
		write(path, data, null);
	}

	/** The file's bytes, or null when there is none. */
	public synchronized byte[] readFile(String path) throws IOException
	{
		Item item = live(path);
		return (item == null || item.folder) ? null : Files.readAllBytes(local(path).toPath());
	}

	public synchronized boolean exists(String path)
	{
		return live(path) != null;
	}

	public synchronized void delete(String path)
	{
		remove(path);
	}

	/** Makes every cursor handed out so far answer "reset". */
	public synchronized void expireCursors()
	{
		generation = UUID.randomUUID().toString().substring(0, 8);
	}

	//---- HTTP

	private void handle(HttpExchange exchange) throws IOException
	{
		String route = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		byte[] body = exchange.getRequestBody().readAllBytes();
		try
		{
			synchronized (this)
			{
				calls.add(route + " " + argPath(exchange, body));
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
				{
					reply(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
					return;
				}
				boolean content = route.equals("/2/files/upload") || route.equals("/2/files/download");
				if (host == null || content != host.startsWith("content."))
				{
					reply(exchange, 400, "Wrong host for " + route);
					return;
				}
				if (route.equals("/2/files/upload"))
				{
					upload(exchange, arg(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")), body);
					return;
				}
				if (route.equals("/2/files/download"))
				{
					download(exchange, arg(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
					return;
				}
				rpc(exchange, route, arg(new String(body, StandardCharsets.UTF_8)));
			}
		}
		catch (Exception ex)
		{
			reply(exchange, 500, "Stand-in error: " + ex);
		}
	}

	private void rpc(HttpExchange exchange, String route, Map<String, Object> arg) throws IOException
	{
		switch (route)
		{
		case "/2/users/get_current_account":
			// The reply is the same fixed account for every accepted token, whereas Dropbox
			// returns the account that the token belongs to.
			reply(exchange, 200, "{\"account_id\":" + q(ACCOUNT_ID) + ",\"name\":{\"given_name\":\"Stand\",\"surname\":\"In\","
					+ "\"familiar_name\":\"Stand\",\"display_name\":" + q(DISPLAY_NAME) + ",\"abbreviated_name\":\"SI\"},"
					+ "\"email\":\"stand.in@example.com\",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
					+ "\"referral_link\":\"https://www.dropbox.com/referrals/standin\",\"is_paired\":false,"
					+ "\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}");
			return;
		case "/2/auth/token/revoke":
			tokens.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
			reply(exchange, 200, "null");
			return;
		case "/2/files/list_folder":
		{
			String path = lower((String)arg.get("path"));
			// A path that names a file gets not_found in this stub, whereas Dropbox answers
			// list_folder on a file with path/not_folder.
			if (!path.isEmpty() && (live(path) == null || !live(path).folder))
			{
				error(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
				return;
			}
			boolean recursive = Boolean.TRUE.equals(arg.get("recursive"));
			boolean withDeleted = Boolean.TRUE.equals(arg.get("include_deleted"));
			List<String> entries = new ArrayList<>();
			for (Map.Entry<String, Item> item : items.entrySet())
			{
				String rest = item.getKey().startsWith(path + "/") ? item.getKey().substring(path.length() + 1) : null;
				if (rest != null && (recursive || !rest.contains("/")) && (withDeleted || !item.getValue().deleted))
					entries.add(metadata(item.getKey(), item.getValue()));
			}
			listing(exchange, entries);
			return;
		}
		case "/2/files/list_folder/continue":
		{
			String[] cursor = ((String)arg.get("cursor")).split("\\.");
			if (cursor.length != 2 || !cursor[0].equals(generation) || Integer.parseInt(cursor[1]) > changes.size())
			{
				error(exchange, "reset/", "{\".tag\":\"reset\"}");
				return;
			}
			List<String> entries = new ArrayList<>();
			// Sorted, so that a folder comes before what is in it
			for (String path : new TreeSet<>(changes.subList(Integer.parseInt(cursor[1]), changes.size())))
				entries.add(metadata(path, items.get(path)));
			listing(exchange, entries);
			return;
		}
		case "/2/files/create_folder_v2":
		{
			String path = (String)arg.get("path");
			Item item = live(path);
			if (item != null)
			{
				error(exchange, "path/conflict/", "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\""
						+ (item.folder ? "folder" : "file") + "\"}}}");
				return;
			}
			reply(exchange, 200, "{\"metadata\":" + metadata(lower(path), makeFolder(path)) + "}");
			return;
		}
		case "/2/files/get_metadata":
		{
			String path = lower((String)arg.get("path"));
			if (live(path) == null)
			{
				error(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
				return;
			}
			reply(exchange, 200, metadata(path, live(path)));
			return;
		}
		case "/2/files/delete_v2":
		{
			String path = lower((String)arg.get("path"));
			if (live(path) == null)
			{
				error(exchange, "path_lookup/not_found/", "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
				return;
			}
			String before = metadata(path, live(path));
			remove(path);
			reply(exchange, 200, "{\"metadata\":" + before + "}");
			return;
		}
		default:
			reply(exchange, 400, "Unknown API function: " + route);
		}
	}

	// mode is "add", "overwrite" or {".tag":"update","update":rev}
	private void upload(HttpExchange exchange, Map<String, Object> arg, byte[] data) throws IOException
	{
		String path = (String)arg.get("path");
		Object mode = arg.get("mode");
		String tag = (mode instanceof Map) ? (String)((Map<?, ?>)mode).get(".tag") : (mode == null ? "add" : (String)mode);
		Item item = live(path);
		String conflict = null;
		if (item != null && item.folder)
		{
			conflict = "folder";
		}
		else if (item != null && !item.hash.equals(hash(data)))
		{
			if (tag.equals("add") || (tag.equals("update") && !item.rev.equals(((Map<?, ?>)mode).get("update"))))
				conflict = "file";
		}
		if (conflict != null)
		{
			error(exchange, "path/conflict/" + conflict + "/", "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\""
					+ conflict + "\"}},\"upload_session_id\":\"stand-in\"}");
			return;
		}
		// The same content again keeps the file and its rev, as Dropbox does
		if (item == null || !item.hash.equals(hash(data)))
			item = write(path, data, item);
		reply(exchange, 200, metadata(lower(path), item));
	}

	private void download(HttpExchange exchange, Map<String, Object> arg) throws IOException
	{
		String path = lower((String)arg.get("path"));
		Item item = live(path);
		// A path that names a folder gets not_found in this stub, whereas Dropbox answers a
		// download of a folder with path/not_file.
		if (item == null || item.folder)
		{
			error(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
			return;
		}
		byte[] data = Files.readAllBytes(local(path).toPath());
		exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(path, item));
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}

	private void listing(HttpExchange exchange, List<String> entries) throws IOException
	{
		reply(exchange, 200, "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":" + q(generation + "." + changes.size())
				+ ",\"has_more\":false}");
	}

	private static void error(HttpExchange exchange, String summary, String error) throws IOException
	{
		reply(exchange, 409, "{\"error_summary\":" + q(summary) + ",\"error\":" + error + "}");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", text.startsWith("{") || text.equals("null") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}

	//---- The store

	private Item live(String path)
	{
		Item item = items.get(lower(path));
		return (item == null || item.deleted) ? null : item;
	}

	private File local(String path)
	{
		return new File(root, lower(path));
	}

	// Missing parent folders are made, as Dropbox does
	private Item makeFolder(String path)
	{
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (!parent.isEmpty() && live(parent) == null)
			makeFolder(parent);
		local(path).mkdirs();
		Item item = new Item();
		item.display = path;
		item.folder = true;
		item.id = "id:" + Long.toHexString(++counter);
		changed(path, item);
		return item;
	}

	private Item write(String path, byte[] data, Item old) throws IOException
	{
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (!parent.isEmpty() && live(parent) == null)
			makeFolder(parent);
		Files.write(local(path).toPath(), data);
		Item item = new Item();
		item.display = path;
		item.id = (old != null) ? old.id : "id:" + Long.toHexString(++counter);
		item.rev = String.format("%015x", ++counter);
		item.hash = hash(data);
		item.size = data.length;
		item.modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		changed(path, item);
		return item;
	}

	// A deleted folder takes what is in it along; the log names only the folder
	private void remove(String path)
	{
		String key = lower(path);
		for (Map.Entry<String, Item> item : items.entrySet())
		{
			if (item.getKey().equals(key) || item.getKey().startsWith(key + "/"))
				item.getValue().deleted = true;
		}
		deleteTree(local(path));
		changes.add(key);
	}

	private void changed(String path, Item item)
	{
		items.put(lower(path), item);
		changes.add(lower(path));
	}

	private static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	private static String metadata(String path, Item item)
	{
		String name = item.display.substring(item.display.lastIndexOf('/') + 1);
		String common = ",\"name\":" + q(name) + ",\"path_lower\":" + q(path) + ",\"path_display\":" + q(item.display);
		if (item.deleted)
			return "{\".tag\":\"deleted\"" + common + "}";
		if (item.folder)
			return "{\".tag\":\"folder\"" + common + ",\"id\":" + q(item.id) + "}";
		return "{\".tag\":\"file\"" + common + ",\"id\":" + q(item.id) + ",\"client_modified\":" + q(item.modified)
				+ ",\"server_modified\":" + q(item.modified) + ",\"rev\":" + q(item.rev) + ",\"size\":" + item.size
				+ ",\"content_hash\":" + q(item.hash) + "}";
	}

	/** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
	public static String hash(byte[] data)
	{
		try
		{
			MessageDigest overall = MessageDigest.getInstance("SHA-256");
			for (int start = 0; start < data.length; start += 4 << 20)
			{
				MessageDigest block = MessageDigest.getInstance("SHA-256");
				block.update(data, start, Math.min(4 << 20, data.length - start));
				overall.update(block.digest());
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : overall.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	//---- JSON

	private static String lower(String path)
	{
		return path.toLowerCase(Locale.ROOT);
	}

	// A JSON string in ASCII only, so that it can also go in a header
	private static String q(String text)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				out.append(String.format("\\u%04x", (int)c));
			else
				out.append(c);
		}
		return out.append('"').toString();
	}

	private static String argPath(HttpExchange exchange, byte[] body)
	{
		String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		try
		{
			Object path = arg((arg != null) ? arg : new String(body, StandardCharsets.UTF_8)).get("path");
			return (path == null) ? "" : (String)path;
		}
		catch (IOException ex)
		{
			return "";
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> arg(String json) throws IOException
	{
		try (JsonParser parser = new JsonFactory().createParser(json))
		{
			parser.nextToken();
			Object value = read(parser);
			return (value instanceof Map) ? (Map<String, Object>)value : new LinkedHashMap<>();
		}
	}

	private static Object read(JsonParser parser) throws IOException
	{
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.START_OBJECT)
		{
			Map<String, Object> map = new LinkedHashMap<>();
			while (parser.nextToken() != JsonToken.END_OBJECT)
			{
				String key = parser.getCurrentName();
				parser.nextToken();
				map.put(key, read(parser));
			}
			return map;
		}
		if (token == JsonToken.START_ARRAY)
		{
			List<Object> list = new ArrayList<>();
			while (parser.nextToken() != JsonToken.END_ARRAY)
				list.add(read(parser));
			return list;
		}
		if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE)
			return parser.getBooleanValue();
		return (token == JsonToken.VALUE_NULL) ? null : parser.getText();
	}
}
