package com.renletro.locale;

import java.util.Locale;

/**
 * Picks a message's Chinese or English text by the device's language.
 */
public class LocaleMessages {
    private static final LocaleMessages INSTANCE = new LocaleMessages();

    public static LocaleMessages getInstance() {
        return INSTANCE;
    }

    public String localize(String chinese, String english) {
        return "zh".equals(Locale.getDefault().getLanguage()) ? chinese : english;
    }
}
