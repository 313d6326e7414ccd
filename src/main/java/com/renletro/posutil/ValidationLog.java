package com.renletro.posutil;

/**
 * The tag under which the SDK version checks log.
 */
public class ValidationLog {
}
