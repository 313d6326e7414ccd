package com.renletro.codec;

import com.renletro.auth.ReaderConfig;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.ApduPacket;

import java.nio.charset.StandardCharsets;

/**
 * Decodes an ID card's SAM data: a text length and a photo length (2 bytes each, high first), the
 * UCS-2LE text, then the photo. A full SAM reply frame (AA AA AA 96 69, length, SW1-SW3) is
 * accepted as well.
 */
public class IdCardDecoder {
    private static final int RES_BAD_DATA = -10135;

    private IdCardDecodeListener listener;

    public void setListener(IdCardDecodeListener listener) {
        this.listener = listener;
    }

    /** Decodes the data of the decode server's final reply and hands the card to the listener. */
    public void decode(ApduPacket packet, ReaderConfig config) {
        IdentityCardZ card = decode(packet.getData());
        if (listener != null) listener.onDecoded(card, "");
    }

    public static IdentityCardZ decode(byte[] raw) {
        IdentityCardZ card = new IdentityCardZ();
        card.originalBytes = raw;
        int at = raw != null && raw.length > 10 && (raw[0] & 0xFF) == 0xAA && (raw[3] & 0xFF) == 0x96 ? 10 : 0;
        if (raw == null || raw.length < at + 4) {
            card.resCode = RES_BAD_DATA;
            return card;
        }
        int textLen = ((raw[at] & 0xFF) << 8) | (raw[at + 1] & 0xFF);
        int photoLen = ((raw[at + 2] & 0xFF) << 8) | (raw[at + 3] & 0xFF);
        if (raw.length < at + 4 + textLen + photoLen) {
            card.resCode = RES_BAD_DATA;
            return card;
        }
        card.originalString = new String(raw, at + 4, textLen, StandardCharsets.UTF_16LE);
        card.avatar = new byte[photoLen];
        System.arraycopy(raw, at + 4 + textLen, card.avatar, 0, photoLen);
        card.name = IdCardParser.field(card.originalString, IdCardParser.NAME).trim();
        card.cardNo = IdCardParser.field(card.originalString, IdCardParser.ID_NUM).trim();
        card.resCode = 0;
        return card;
    }
}
