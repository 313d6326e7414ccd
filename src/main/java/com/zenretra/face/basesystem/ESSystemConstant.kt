/*
 * Holds a mutable debug flag and the intent action strings for the reboot notice and monitor
 * service control, shared through the companion object.
 */
package com.zenretra.face.basesystem

class ESSystemConstant {


    companion object {


        /**
         * Mutable global that defaults to true.
         */
        var isDebug = true


        const val ES_ACTION_ABOUT_TO_REBOOT = "com.zenretra.ES_ACTION_ABOUT_TO_REBOOT"
        const val ES_SERVICE_ACTION_ENABLE_MONITOR = "com.zenretra.ES_SERVICE_ACTION_ENABLE_MONITOR"
        const val ES_SERVICE_ACTION_DISABLED_MONITOR = "com.zenretra.ES_SERVICE_ACTION_DISABLED_MONITOR"
        const val ES_SERVICE_ACTION_SET_REBOOT_TIME = "com.zenretra.ES_SERVICE_ACTION_SET_REBOOT_TIME"
        const val ES_SERVICE_ACTION_MONITOR_HEARTBEAT = "com.zenretra.ES_SERVICE_ACTION_MONITOR_HEARTBEAT"
    }
}
