/*
 * Switches the wired interface between DHCP and a static address, and reads back its current
 * settings, all through reflection on hidden platform networking classes. setStaticIP and
 * setDHCPIP both go through setIP. setIP reaches the ethernet manager's private binder, enables
 * the interface, builds an IP configuration object and hands it to a new manager instance.
 * getNetworkInfo calls getter methods found on that binder and packs the results into a
 * NetworkConfig. Every reflective failure is caught and logged, so callers get no exception.
 */
package com.zenretra.face.system.network.zg;

import android.content.Context;
import android.net.LinkAddress;
import android.util.Log;
import android.widget.Toast;

import com.zenretra.face.basesystem.network.NetworkConfig;
import com.zenretra.face.basesystem.other.log.ESLogHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZGEthernetUtils {
    /**
     * These strings must equal the platform IpAssignment enum names, because setIP looks up the
     * enum constant by mode and getNetworkInfo compares the constant's text with MODE_STATIC.
     */
    private static String MODE_DHCP = "DHCP";
    private static String MODE_STATIC = "STATIC";

    /**
     * Only dns2 may be empty; a blank ip, mask, gateway or dns1 shows a short toast and changes
     * nothing.
     */
    public static void setStaticIP(Context mContext, String ip, String mask, String gate, String dns1, String dns2) {
        if (ip.isEmpty() || mask.isEmpty() || gate.isEmpty() || dns1.isEmpty()) {
            Toast.makeText(mContext, "ZGEthernetUtils ip error\uff0cPlease check and re-enter", 0).show();
            return;
        }
        setIP(mContext, MODE_STATIC, ip, mask, gate, dns1, dns2);
    }

    public static void setDHCPIP(Context mContext) {
        setIP(mContext, MODE_DHCP, "", "", "", "", "");
    }

    /**
     * On a failure partway through, steps already done, such as enabling the interface, stay in
     * effect, and the exception is only logged.
     */
    private static void setIP(Context mContext, String mode, String ipAddress, String maskContent, String gatewayContent, String dns1, String dns2) {
        try {
            String logStr = "ZGEthernetUtils setIP ip  mode: " + mode + "ipAddress: " + ipAddress + "maskContent: " + maskContent + "gatewayContent: " + gatewayContent;
            ESLogHelper.INSTANCE.sysPrintln(logStr);
            // The service name comes from a Context constant read by reflection, and the real work
            // uses the manager's private mService binder.
            Field ethernetServiceField = Context.class.getField("ETHERNET_SERVICE");
            String sEthernetService = (String) ethernetServiceField.get(null);
            Class ethernetManagerClass = Class.forName("android.net.EthernetManager");
            Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
            Object objEthernetManager = mContext.getSystemService(sEthernetService);
            Field mServiceField = ethernetManagerClass.getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object iEmInstance = mServiceField.get(objEthernetManager);
            Class ethernetServiceClass = Class.forName("android.net.IEthernetManager");
            Method[] methods = ethernetServiceClass.getDeclaredMethods();
            // Calls each declared method named setEthernetEnabled with true.
            for (Method method : methods) {
                if (method.getName().equals("setEthernetEnabled")) {
                    method.invoke(iEmInstance, true);
                }
            }
            Object mStaticIpConfiguration = null;
            Class classStaticIpConfiguration = null;
            if (MODE_STATIC.equals(mode)) {
                classStaticIpConfiguration = Class.forName("android.net.StaticIpConfiguration");
                // A StaticIpConfiguration is built with its no-arg constructor, filled field by
                // field, then passed to its copy constructor, and the copy is what gets used.
                Constructor declaredConstructor = classStaticIpConfiguration.getDeclaredConstructor(classStaticIpConfiguration);
                mStaticIpConfiguration = classStaticIpConfiguration.newInstance();
                int mask = ZGIPUtil.Companion.calcPrefixLengthByMack(maskContent);
                Class clz = Class.forName("android.net.NetworkUtils");
                Method method2 = clz.getMethod("numericToInetAddress", String.class);
                Object inetAddress = method2.invoke(clz, ipAddress);
                Object linkAddress = LinkAddress.class.getDeclaredConstructor(InetAddress.class, Integer.TYPE).newInstance(inetAddress, Integer.valueOf(mask));
                InetAddress gatewayAddr = InetAddress.getByName(gatewayContent);
                Object inetAddressDns1 = method2.invoke(null, dns1);
                // If no second DNS server is given, a fixed fallback address fills the slot, so
                // the list always holds two entries.
                if (dns2 == null || dns2.isEmpty()) {
                    dns2 = "8.8.4.4";
                }
                Object inetAddressDns2 = method2.invoke(null, dns2);
                ArrayList<Object> dnsList = new ArrayList<>();
                dnsList.add(inetAddressDns1);
                dnsList.add(inetAddressDns2);
                // Fields are matched by name; a name not present on this platform is skipped
                // without error.
                for (Field field : mStaticIpConfiguration.getClass().getDeclaredFields()) {
                    switch (field.getName()) {
                        case "ipAddress":
                            field.set(mStaticIpConfiguration, linkAddress);
                            break;
                        case "gateway":
                            field.set(mStaticIpConfiguration, gatewayAddr);
                            break;
                        case "dnsServers":
                            field.setAccessible(true);
                            field.set(mStaticIpConfiguration, dnsList);
                            break;
                        case "domains":
                            field.set(mStaticIpConfiguration, " ");
                            break;
                    }
                }
                mStaticIpConfiguration = declaredConstructor.newInstance(mStaticIpConfiguration);
            }
            // Maps each IpAssignment and ProxySettings constant by its text, so mode and "NONE"
            // can select them below.
            Map<String, Object> mapIpAssignment = new HashMap<>(4);
            Map<String, Object> mapProxySettings = new HashMap<>(4);
            for (Class declaredClass : ipConfigurationClass.getDeclaredClasses()) {
                Object[] enumConstants = declaredClass.getEnumConstants();
                if (declaredClass.getSimpleName().equals("ProxySettings")) {
                    for (Object tempConfig : enumConstants) {
                        mapProxySettings.put(tempConfig.toString(), tempConfig);
                    }
                } else if (declaredClass.getSimpleName().equals("IpAssignment")) {
                    for (Object tempConfig2 : enumConstants) {
                        mapIpAssignment.put(tempConfig2.toString(), tempConfig2);
                    }
                }
            }
            Constructor[] tempConstructors = ipConfigurationClass.getDeclaredConstructors();
            Method buildDirectProxyMethod = Class.forName("android.net.ProxyInfo").getMethod("buildDirectProxy", String.class, Integer.TYPE);
            Object mIpConfiguration = null;
            // Uses a four-argument constructor taking the assignment, the proxy setting, the
            // static configuration (null for DHCP) and a direct proxy with no host and port 0; if
            // several such constructors exist, the last one wins.
            for (Constructor tempConstructor : tempConstructors) {
                if (tempConstructor.getParameterTypes().length == 4) {
                    mIpConfiguration = tempConstructor.newInstance(mapIpAssignment.get(mode), mapProxySettings.get("NONE"), mStaticIpConfiguration, buildDirectProxyMethod.invoke(null, new Object[]{null, 0}));
                }
            }
            // In static mode the copied configuration is set again through
            // setStaticIpConfiguration on the built object.
            if (mode.equals(MODE_STATIC)) {
                Method setStaticIpConfigurationMethod = ipConfigurationClass.getDeclaredMethod("setStaticIpConfiguration", classStaticIpConfiguration);
                setStaticIpConfigurationMethod.setAccessible(true);
                setStaticIpConfigurationMethod.invoke(mIpConfiguration, mStaticIpConfiguration);
            }
            // A new EthernetManager is built around the same binder, and setConfiguration is
            // called on it rather than on the system manager.
            Constructor declaredConstructor2 = ethernetManagerClass.getDeclaredConstructor(Context.class, ethernetServiceClass);
            Object ethernetManager = declaredConstructor2.newInstance(mContext, iEmInstance);
            Method setConfigurationMethod = ethernetManagerClass.getDeclaredMethod("setConfiguration", ipConfigurationClass);
            setConfigurationMethod.invoke(ethernetManager, mIpConfiguration);
            ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils ip set success ");
        } catch (Exception e) {
            ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils ip set failure ------------------- " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns null on any reflective failure; a getter missing from the binder leaves that value
     * as an empty string.
     */
    public static NetworkConfig getNetworkInfo(Context mContext) {
        try {
            Field ethernetServiceField = Context.class.getField("ETHERNET_SERVICE");
            String sEthernetService = (String) ethernetServiceField.get(null);
            Class ethernetManagerClass = Class.forName("android.net.EthernetManager");
            Object objEthernetManager = mContext.getSystemService(sEthernetService);
            Field mServiceField = ethernetManagerClass.getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object iEmInstance = mServiceField.get(objEthernetManager);
            Method[] methods = Class.forName("android.net.IEthernetManager").getDeclaredMethods();
            String ethName = "";
            String mask = "";
            String gateway = "";
            String dns1 = "";
            String dns2 = "";
            for (Method method : methods) {
                String methodName = method.getName();
                if ("getGateway".equals(methodName)) {
                    gateway = (String) method.invoke(iEmInstance, new Object[0]);
                } else if ("getNetmask".equals(methodName)) {
                    mask = (String) method.invoke(iEmInstance, new Object[0]);
                } else if ("getIpAddress".equals(methodName)) {
                    ethName = (String) method.invoke(iEmInstance, new Object[0]);
                } else if ("getDns".equals(methodName)) {
                    // The DNS getter returns one comma-separated string; its first two entries
                    // become dns1 and dns2, and any further ones are dropped.
                    String[] dnsList = ((String) method.invoke(iEmInstance, new Object[0])).split("\\,");
                    if (dnsList != null) {
                        int dnsLen = dnsList.length;
                        if (dnsLen > 0) {
                            dns1 = dnsList[0];
                        }
                        if (dnsLen > 1) {
                            dns2 = dnsList[1];
                        }
                    }
                }
            }
            // The mode defaults to DHCP and turns STATIC only when the current IpAssignment's text
            // is exactly that.
            String netMode = MODE_DHCP;
            Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
            Object ipConfiguration = ethernetManagerClass.getDeclaredMethod("getConfiguration", new Class[0]).invoke(objEthernetManager, new Object[0]);
            Object mode = ipConfigurationClass.getDeclaredMethod("getIpAssignment", new Class[0]).invoke(ipConfiguration, new Object[0]);
            if (mode != null && mode.toString().equals(MODE_STATIC)) {
                netMode = MODE_STATIC;
            }
            // The address from getIpAddress goes in as NetworkConfig's first argument, and the MAC
            // comes from ZGIPUtil.
            String mac = ZGIPUtil.Companion.getEthernetMac();
            return new NetworkConfig(ethName, gateway, mask, mac, dns1, dns2, netMode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
