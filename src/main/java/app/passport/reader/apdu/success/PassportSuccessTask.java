/*
 * A Runnable that reports a finished passport read: when run, it passes the reader's passport data
 * to the reader's listener, skipping the call if either is null.
 */
package app.passport.reader.apdu.success;

import com.vallerex.bean.EPassportData;
import com.vallerex.listener.ReadCardListener;

/**
 * 触发护照读取成功回调
 */
public final class PassportSuccessTask implements Runnable {
    public final BleCardReader reader;

    @Override
    public final void run() {
        // Both fields are read at run time, so values set after the task was created are the ones
        // used.
        EPassportData data = reader.passportData;
        if (data != null) {
            ReadCardListener listener = reader.listener;
            if (listener != null) listener.onReadPassportSuccess(data);
        }
    }

    public PassportSuccessTask(BleCardReader bleCardReader) {
        this.reader = bleCardReader;
    }
}
