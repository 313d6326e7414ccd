/*
 * Holds integer status codes as named public constants with no logic. The values fall into four
 * groups: non-negative codes from 0 to 20 and from 95 to 99, the single negative code -99,
 * negative codes from -10007 down to -10402, and one large positive code, 10001. No value is
 * repeated, so each number maps back to exactly one name.
 */
package com.garsavan.idhelper;

public class ConsantHelper {
	/**
	 * Together with the read-card block below, these use every value from 0 to 20 exactly once and
	 * every value from 95 to 99 exactly once.
	 */
	public final static int USB_NOT_SUPPORTED = 9;
	public final static int BLUETOOTH_NOT_SUPPORTED = 10;
	public final static int OTHER_AUTH_FAIL = 99;
	/**
	 * The only negative code in this block; it differs from OTHER_AUTH_FAIL only in sign.
	 */
	public final static int OTHER_ERROR = -99;
	public final static int MODEL_NOT_SUPPORTED = 8;
	public final static int NFC_APP_UNAUTHORIZED = 7;
	public final static int NFC_DEV_UNAUTHORIZED = 6;
	public final static int APP_UNAUTHORIZED = 5;
	public final static int AREA_UNAUTHORIZED = 4;
	public final static int DEV_UNAUTHORIZED = 20;
	public final static int DEVICE_APP_UNAUTHORIZED = 3;
	public final static int ACCOUNT_UNAUTHORIZED = 2;
	public final static int NO_PASS = 1;
	public static final int INVAILD_TOKEN = 97;
	public static final int INVALID_CIPHER = 96;
	public static final int TOKEN_EXPIRED = 95;
	public static final int INVAILD_PACKET = 98;
	
	public final static int READ_CARD_SUCCESS = 0;
	public final static int NO_DATA = 18;
	/**
	 * Codes below -10000 fall into runs by hundreds: -100xx, -101xx, -102xx, -103xx and -104xx.
	 */
	public final static int NO_NFCREADER = -10201;
	public final static int NO_SUPPORT_READER = -10202;
	public final static int NFC_IS_FROZEN = 19;
	public static final int KYC_INVALID_TIME = 12;
	public final static int WHITE_LIST_NO_PASS = 11;
	public final static int OTG_NOT_SUPPORTED = 13;
	public static final int AUTH_ERROR = 15;
	public static final int DATA_DECODE_ERROR = 17;
	public static final int SERVERE_NOT_FOUND = 14;
	public final static int ACTION_NOT_FOUND = 16;
	public final static int NO_BTREADER = -10101;
    public final static int NO_OTGREADER = -10102;
    public final static int SERVER_CONNECT_FAIL_1 = -10007;
    public final static int SERVER_CONNECT_FAIL_2 = -10008;
    public final static int SERVER_CONNECT_FAIL_3 = -10009;
    public final static int SERVER_CONNECT_FAIL_4 = -10010;
    /**
     * These three follow NO_BTREADER at -10101 and NO_OTGREADER at -10102 in the -101xx run.
     */
    public final static int READ_CARD_OPEN_FAILED_1 = -10104;
    public final static int READ_CARD_OPEN_FAILED_2 = -10105;
    public final static int READ_CARD_OPEN_FAILED_3 = -10106;
	/**
	 * -10137 continues the -101xx run that IDCARD_FAIL_35 ends at -10136.
	 */
	public final static int IDCARD_SDT_FAIL = -10137;

    /**
     * The only positive code above 99.
     */
    public final static int IDCARD_PROGRESS = 10001;
	
	/**
	 * For IDCARD_FAIL_1 to IDCARD_FAIL_24, the last two digits equal the suffix plus 9;
	 * IDCARD_FAIL_5, for example, is -10114. From IDCARD_FAIL_25 on, the suffix no longer follows
	 * the value, so look a value up rather than derive it.
	 */
	public final static int IDCARD_FAIL_1 = -10310;
    public final static int IDCARD_FAIL_2 = -10311;
    public final static int IDCARD_FAIL_3 = -10012;
    public final static int IDCARD_FAIL_4 = -10113;
    public final static int IDCARD_FAIL_5 = -10114;
    public final static int IDCARD_FAIL_6 = -10115;
    public final static int IDCARD_FAIL_7 = -10316;
    public final static int IDCARD_FAIL_8 = -10317;
    public final static int IDCARD_FAIL_9 = -10018;
    public final static int IDCARD_FAIL_10 = -10119;
    public final static int IDCARD_FAIL_11 = -10120;
    public final static int IDCARD_FAIL_12 = -10121;
    public final static int IDCARD_FAIL_13 = -10322;
    public final static int IDCARD_FAIL_14 = -10323;
    public final static int IDCARD_FAIL_15 = -10024;
    public final static int IDCARD_FAIL_16 = -10125;
    public final static int IDCARD_FAIL_17 = -10126;
    public final static int IDCARD_FAIL_18 = -10127;
    public final static int IDCARD_FAIL_19 = -10328;
    public final static int IDCARD_FAIL_20 = -10329;
    public final static int IDCARD_FAIL_21 = -10030;
    public final static int IDCARD_FAIL_22 = -10331;
    public final static int IDCARD_FAIL_23 = -10332;
    public final static int IDCARD_FAIL_24 = -10333;
    public final static int IDCARD_FAIL_25 = -10128;
    public final static int IDCARD_FAIL_26 = -10334;
    public final static int IDCARD_FAIL_27 = -10129;
    public final static int IDCARD_FAIL_28 = -10130;
    public final static int IDCARD_FAIL_29 = -10401;
    public final static int IDCARD_FAIL_30 = -10131;
    public final static int IDCARD_FAIL_31 = -10132;
    public final static int IDCARD_FAIL_32 = -10133;
    public final static int IDCARD_FAIL_33 = -10134;
    public final static int IDCARD_FAIL_34 = -10135;
    public final static int IDCARD_FAIL_35 = -10136;
    public final static int IDCARD_FAIL_36 = -10402;



}
