/*
 * Float arithmetic done in BigDecimal built from each Float's string form, then converted back to
 * Float.
 */
package com.zenretra.facesdk.ext

import java.math.BigDecimal
import java.math.MathContext

/**
 * 描述：计算
 */

/** 加 */
fun Float.add(value: Float): Float {
    val b1 = BigDecimal(this.toString())
    val b2 = BigDecimal(value.toString())
    return b1.add(b2).toFloat()
}

/** 减 */
fun Float.subtract(value: Float): Float {
    val b1 = BigDecimal(this.toString())
    val b2 = BigDecimal(value.toString())
    return b1.subtract(b2).toFloat()
}

/** 保留指定位数（四舍五入） */
fun Float.round(scale: Int): Float {
    // Half-up rounding: 2.345f.round(2) gives 2.35f.
    return BigDecimal(this.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP)
        .toFloat()
}

/** 除，可指定保留小数位数 */
fun Float.divide(value: Float, scaleValue: Int = -1): Float {
    // A scaleValue of 0 or below falls back to DECIMAL64 precision, so 1f.divide(3f) yields
    // 0.33333334f; a zero divisor throws ArithmeticException.
    val tmpVal = BigDecimal(this.toString())
    val divisor = BigDecimal(value.toString())
    // 无限小数时需指定精度，否则会抛出异常
    return if (scaleValue > 0) tmpVal.divide(
        divisor,
        scaleValue,
        BigDecimal.ROUND_HALF_UP
    ).toFloat() else tmpVal.divide(divisor, MathContext.DECIMAL64).toFloat()
}
