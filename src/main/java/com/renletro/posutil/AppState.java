package com.renletro.posutil;

/**
 * The POS app's state across its calls: how many transactions are open.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public int transactionCount;

    public static AppState getInstance() {
        return INSTANCE;
    }
}
