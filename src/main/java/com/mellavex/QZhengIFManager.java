/*
 * Gives apps one facade over industrial-board control: most calls forward to a
 * QZhengServiceManager built per instance, backlight calls drive GPIOs, SIM and signal queries go
 * through a lazily fetched TelephonyManager, PWM goes to a native method, and silent install and
 * uninstall are broadcasts to a fixed receiver component. Power-on and power-off schedules are
 * converted between the public PowerSchedule and the service's Schedule by getSchedule and
 * getPowerSchedule, which share the type codes 1 date, 2 daily and 3 weekly plus a rotated weekday
 * bitmask. Several operations run only above Android P and otherwise return false or do nothing.
 */
package com.mellavex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;

import com.qzheng.EthIPConfig;
import com.qzheng.QZGPIOManager;
import com.qzheng.QZManager;
import com.qzheng.QZhengServiceManager;
import com.qzheng.Schedule;

/**
 * 通用工业板Android接口类，该类可供第三方APP调用，实现对工业板的管理和控制
 */
public class QZhengIFManager {
	static {
		// Runs when the class is initialised, before any instance exists; set_pwm_duty can only be
		// called after this library is loaded, and a load failure surfaces as an
		// UnsatisfiedLinkError at class initialisation.
		System.loadLibrary("qzheng-if");
	}
	
	final private static String TAG = "QZhengIFManager";
	
	/**
	 * getSimState folds every TelephonyManager state into these four values.
	 */
	public static final int SIM_STATE_ABSENT = TelephonyManager.SIM_STATE_ABSENT;
	public static final int SIM_STATE_LOCKED = TelephonyManager.SIM_STATE_PIN_REQUIRED;
	public static final int SIM_STATE_READY = TelephonyManager.SIM_STATE_READY;
	public static final int SIM_STATE_NOT_READY = 6;
	
	// LVDS backlight, GPIO_ID_BACKLIGHT
	public static final int BACKLIGHT_ID_LVDS 	= 1;
	// second backlight, GPIO_ID_BACKLIGHT1
	public static final int BACKLIGHT_ID_OTHER 	= 2;

	
	private Context mContext;
	/**
	 * Read once in the constructor, so later changes to the property are not seen by
	 * getDeviceType.
	 */
	private String 	mDeviceType = "";
	private QZhengServiceManager mService;
	/**
	 * Fetched lazily by getSimState, getSimSerialNumber and listenMobileSignalStrength, whichever
	 * runs first.
	 */
	private TelephonyManager mTelephonyManager = null;
	/**
	 * The callback that receives signal-strength levels; it is replaced only by a non-null
	 * argument to listenMobileSignalStrength.
	 */
	private QZhengIFCallBack mQZhengIFCallBack;
	private PhoneStateListener mPhoneStateListener = null;
	
	/**
	 * Each instance creates its own QZhengServiceManager, while GPIO access goes through shared
	 * singletons.
	 */
	public QZhengIFManager (Context context) {
		mContext = context;
		mService = new QZhengServiceManager(mContext);
		mDeviceType = SystemProperties.get("ro.qz.DeviceType", "");
	}
	
	/**
     * 设置开机启动，看门狗监控的包名及监控时间
	 * @para name 包名，格式： "com.example.app/com.example.xxx.MainActivity" 或 "com.example.app"
	 * @para bootUpFlag 开机启动标记
	 * @para period 监控秒数
	 * @return true - 成功，false - 失败
	 */
	public boolean setMonitorApp (String name, boolean bootUpFlag, int period) {
		// The name is required whenever boot start is on or the period is positive: (null, false,
		// 0) goes through to the service, while (null, true, 0) or ("", false, 30) returns false.
		if (bootUpFlag == false && period <= 0) {
			// no boot start and no monitoring: the package name may be empty
		} else if (null == name || name.length() == 0) {
			Log.e(TAG, "Invalid parameters for setMonitorApp");
			return false;
		}
		QZManager para = new QZManager();
		para.setMonitorPackage(name);
		para.setLauncherFlag(bootUpFlag);
		para.setMonitorSeconds(period);
		return mService.setMonitorApp(para);
	}
	
