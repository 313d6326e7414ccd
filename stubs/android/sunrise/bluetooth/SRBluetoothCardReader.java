/*
 * Stand-in for the reader vendor's Bluetooth ID-card reader (a device, not to be had): it never
 * starts a token thread, so there is none to stop.
 */
package sunrise.bluetooth;

public class SRBluetoothCardReader {
    public static void stopInitThread() {
    }
}
