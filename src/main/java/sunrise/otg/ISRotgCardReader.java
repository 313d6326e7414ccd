package sunrise.otg;

import com.renletro.icardreader.model.IdentityCardZ;

/** The OTG (USB) reader as the app drives it. */
public interface ISRotgCardReader {
    boolean registerOTGCard();

    void setTheServer(String server, int port, String backupServer, int backupPort);

    void readCard();

    IdentityCardZ readCardSync();

    int readSimICCID(byte[] iccid);

    boolean writeSimCard(String imsi, String smsCenterNumber);
}
