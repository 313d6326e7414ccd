/*
 * Collects temperature readings one at a time and reports their minimum, maximum and mean,
 * trimming outliers for most probe models. saveThermalImagingData appends every reading to the raw
 * list and, for values other than -1, also to a copy that is sorted later, to the running sum and
 * count, and to min/max. getThermalImagingData sorts the copy and drops the three lowest and three
 * highest readings unless the probe is 90641 or 90621. It then recomputes min, max and average
 * from the copy and totals. Both methods change one shared ThermalImageData, and the object
 * returned is that live instance.
 */
package com.zenretra.facesdk.temperature.thermalimaging

import com.zenretra.facesdk.utils.is90621
import com.zenretra.facesdk.utils.is90641

/**
 * 存储温度数据的类
 */
class ThermalImagingDataHelper {

    //红外热成像数据
    private var mThermalImagingData = ThermalImageData(0f, -1f, 0f, mutableListOf())

    //临时温度数据，用于过滤高温或低温异常
    private var mTemporaryData = mutableListOf<Float>()
    //总值
    private var mTotalValue = 0f
    //总数量
    private var mTotalCount = 0f

    fun saveThermalImagingData(temperature: Float) {
        mThermalImagingData.data.add(temperature)
        // A -1 reading keeps its slot in data but enters no statistic.
        if (temperature == -1f) {
            return
        }
        mTemporaryData.add(temperature)
        mTotalValue += temperature
        mTotalCount++
        if (mThermalImagingData.min == -1f || (mThermalImagingData.min > temperature)) {
            mThermalImagingData.min = temperature
        }
        if (mThermalImagingData.max < temperature) {
            mThermalImagingData.max = temperature
        }
    }

    fun getThermalImagingData(): ThermalImageData {
        val data = mThermalImagingData.data
        //对数据进行排序
        mTemporaryData.sort()
        //90641、90621 不处理
        if (!is90641() && !is90621()) {
            //抛弃掉红外热成像异常数据，避免获取到的数据最大值或最小值是异常的体温数据
            val minList = mutableListOf<Int>()
            val maxList = mutableListOf<Int>()
            // Each pass removes one lowest and one highest value, so at least seven valid readings
            // are needed for the first() call after the loop to find one left.
            for (i in 0..2) {
                //拿到当前数据的最小值
                var fMin = mTemporaryData.first()
                mTemporaryData.remove(fMin)
                //拿到当前最小数据的下标
                val indexOf = data.indexOf(fMin)
                data.removeAt(indexOf)
                minList.add(indexOf)
                //减去当前最小值
                mTotalValue -= fMin
                mTotalCount--
                //拿到当前数据的最大值
                var fMax = mTemporaryData.last()
                mTemporaryData.remove(fMax)
                //拿到当前最大数据的下标
                val lastIndexOf = data.lastIndexOf(fMax)
                data.removeAt(lastIndexOf)
                maxList.add(lastIndexOf)
                //减去当前最大值
                mTotalValue -= fMax
                mTotalCount--
            }
            val fMin = mTemporaryData.first()
            // Removed slots are refilled with the trimmed minimum and maximum, so data keeps its
            // original size. An index past the end appends. Slots are refilled in reverse removal
            // order so each index matches the list it was taken from.
            val fMax = mTemporaryData.last()
            for (i in 2 downTo 0) {
                if (data.size <= maxList[i]) {
                    data.add(fMax)
                } else {
                    data.add(maxList[i], fMax)
                }
                if (data.size <= minList[i]) {
                    data.add(fMin)
                } else {
                    data.add(minList[i], fMin)
                }
            }
        }
        //获取最小值
        mThermalImagingData.min = mTemporaryData.first()
        //获取最大值
        mThermalImagingData.max = mTemporaryData.last()
        //计算平均值
        mThermalImagingData.average = mTotalValue / mTotalCount

        // Example with readings 30 to 39: 30, 31, 32, 37, 38 and 39 are dropped, leaving min 33,
        // max 36 and average 138 / 4 = 34.5.
        return mThermalImagingData
    }
}
