/*
 * Plain holder of Ethernet settings as public text fields, with no checks.
 */
package com.mellavex;

/**
 * Ethernet相关信息
 */
public class QZEthernetIPConfig {
	public String mEthIpAddress;
	public String mEthNetmask;
	public String mEthGateway;
	public String mEthdns1;
	public String mEthdns2;
	public String mEthMac;
	public String mIpAssignment;
}
