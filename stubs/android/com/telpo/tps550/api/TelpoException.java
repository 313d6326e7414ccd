/* Stand-in for the Telpo TPS terminal SDK's checked exception. */
package com.telpo.tps550.api;

public class TelpoException extends Exception {
    public TelpoException(String message) { super(message); }
}
