package app.passport.reader.apdu.success;

import com.vallerex.bean.EPassportData;
import com.vallerex.listener.ReadCardListener;

/**
 * The BLE card reader's state that its tasks hand on: the passport read last and who hears of it.
 */
public class BleCardReader {
    public EPassportData passportData;
    public ReadCardListener listener;
}
