/*
 * Obtains access tokens from three kinds of server and keeps the last connection settings in
 * static fields shared by all callers. getTokenForPlatformOrSS stores the given config and asks
 * AuthenticationService whether the URL is a Platform login. It then either returns the Platform
 * token or falls back to a Secret Server password-grant request through validateUserForSS and
 * getTokenForSS, which read the stored static config rather than a parameter. setSDKClientCred
 * registers a new SDK client account with an onboarding key, then trades the returned id and
 * secret for a client-credentials token. getTokenForPas stores a PAS config and posts a form to
 * the host's application-specific token endpoint, and the token methods report failure as an
 * AuthResult with an error message instead of throwing.
 */
package com.selrerel.util;

import com.selrerel.model.AuthResult;
import com.selrerel.model.AuthenticationModel;
import com.selrerel.model.ConnectionConfig;
import com.selrerel.model.PASConnectionConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class DelineaAPI {

    /**
     * Starts as an empty ConnectionConfig rather than null. setConnectionConfig stores the
     * caller's own object, so the Platform flag and URLs written later by getTokenForPlatformOrSS
     * change that caller's instance too.
     */
    static ConnectionConfig connectionConfig = new ConnectionConfig();
    /**
     * Stays null until setConnectionConfigForPAS runs, so the getter can return null before the
     * first PAS login.
     */
    private static PASConnectionConfig connectionConfigforPAS;


    public static PASConnectionConfig getConnectionConfigforPAS() {
        return connectionConfigforPAS;
    }    

    public static ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Tracks which of the two configs was set last: each setter flips it. Calling
     * getTokenForPlatformOrSS after getTokenForPas turns it back to false, while the PAS config
     * stays stored.
     */
    private static boolean pasMode = false;

    public static void setConnectionConfig(ConnectionConfig cfg) {
        connectionConfig = cfg;
        pasMode = false;  // Reset PAS flag
    }

    public static void setConnectionConfigForPAS(PASConnectionConfig cfg) {
        connectionConfigforPAS = cfg;
        pasMode = true; // Mark PAS mode active
    }

    /**
     * Returns true if the PAS connection config was the last one set.
     */
    public static boolean isPASMode() {
        return pasMode;
    }

    // Register an SDK client with Secret Server and fetch an access token with its credentials
    public static AuthResult setSDKClientCred(ConnectionConfig config) {
        try {
            // Construct payload
            Map<String, Object> payload = new HashMap<>();
            // Get local machine name
            String hostname = InetAddress.getLocalHost().getHostName();
            // Builds a readable client description, e.g. host build01 on amd64 with Java 17.0.2
            // and data model 64 gives "build01 (amd64, Java 17.0.2, 64-bit)". An absent system
            // property is written as null by String.format.
            payload.put("Description", String.format("%s (%s, Java %s, %s-bit)", hostname, System.getProperty("os.arch"), System.getProperty("java.version"), System.getProperty("sun.arch.data.model")));
            payload.put("Name", hostname);
            payload.put("OnboardingKey", config.getOnboardingKey());
            payload.put("RuleName", config.getRuleName());
            // A fresh random id is sent on each call, so every call asks for a new client account.
            // The id used afterwards is the clientId read back from the response.
            payload.put("ClientId", UUID.randomUUID().toString());

            ObjectMapper mapper = new ObjectMapper();
            String jsonPayload = mapper.writeValueAsString(payload);

            // Construct HTTP request
            Map<String, String> headers = Map.of("Content-Type", "application/json");
            String url = config.getSdkUrl() + "/api/v1/sdk-client-accounts";

            // Use centralized HttpClientHelper
            String responseStr = HttpClientHelper.sendPost(url, jsonPayload, headers, "application/json");

            // A null response or one starting with '<' (an HTML page instead of JSON) means the server URL is wrong
            if (responseStr == null || responseStr.trim().startsWith("<")) {
                return new AuthResult(false, null, "Invalid server response. Please check your Server URL.", null, null);
            }
            
            // Parse the response
            JsonElement element = JsonParser.parseString(responseStr);
            // Malformed JSON makes the parser throw, and that case ends in the catch as "SDK
            // client creation failed".
            if (element != null && element.isJsonObject()) {
                JsonObject response = element.getAsJsonObject();
            
                if (response.has("clientId") && response.has("clientSecret")) {
                    String clientId = response.get("clientId").getAsString();
                    String clientSecret = response.get("clientSecret").getAsString();
                    // Success is decided entirely by the token request; its AuthResult is returned
                    // unchanged.
                    return getTokenUsingSDKClient(clientId, clientSecret, config.getSdkUrl());
                } else if (response.has("errorCode")) {
                    String code = response.get("errorCode").getAsString();
                    String message = response.has("message") ? response.get("message").getAsString() : "Unknown error";
                    // The error code and message are joined, e.g. code E1 with message "Bad key"
                    // gives "E1: Bad key"; a missing message becomes "Unknown error".
                    return new AuthResult(false, null, code + ": " + message, null, null);
                }
            }
            // Reached when the JSON is not an object, or holds neither both credentials nor an
            // errorCode, e.g. only clientId.
            return new AuthResult(false, null, "Invalid Server URL or Onboarding Key. Please verify your configuration.", null, null);

        } catch (Exception e) {
            return new AuthResult(false, null, "SDK client creation failed: " + e.getMessage(), null, null);
        }
    }

    // Retrieve OAuth2 token using SDK client ID and secret
    private static AuthResult getTokenUsingSDKClient(String clientId, String clientSecret, String ssUrl) {
        // Filled in place only on the token branch. When the response has neither a token nor an
        // error, it is returned with just the error message set, and success is never set to true.
        AuthResult authResult = new AuthResult();
        // The server's clientId is prefixed with sdk-client- in the form, e.g. id abc is sent as
        // client_id=sdk-client-abc. Both values are URL-encoded so characters such as & or =
        // cannot split the form.
        try {
            // Encode form parameters
            String body = String.format(
                "client_id=sdk-client-%s&client_secret=%s&grant_type=client_credentials",
                URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
            );

            Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded");
            String responseStr = HttpClientHelper.sendPost(ssUrl + "/oauth2/token", body, headers, "application/x-www-form-urlencoded");

            JsonElement element = JsonParser.parseString(responseStr);
            if (element != null && element.isJsonObject()) {
                JsonObject response = element.getAsJsonObject();

                if (response.has("access_token")) {
                    authResult.setSuccess(true);
                    authResult.setToken(response.get("access_token").getAsString());
                    authResult.setRefreshToken(response.has("refresh_token") ? response.get("refresh_token").getAsString() : null);
                    // Turns the relative lifetime into an absolute time, e.g. expires_in 1200
                    // gives now plus 20 minutes. A missing field gives the current instant.
                    authResult.setExpiresIn(ZonedDateTime.now().plusSeconds(response.has("expires_in") ? response.get("expires_in").getAsInt(): 0));
                    return authResult;
                } else if (response.has("error")) {
                    String error = response.get("error").getAsString();
                    String desc = response.has("error_description") ? response.get("error_description").getAsString() : "";
                    // E.g. error invalid_client with no description gives "OAuth2 error:
                    // invalid_client". Adding description "bad secret" gives "OAuth2 error:
                    // invalid_client - bad secret".
                    return new AuthResult(false, null, "OAuth2 error: " + error + (desc.isEmpty() ? "" : " - " + desc), null, null);
                }
                // Neither a token nor an error: no login
                authResult.setErrorMessage("Invalid response from server.");
                return authResult;
            }
            return new AuthResult(false, null, "Invalid response from server.", null, null);
        } catch (Exception e) {
            return new AuthResult(false, null, "Token fetch failed: " + e.getMessage(), null, null);
        }
    }

    /**
     * Authenticates the user against Platform or Secret Server and returns
     * the access token or an error message.
     */
    public static AuthResult getTokenForPlatformOrSS(ConnectionConfig config) {
        // Stored first because validateUserForSS and getTokenForSS read the static field, not this
        // parameter. The branches below then write login details into the same object.
        setConnectionConfig(config); // Save config globally
        AuthenticationModel authenticationModel = null;
        boolean isPlatformLogin = false;
        String platformToken = null, refreshToken = null;
        ZonedDateTime expiresIn = null;

        try {
            AuthenticationService vaultServiceHandler = new AuthenticationService();
            // Any exception here, including a null config, ends the attempt with "Authentication
            // failed" before any branch runs.
            authenticationModel = vaultServiceHandler.authenticate(new AuthenticationModel(
                    config.getUsername(), config.getPassword(), config.getUrl()));

            isPlatformLogin = authenticationModel.isPlatformLogin();

            if (isPlatformLogin) {
                platformToken = authenticationModel.getToken();
                refreshToken = authenticationModel.getRefreshToken();
                expiresIn = authenticationModel.getTokenExpiration();
            }
        } catch (Exception e) {
            return new AuthResult(false, null, "Authentication failed: " + e.getMessage(), null, null);
        }

        // If Platform login and token is valid
        if (isPlatformLogin && platformToken != null) {
            connectionConfig.setPlatformLogin(isPlatformLogin);
            connectionConfig.setPlatformURL(config.getUrl());
            // For Platform logins, the entered URL is kept as the Platform URL, and the vault URL
            // reported by the authentication model becomes the Secret Server URL.
            connectionConfig.setSsURL(authenticationModel.getVaultURL());
            return new AuthResult(true, platformToken, null, refreshToken, expiresIn);
        } else if (!isPlatformLogin) {
            // Not Platform, try Secret Server login
            connectionConfig.setPlatformLogin(false);
            // Without Platform, the entered URL is taken to be the Secret Server itself.
            connectionConfig.setSsURL(config.getUrl());
            return validateUserForSS();
        } else if (isPlatformLogin && platformToken == null) {
            // authenticationModel is non-null on this branch because isPlatformLogin was read from
            // it, so the model's own error text is returned.
            return new AuthResult(false, null, authenticationModel != null ? authenticationModel.getError() : "Unknown error", null,
                    null);
        } else {
            return new AuthResult(false, null, "Unknown authentication failure.", null, null);
        }
    }

    // Validates Secret Server credentials and returns token or error
    private static AuthResult validateUserForSS() {
        // Stays null when username, password or URL is empty, which yields the generic "Access
        // token not received" message. A null field throws inside the try and is reported as
        // "Error while validating SS user".
        AuthResult tokens = null;
        try {
            // Only proceed if required config fields are present
            if (!connectionConfig.getUsername().isEmpty() &&
                    !connectionConfig.getPassword().isEmpty() &&
                    !connectionConfig.getUrl().isEmpty()) {
                tokens = getTokenForSS();
            }
        } catch (Exception e) {
            return new AuthResult(false, null, "Error while validating SS user: " + e.getMessage(), null, null);
        }

        // Success also requires a refresh token: a response with an access token but no
        // refresh_token is reported as failure here.
        if (tokens != null && tokens.getToken() != null && tokens.getRefreshToken() != null) {
            return new AuthResult(true, tokens.getToken(), null, tokens.getRefreshToken(), tokens.getExpiresIn());
        } else {
            return new AuthResult(false, null, "Authentication failed. Access token not received.", null, null);
        }
    }

    // Requests an OAuth2 token from Secret Server
    private static AuthResult getTokenForSS() throws Exception {
        // Encode credentials to prevent injection or formatting issues
        String encodedUsername = URLEncoder.encode(connectionConfig.getUsername(), StandardCharsets.UTF_8);
        String encodedPassword = URLEncoder.encode(connectionConfig.getPassword(), StandardCharsets.UTF_8);
        // Password-grant form; encoding keeps spaces and symbols intact, e.g. username "a b" is
        // sent as a+b.
        String requestBody = "grant_type=password&username=" + encodedUsername + "&password=" + encodedPassword;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The raw response is requested, not just the body, so the status code can be inspected
        // before parsing.
        CloseableHttpResponse httpResponse = HttpClientHelper.sendPostForResponse(connectionConfig.getUrl() + "/oauth2/token", requestBody, headers, "application/x-www-form-urlencoded");
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String content = EntityUtils.toString(httpResponse.getEntity());
        if(statusCode != 200)
        {
            String error = httpResponse.getStatusLine().toString();
            // Status 301, 302 and 503 are all reported as an invalid URL, and 407 as the status
            // line. Any other non-200 status uses the response body as the message. These
            // exceptions reach validateUserForSS, which prefixes them.
            switch (statusCode) {
                case 503:
                case 302:
                case 301:
                    throw new Exception("Server URL is invalid");
                case 407:
                    throw new Exception("Error: " + error);
            }
            throw new Exception(content);
        }
        
        httpResponse.close();
        JsonElement element = JsonParser.parseString(content);
        JsonObject json = null;
        if (element != null && element.isJsonObject()) {
            json = element.getAsJsonObject();
            if (json.has("access_token")) {
                AuthResult authResult = new AuthResult();
                authResult.setToken(json.get("access_token").getAsString());
                authResult.setRefreshToken(json.has("refresh_token") ? json.get("refresh_token").getAsString() : null);
                authResult.setExpiresIn(ZonedDateTime.now().plusSeconds(json.has("expires_in") ? json.get("expires_in").getAsInt(): 0));
                return authResult;
            } else if (json.has("error")) {
                // Only the error code is passed on; any error_description is dropped.
                throw new Exception(json.get("error").getAsString());
            }
        }

        // Reached for non-object JSON, or an object with neither access_token nor error.
        throw new Exception("Invalid response from server.");
    }

    // Fetch an access token using the provided connection config
    public static AuthResult getTokenForPas(PASConnectionConfig config) {
        // Sets the PAS config and PAS mode before the request, so the fields below are read back
        // from the static field even if the request later fails.
        setConnectionConfigForPAS(config);
        try {	
            // Encode form parameters
            String encodedGrantType = URLEncoder.encode(connectionConfigforPAS.getGrantType(), StandardCharsets.UTF_8);
            String encodedScope = URLEncoder.encode(connectionConfigforPAS.getScope(), StandardCharsets.UTF_8);
            String encodedUsername = URLEncoder.encode(connectionConfigforPAS.getUsername(), StandardCharsets.UTF_8);
            String encodedPassword = URLEncoder.encode(connectionConfigforPAS.getPassword(), StandardCharsets.UTF_8);
            String url = "https://" + connectionConfigforPAS.getHost() + "/oauth2/token/" + connectionConfigforPAS.getApplicationId();
            // Construct the form body
            String requestBody = "grant_type=" + encodedGrantType +
                        "&scope=" + encodedScope +
                        "&client_id=" + encodedUsername +
                        "&client_secret=" + encodedPassword;
            // Construct HTTP request
            Map<String, String> headers = new HashMap<String, String>();
            // The form above sends the configured username and password as client_id and
            // client_secret, with grant type and scope taken from the config.
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // Use centralized HttpClientHelper
            String content = HttpClientHelper.sendPost(url, requestBody, headers, "application/x-www-form-urlencoded");
            // Parse the response
            JsonElement element = JsonParser.parseString(content);
            if (element != null && element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();

                if (json.has("access_token")) {
                    String accessToken = json.get("access_token").getAsString();
                    // PAS success carries only the access token: no refresh token or expiry is
                    // read.
                    return new AuthResult(true, accessToken, null, null, null);
                } else {
                    String error = json.has("error") ? json.get("error").getAsString() : "unknown_error";
                    String errorDescription = json.has("error_description") ? json.get("error_description").getAsString() : "";
                    // With no error fields, the message is "unknown_error: " with an empty
                    // description after the colon.
                    return new AuthResult(false, null, error + ": " + errorDescription, null, null);
                }
            } else {
                // Non-object content is echoed in the message to show what the server returned.
                return new AuthResult(false, null, "Unexpected response: " + content, null, null);
            }

        } catch (UnknownHostException e) {
            // UnknownHostException has to be caught before Exception: Java rejects a subclass
            // catch placed after its superclass.
            return new AuthResult(false, null, "Unknown host: " + e.getMessage(), null, null);
        } catch (Exception e) {
            // Only these other exceptions print a stack trace; unknown hosts return just the
            // message.
            e.printStackTrace();
            return new AuthResult(false, null, "Exception: " + e.getMessage(), null, null);
        }
    }
}
