/*
 * Connects the passport library's APDU send callback to the reader's pbocUtil: each APDU goes to
 * its transceive, with the delay narrowed to an int timeout that wraps above Integer.MAX_VALUE.
 */
package app.passport.reader.findcard.serial;

import com.vallerex.epassport.interfaces.SendAPDUCallback;

public final class SerialSendCallback implements SendAPDUCallback {
    public final SerialPassportReader reader;


    @Override
    public final byte[] sendAPDUWithReturn(byte[] apdu, long delay) {
        return this.reader.pbocUtil.transceive(apdu, (int)delay);
    }

    public SerialSendCallback(SerialPassportReader reader) {
        this.reader = reader;
    }
}
