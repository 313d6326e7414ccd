package com.zenretra.facesdk.other.hid

/**
 * HID 模式
 */
enum class HIDModuleType {
    //只读卡
    MODULE_TYPE_READ_CARD,
    //通过扫码枪读卡，原理是HID输出，超过一定时间之后就要直接处理结果（需注意输出的结果和回调出去的结果可能存在延迟）
    MODULE_TYPE_SCAN_QRCODE_WITH_POS,
    //通过扫码POS进行输出
    MODULE_TYPE_SCAN_QRCODE_POS,
    //POS专用的hid处理
    MODULE_TYPE_SCAN_QRCODE_POS_TWO,
    //通过USB-串口模块输出
    MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT,
    //通过USB-串口模块输出（指定与arm的ttls通信）
    MODULE_TYPE_SCAN_QRCODE_USB_SERIAL_PORT_TTL,
    //GT移动支付-USB串口
    MODULE_TYPE_SCAN_QRCODE_GT_MOBILE,
    //什么都没插上
    MODULE_TYPE_NOT_EXIST,
}
