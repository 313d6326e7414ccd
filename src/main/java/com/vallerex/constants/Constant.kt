/*
 * Holds process-wide configuration in one singleton: MQTT topic prefixes, USB vendor and product
 * ID pairs, and mutable flags and values that other code reads and changes at runtime. Fields
 * marked @Volatile are the ones given cross-thread visibility of writes. Nothing here is
 * persisted; every value starts at the default shown and lasts only for the process, unlike
 * SpManager, which stores through preferences.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

object Constant {

    /**
     * Each topic ends with a slash, so an identifier can be appended directly to form the full
     * topic.
     */
    const val MQTT_AUTO_GRADE_TOPIC = "csht/readcard/autograde/"
    const val MQTT_DEVICE_UPLOAD_LOG_FILE = "csht/device/uploadLogFile/"
    const val MQTT_HEARTBEAT_TOPIC = "mqtt/android/sdk/heartbeat/"
    const val MQTT_ONLINE_LOG = "csht/android/readcard/onlineLogConfig/"
    const val MQTT_ONLINE_LOG_PUSH = "csht/android/readcard/onlineLogPush/"
    const val MQTT_SDK_CONFIG = "csht/android/readcard/config/"

    const val SAM_USB_VID = 0x0400 //身份证模块SAM USB
    const val SAM_USB_PID = 0xC35A //身份证模块SAM USB
    /**
     * This second SAM pair shares vendor ID 0x0483 with the XZKJ and DK entries, so those devices
     * are told apart only by product ID.
     */
    const val SAM_USB_VID_2 = 0x0483 //身份证模块SAM USB
    const val SAM_USB_PID_2 = 0x5751 //身份证模块SAM USB
    /**
     * 新中科技
     */
    const val USB_XZKJ_VID = 0x0483 //新中科技
    const val USB_XZKJ_PID = 0x3022 //新中科技
    const val USB_DK_VID = 0x0483
    const val USB_DK_PID = 0x572B 
    /**
     * usb子模块
     */
    const val USB_VID = 0xC216
    const val USB_PID = 0x0102
    const val USB_PVN = 0x0001
    /**
     * 串口波特率
     */
    var baudrate : Int = 115200
    /**
     * 是否需要移开身份证
     */
    @Volatile
    var isNeedMoveCard = true

    /**
     * appId:从接入平台获取的APPID，用于标识接入来源
     * appKey:从接入平台获取的用于管控路由及加密解密
     */
    var APPID: String = ""

    /**
     * Same defaults as SpManager.SNH, serviceIp and servicePort; these fields are not linked to
     * the stored values, so keeping the two in step is up to callers.
     */
    var SNH : String = "sample"

    var SOCKETIP : String = "service.example"

    var PORT : Int = 9999

    /**
     * 设备文件路径
     */
    var deviceFilePath : String = ""

    const val maxretryCount = 3

    var READCARD_TYPE : ReadCardType = ReadCardType.USB

    /**
     * 是否开启usb线程
     */
    @Volatile
    var OPEN_USB = false

    /**
     * 是否开启串口线程
     */
    @Volatile
    var OPEN_SERIALPORT = false
    /**
     * 固件版本号
     */
    var firmwareVersion : String = ""
    /**
     * 硬件编号
     */
    var hardwareNumber : String = ""
    /**
     * SDK版本名
     */
    var SDK_VERSION_NAME : String = "4.2.6_alpha04"
    /**
     * 是否开始异步
     */
    var isAsyn : Boolean = false

    /**
     * 读卡数量
     */
    @Volatile
    var count : Long = 0

    /**
     * 调试异步结果显示对应的文字
     */
    var isAsynDebug : Boolean = true


    /**
     * 通过的过滤类型
     */
    var enableCardScanType : List<EnableCardScanType> = ArrayList()


    /**
     * 是否开启语音
     */
    var OPEN_VOICE : Boolean = false

    /**
     * 前置和后置摄像头. 0代表是后置摄像头, 1代表前置摄像头.可根据实际情况设置值
     */
    var cameraId = 1;


    var isDelIdCardPhotoWhiteBg : Boolean = true

    /**
     * mqtt  服务器是否连接上了
     */
    var isMqtt = false

    /**
     * 本地缓存
     */
    var isOpenLocalCache : Boolean = true


    /**
     * 重复的身份证是否返回结果
     */
    var resultRepeatIdCard : Boolean = true

    /**
     * Runs a contains check on the configured list; with the default empty list, every type
     * reports false.
     */
    fun hasEnableCardScanType(type : EnableCardScanType) : Boolean{
        return enableCardScanType.contains(type)
    }

    /**
     * 是否开启网络心跳检测
     */
    var pingNetIsOpen : Boolean = false

    /**
     * 网络心跳检测 默认是 1分钟
     */
    var pingNetGapTime : Long = 60 * 1000

    /**
     * 证件照是否解码
     */
    var isIdCardPhoto : Boolean = false

    /**
     * 相片来源类型
     */
    var decodeImageType : DecodeImageType = DecodeImageType.LOCAL_DECODE
    /**
     * usb权限  一次全开还是分开
     * 为true代表 一次全开  为false代表分开
     */
    @Volatile
    var isOneReadAllCardData: Boolean = false

    /**
     * Starts as an empty array; nothing in this object fills it.
     */
    var samCode: ByteArray = ByteArray(0)


    /**
     * 获取方向, 0代表0度, 1代表90度, 2代表180度, 3代表270度
     * 一般就0度也就是为0
     */
    var displayOrientation : Int = 0


    /**
     * 护照的正面照是否需要
     */
    var isPassportPhoto = false
}
