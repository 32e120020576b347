/*
 * Token reply: the ok flag inherited from OsBaseResult plus the token string.
 */
package com.welrarex.middleware.bean;

/**
 * The server's reply to a token request.
 */
public class OsTokenResult extends OsBaseResult {
    public String token;
}
