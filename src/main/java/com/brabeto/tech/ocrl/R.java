package com.brabeto.tech.ocrl;

public final class R {

    private R() {
        super();
    }
}
