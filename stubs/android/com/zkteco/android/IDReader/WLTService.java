/*
 * Stand-in for the ID card photo (WLT) decoder, a vendor's native library served by no registry:
 * it decodes nothing and answers 0, the decoder's failure.
 */
package com.zkteco.android.IDReader;

public class WLTService {
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) { return 0; }
}
