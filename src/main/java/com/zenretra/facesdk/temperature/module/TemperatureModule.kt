package com.zenretra.facesdk.temperature.module

/**
 * 测温模块类型，当前支持的测温模块
 */
enum class TemperatureModule {

    /**
     * 未知
     */
    UNKNOWN,

    /**
     * 长视 红外体温监测传感器
     */
    MODULE_CS,

    /**
     * 温度模块（格点）
     */
    MODULE_40,

    /**
     * 温度模块（格点，支持通用指令）
     */
    MODULE_40_SIMPLE,

    /**
     * 温度模块（红外）
     */
    MODULE_21,

    /**
     * 温度模块 41
     */
    MODULE_41,

    /**
     * GT 14 测温模块
     */
    MODULE_GT_14,
}
