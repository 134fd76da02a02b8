/*
 * Sends HTTP requests with a new Apache client for each one. execute applies the headers, reads
 * proxy and trust settings from whichever configuration DelineaAPI currently holds (PAS or the
 * other kind) and runs the request. sendPost and sendGet read the body as a string and close the
 * response; sendPostForResponse leaves both to the caller. execute dereferences the current
 * configuration, so one has to be set in DelineaAPI before any request.
 */
package com.selrerel.util;

import com.selrerel.model.ConnectionConfig;
import com.selrerel.model.PASConnectionConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Sends the program's HTTP requests. Proxy and certificate settings come from the configuration
 * last handed to DelineaAPI; without "allow self-signed" the JVM's default trust applies.
 */
public class HttpClientHelper {

	public static String sendPost(String url, String body, Map<String, String> headers, String contentType)
			throws IOException {
		// Try-with-resources closes the response once the entity has been read into a string.
		try (CloseableHttpResponse response = sendPostForResponse(url, body, headers, contentType)) {
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * The caller reads and closes the response.
	 */
	public static CloseableHttpResponse sendPostForResponse(String url, String body, Map<String, String> headers,
			String contentType) throws IOException {
		HttpPost post = new HttpPost(url);
		// The body is encoded as UTF-8, and the content type gains a charset, e.g.
		// "application/x-www-form-urlencoded; charset=UTF-8".
		post.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
		return execute(post, headers);
	}

	public static String sendGet(String url, Map<String, String> headers) throws IOException {
		try (CloseableHttpResponse response = execute(new HttpGet(url), headers)) {
			return EntityUtils.toString(response.getEntity());
		}
	}

	private static CloseableHttpResponse execute(HttpRequestBase request, Map<String, String> headers)
			throws IOException {
		// Each map entry becomes one request header; an empty map adds none.
		headers.forEach(request::setHeader);
		boolean useProxy, allowSelfSigned;
		String proxyHost, proxyPort, proxyUser = null, proxyPassword = null;
		// In PAS mode the proxy user and password stay null, so a proxy is used without
		// credentials.
		if (DelineaAPI.isPASMode()) {
			PASConnectionConfig pas = DelineaAPI.getConnectionConfigforPAS();
			useProxy = pas.isUseProxyCheck();
			proxyHost = pas.getProxyHost();
			proxyPort = pas.getProxyPort();
			allowSelfSigned = pas.isAllowSelfSigned();
		} else {
			ConnectionConfig config = DelineaAPI.getConnectionConfig();
			useProxy = config.isUseProxyCheck();
			proxyHost = config.getProxyHost();
			proxyPort = config.getProxyPort();
			if (config.isProxyAuthCheck()) {
				proxyUser = config.getProxyUser();
				proxyPassword = config.getProxyPassword();
			}
			String sdkUrl = config.getSdkUrl();
			// A request counts as an SDK request when its URI starts with the configured SDK URL;
			// such requests use the SDK self-signed flag, and all others use the grant flag. A
			// blank or null SDK URL always selects the grant flag.
			boolean toSdk = sdkUrl != null && !sdkUrl.isBlank() && request.getURI().toString().startsWith(sdkUrl);
			allowSelfSigned = toSdk ? config.isAllowSelfSignedSDK() : config.isAllowSelfSigned();
		}

		HttpClientBuilder builder = HttpClients.custom();
		if (useProxy) {
			// The port is parsed here, so non-numeric text throws NumberFormatException.
			HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
			builder.setProxy(proxy);
			if (proxyUser != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// Scoping the credentials to the proxy's host and port makes the client offer them
				// only to the proxy.
				credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, proxyPassword));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		if (allowSelfSigned) {
			try {
				// The strategy also accepts a chain made of a single certificate, on top of what
				// the default trust store accepts; hostname checking is left as the builder's
				// default.
				builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build());
			} catch (GeneralSecurityException e) {
				// Failures while building the SSL context are rethrown as IOException, so callers
				// handle one exception type.
				throw new IOException("Could not set up trust for self-signed certificates", e);
			}
		}
		// The response is returned unread; the caller is responsible for closing it.
		return builder.build().execute(request);
	}
}
