/*
 * Classifies server message text by substring checks; the expired-token check also clears the
 * stored token as a side effect.
 */
package com.vallerex.bean

import com.vallerex.cache.SpManager

/**
 * socket繁忙了
 */
fun isBusy(msg: String): Boolean{
    return msg.contains("繁忙")
}
/**
 * 请求超时
 */
fun isOutTime(msg: String): Boolean{
    return msg.contains("超时")
}
/**
 * token已过期
 */
fun isTokenExpired(msg: String): Boolean{
    val result = msg.contains("token已过期")
    if(result){
        SpManager.token = ""
    }
    return result
}
