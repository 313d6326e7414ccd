/*
 * Methods of a serial-port card reader. registerReader takes the port name and baud rate, and
 * readCardSync returns an IdentityCardZ where readCard returns nothing.
 */
package sunrise.serialport;

import com.renletro.icardreader.model.IdentityCardZ;

/** The serial-port reader as the app drives it. */
public interface ISRSerialPortCardReader {
    boolean registerReader(String port, int baudrate);

    void setTheServer(String server, int port, String backupServer, int backupPort);

    void readCard();

    IdentityCardZ readCardSync();

    int readSimICCID(byte[] iccid);

    boolean writeSimCard(String imsi, String smsCenterNumber);
}
