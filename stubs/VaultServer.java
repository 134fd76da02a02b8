/*
 * Imitates the login endpoints the setup program calls. start binds an HTTP and an HTTPS server on
 * the loopback address, and both send every request to handle, which dispatches on method and path
 * to the /ss, platform, vaults and PAS token handlers. Requests with an absolute URI are treated
 * as proxied and get 407 unless Proxy-Authorization carries the Basic credentials from the
 * accounts properties. Only the two concurrent collections keep state between requests: an SDK
 * client must be registered before its client_credentials login succeeds, and the vaults list
 * needs a bearer token from the platform token handler.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the vault servers (Secret Server, Platform, PAS) that the setup program logs in to;
 * they can't be had here. It serves the endpoints the program calls, on the JDK's HTTP server:
 * HTTP (default port 18080) and HTTPS (default 18443, with a self-signed key that keytool makes in
 * stubs/vault-stub.p12 when it is missing). Accounts come from stubs/vault-accounts.properties;
 * tokens and client secrets are random. A request in absolute form is served as sent through a
 * proxy, and needs the proxy credentials when the properties name them.
 *
 * Start from the project folder: java stubs/VaultServer.java [httpPort] [httpsPort]
 */
public class VaultServer {

	private static final String STORE_PASSWORD = "vault-stub";

	private final Properties accounts;
	private final Map<String, String> sdkClients = new ConcurrentHashMap<>();
	private final Set<String> platformTokens = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private HttpsServer https;

	private VaultServer(Properties accounts) {
		this.accounts = accounts;
	}

