/*
 * Wraps the board's GPIO access from com.qzheng.QZGPIOManager in a lazily created singleton that
 * keeps the first Context passed in and hands out QZGpio objects by numeric id. Reads and writes
 * go straight through to QZGPIOManager. Change notification is fanned out instead: one shared
 * GPIOChangedListener is registered per id, and each change reaches every QZGpio in mListenGpios
 * whose id matches. startListening, stopListening and the listener callback all lock on that list,
 * so registration and dispatch never see it half-changed.
 */
package com.mellavex;

import android.content.Context;
import android.util.Log;

import com.qzheng.QZGPIOManager;

import java.util.ArrayList;
import java.util.List;

public class QZhengGPIOManager {
	public static final int GPIO_ID_1 			= 101;
	public static final int GPIO_ID_2 			= 102;
	public static final int GPIO_ID_3 			= 103;
	public static final int GPIO_ID_4 			= 104;
	public static final int GPIO_ID_5 			= 105;
	public static final int GPIO_ID_6 			= 106;
	public static final int GPIO_ID_7 			= 107;
	public static final int GPIO_ID_8 			= 108;
	public static final int GPIO_IN_ID_1 		= 51;
	public static final int GPIO_IN_ID_2 		= 52;
	public static final int GPIO_IN_ID_3 		= 53;
	public static final int GPIO_IN_ID_4 		= 54;
	public static final int GPIO_IN_ID_5 		= 55;
	public static final int GPIO_IN_ID_6 		= 56;
	public static final int GPIO_IN_ID_7 		= 57;
	public static final int GPIO_IN_ID_8 		= 58;
	public static final int GPIO_IN_ID_9 		= 59;
	public static final int GPIO_IN_ID_10 		= 60;
	public static final int GPIO_IN_ID_11 		= 61;
	public static final int GPIO_IN_ID_12 		= 62;
	public static final int GPIO_IN_ID_13 		= 63;
	public static final int GPIO_IN_ID_14 		= 64;
	public static final int GPIO_IN_ID_15 		= 65;
	public static final int GPIO_IN_ID_16 		= 66;
	public static final int GPIO_IN_ID_17 		= 67;
	public static final int GPIO_IN_ID_18 		= 68;
	public static final int GPIO_IN_ID_19 		= 69;
	public static final int GPIO_IN_ID_20 		= 70;
	public static final int GPIO_IN_ID_21 		= 71;
	public static final int GPIO_IN_ID_22 		= 72;
	public static final int GPIO_IN_ID_23 		= 73;
	public static final int GPIO_IN_ID_24 		= 74;
	public static final int GPIO_OUT_ID_1 		= 1;
	public static final int GPIO_OUT_ID_2		= 2;
	public static final int GPIO_OUT_ID_3 		= 3;
	public static final int GPIO_OUT_ID_4 		= 4;
	public static final int GPIO_OUT_ID_5 		= 5;
	public static final int GPIO_OUT_ID_6 		= 6;
	public static final int GPIO_OUT_ID_7 		= 7;
	public static final int GPIO_OUT_ID_8 		= 8;
	public static final int GPIO_DOOR_DET1		= 80;
	public static final int GPIO_DOOR_DET2		= 81;
	/**
	 * The F12C names reuse values of other constants, so GPIO_ID_F12C_GAS addresses the same id as
	 * GPIO_IN_ID_2, GPIO_ID_F12C_MSG the same as GPIO_DOOR_DET1, and GPIO_ID_F12C_BELL the same as
	 * GPIO_OUT_ID_1.
	 */
	public static final int GPIO_ID_F12C_GAS	= 52;
	public static final int GPIO_ID_F12C_SMOKEN	= 51;
	public static final int GPIO_ID_F12C_MSG	= 80;
	public static final int GPIO_ID_F12C_ALARM	= 81;
	public static final int GPIO_ID_F12C_BELL	= 1;
    public static final int GPIO_ID_MAX 		= 150;
    public static final int GPIO_IN_ID_MAX 		= 100;
    public static final int GPIO_OUT_ID_MAX 	= 50;
    public static final int GPIO_ID_BACKLIGHT	= 161;
    public static final int GPIO_ID_BACKLIGHT1	= 162;
    public static final int GPIO_ID_DOOR		= 163;
    public static final int GPIO_ID_BELL		= 165;
    public static final int GPIO_ID_LED_R		= 166;
    public static final int GPIO_ID_LED_B		= 167;
    public static final int GPIO_ID_LED_G		= 168;
    public static final int GPIO_ID_LED_IR		= 169;
    public static final int GPIO_ID_USB_POWER	= 170;
    
