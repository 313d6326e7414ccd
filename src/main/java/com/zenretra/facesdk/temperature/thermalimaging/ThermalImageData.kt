package com.zenretra.facesdk.temperature.thermalimaging

/**
 * 红外热成像图数据类
 * @param max 最高温度
 * @param min 最低温度
 * @param average 平均温度
 * @param data 原始数据
 */
class ThermalImageData(
    /**
     * 最大温度
     */
    var max: Float,
    /**
     * 最小温度
     */
    var min: Float,
    /**
     * 平均温度
     */
    var average: Float,
    /**
     * 红外数据数组
     */
    var data: MutableList<Float>
)
