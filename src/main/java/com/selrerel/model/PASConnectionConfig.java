/*
 * Mutable holder of connection settings (credentials, proxy, host, lookup, retry, logging and
 * cache options) with Lombok-generated getters, setters, toString, equals and hashCode.
 */
package com.selrerel.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@Setter
@EqualsAndHashCode
public class PASConnectionConfig {

	/**
	 * Username and password are left out of toString output and of equals/hashCode, so two configs
	 * that differ only in credentials compare equal and hash alike.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private String username;
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private String password;
	private String proxyHost;
	private String proxyPort;

	private String host;
	private String applicationId;
	private String grantType;
	private String scope;
	private String encryptedPasCredential;
	private boolean useReverseDnsLookup;
	private boolean useFqdnLookup;
	private boolean allowFqdnBasedOnLocalhost;
	private String lookupOrder;
	private boolean allowSelfSigned;
	private boolean logging;
	private String logLevel;
	private String retryAttempts;
	private String retryInterval;
	private String passwordCheckinInterval;
	private boolean useCredCache;
	private boolean useProxyCheck;
}
