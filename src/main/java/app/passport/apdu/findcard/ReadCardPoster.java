/*
 * A Runnable that hands the card data from a successful card search to the reader's listener when
 * run, and does nothing if no listener is set.
 */
package app.passport.apdu.findcard;

import com.vallerex.listener.ReadCardListener;

/**
 * 提交寻卡成功回调任务
 */
public final class ReadCardPoster implements Runnable {

    public final PassportApduCommands reader;
    public final byte[] cardData;


    @Override
    public final void run() {
        // The listener is read when run executes, not when the poster is built.
        ReadCardListener listener = reader.listener;
        if (listener != null) listener.onAPDUFindCardSuccess(cardData);
    }

    public ReadCardPoster(PassportApduCommands reader, byte[] cardData) {
        this.reader = reader;
        this.cardData = cardData;
    }
}
