/*
 * Checks a required SDK version string against ServiceManager's SDK_VERSION and throws a localized
 * Exception when the device's version is older. Both strings take the form of dotted text, an
 * underscore and an integer, and the integers after the first underscore are compared.
 */
package com.renletro.posutil;

import com.basewin.services.ServiceManager;
import com.renletro.locale.LocaleMessages;
import com.renletro.log.DebugLog;

/**
 * SDK版本校验。
 */
public abstract class SdkVersionChecker {
	
	public static void checkSdkVersion(String versionT) throws Exception{
		
		DebugLog.debug(ValidationLog.class, "validateSdkVersion");
		
		// A required version that is null or lacks a dot or an underscore skips the check entirely
		// instead of failing.
		if (versionT == null || !versionT.contains(".")
				|| !versionT.contains("_")) {
			return;
		}
		// A device version that is null or lacks either separator counts as too old and throws.
		if (ServiceManager.getInstence().SDK_VERSION == null
				|| !ServiceManager.getInstence().SDK_VERSION.contains(".")
				|| !ServiceManager.getInstence().SDK_VERSION.contains("_")) {

			throw new Exception(LocaleMessages.getInstance().localize("不允许在低于" + versionT + "版本上执行此操作","Not allowed to be below" + versionT + "this operation is performed on the version"));
		} else {
			String[] versionT_  = versionT.split("_");
			String[] versionS = ServiceManager.getInstence().SDK_VERSION.split("_");
			DebugLog.debug(ValidationLog.class, "versionT[0] " + versionT_ [0]);
			DebugLog.debug(ValidationLog.class, "versionS[0] " + versionS[0]);

			DebugLog.debug(ValidationLog.class, "versionT[1] " + versionT_[1]);
			DebugLog.debug(ValidationLog.class, "versionS[1] " + versionS[1]);
			
			String[] versioncodes = versionT_[0].split("\\.");
			String[] versioncodess = versionS[0].split("\\.");
			// Index 1 is the text between the first and second underscore; for 1.0_20_x it is 20.
			int versiondataT = Integer.parseInt(versionT_[1]);
			int versiondataS = Integer.parseInt(versionS[1]);
			DebugLog.debug(ValidationLog.class, "versiondataT " + versiondataT);
			DebugLog.debug(ValidationLog.class, "versiondataS " + versiondataS);
			DebugLog.debug(ValidationLog.class, "versioncodesT.length " + versioncodes.length);
			DebugLog.debug(ValidationLog.class, "versioncodesS.length " + versioncodess.length);
			// The device number must be at least the required one: required "1.0_20" passes on
			// "1.2_20" but throws on "1.2_19". A non-numeric suffix throws NumberFormatException.
			if (versiondataS < versiondataT ) {
				throw new Exception(LocaleMessages.getInstance().localize("不允许在低于" + versionT + "版本上执行此操作","Not allowed to be below" + versionT + "this operation is performed on the version"));
			}

		}
	}
}
