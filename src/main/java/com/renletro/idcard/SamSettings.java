package com.renletro.idcard;

/** The NFC reader's SAM session settings; the reader keeps one and sets none of them. */
public class SamSettings {
}
