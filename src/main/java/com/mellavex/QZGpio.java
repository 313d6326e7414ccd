/*
 * Wraps one GPIO id. Reads and writes go straight to QZhengGPIOManager by that id, and values
 * pushed by the manager through newValueCallBack are posted to a Handler, so the listener runs on
 * the thread that constructed this object.
 */
package com.mellavex;

import android.os.Handler;
import android.os.Message;

public class QZGpio {

	private static final String TAG = QZGpio.class.getSimpleName();

	private QZhengGPIOManager mManager;
	private int mId;
	private MYHandler mHandler;
	private GPIOListener mListener;

	public interface GPIOListener {
		public void onNewValue(int value);
	}

	public QZGpio(QZhengGPIOManager manager, int id) {
		mHandler = new MYHandler();
		mListener = null;
		mManager = manager;
		mId = id;
	}

	private class MYHandler extends Handler {
		public static final int MSG_GPIO_NEW_VALUE = 0;

		public void handleMessage(Message msg) {

			if (msg.what != MSG_GPIO_NEW_VALUE) {
				return;
			}

			int value = msg.arg1;
			if (mListener != null) {
				mListener.onNewValue(value);
			}
		}
	}

	public int getId() {
		return mId;
	}

	public boolean setValue(int value) {
		return mManager.setValue(mId, value);
	}

	public int getValue() {
		return mManager.getValue(mId);
	}

	/**
	 * The listener is stored before registering, so a value pushed as soon as registration
	 * succeeds already finds it.
	 */
	public boolean startListening(GPIOListener listener) {
		mListener = listener;
		return mManager.startListening(this);
	}

	public void stopListening() {
		mManager.stopListening(this);
	}

	protected GPIOListener getListener() {
		return mListener;
	}

	protected void newValueCallBack(int value) {
		Message msg = mHandler.obtainMessage(MYHandler.MSG_GPIO_NEW_VALUE,
				value, 0);
		mHandler.sendMessage(msg);
	}
}