	/**
	 * 获取设定的监控的包名及监控时间
	 * 
	 * @return 监控的包名及监控时间的ArrayMap
	 * <Li>ArrayMap.get("package_name"). 包名
	 * <Li>ArrayMap.get("self_starting"). 开机启动此包名标志
	 * <Li>ArrayMap.get("period"). 监控时间
	 */
	public ArrayMap<String, Object> getMonitorApp() {
		ArrayMap<String, Object> hmap = new ArrayMap<String, Object> ();
		QZManager para = mService.getMonitorApp();
		hmap.put("package_name", para.getMonitorPackage());
		hmap.put("self_starting", para.getLauncherFlag());
		hmap.put("period", para.getMonitorSeconds());
		return hmap;
	}
	
	/**
	 * 设置开机启动服务
	 * @para path 服务程序路径
	 * @para yy 启动方式
	 * @return true - 成功，false - 失败
	 */
	public boolean setBootService(String path, String yy) {
		return mService.setBootService(path, yy);
	}
	
	/**
	 * 取得开机启动服务
	 * @return ArrayMap 开机启动服务的参数
	 */
	public ArrayMap<String, String> getBootService() {
		return mService.getBootService();
	}
	
	/**
	 * 替换开机动画
	 * @para path 开机动画文件位置
	 * @return 是否成功，true - 成功，false - 失败
	 */
	public boolean replaceBootAnimation(String path) {
		return mService.replaceBootAnimation(path);
	}
	
	/**
	 * 隐藏/显示状态栏
	 * @para disable true = 隐藏
	 * @return true 成功，false 失败
	 */
	public boolean disableStatusBar(boolean disable) {
		return mService.disableStatusBar(disable);
	}
	
	/**
	 * 获取硬件编号
	 * @return 硬件编号
	 */
	public String getDeviceNumber() {
		return mService.getDeviceNumber();
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
	
	/**
	 * 打开或关闭屏幕背光
	 * @para on 是否打开
	 */
	public void poweronBacklight(boolean on) {
		// Goes through the QZGpio wrapper and discards the result of setValue, unlike
		// powerBackLight, which reports success.
		QZGpio gpio = QZhengGPIOManager.getInstance(mContext).getGPIO(QZhengGPIOManager.GPIO_ID_BACKLIGHT);
		if (on) {
			gpio.setValue(QZhengGPIOManager.GPIO_VALUE_HIGH);
		} else {
			gpio.setValue(QZhengGPIOManager.GPIO_VALUE_LOW);
		}
	}
	
	/**
	 * 设定开机时间
	 * @return true = 成功，false = 失败
	 * 
	 */
	public boolean setPowerOnSchedule (PowerSchedule on) {
		// getSchedule yields null for invalid fields or a type other than 1 to 3, so for example
		// type 4 returns false without calling the service.
		Schedule schedule = getSchedule(on);
		if (schedule != null) {
			return mService.setPowerOnSchedule(schedule);
		} else {
			return false;
		}
	}
	
	/**
	 * 清除设定的开机时间
	 */
	public boolean clearPowerOnSchedule () {
		return mService.clearPowerOnSchedule();
	}
	
	/**
	 * 获取设定的开机时间
	 */
	public PowerSchedule getPowerOnSchedule () {
		Schedule schedule = mService.getPowerOnSchdule();
		if (schedule == null) return null;
		return getPowerSchedule(schedule);
	}
	
	/**
	 * 设定关机时间
	 * @return true = 成功，false = 失败
	 */
	public boolean setPowerOffSchedule (PowerSchedule off) {
		Schedule schedule = getSchedule(off);
		if (schedule != null) {
			return mService.setPowerOffSchdule(schedule);
		} else {
			return false;
		}
	}
	
	/**
	 * 清除设定的关机时间
	 */
	public boolean clearPowerOffSchedule () {
		return mService.clearPowerOffSchedule();
	}
	
	/**
	 * 获取设定的关机时间
	 */
	public PowerSchedule getPowerOffSchedule () {
		Schedule schedule = mService.getPowerOffSchdule();
		if (schedule == null) return null;
		return getPowerSchedule(schedule);
	}
	
	/**
	 * 关机
	 * @para force 强制关机
	 * @para reason 关机原因
	 * @para confirm 是否需要确认
	 */
	public void shutdown (boolean force, String reason, boolean confirm) {
		mService.shutdown(force, reason, confirm);
	}
	
	/**
	 * 重启，参数同上
	 */
	public void reboot (boolean force, String reason, boolean confirm) {
		mService.reboot(force, reason, confirm);
	}
	
	/**
	 * 设置Eth使能状态
	 * @para enabled true = 使能，false = 禁用
	 * @return true = 成功，false = 失败
	 */
	public boolean setEthEnabled (boolean enabled) {
		// On Android P or lower the service is never called and false is returned.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			return mService.setEthEnabled(enabled);
		} else {
			return false;
		}
	}
	
