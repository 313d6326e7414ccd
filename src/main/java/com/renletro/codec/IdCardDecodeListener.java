package com.renletro.codec;

import com.renletro.icardreader.model.IdentityCardZ;

/** Receives a decoded card; text is its JSON when the decoder already made it, else empty. */
public interface IdCardDecodeListener {
    void onDecoded(IdentityCardZ card, String text);
}
