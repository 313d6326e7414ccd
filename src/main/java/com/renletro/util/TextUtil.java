/*
 * Provides the platform line separator, read once when the class loads, and an ASCII-only
 * lowercase conversion.
 */
package com.renletro.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

// Text Utilities
public abstract class TextUtil {
    // Line Separator
    public static String lineSeparator;

    static {
        // If reading the property throws, String.format with %n is tried next, and "\n" is used
        // only if that throws as well.
        try {
            lineSeparator = (String) AccessController.doPrivileged(new PrivilegedAction() {
                public String run() {
                    return System.getProperty("line.separator");
                }
            });
        }
        catch (Exception ex) {
            try {
                lineSeparator = String.format("%n");
            }
            catch (Exception ex2) {
                lineSeparator = "\n";
            }
        }
    }

    // To Lower Case: ASCII Only
    public static String toLowerAscii(String s) {
        char[] chars = s.toCharArray();
        boolean changed = false;

        for (int i = 0; i != chars.length; i++) {
            int ch = (int)chars[i];

            // Only A to Z move, by 32 to a to z, and other characters stay as they are; the input
            // string itself is returned when nothing changed.
            if (ch >= 'A' && ch <= 'Z') {
                ch += 32;
                chars[i] = (char)ch;
                changed = true;
            }
        }

        return changed ? new String(chars) : s;
    }

}
