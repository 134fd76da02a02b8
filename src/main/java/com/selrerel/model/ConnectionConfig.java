/*
 * Holds connection, proxy, SDK, logging and cache settings; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.selrerel.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class ConnectionConfig {

    private String url;
    private String ssURL;
    private String platformURL;
    /**
     * Username, password and the proxy credentials are kept out of toString and equals/hashCode.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private String username;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private String password;
    private String encrytedServerCredential;
    private String encrytedProxyCredential;
    private String grantFilePathOfSDK;
    private String grantFilePathOfGrantMode;
    private String proxyHost;
    private String proxyPort;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private String proxyUser;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private String proxyPassword;
    private String sdkUrl;
    private String onboardingKey;
    private String ruleName;
    private String logLevel;
    private String cacheUrl;
    private String autoComment;
    
    private boolean allowSelfSigned;
    /**
     * Lombok names the accessors for boolean fields starting with "is" isLogging()/setLogging()
     * and isPlatformLogin()/setPlatformLogin().
     */
    private boolean isLogging;
    private boolean searchByName;
    private boolean enableAutoCommentCheck;
    private boolean useProxyCheck;
    private boolean proxyAuthCheck;
    private boolean enableCacheUrlCheck;
    private boolean allowSelfSignedSDK;
    private boolean isPlatformLogin;

}
