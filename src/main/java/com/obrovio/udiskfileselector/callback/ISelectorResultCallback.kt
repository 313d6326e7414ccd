package com.obrovio.udiskfileselector.callback

import java.io.File

interface ISelectorResultCallback {

    /**
     * 打开 USB 的回调
     */
    fun onOpenUsb(): Boolean {
        return false
    }

    /**
     * 点击确定按钮后是否允许 dismiss 弹窗
     */
    fun canDismiss() : Boolean{
        // Defaults to true, so the dialog closes after confirming unless an implementer overrides
        // this.
        return true
    }

    /**
     * 当已经到了当前扩展卡的最上级时调用（USB 不存在上级）
     */
    fun onNoPreviousLevel() {

    }

    /**
     * 超出了最大可选内容数
     */
    fun onExceedCountLimit(limit: Int) {

    }

    /**
     * 操作后返回结果
     */
    fun onResult(file: List<File>)



}
