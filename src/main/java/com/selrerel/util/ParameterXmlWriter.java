/*
 * Turns either configuration type into an ordered map of names to values and hands it to write.
 * write serialises the map as a parameters root with one parameter element per entry, each
 * carrying name and value attributes. The Secret Server / Platform overload always writes every
 * key it lists; the PAS overload omits proxy and retry keys when they do not apply. Names must
 * match what the loaders read: for example, populateFields reads sdk_url to choose SDK mode.
 */
package com.selrerel.util;

import com.selrerel.model.ConnectionConfig;
import com.selrerel.model.PASConnectionConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes config.xml: one parameter element per value, under the names the loaders read. Only the
 * encrypted credentials are written, never the plain username or password.
 */
public class ParameterXmlWriter {

	public static void writeParametersToXml(File file, PASConnectionConfig config) {
		// LinkedHashMap keeps insertion order, so the elements appear in the file in the order of
		// these puts.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("pas_auth_str", config.getEncryptedPasCredential());
		params.put("host", config.getHost());
		params.put("application_id", config.getApplicationId());
		params.put("grant_type", config.getGrantType());
		params.put("scope", config.getScope());
		// With the proxy off, these keys are absent from the file rather than written empty.
		if (config.isUseProxyCheck()) {
			params.put("proxy_host", config.getProxyHost());
			params.put("proxy_port", config.getProxyPort());
		}
		params.put("allow_self_signed_certificates", config.isAllowSelfSigned());
		params.put("use_reverse_dns_lookup", config.isUseReverseDnsLookup());
		params.put("use_fqdn_lookup", config.isUseFqdnLookup());
		params.put("allow_fqdn_based_on_localhost", config.isAllowFqdnBasedOnLocalhost());
		params.put("logging", config.isLogging());
		params.put("log_level", config.getLogLevel());
		// retry_interval is written only together with retry_attempts, and the choice depends on
		// the attempts value alone.
		if (config.getRetryAttempts() != null) {
			params.put("retry_attempts", config.getRetryAttempts());
			params.put("retry_interval", config.getRetryInterval());
		}
		params.put("password_checkin_interval", config.getPasswordCheckinInterval());
		params.put("use_cred_cache", config.isUseCredCache());
		write(file, params);
	}

	public static void writeParametersToXml(File file, ConnectionConfig config) {
		Map<String, Object> params = new LinkedHashMap<>();
		// Nothing here is conditional, so keys of the unused mode are still written, with empty
		// values wherever the getter returns null.
		params.put("url", config.getUrl());
		params.put("ss_url", config.getSsURL());
		params.put("platform_url", config.getPlatformURL());
		params.put("is_platform_login", config.isPlatformLogin());
		params.put("server_auth_str", config.getEncrytedServerCredential());
		params.put("grant_file_path", config.getGrantFilePathOfGrantMode());
		params.put("sdk_url", config.getSdkUrl());
		params.put("onboarding_key", config.getOnboardingKey());
		params.put("rule_name", config.getRuleName());
		params.put("sdk_grant_file_path", config.getGrantFilePathOfSDK());
		params.put("sdk_allow_self_signed_certificates", config.isAllowSelfSignedSDK());
		params.put("allow_self_signed_certificates", config.isAllowSelfSigned());
		// Proxy keys are written even with the proxy off; on load, populateFields sets the proxy
		// tick again from whether host or port is non-empty.
		params.put("proxy_host", config.getProxyHost());
		params.put("proxy_port", config.getProxyPort());
		params.put("proxy_auth_str", config.getEncrytedProxyCredential());
		params.put("logging", config.isLogging());
		params.put("log_level", config.getLogLevel());
		params.put("search_by_name", config.isSearchByName());
		params.put("enable_auto_comment", config.isEnableAutoCommentCheck());
		params.put("auto_comment", config.getAutoComment());
		params.put("enable_cache_url", config.isEnableCacheUrlCheck());
		params.put("cache_url", config.getCacheUrl());
		write(file, params);
	}

	private static void write(File file, Map<String, Object> params) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("parameters");
			doc.appendChild(root);
			params.forEach((name, value) -> {
				Element parameter = doc.createElement("parameter");
				parameter.setAttribute("name", name);
				// Null becomes an empty attribute and booleans become "true" or "false", which
				// Boolean.parseBoolean reads back on load.
				parameter.setAttribute("value", Objects.toString(value, ""));
				root.appendChild(parameter);
			});
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// INDENT puts each parameter on its own line; writing to the File replaces any
			// existing content.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			// Errors are printed and not rethrown, so the caller returns normally either way.
			e.printStackTrace();
		}
	}
}