    public static final int GPIO_VALUE_HIGH = 1;
	public static final int GPIO_VALUE_LOW	= 0;
	
	private static final String TAG = QZhengGPIOManager.class.getSimpleName();
	
	/**
	 * Set once by getInstance and also read by getGPIO, which passes it to every QZGpio it
	 * creates.
	 */
	private static QZhengGPIOManager mInstance = null;
	
	/**
	 * The context of the first getInstance call, reused for every QZGPIOManager lookup.
	 */
	private Context mContext;
	
	/**
	 * Holds one entry per successful startListening, so the same QZGpio added twice sits here
	 * twice and gets each change twice until stopListening has been called twice.
	 */
	private List<QZGpio> mListenGpios = new ArrayList<QZGpio>();
	
	protected boolean startListening(QZGpio gpio) {
		if (null == gpio || null == gpio.getListener()) {
			Log.e(TAG, "startListening: Invalid QZGpio or QZGpio.GPIOListener");
			return false;
		}
		// The object is added only after QZGPIOManager accepts the listener; on failure the list
		// is unchanged and false is returned.
		if (QZGPIOManager.getInstance(mContext).startListener(gpio.getId(), mListener)) {
			synchronized (mListenGpios) {
				mListenGpios.add(gpio);
				return true;
			}
		} else {
			return false;
		}
	}
	
	protected void stopListening(QZGpio gpio) {
		if (null == gpio) {
			Log.e(TAG, "stopListening: Invalid QZGpio");
			return;
		}
		// This removes one matching entry from the list, and stops the listener by ID only when no
		// other registered gpio uses that ID.
		boolean inUse = false;
		// Removal and the scan for other users of the id happen under one lock. For example, with
		// two QZGpio objects on id 51, stopping one leaves the other in the list, so inUse is true
		// and the hardware listener stays registered.
		synchronized (mListenGpios) {
			mListenGpios.remove(gpio);
			for (QZGpio other : mListenGpios) {
				if (other.getId() == gpio.getId()) inUse = true;
			}
		}
		
		if (!inUse) QZGPIOManager.getInstance(mContext).stopListener(gpio.getId());
	}
	
	/**
	 * A single listener instance serves all ids, so onChanged must filter by id itself rather than
	 * relying on a per-id listener.
	 */
	private QZGPIOManager.GPIOChangedListener mListener = new QZGPIOManager.GPIOChangedListener() {
		
		@Override
		public void onChanged(int id, int value) {
			// The lock keeps the list stable while iterating; a change on id 51 with two QZGpio
			// objects for 51 calls newValueCallBack on both, in list order.
			synchronized (mListenGpios) {
				for(QZGpio gpio : mListenGpios) {
					if (id == gpio.getId())	gpio.newValueCallBack(value);
				}
			}
		}
	};
	
	/**
	 * The context argument matters only on the first call: getInstance(a) followed by
	 * getInstance(b) returns the same object still holding a.
	 */
	public static QZhengGPIOManager getInstance(Context context) {
		if (null == mInstance) mInstance = new QZhengGPIOManager(context);
		return mInstance;
	}
	
	/**
	 * 获取GPIO的操作对象，操作GPIO必须使用QZGpio
	 * <p>@para id GPIO ID，参考QZhengGPIOManager的常量</p>
	 * @return QZGpio 操作GPIO的对象
	 */
	public QZGpio getGPIO(int id) {
		// Each call builds a new QZGpio, so two calls with the same id give two separate objects
		// that share the underlying pin.
		return new QZGpio(mInstance, id);
	}
	
	/**
	 * 设置GPIO电平
	 * @para id GPIO ID
	 * @para value 电平值，GPIO_VALUE_HIGH / GPIO_VALUE_LOW
	 * @return true - 成功 / false - 失败
	 */
	public boolean setValue(int id, int value) {
		// Each call looks up QZGPIOManager again with the stored context and returns its result
		// unchanged.
		return QZGPIOManager.getInstance(mContext).setValue(id, value);
	}
	
	/**
	 * 获取GPIO当前电平
	 * @para id GPIO ID
	 * @return 电平值，GPIO_VALUE_HIGH / GPIO_VALUE_LOW
	 */
	public int getValue(int id) {
		return QZGPIOManager.getInstance(mContext).getValue(id);
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private QZhengGPIOManager (Context context) {
		mContext = context;
	}
}
