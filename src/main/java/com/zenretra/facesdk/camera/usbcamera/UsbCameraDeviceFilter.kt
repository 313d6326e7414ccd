package com.zenretra.facesdk.camera.usbcamera

import android.content.Context
import android.content.res.XmlResourceParser
import android.hardware.usb.UsbDevice
import org.xmlpull.v1.XmlPullParser

/**
 * One <usb-device> entry of a device filter XML: each attribute given must match, a missing one
 * matches anything. isExclude marks an entry whose matches are to be left alone.
 */
class UsbCameraDeviceFilter(
    private val vendorId: Int = -1,
    private val productId: Int = -1,
    private val deviceClass: Int = -1,
    private val deviceSubclass: Int = -1,
    private val deviceProtocol: Int = -1,
    val isExclude: Boolean = false
) {
    fun matches(device: UsbDevice): Boolean {
        if (vendorId != -1 && device.vendorId != vendorId) return false
        if (productId != -1 && device.productId != productId) return false
        if (matchesClass(device.deviceClass, device.deviceSubclass, device.deviceProtocol)) return true
        // A composite device matches through any of its interfaces.
        return (0 until device.interfaceCount).any {
            val intf = device.getInterface(it)
            matchesClass(intf.interfaceClass, intf.interfaceSubclass, intf.interfaceProtocol)
        }
    }

    private fun matchesClass(clazz: Int, subclass: Int, protocol: Int): Boolean =
        (deviceClass == -1 || clazz == deviceClass) &&
            (deviceSubclass == -1 || subclass == deviceSubclass) &&
            (deviceProtocol == -1 || protocol == deviceProtocol)

    companion object {
        /** Every <usb-device> of the XML resource, in order. */
        fun getDeviceFilters(context: Context, deviceFilterXmlId: Int): List<UsbCameraDeviceFilter> {
            val filters = mutableListOf<UsbCameraDeviceFilter>()
            val parser: XmlResourceParser = context.resources.getXml(deviceFilterXmlId)
            parser.use {
                while (it.next() != XmlPullParser.END_DOCUMENT) {
                    if (it.eventType == XmlPullParser.START_TAG && it.name == "usb-device") {
                        fun int(name: String) = it.getAttributeValue(null, name)?.let { v -> Integer.decode(v) } ?: -1
                        filters += UsbCameraDeviceFilter(
                            int("vendor-id"), int("product-id"), int("class"), int("subclass"), int("protocol"),
                            it.getAttributeValue(null, "exclude")?.toBoolean() ?: false
                        )
                    }
                }
            }
            return filters
        }
    }
}