	public static void main(String[] args) throws Exception {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream("stubs/vault-accounts.properties")) {
			accounts.load(in);
		}
		VaultServer server = start(accounts, args.length > 0 ? Integer.parseInt(args[0]) : 18080,
				args.length > 1 ? Integer.parseInt(args[1]) : 18443, Path.of("stubs/vault-stub.p12"));
		System.out.println("Vault stand-in: http://localhost:" + server.httpPort() + " and https://localhost:" + server.httpsPort());
	}

	public static VaultServer start(Properties accounts, int httpPort, int httpsPort, Path keystore) throws Exception {
		VaultServer server = new VaultServer(accounts);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		server.https.createContext("/", server::handle);
		server.https.start();
		return server;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	private static SSLContext sslContext(Path keystore) throws Exception {
		if (!Files.exists(keystore)) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "vault-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keystore.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keystore);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			String method = exchange.getRequestMethod();
			System.out.println(method + " " + path + (uri.isAbsolute() ? " (proxied)" : ""));
			if (uri.isAbsolute() && !proxyAuthorized(exchange)) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"vault-stub\"");
				send(exchange, 407, "text/plain", "Proxy authentication required");
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (method.equals("POST") && path.equals("/ss/oauth2/token")) {
				secretServerToken(exchange, form(body));
			} else if (method.equals("POST") && path.equals("/ss/api/v1/sdk-client-accounts")) {
				registerSdkClient(exchange, body);
			} else if (method.equals("POST") && path.equals("/platform/identity/api/oauth2/token/xpmplatform")) {
				platformToken(exchange, form(body));
			} else if (method.equals("GET") && path.equals("/platform/vaultbroker/api/vaults")) {
				vaults(exchange, uri);
			} else if (method.equals("POST") && path.startsWith("/oauth2/token/")) {
				pasToken(exchange, path.substring("/oauth2/token/".length()), form(body));
			} else {
				send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
			}
		}
	}

	private boolean proxyAuthorized(HttpExchange exchange) {
		String user = accounts.getProperty("proxy.username", "");
		if (user.isEmpty()) {
			return true;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + accounts.getProperty("proxy.password", "")).getBytes(StandardCharsets.UTF_8));
		return expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
	}

	private void secretServerToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		String grant = form.getOrDefault("grant_type", "");
		if (grant.equals("password")) {
			if (matches(form, "username", "ss.username") && matches(form, "password", "ss.password")) {
				sendJson(exchange, 200, "{\"access_token\":\"%s\",\"refresh_token\":\"%s\",\"token_type\":\"bearer\",\"expires_in\":1200}",
						token(), token());
			} else {
				sendJson(exchange, 400, "{\"error\":\"invalid_grant\"}");
			}
		} else if (grant.equals("client_credentials")) {
			String clientId = form.getOrDefault("client_id", "");
			String secret = clientId.startsWith("sdk-client-") ? sdkClients.get(clientId.substring("sdk-client-".length())) : null;
			if (secret != null && secret.equals(form.get("client_secret"))) {
				sendJson(exchange, 200, "{\"access_token\":\"%s\",\"token_type\":\"bearer\",\"expires_in\":1200}", token());
			} else {
				sendJson(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"Unknown SDK client or wrong client secret.\"}");
			}
		} else {
			sendJson(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
		}
	}

	private void registerSdkClient(HttpExchange exchange, String json) throws IOException {
		String clientId = jsonString(json, "ClientId");
		if (accounts.getProperty("sdk.onboarding_key").equals(jsonString(json, "OnboardingKey"))
				&& accounts.getProperty("sdk.rule_name").equals(jsonString(json, "RuleName"))) {
			clientId = clientId == null ? UUID.randomUUID().toString() : clientId;
			String secret = token();
			sdkClients.put(clientId, secret);
			sendJson(exchange, 200, "{\"clientId\":\"%s\",\"clientSecret\":\"%s\"}", clientId, secret);
		} else {
			sendJson(exchange, 400, "{\"errorCode\":\"API_InvalidOnboardingKey\",\"message\":\"The onboarding key or rule name is not valid.\"}");
		}
	}

	private void platformToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (!"client_credentials".equals(form.get("grant_type")) || !"xpmheadless".equals(form.get("scope"))) {
			sendJson(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":\"Expected grant_type client_credentials and scope xpmheadless.\"}");
		} else if (matches(form, "client_id", "platform.client_id") && matches(form, "client_secret", "platform.client_secret")) {
			String token = token();
			platformTokens.add(token);
			sendJson(exchange, 200, "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600}", token);
		} else {
			sendJson(exchange, 401, "{\"error\":\"access_denied\",\"error_description\":\"Invalid client credentials.\"}");
		}
	}

	private void vaults(HttpExchange exchange, URI uri) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !platformTokens.contains(auth.substring(7))) {
			sendJson(exchange, 401, "{\"error\":\"invalid_token\"}");
			return;
		}
		String base = uri.isAbsolute() ? uri.getScheme() + "://" + uri.getAuthority()
				: (exchange instanceof HttpsExchange ? "https://" : "http://")
						+ exchange.getRequestHeaders().getFirst("Host");
		sendJson(exchange, 200, "{\"vaults\":[{\"vaultId\":\"%s\",\"name\":\"Secret Server\",\"isDefault\":true,\"isActive\":true,"
				+ "\"connection\":{\"url\":\"%s/ss\"}}]}", UUID.randomUUID(), base);
	}

	private void pasToken(HttpExchange exchange, String applicationId, Map<String, String> form) throws IOException {
		String error = !applicationId.equals(accounts.getProperty("pas.application_id")) ? "invalid_request\",\"error_description\":\"Unknown application id."
				: !"client_credentials".equals(form.get("grant_type")) ? "unsupported_grant_type\",\"error_description\":\"Only client_credentials is supported."
				: !matches(form, "scope", "pas.scope") ? "invalid_scope\",\"error_description\":\"The scope is not granted to this application."
				: !(matches(form, "client_id", "pas.client_id") && matches(form, "client_secret", "pas.client_secret"))
						? "invalid_client\",\"error_description\":\"Client authentication failed." : null;
		if (error == null) {
			sendJson(exchange, 200, "{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600}", token());
		} else {
			sendJson(exchange, 400, "{\"error\":\"" + error + "\"}");
		}
	}

	private boolean matches(Map<String, String> form, String field, String account) {
		return accounts.getProperty(account, "").equals(form.get(field));
	}

	private String token() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/**
	 * The string value of a top-level key of a flat JSON object; enough for the registration body.
	 */
	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static void sendJson(HttpExchange exchange, int status, String format, Object... args) throws IOException {
		send(exchange, status, "application/json", String.format(format, args));
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