	/**
	 * 设置移动网络使能状态
	 * @para enabled true = 使能，false = 禁用
	 * @return true = 成功，false = 失败
	 */
	public boolean setMobileDataEnabled (boolean enabled) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			return mService.setMobileDataEnabled(enabled);
		} else {
			return false;
		}
	}
	
	/**
	 * 设置Eth静态IP地址
	 * @return true = 成功，false = 失败
	 */
	public boolean setStaticEthernetIp (String ipAddr, String netmask,
			String gateway, String dns1, String dns2) {
		return mService.setStaticEthernetIp(ipAddr, netmask, gateway, dns1, dns2);
	}
	
	/**
	 * 设置Eth动态分配IP地址（DHCP）
	 * @return true = 成功，false = 失败
	 */
	public boolean setEthernetDhcp () {
		return mService.setEthernetDhcp();
	}
	
	/**
	 * 获取ETH信息
	 * @return QZEthernetIPConfig Ethernet相关信息的class
	 */
	public QZEthernetIPConfig getEthernetConfig() {
		// When the service returns null, an empty QZEthernetIPConfig with default fields is
		// returned instead of null, so callers must check its fields rather than the reference.
		EthIPConfig ethIPConfig = mService.getEthernetConfig();
		QZEthernetIPConfig qzConfig = new QZEthernetIPConfig();
		if (ethIPConfig!= null) {
			qzConfig.mEthIpAddress = ethIPConfig.mEthIpAddress;
			qzConfig.mEthNetmask = ethIPConfig.mEthNetmask;
			qzConfig.mEthGateway = ethIPConfig.mEthGateway;
			qzConfig.mEthdns1 = ethIPConfig.mEthdns1;
			qzConfig.mEthdns2 = ethIPConfig.mEthdns2;
			qzConfig.mEthMac = ethIPConfig.mEthMac;
			qzConfig.mIpAssignment = ethIPConfig.ipAssignment.toString();
		}
		return qzConfig;
	}
	
	/**
	 * 获取移动网络SIM卡状态
	 * @return SIM卡状态，参考常量SIM_STATE_***
	 */
	public int getSimState () {
		if (null == mTelephonyManager)
			mTelephonyManager = ((TelephonyManager)mContext.getSystemService(
					Context.TELEPHONY_SERVICE));
		int simState = mTelephonyManager.getSimState();
		
		// PIN, PUK and network lock all become SIM_STATE_LOCKED; unknown, absent and any state not
		// listed become SIM_STATE_ABSENT.
		switch (simState) {
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			return QZhengIFManager.SIM_STATE_LOCKED;
		case TelephonyManager.SIM_STATE_READY:
			return QZhengIFManager.SIM_STATE_READY;
		case TelephonyManager.SIM_STATE_NOT_READY:
			return QZhengIFManager.SIM_STATE_NOT_READY;
		case TelephonyManager.SIM_STATE_UNKNOWN:
		case TelephonyManager.SIM_STATE_ABSENT:
		default:
			return QZhengIFManager.SIM_STATE_ABSENT;
		}
		
	}
	
	/**
	 * 获取SIM卡序列号
	 * @return 序列号 
	 */
	public String getSimSerialNumber () {
		if (null == mTelephonyManager)
			mTelephonyManager = ((TelephonyManager)mContext.getSystemService(
					Context.TELEPHONY_SERVICE));
		return mTelephonyManager.getSimSerialNumber();
	}
	
	/**
	 * 开始监听移动网络信号强度
	 * @para callback 监听信号强度的接口
	 * @return true
	 */
	public boolean listenMobileSignalStrength (QZhengIFCallBack callback) {
		if (null == mTelephonyManager)
			mTelephonyManager = ((TelephonyManager)mContext.getSystemService(
					Context.TELEPHONY_SERVICE));
		// A null callback keeps the previous one. A single PhoneStateListener is created and
		// reused, so after repeated calls every level change reaches the latest callback once.
		if (callback != null) mQZhengIFCallBack = callback;
		if (null == mPhoneStateListener) mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// getLevel gives a coarse signal bar level rather than a dBm value.
				int level = signalStrength.getLevel();
				if (null != mQZhengIFCallBack) mQZhengIFCallBack.onMobileSignalStrengthChanged(level);
			}
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		return true;
	}
	
	/**
	 * 开启看门狗系统
	 * @return true - 成功, false - 失败
	 */
	public boolean enableWatchdog () {
		return mService.enableWatchdog();
	}
	
	/**
	 * 开启看门狗系统，无法关闭
	 * @return true - 成功, false - 失败
	 */
	public boolean enableWatchdogNowayOut () {
		return mService.enableWatchdogNowayOut();
	}
	
	/**
	 * 喂狗
	 */
	public void feedWatchdog() {
		 mService.feedWatchdog();
	}
	
	/**
	 * 关闭看门狗系统
	 */
	public void disableWatchdog () {
		mService.disableWatchdog();
	}
	
	/**
	 * 设置HDMI是否开启
	 * 
	 */
	public void enableHDMI(boolean enabled) {
		mService.eanbleHdmi(enabled);
	}
	
	/**
	 * 打开或关闭背光
	 * @para bklt 背光ID，参考常量BACKLIGHT_ID_***
	 * @para pw true = 打开
	 * @return true = 成功，false = 失败
	 */
	public boolean powerBackLight (int bklt, boolean pw) {
		// The initial assignment is overwritten by every accepted case; for example bklt 2 selects
		// GPIO_ID_BACKLIGHT1, while bklt 3 logs and returns false before touching any pin.
		int id = QZhengGPIOManager.GPIO_ID_BACKLIGHT;
		switch (bklt) {
		case BACKLIGHT_ID_LVDS:
			id = QZhengGPIOManager.GPIO_ID_BACKLIGHT;
			break;
		case BACKLIGHT_ID_OTHER:
			id = QZhengGPIOManager.GPIO_ID_BACKLIGHT1;
			break;
		default:
			Log.e(TAG, "Invalid backlight id " + bklt);
			return false;
		}
		// Writes through QZGPIOManager directly instead of the QZhengGPIOManager wrapper.
		return QZGPIOManager.getInstance(mContext).
			setValue(id, pw ? QZhengGPIOManager.GPIO_VALUE_HIGH : QZhengGPIOManager.GPIO_VALUE_LOW);
	}
	
	/**
	 * 开始按interval间隔检测CPU温度
	 * @para interval 时间间隔
	 * @para callback 获取检测温度的接口
	 * @return true - 开启成功，false - 开启失败
	 */
	public boolean startMonitorTemp(int interval, QZhengIFCallBack callback) {
		// Delegates to the QZCpuTempMonitor obtained with this context and returns its result.
		return QZCpuTempMonitor.getInstance(mContext).startMonitor(interval, callback);
	}
	
	/**
	 * 停止检测CPU温度，调用此函数后onNewTemperature不再回调
	 */
	public void stopMonitorTemp() {
		QZCpuTempMonitor.getInstance(mContext).stopMonitor();
	}
	
	/**
	 * 设定PWM占空比（0 - 100）
	 */
	public boolean setPwmDuty(int duty) {
		// Both bounds are inclusive: 0 and 100 reach the native call, while -1 or 101 return false
		// without calling it.
		if (duty < 0 || duty > 100) {
			return false;
		}
		return set_pwm_duty(duty);
	}
	
	/**
	 * 静默安装应用
	 * @para path 安装文件的完整路径和文件名
	 */
	public void installApkSilently(String path) {
		// The broadcast is fire-and-forget, so the caller gets no result; on P or lower only an
		// error is logged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.qzheng.INSTALL_PACKAGES");
			intent.putExtra("path", path);
			ComponentName componentName = new ComponentName("com.qzheng.qzserviceapp", "com.qzheng.qzserviceapp.QZAppServiceReceiver");
			intent.setComponent(componentName);
			mContext.sendBroadcast(intent);
		} else {
			Log.e(TAG, "Don't support installApkSilently() by android version " + Build.VERSION.SDK_INT);
		}
	}
	
	/**
	 * 静默卸载应用
	 * @para packageName 需要卸载的应用包名
	 */
	public void uninstallApkSilently(String packageName) {
		// On P or lower this returns silently, without logging.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.qzheng.UNINSTALL_PACKAGES");
			intent.putExtra("package", packageName);
			ComponentName componentName = new ComponentName("com.qzheng.qzserviceapp", "com.qzheng.qzserviceapp.QZAppServiceReceiver");
			intent.setComponent(componentName);
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * Any type other than 1 to 3 returns a PowerSchedule with its type left unset.
	 */
	private PowerSchedule getPowerSchedule(Schedule schedule) {
		PowerSchedule powerSchedule = new PowerSchedule();
		switch(schedule.getType()) {
		case 1: // date
			powerSchedule.setType(1);
			powerSchedule.setDate(schedule.getPowerOnTime());
			break;
		case 2: // daily
			powerSchedule.setType(2);
			powerSchedule.setHour(schedule.getHour());
			powerSchedule.setMinute(schedule.getMinute());
			break;
		case 3: // weekly
			powerSchedule.setType(3);
			powerSchedule.setHour(schedule.getHour());
			powerSchedule.setMinute(schedule.getMinute());
			byte weeks_sch = schedule.getWeekdays();
			boolean[] weeks = new boolean[7];
			Log.d(TAG, "weeks is " + weeks_sch);
			for (int i = 0; i <= 6; i++) {
				// Array index i reads bit (i+1)%7, so index 0 uses bit 1 and index 6 uses bit 0;
				// for example weeks_sch 3 (bits 0 and 1) sets weeks[6] and weeks[0].
				if (((1<<((i+1)%7)) & weeks_sch) != 0) {
					weeks[i] = true;
				} else {
					weeks[i] = false;
				}
			}
			powerSchedule.setWeeks(weeks);
			break;
		}
		return powerSchedule;
	}
	
	/**
	 * Returns null either for a type other than 1 to 3, where schedule stays null, or for a field
	 * the Schedule setter rejects.
	 */
	private Schedule getSchedule(PowerSchedule powerSchedule) {
		Schedule schedule = null;
		switch (powerSchedule.getType()) {
		case 1: // date
			schedule = new Schedule((byte) 1);
			if (!schedule.setPowerOnTime(powerSchedule.getDate())) {
				Log.e(TAG, "Wrong date for power on/off Time." + powerSchedule.getDate());
				return null;
			}
			break;
		case 2: // daily
			schedule = new Schedule((byte) 2);
			// Because of the && short-circuit, a rejected hour leaves the minute unset, and null
			// is returned either way.
			if (!(schedule.setHour(powerSchedule.getHour()) &&
					schedule.setMinute(powerSchedule.getMinute()))) {
				Log.e(TAG, "Wrong parameters for power on Daily "
						+ "hour " + powerSchedule.getHour()
						+ " minute " + powerSchedule.getMinute());
				return null;
			}
			break;
		case 3: // weekly
			schedule = new Schedule((byte) 3);
			if (schedule.setHour(powerSchedule.getHour()) &&
					schedule.setMinute(powerSchedule.getMinute())) {
				boolean[] w = powerSchedule.getWeeks();
				byte weekdays = 0;
				for (int i = 0; i <= 6; i++) {
					// This reverses the mapping in getPowerSchedule: weeks[0] and weeks[6] give
					// bits 1 and 0, so weekdays becomes 3. Only bits 0 to 6 are ever set, so the
					// byte stays within 0 to 127.
					if (w[i]) weekdays |= (1 << ((i + 1) % 7));
				}
				if (!schedule.setWeekdays(weekdays)) {
					Log.e(TAG, "Wrong parameters of weeks." + weekdays);
					return null;
				}
			}
			else {
				Log.e(TAG, "Wrong parameters for power on Daily "
						+ "hour " + powerSchedule.getHour()
						+ " minute " + powerSchedule.getMinute());
				return null;
			}
			break;
		}
		return schedule;
	}
	
	public String getSystemProperties(String key) {
		return SystemProperties.get(key);
	}
	
	public void setSystemProperties(String key, String value) {
		SystemProperties.set(key, value);
	}
	
	/**
	 * Implemented in the qzheng-if library loaded in the static block and called only from
	 * setPwmDuty after its range check.
	 */
	private native boolean set_pwm_duty(int duty);
	
	/**
	 * Both callbacks share one interface, so an implementer used only for signal strength must
	 * still provide onNewTemperature, and the reverse.
	 */
	public interface QZhengIFCallBack {
		public void onNewTemperature(int temperature);
		public void onMobileSignalStrengthChanged(int signalStrength);
	}
}
