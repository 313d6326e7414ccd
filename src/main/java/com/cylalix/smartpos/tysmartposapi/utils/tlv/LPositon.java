package com.cylalix.smartpos.tysmartposapi.utils.tlv;

/**
 * A TLV's value length in bytes and the index in the hex text where the value starts.
 */
public class LPositon {
    private final int vL;
    private final int position;

    public LPositon(int vL, int position) {
        this.vL = vL;
        this.position = position;
    }

    public int get_vL() { return vL; }

    public int get_position() { return position; }
}
