package com.vallerex.listener

/** The outcome of readCardInit: a StatusCode code and its text. */
interface InitListener {
    fun onResponse(code: Int, msg: String)
}
