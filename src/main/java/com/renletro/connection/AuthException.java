package com.renletro.connection;

/**
 * The manager server refused the credentials (packet type -2).
 */
public class AuthException extends Exception {
}
