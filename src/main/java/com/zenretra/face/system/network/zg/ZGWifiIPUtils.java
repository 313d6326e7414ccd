/*
 * Switches the Wi-Fi network the device is connected to between DHCP and a static address by
 * editing its saved configuration through reflection on hidden platform classes. setStaticIP and
 * setDHCPIP validate input and call setIP, which finds the active network's saved entry and
 * changes its IpAssignment, adding a StaticIpConfiguration in static mode. The small private
 * helpers build objects, read and write fields, resolve enums and call methods by name for setIP.
 * Changes take effect through updateNetwork and saveConfiguration.
 */
package com.zenretra.face.system.network.zg;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.zenretra.face.basesystem.other.log.ESLogHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;

public class ZGWifiIPUtils {
    private static String MODE_DHCP = "DHCP";

    /**
     * A blank ip, mask or gateway shows a short toast and changes nothing.
     */
    public static void setStaticIP(Context mContext, String ip, String mask, String gate) {
        if (ip.isEmpty() || mask.isEmpty() || gate.isEmpty()) {
            Toast.makeText(mContext, "ZGEthernetUtils ip error\uff0cPlease check and re-enter", 0).show();
            return;
        }

        int prefixLength = ZGIPUtil.Companion.calcPrefixLengthByMack(mask);
        ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils set ip info --- " + ip + "mask: " + mask + "prefixLength: " + prefixLength + "gateway: " + gate);
        try {
            // The DNS array comes from InetAddress.getAllByName on the ip string; for a numeric
            // address that is just the same address.
            setIP(mContext, "STATIC", InetAddress.getByName(ip), prefixLength, InetAddress.getByName(gate), InetAddress.getAllByName(ip));
        } catch (Exception e) {
            ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils setDHCPIP error --- " + Log.getStackTraceString(e));
        }
    }

    public static void setDHCPIP(Context mContext) {
        try {
            setIP(mContext, MODE_DHCP, null, 0, null, null);
        } catch (Exception e) {
            ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils setDHCPIP error --- " + Log.getStackTraceString(e));
        }
    }

    /**
     * Reflective errors propagate to the caller; the two public wrappers catch and log them.
     */
    public static void setIP(Context context, String modeORIGIN, InetAddress ipAddr, int prefix, InetAddress gateway, InetAddress[] dns) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException,
            InstantiationException {
        String newMode = modeORIGIN;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        WifiConfiguration wifiConfig = null;
        // Looks for the saved configuration whose networkId matches the current connection. If
        // none matches, it logs and returns without changing anything.
        int i = 0;
        while (true) {
            if (i >= configurationList.size()) {
                break;
            }
            WifiConfiguration configlureation = configurationList.get(i);
            if (wifiInfo.getNetworkId() == configlureation.networkId) {
                wifiConfig = configlureation;
                break;
            }
            i++;
        }
        WifiConfiguration mainWifiConfig = wifiConfig;
        if (mainWifiConfig == null) {
            ESLogHelper.INSTANCE.sysPrintln("wifi configration null ----------- ");
            return;
        }
        if (newMode.equals(MODE_DHCP)) {
            Object enumIPassignDHCP = getEnumValue("android.net.IpConfiguration$IpAssignment", "DHCP");
            callMethod(mainWifiConfig, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{enumIPassignDHCP});
        } else {
            Object enumIPassignSTATIC = getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
            callMethod(mainWifiConfig, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{enumIPassignSTATIC});
            // The static configuration gets a LinkAddress built from the address and prefix, plus
            // the gateway; DNS addresses are appended to the dnsServers list it already holds.
            Object platformStaticConf = newInstance("android.net.StaticIpConfiguration");
            setField(platformStaticConf, "ipAddress", newInstance("android.net.LinkAddress", new Class[]{InetAddress.class, Integer.TYPE}, new Object[]{ipAddr, Integer.valueOf(prefix)}));
            setField(platformStaticConf, "gateway", gateway);
            if (dns != null) {
                List<InetAddress> dnsServers = (List<InetAddress>) getField(platformStaticConf, "dnsServers");
                for (InetAddress dnsAddr : dns) {
                    dnsServers.add(dnsAddr);
                }
            }
            callMethod(mainWifiConfig, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{platformStaticConf});
        }
        // The edited entry is written back and then persisted.
        wifiManager.updateNetwork(mainWifiConfig);
        wifiManager.saveConfiguration();
        ESLogHelper.INSTANCE.sysPrintln("ZGEthernetUtils wifi ip success mode:" + newMode);
    }


    private static Object newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        return newInstance(className, new Class[0], new Object[0]);
    }

    /**
     * Uses getConstructor, so only public constructors with exactly these parameter types are
     * found.
     */
    private static Object newInstance(String className, Class[] parameterClasses, Object[] parameterValues) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
        Class clz = Class.forName(className);
        Constructor construct = clz.getConstructor(parameterClasses);
        Object obj = construct.newInstance(parameterValues);
        return obj;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the name is not a constant of that enum.
     */
    private static Object getEnumValue(String enumClassName, String enumValue) throws ClassNotFoundException {
        Class enumClz = (Class) Class.forName(enumClassName);
        return Enum.valueOf(enumClz, enumValue);
    }

    /**
     * getDeclaredField searches only the object's own runtime class, not its superclasses, and the
     * field is not made accessible first.
     */
    private static void setField(Object obj, String name, Object value) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(name);
        field.set(obj, value);
    }

    private static Object getField(Object obj, String name) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(name);
        Object out = field.get(obj);
        return out;
    }

    /**
     * Parameter types are resolved from class names, and the method must be declared directly on
     * the object's runtime class.
     */
    private static void callMethod(Object obj, String name, String[] parameterTypes, Object[] parameterValues) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        Class[] parameterClasses = new Class[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }
        Method method = obj.getClass().getDeclaredMethod(name, parameterClasses);
        method.invoke(obj, parameterValues);
    }
}
