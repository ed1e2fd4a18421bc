/*
 * Stand-in for Twitter's OAuth 1.0a and status-update API (it can't be had here): HTTPS on port
 * 443 of this machine, which stubs/hosts names api.twitter.com, with the key of stubs/stubs.p12.
 *   POST /oauth/request_token     a new request token and secret; keeps the header's oauth_callback
 *   GET  /oauth/authorize?oauth_token=T  redirects to that callback with oauth_token and a new oauth_verifier
 *   POST /oauth/access_token      for a request token with its verifier, a new access token and secret
 *   POST /1.1/statuses/update.json  for a known access token, keeps the status and answers it as JSON
 *   GET  /statuses                the statuses kept so far, one a line
 * Run: java stubs/twitter/TwitterApi.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterApi {

	static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	static final SecureRandom random = new SecureRandom();
	/** request token -> {secret, callback, verifier}; access token -> secret. */
	static final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	static final Map<String, String> accessTokens = new HashMap<String, String>();
	static final List<String> statuses = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args.length > 0 ? args[0] : "stubs/stubs.p12"), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/oauth/request_token", exchange -> {
			String callback = oauth(exchange).get("oauth_callback");
			String token = newToken();
			String secret = newToken();
			synchronized (requestTokens) {
				requestTokens.put(token, new String[] { secret, callback, null });
			}
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", exchange -> {
			String token = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String[] request;
			synchronized (requestTokens) {
				request = requestTokens.get(token);
				if (request != null) {
					request[2] = newToken();
				}
			}
			if (request == null || request[1] == null) {
				send(exchange, 401, "unknown request token");
				return;
			}
			exchange.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + request[2]);
			send(exchange, 302, "");
		});
		server.createContext("/oauth/access_token", exchange -> {
			Map<String, String> oauth = oauth(exchange);
			String[] request;
			synchronized (requestTokens) {
				request = requestTokens.get(oauth.get("oauth_token"));
				if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))) {
					send(exchange, 401, "unknown request token or verifier");
					return;
				}
				requestTokens.remove(oauth.get("oauth_token"));
			}
			String token = newToken();
			String secret = newToken();
			synchronized (accessTokens) {
				accessTokens.put(token, secret);
			}
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret);
		});
		server.createContext("/1.1/statuses/update.json", exchange -> {
			String token = oauth(exchange).get("oauth_token");
			String status = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("status");
			synchronized (accessTokens) {
				if (!accessTokens.containsKey(token) || status == null) {
					send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
			}
			long id;
			synchronized (statuses) {
				statuses.add(status);
				id = statuses.size();
			}
			send(exchange, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		});
		server.createContext("/statuses", exchange -> {
			synchronized (statuses) {
				send(exchange, 200, String.join("\n", statuses));
			}
		});
		server.start();
		System.out.println("Twitter API stand-in on https port 443");
	}

	static String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** The OAuth parameters of the Authorization header, decoded. */
	static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher param = OAUTH_PARAM.matcher(header == null ? "" : header);
		while (param.find()) {
			params.put(param.group(1), URLDecoder.decode(param.group(2), StandardCharsets.UTF_8));
		}
		return params;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
					equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
