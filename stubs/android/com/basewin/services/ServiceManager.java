/*
 * Stand-in for the BaseWin POS terminal's service manager (a device): this machine has no POS card
 * module, so every card call fails as an absent module would, and it reports no SDK version.
 */
package com.basewin.services;

import com.pos.sdk.utils.PosByteArray;
import com.renletro.callback.IdCardCallback;

public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final Card card = new Card();
    public String SDK_VERSION = null;

    public static ServiceManager getInstence() { return INSTANCE; }

    public Card getCard() { return card; }

    public static class Card {
        public PosByteArray transmitApduToIdCard(byte[] apdu) throws Exception {
            throw new Exception("no POS card module");
        }

        public void openIDCardAndDetect(int timeoutMs, IdCardCallback callback) throws Exception {
            callback.onError(-1, "no POS card module");
        }

        public void removeCard() throws Exception {
        }
    }
}
