package com.renletro.protocol;

/**
 * The result an authorization request is answered with, handed to an AuthCallback.
 */
public class AuthResult {
}
