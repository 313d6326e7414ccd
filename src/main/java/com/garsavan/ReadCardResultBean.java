/*
 * Holds the data of one card read: a generic wrapper whose single field carries either an IdCard
 * or a YctCard, both plain string holders with getters and setters. The card reader fills one and
 * passes it to onSuccess together with a CardType that tells the receiver which nested class
 * getCardData holds.
 */
package com.garsavan;

/**
 * The reader uses the raw type, so getCardData gives back Object there and the receiver casts it
 * by the CardType it was given.
 */
public class ReadCardResultBean<T> {
    T cardData;

    public T getCardData() {
        return cardData;
    }

    public void setCardData(T t) {
        this.cardData = t;
    }

    //公交卡
    public static class YctCard {
        String trantime;//交易时间
        String fno;//物理卡号
        String lno;//逻辑卡号
        String term;//账户编号
        String cardtype;//卡类型
        String city;//城市代码
        String aaz500;//城市代码
        String aaz501;//运营商代码
        String amount;//钱包余额

        public String getAaz500() {
            return aaz500;
        }

        public String getAaz501() {
            return aaz501;
        }

        public String getAmount() {
            return amount;
        }

        public String getCardtype() {
            return cardtype;
        }

        public String getCity() {
            return city;
        }

        public String getFno() {
            return fno;
        }

        public String getLno() {
            return lno;
        }

        public String getTerm() {
            return term;
        }

        public String getTrantime() {
            return trantime;
        }

        public void setAaz500(String aaz500) {
            this.aaz500 = aaz500;
        }

        public void setAaz501(String aaz501) {
            this.aaz501 = aaz501;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCardtype(String cardtype) {
            this.cardtype = cardtype;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setFno(String fno) {
            this.fno = fno;
        }

        public void setLno(String lno) {
            this.lno = lno;
        }

        public void setTerm(String term) {
            this.term = term;
        }

        public void setTrantime(String trantime) {
            this.trantime = trantime;
        }
    }

    //身份证
    public static class IdCard {
        /**
         * Filled from the name and idNum keys of the ID card JSON.
         */
        String name;
        String idNum;

        public String getIdNum() {
            return idNum;
        }

        public String getName() {
            return name;
        }

        public void setIdNum(String idNum) {
            this.idNum = idNum;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
