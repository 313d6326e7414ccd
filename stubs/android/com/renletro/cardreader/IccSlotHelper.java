/*
 * Stand-in for the Telpo terminal's card-slot switch (a device): there is no switch here, so every
 * selection fails as on a terminal without one.
 */
package com.renletro.cardreader;

import android.content.Context;

import com.telpo.tps550.api.TelpoException;

public class IccSlotHelper {
    public IccSlotHelper(Context context) {
    }

    public void selectSlot(int slot, int mode) throws TelpoException {
        throw new TelpoException("no card slot switch");
    }
}
