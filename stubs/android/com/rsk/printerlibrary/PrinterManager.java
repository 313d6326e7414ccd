/*
 * Stand-in for the GT handheld's printer manager (com.rsk.printerlibrary, served by no
 * registry): only the calls that free the shared port before the ID-card module opens.
 */
package com.rsk.printerlibrary;

public class PrinterManager {
    private static final PrinterManager INSTANCE = new PrinterManager();

    public static PrinterManager getInstance() { return INSTANCE; }

    public void closePort() {}

    public void close() {}
}
