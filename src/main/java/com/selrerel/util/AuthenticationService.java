/*
 * Probes a URL with a client-credentials request to its Platform token endpoint. A JSON object
 * reply with access_token or error marks the URL as a Platform; any other reply, such as an HTML
 * page or non-JSON text, leaves platformLogin false. With a token, it fetches the vault list using
 * that bearer token and keeps the URL of a default, active vault.
 */
package com.selrerel.util;

import com.selrerel.model.AuthenticationModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Tells a Platform from a Secret Server: only a Platform answers its token endpoint with JSON.
 */
public class AuthenticationService {

	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * Fills in the model: platformLogin, and for a Platform its tokens and vault URL or its error.
	 * Throws when the server can't be reached at all.
	 */
	public AuthenticationModel authenticate(AuthenticationModel model) throws IOException {
		// The username and password are sent as client_id and client_secret, URL-encoded so that
		// characters like & or = cannot split the form body.
		String body = "grant_type=client_credentials"
				+ "&client_id=" + URLEncoder.encode(model.getUsername(), StandardCharsets.UTF_8)
				+ "&client_secret=" + URLEncoder.encode(model.getPassword(), StandardCharsets.UTF_8)
				+ "&scope=xpmheadless";
		JsonObject json = parseObject(HttpClientHelper.sendPost(model.getUrl() + "/identity/api/oauth2/token/xpmplatform",
				body, Map.of("Content-Type", FORM), FORM));
		// parseObject returns null for any reply that is not a JSON object, so a non-Platform
		// server ends here without an exception.
		model.setPlatformLogin(json != null && (json.has("access_token") || json.has("error")));
		if (!model.isPlatformLogin()) {
			return model;
		}
		if (!json.has("access_token")) {
			String description = json.has("error_description") ? json.get("error_description").getAsString() : "";
			// An error "invalid_client" with description "bad secret" becomes "invalid_client: bad
			// secret"; without a description, only the error code is kept.
			model.setError(json.get("error").getAsString() + (description.isEmpty() ? "" : ": " + description));
			return model;
		}
		model.setToken(json.get("access_token").getAsString());
		model.setRefreshToken(json.has("refresh_token") ? json.get("refresh_token").getAsString() : null);
		// A missing expires_in adds zero seconds, so the expiration equals the current time.
		model.setTokenExpiration(ZonedDateTime.now().plusSeconds(json.has("expires_in") ? json.get("expires_in").getAsLong() : 0));

		JsonObject vaults = parseObject(HttpClientHelper.sendGet(model.getUrl() + "/vaultbroker/api/vaults",
				Map.of("Authorization", "Bearer " + model.getToken())));
		if (vaults != null && vaults.has("vaults")) {
			for (JsonElement element : vaults.getAsJsonArray("vaults")) {
				JsonObject vault = element.getAsJsonObject();
				// Every vault that is both default and active overwrites vaultURL, so the last
				// match wins; with no match it stays null.
				if (vault.has("isDefault") && vault.get("isDefault").getAsBoolean()
						&& vault.has("isActive") && vault.get("isActive").getAsBoolean()) {
					model.setVaultURL(vault.getAsJsonObject("connection").get("url").getAsString());
				}
			}
		}
		return model;
	}

	/**
	 * Malformed text and JSON that is not an object both give null instead of an exception.
	 */
	private static JsonObject parseObject(String text) {
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
