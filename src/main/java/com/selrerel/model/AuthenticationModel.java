package com.selrerel.model;

import java.time.ZonedDateTime;

import lombok.Data;
import lombok.ToString;

/**
 * Login request for AuthenticationService and what it found out: whether the URL is a Platform,
 * its tokens and the vault URL, or the error.
 */
@Data
public class AuthenticationModel {

	private final String username;
	@ToString.Exclude
	private final String password;
	private final String url;
	private boolean platformLogin;
	@ToString.Exclude
	private String token;
	@ToString.Exclude
	private String refreshToken;
	private ZonedDateTime tokenExpiration;
	private String vaultURL;
	private String error;
}
