package com.selrerel.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Outcome of a login: the tokens on success, the error message on failure.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthResult {

	private boolean success;
	@ToString.Exclude
	private String token;
	private String errorMessage;
	@ToString.Exclude
	private String refreshToken;
	private ZonedDateTime expiresIn;
}
