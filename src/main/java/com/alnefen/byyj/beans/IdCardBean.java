/*
 * Wraps one card reading: IdType as a string plus one slot for each holder type, each reachable as
 * a public field or through its accessors.
 */
package com.alnefen.byyj.beans;

public class IdCardBean {

    /**
     * Nothing in this class ties IdType to which slot is filled, so any slot may be null.
     */
    public String IdType;


    public String getIdType() {
        return IdType;
    }

    public void setIdType(String idType) {
        IdType = idType;
    }
    public J_IdCard J_idCard;

    public J_IdCard getJ_idCard() {
        return J_idCard;
    }

    public void setJ_idCard(J_IdCard j_idCard) {
        J_idCard = j_idCard;
    }

    public I_IdCard I_idCard;

    public I_IdCard getI_idCard() {
        return I_idCard;
    }

    public void setI_idCard(I_IdCard i_idCard) {
        I_idCard = i_idCard;
    }

    public C_IdCard C_IdCard;

    public com.alnefen.byyj.beans.C_IdCard getC_IdCard() {
        return C_IdCard;
    }

    public void setC_IdCard(com.alnefen.byyj.beans.C_IdCard c_IdCard) {
        C_IdCard = c_IdCard;
    }
}
