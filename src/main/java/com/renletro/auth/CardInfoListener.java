package com.renletro.auth;

import com.renletro.icardreader.model.IdentityCardZ;

/** Receives each finished ID-card read. */
public interface CardInfoListener {
    void idInfo(IdentityCardZ info);
}
