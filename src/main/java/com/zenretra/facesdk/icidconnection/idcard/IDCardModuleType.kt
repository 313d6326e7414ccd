/*
 * The ten constants carry no fields or behaviour. Their declaration order fixes their ordinals, so
 * reordering them changes ordinal and compareTo results.
 */
package com.zenretra.facesdk.icidconnection.idcard

/**
 * 身份证读卡模块类型
 */
enum class IDCardModuleType {
    MODULE_TYPE_NOT_EXIST,
    MODULE_TYPE_COMMON,
    MODULE_TYPE_ID_IC,
    MODULE_TYPE_SERIAL_PORT_TTL,
    MODULE_TYPE_EID,
    MODULE_TYPE_EID_TWO,
    MODULE_TYPE_EID_TWO_NFC,
    MODULE_TYPE_EID_TWO_SAM,
    MODULE_TYPE_EID_TWO_TTL,
    MODULE_TYPE_EID_THREE
}
