/*
 * Bare reply that carries only the ok flag; OsTokenResult builds on it.
 */
package com.welrarex.middleware.bean;

/**
 * The server's plain reply.
 */
public class OsBaseResult {
    public boolean ok;
}
