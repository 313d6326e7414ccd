/*
 * Stand-in for the reader vendor's phone-NFC ID-card reader, whose card steps run in its native
 * engine (not to be had). It tells a type-B tag (the ID card's) from others, and each read ends
 * at once on the handler with OTHER_ERROR, as when the engine is missing.
 */
package sunrise.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.garsavan.idhelper.ConsantHelper;

import java.util.Arrays;

public class SRnfcCardReader {
    private final Handler handler;

    public SRnfcCardReader(Handler handler, Context context) {
        this.handler = handler;
    }

    public boolean isNFC(Tag tag) {
        return tag != null && Arrays.asList(tag.getTechList()).contains(NfcB.class.getName());
    }

    public boolean isNFC(Intent intent) {
        return intent != null && isNFC((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    public void readIDCardByJson() {
        handler.obtainMessage(ConsantHelper.OTHER_ERROR, "no NFC ID-card engine").sendToTarget();
    }

    public static void stopInitThread() {
    }
}
