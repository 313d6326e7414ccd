/*
 * Holds one shared table of camera settings (size, rotation, mirroring and the angle used when
 * opening the camera) for a visible-light camera and an IR camera. initCameraSize fills the table
 * from the detected hardware, and the public getters and OpenCameraParams builders read it back.
 * Values passed to setIRCameraParams and setVLCameraParams are kept apart from the detected
 * values. The property getters give those custom values priority, so detection never overwrites a
 * caller's override. deviceCameraType and gateCameraType are read inside initCameraSize, so
 * callers set them before it runs. On some boards the method also updates Android camera system
 * properties through checkSystemCameraParams.
 */
package com.zenretra.facesdk.camera

import android.hardware.Camera

import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.camera.bean.CameraParamsInfo
import com.zenretra.facesdk.camera.bean.CameraType
import com.zenretra.facesdk.camera.bean.DeviceCameraType
import com.zenretra.facesdk.camera.bean.OpenCameraParams
import com.zenretra.facesdk.camera.cameratype.RLSMCameraType
import com.zenretra.facesdk.camera.cameratype.RLZGCameraType
import com.zenretra.facesdk.utils.ESCompatibilityUtils
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.ESRKUtils
import com.zenretra.facesdk.utils.getDeviceModel
import com.zenretra.facesdk.utils.isOutdoorCamera
import com.zenretra.facesdk.utils.isScanQrCodeDevice
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 摄像头的宽高、角度等处理
 */
class CameraSizeHelper private constructor() {
    /**
     * Lazily created process-wide singleton; every caller shares the same fields, so a value set
     * in one place is seen everywhere.
     */
    companion object {
        /**
         * Volatile makes the reference published inside the synchronized block visible to threads
         * that read it in the unlocked first check.
         */
        @Volatile
        private var instance: CameraSizeHelper? = null

        @JvmStatic
        fun getInstance(): CameraSizeHelper {
            if (instance == null) {
                synchronized(CameraSizeHelper::class.java) {
                    // Second check inside the lock so two threads that both saw null do not each
                    // build an instance.
                    if (instance == null) {
                        instance = CameraSizeHelper()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Assignments write the backing field, but reads return the custom width whenever custom VL
     * params exist and their width is above 0. For example, custom width 0 with a detected 1280
     * reads back as 1280.
     */
    var visibleLightWidth = 0
        get() = mCustomVLCameraParams?.let {
            if (it.width > 0) {
                it.width
            } else {
                field
            }
        } ?: field
    var visibleLightHeight = 0
        get() = mCustomVLCameraParams?.let {
                if (it.height > 0) {
                    it.height
                } else {
                    field
                }
            } ?: field

    /**
     * Same override rule as the visible-light size, using the custom IR params; a custom height or
     * width of 0 or below falls back to the detected value.
     */
    private var irWidth = 0
        get() = mCustomIRCameraParams?.let {
                if (it.width > 0) {
                    it.width
                } else {
                    field
                }
            } ?: field

    private var irHeight = 0
        get() = mCustomIRCameraParams?.let {
                if (it.height > 0) {
                    it.height
                } else {
                    field
                }
            } ?: field

    /**
     * Unlike width and height, a custom rotation wins whenever custom params exist, even when it
     * is 0, so detected rotations are hidden after any set call.
     */
    private var irOrientation = 0
        get() = mCustomIRCameraParams?.rotation ?: field
    var visibleLightOrientation = 0
        get() = mCustomVLCameraParams?.rotation ?: field

    /**
     * Stays null until a device branch or a set call assigns it; getIROpenParams copies it as-is
     * into openCameraDisplayOrientationValue.
     */
    private var irCameraOpenOrientation: Int? = null

    private var visibleLightCameraOpenOrientation: Int? = null

    /**
     * 是否存在usb 摄像头
     */
    var isExistUsbCamera = false

    /**
     * A non-null custom mirror flag wins; passing null to setVLCameraParams lets the detected
     * value show through again.
     */
    var visibleLightMirror: Boolean? = null
        get() = mCustomVLMirror?.let { it } ?: field

    var irMirror: Boolean? = null
        get() = mCustomIRMirror ?: field

    /**
     * 存在右侧边的usbQR扫描码器
     */
    var qrCodeUsbCameraType: RLSMCameraType? = null

    /** 是否存在右侧边的usbQR扫描码器 */
    @Deprecated(
        "属性已过时",
        ReplaceWith(
            "qrCodeUsbCameraType == RLSMCameraType.QR_CODE_CAMERA_1",
            "com.zenretra.facesdk.camera.cameratype.RLSMCameraType"
        )
    )
    /**
     * Kept for old callers; true only for one specific enum value, not for any scanner type.
     */
    val isExistQRCodeUsbCamera: Boolean
        get() {
            return qrCodeUsbCameraType == RLSMCameraType.QR_CODE_CAMERA_1
        }

    /** 是否存在右侧边的usbQR扫描码器,ESENSE  */
    @Deprecated(
        "属性已过时",
        ReplaceWith(
            "qrCodeUsbCameraType == RLSMCameraType.QR_CODE_CAMERA_SENSE",
            "com.zenretra.facesdk.camera.cameratype.RLSMCameraType"
        )
    )
    val isExistQRCodeUsbSenseCamera: Boolean
        get() {
            return qrCodeUsbCameraType == RLSMCameraType.QR_CODE_CAMERA_SENSE
        }

    /**
     * When non-null, initCameraSize uses only the gate table in initRLZGCamera and skips all board
     * detection.
     */
    var gateCameraType: RLZGCameraType? = null

    /** 是否存在闸机USB摄像头  */
    @Deprecated(
        "属性已过时",
        ReplaceWith(
            "gateCameraType == RLZGCameraType.RLZG_CAMERA_1",
            "com.zenretra.facesdk.camera.cameratype.RLZGCameraType"
        )
    )
    val isExistUsbGateCamera: Boolean
        get() {
            return gateCameraType == RLZGCameraType.RLZG_CAMERA_1
        }

    /** 是否存在横版双USB摄像头  */
    @Deprecated(
        "属性已过时",
        ReplaceWith(
            "gateCameraType == RLZGCameraType.RLZG_CAMERA_2",
            "com.zenretra.facesdk.camera.cameratype.RLZGCameraType"
        )
    )
    val isExistGateCamera2: Boolean
        get() {
            return gateCameraType == RLZGCameraType.RLZG_CAMERA_2
        }

    /**
     * Read by the RK3566C and RK3568/3566 branches of initCameraSize, so it must be assigned
     * before that call to pick the right layout; one GTR229 path also writes it.
     */
    var deviceCameraType = DeviceCameraType.UNKNOWN
    /**
     * RLZG_CAMERA_1 sets only the visible-light values, so IR size and rotation keep whatever they
     * held before (0 on a fresh instance). Any other enum value changes nothing.
     */
    private fun initRLZGCamera(gateCameraType: RLZGCameraType) {
        when (gateCameraType) {
            RLZGCameraType.RLZG_CAMERA_1 -> {
                visibleLightWidth = 1280
                visibleLightHeight = 720
                visibleLightOrientation = 90
            }
            RLZGCameraType.RLZG_CAMERA_2 -> {
                visibleLightWidth = 1280
                visibleLightHeight = 720
                visibleLightOrientation = 0
                irWidth = 1280
                irHeight = 720
                irOrientation = 0
            }
            RLZGCameraType.RLZG_CAMERA_3 -> {
                visibleLightWidth = 1280
                visibleLightHeight = 720
                irWidth = 1280
                irHeight = 720
                visibleLightOrientation = 90
                irOrientation = 90
            }
            else -> {
            }
        }
    }


    /**
     * True only for the DOUBLE_USB_SVS layout.
     */
    internal fun isExist3568UsbCamera(): Boolean {
        return deviceCameraType == DeviceCameraType.DOUBLE_USB_SVS
    }

    /**
     * 初始化摄像头参数
     */
    fun initCameraSize() {
        // Gate cameras and board detection are exclusive. Each board branch below ends with return
        // once it matches, so the first matching check wins and the order of checks matters.
        gateCameraType?.let {
            initRLZGCamera(it)
        } ?: run {
            // RK3566
            if (ESFaceUtils.isDD3566()) {
                visibleLightWidth = 1280
                visibleLightHeight = 720
                irWidth = 1280
                irHeight = 720
                visibleLightOrientation = 90
                irOrientation = 270
                return
            }

            // GTR229
            if (ESFaceUtils.isGTR229()) {
                // Landscape units at or above this system build value switch to the MIPI landscape
                // layout. They keep their existing rotations and mirror flags, and their open
                // orientations are not set.
                if (ESFaceUtils.isLandscapeDevice() && ESFaceUtils.getSystemVersionModifyDate() >= 2412271047) {
                    deviceCameraType = DeviceCameraType.MIPI_LANDSCAPE
                    visibleLightWidth = 1280
                    visibleLightHeight = 768
                    visibleLightOrientation = 0

                    irWidth = 1280
                    irHeight = 768
                } else {
                    if (ESFaceUtils.isLandscapeDevice()) {
                        // 横屏
                        visibleLightWidth = 1080
                        visibleLightHeight = 1080
                        irWidth = 1080
                        irHeight = 1080
                    } else {
                        // 竖屏
                        visibleLightWidth = 1280
                        visibleLightHeight = 720
                        irWidth = 1280
                        irHeight = 720
                    }

                    // No camera reported by the legacy Camera API selects rotation 270 with
                    // mirroring. Otherwise rotation 90 without mirroring is used.
                    if (Camera.getNumberOfCameras() == 0) {
                        visibleLightOrientation = 270
                        irOrientation = 270
                        visibleLightMirror = true
                        irMirror = true
                    } else {
                        visibleLightOrientation = 90
                        visibleLightMirror = false
                        irOrientation = 90
                        irMirror = false
                    }
                    // Both branches above share a fixed open angle of 270.
                    visibleLightCameraOpenOrientation = 270
                    irCameraOpenOrientation = 270
                }
                return
            }


            // GT 系列
            if (ESFaceUtils.isGT()) {
                // GT sub-models are tested in order; the last else covers any GT not matched by
                // name.
                if (ESFaceUtils.isGTR366()) {
                    visibleLightWidth = 1440
                    visibleLightHeight = 1080
                    irWidth = 1440
                    irHeight = 1080
                    visibleLightOrientation = 0
                    irOrientation = 0
                    visibleLightMirror = true
                    irMirror = false
                } else if (ESFaceUtils.isGTR366Mobile()) {
                    visibleLightWidth = 1440
                    visibleLightHeight = 1080
                    irWidth = 1440
                    irHeight = 1080

                    // Only GTR366S units that are not GTC6 mobiles use VL 270. Their IR open angle
                    // and rotation flip depending on whether the system build is at or above the
                    // given value.
                    if (ESFaceUtils.isGTR366S() && !ESFaceUtils.isGTC6Mobile()) {
                        // 特殊机型
                        visibleLightOrientation = 270
                        if (ESFaceUtils.getSystemVersionModifyDate() >= 2412092023) {
                            irCameraOpenOrientation = 90
                            irOrientation = 270
                        } else {
                            irCameraOpenOrientation = 270
                            irOrientation = 90
                        }
                    } else {
                        visibleLightOrientation = 90
                        irCameraOpenOrientation = 90
                        irOrientation = 270
                    }
                    visibleLightMirror = false
                    irMirror = false
                } else if (ESFaceUtils.isGTPopPay()) {
                    //  特殊的机型
                    visibleLightWidth = 1920
                    visibleLightHeight = 1080
                    // This model uses a portrait IR size (1080x1280) alongside a landscape VL
                    // size, and does not touch the mirror flags.
                    irWidth = 1080
                    irHeight = 1280

                    visibleLightOrientation = 270
                    irOrientation = 0
                } else {
                    visibleLightWidth = 1280
                    visibleLightHeight = 768
                    irWidth = 640
                    irHeight = 480
                    visibleLightOrientation = 90
                    irOrientation = 90
                    visibleLightMirror = false
                    irMirror = false
                }
                return
            }


            // Read once here for the model-number checks at the end of the method.
            val model = getDeviceModel()
            // RK3128
            if (ESFaceUtils.isRK3128()) {
                // Landscape RK3128 uses 640x480 and portrait uses 800x600; both are unrotated and
                // mirrored.
                if (ESFaceUtils.isLandscapeDevice()) {
                    // 横屏
                    visibleLightWidth = 640
                    visibleLightHeight = 480
                    irWidth = 640
                    irHeight = 480

                } else {
                    // 竖屏
                    visibleLightWidth = 800
                    visibleLightHeight = 600
                    irWidth = 800
                    irHeight = 600
                }
                visibleLightOrientation = 0
                irOrientation = 0
                visibleLightMirror = true
                irMirror = true
                return
            }

            // RK3566C
            if (ESFaceUtils.isRK3566C() && CameraSizeHelper.getInstance().deviceCameraType == DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE_i2C) {
                // Matches only when deviceCameraType was already set to
                // DOUBLE_USB_TW_LANDSCAPE_i2C. It also aligns the system camera properties to
                // rotation 0 with both cameras back-facing.
                visibleLightWidth = 800
                visibleLightHeight = 600
                irWidth = 800
                irHeight = 600
                visibleLightOrientation = 0
                irOrientation = 0
                visibleLightMirror = true
                irMirror = true
                checkSystemCameraParams(0, false, false)

                return
            }

            // RK3568 or 3566
            if (ESFaceUtils.isRK3568() || ESFaceUtils.isRK3566()) {
                // Default for RK3568/3566; the large-screen and layout checks below may replace
                // it.
                visibleLightWidth = 1280
                visibleLightHeight = 720
                irWidth = 1280
                irHeight = 720

                // For this model the system properties are set to rotation 270, camera 0
                // front-facing and camera 1 back-facing before the size logic continues.
                if (ESCompatibilityUtils.isYMYTRK356820250604()) {
                    // 特殊机型
                    checkSystemCameraParams(270, true, false)
                }
                // Holds the display metrics, not a count; used for the resolution threshold and
                // the K56 width test.
                val registerAppCount = globalApplication().resources.displayMetrics

                // 竖屏1080*1920 或分辨率不低于 1080*1864
                if (ESFaceUtils.is10801920Portrait() || (registerAppCount.widthPixels >= 1080 && registerAppCount.heightPixels >= 1864)) {
                    // Reached for 1080x1920 portrait or any display at least 1080 wide and 1864
                    // tall. For example, 1080x1920 qualifies and 800x1280 does not. The VL camera
                    // is always mirrored on this path.
                    visibleLightWidth = 1920
                    visibleLightHeight = 1080
                    irWidth = 1920
                    irHeight = 1080
                    // The MIPI_USB_2 and DOUBLE_USB_SVS layouts leave the open orientations unset;
                    // every other layout opens at 270.
                    when (this.deviceCameraType) {
                        DeviceCameraType.MIPI_USB_2, DeviceCameraType.DOUBLE_USB_SVS -> {
                            if (ESFaceUtils.isYMYTRKK56()) {
                                visibleLightOrientation = 270
                                irOrientation = 270
                                irMirror = true
                            } else {
                                visibleLightOrientation = 90
                                irOrientation = 90
                            }

                        }
                        else -> {
                            visibleLightOrientation = 90
                            irOrientation = 90
                            visibleLightCameraOpenOrientation = 270
                            irCameraOpenOrientation = 270
                        }
                    }
                    visibleLightMirror = true
                    return
                }
                // 横版机型
                if (ESFaceUtils.isLandscapeDevice()) {
                    // Used only in the non-large landscape branch, where it is matched against
                    // exact build values.
                    val version = ESFaceUtils.getSystemVersionModifyDate()
                    // On large RK3568 landscape units the camera layout alone picks the rotation.
                    // Only the final else branch also sets open angles of 90.
                    if (ESFaceUtils.isRK3568Large()) {
                        when (deviceCameraType) {
                            DeviceCameraType.MIPI_USB_2 -> {
                                visibleLightOrientation = 270
                                irOrientation = 270
                                visibleLightMirror = true
                                irMirror = true
                            }
                            DeviceCameraType.DOUBLE_USB_TW, DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE -> {
                                visibleLightWidth = 1920
                                visibleLightHeight = 1080
                                irWidth = 1920
                                irHeight = 1080
                                visibleLightOrientation = 0
                                irOrientation = 0
                                visibleLightMirror = true
                                irMirror = true
                            }
                            DeviceCameraType.DOUBLE_USB_SVS -> {
                                // Only a K56 with a 1920-pixel-wide display gets the unrotated,
                                // unmirrored 1080p layout. Other SVS units use 270 with mirroring.
                                if (ESFaceUtils.isRKK56() && registerAppCount.widthPixels == 1920) {
                                    // K56 特殊机型
                                    visibleLightWidth = 1920
                                    visibleLightHeight = 1080
                                    irWidth = 1920
                                    irHeight = 1080
                                    visibleLightOrientation = 0
                                    irOrientation = 0
                                    visibleLightMirror = false
                                    irMirror = false
                                } else {
                                    // 双USB 横版
                                    visibleLightOrientation = 270
                                    irOrientation = 270
                                    visibleLightMirror = true
                                    irMirror = true
                                }
                            }
                            else -> {
                                visibleLightOrientation = 270
                                irOrientation = 270
                                visibleLightCameraOpenOrientation = 90
                                irCameraOpenOrientation = 90
                                visibleLightMirror = true
                                irMirror = true
                            }
                        }
                    } else {
                        // One exact build value gives rotation 0, and any other gives 180. A
                        // second exact value turns mirroring on; otherwise the mirror flags keep
                        // their earlier state.
                        if (version == 20230601L) {
                            visibleLightOrientation = 0
                            irOrientation = 0
                        } else {
                            visibleLightOrientation = 180
                            irOrientation = 180
                        }

                        if (version == 20230819L) {
                            visibleLightMirror = true
                            irMirror = true
                        }

                        // 特殊机型
                        if (deviceCameraType == DeviceCameraType.DOUBLE_USB_TW_LANDSCAPE) {
                            // 横屏双USB
                            visibleLightOrientation = 0
                            irOrientation = 0
                            visibleLightMirror = true
                            irMirror = true

                            // The DOUBLE_USB_TW_LANDSCAPE layout overrides the rotation and
                            // mirroring above, then aligns the system properties to rotation 0
                            // with both cameras back-facing.
                            checkSystemCameraParams(0, false, false)
                        }
                    }
                } else {
                    // 竖版机型
                    if (deviceCameraType == DeviceCameraType.DOUBLE_USB_SVS) {
                        // Portrait units: SVS always uses 90, TW uses 90 only on builds at or
                        // above the given value, and everything else uses 270.
                        visibleLightOrientation = 90
                        irOrientation = 90
                    } else if (ESFaceUtils.getSystemVersionModifyDate() >= 20241219 && deviceCameraType == DeviceCameraType.DOUBLE_USB_TW) {
                        visibleLightOrientation = 90
                        irOrientation = 90
                    } else {
                        visibleLightOrientation = 270
                        irOrientation = 270
                    }
                }
                // Ends every RK3568/3566 path, so the model-number table below is never reached
                // for these boards.
                return
            }

            // ZGRK3399
            if (ESFaceUtils.isZGRK3399() ){
                // ZGRK3399 机型固定摄像头打开角度
                visibleLightCameraOpenOrientation = 270
                // This check does not return, so the model table below still sets sizes and
                // rotations for ZGRK3399 boards.
                irCameraOpenOrientation = 270
            }

            // Model numbers come from getDeviceModel; the ranges are inclusive, so 101 through 104
            // share one branch.
            if (model == 100) {
                //旧摄像头，宽高为1280*720，旋转角度为270
                visibleLightWidth = 1280
                visibleLightHeight = 720
                irWidth = 1280
                irHeight = 720
                visibleLightOrientation = 270
                irOrientation = 270
            } else if (model in 101..104) {
                val displayMetrics = globalApplication().resources.displayMetrics

                // 竖屏1080*1920 或分辨率不低于 1080*1864
                if (ESFaceUtils.is10801920Portrait()
                    || displayMetrics.widthPixels >= 1080 && displayMetrics.heightPixels >= 1864
                ) {
                    // Same 1080x1864 threshold as the RK branch; here only the VL mirror flag is
                    // set to false.
                    visibleLightWidth = 1920
                    visibleLightHeight = 1080
                    irWidth = 1920
                    irHeight = 1080
                    visibleLightOrientation = 90
                    irOrientation = 90
                    visibleLightMirror = false
                } else {
                    if (ESFaceUtils.isLandscapeDevice()) {
                        //横屏，宽高为1280*720，旋转角度为270
                        visibleLightWidth = 1280
                        visibleLightHeight = 720
                        irWidth = 1280
                        irHeight = 720
                        visibleLightOrientation = 270
                        irOrientation = 270
                    } else {
                        //竖屏，宽高为1280*720，旋转角度为90
                        visibleLightWidth = 1280
                        visibleLightHeight = 720
                        irWidth = 1280
                        irHeight = 720
                        visibleLightOrientation = 90
                        irOrientation = 90
                    }
                }
            } else if (isOutdoorCamera()) {
                // 室外机摄像头
                visibleLightWidth = 1280
                visibleLightHeight = 720
                // Outdoor units pair a 1280x720 VL stream with a 512x480 IR stream. Model 7 uses
                // rotations 270 and 180 instead of 90 and 0.
                irWidth = 512
                irHeight = 480
                if (model == 7) {
                    visibleLightOrientation = 270
                    irOrientation = 180
                } else {
                    visibleLightOrientation = 90
                    irOrientation = 0
                }
            } else if (model == 2 || model == 3 || model == 4) {
                // Models 2, 3 and 4 share sizes; only model 3 is turned 180 degrees.
                visibleLightWidth = 608
                visibleLightHeight = 480
                irWidth = 512
                irHeight = 480

                if (model == 3) {
                    visibleLightOrientation = 180
                    irOrientation = 180
                } else {
                    visibleLightOrientation = 0
                    irOrientation = 0
                }
            }

            //其它旧版本摄像头
            else {
                // Fallback for any model not matched above; the mirror flags are left unchanged.
                logInfo("摄像头旧版本 --------- ")
                visibleLightWidth = 1152
                visibleLightHeight = 720
                visibleLightOrientation = 90
                irWidth = 1152
                irHeight = 720
                irOrientation = 270
            }
        }
    }


    /**
     * 获取橙版扫码设备摄像头参数
     */
    fun getQRCameraInfo(): CameraParamsInfo {
        // Priority: a USB scanner type gives fixed 640x480 at 0, a scan-QR device gives 608x480 at
        // 90, and anything else gives the current visible-light values.
        if (existQRCodeUsbCamera()) {
            return CameraParamsInfo(640, 480, 0)
        }
        if (isScanQrCodeDevice()) {
            return CameraParamsInfo(608, 480, 90)
        }
        return CameraParamsInfo(visibleLightWidth, visibleLightHeight, visibleLightOrientation)
    }


    /**
     * 设置红外摄像头参数
     * @param width 摄像头宽度
     * @param height 摄像头高度
     * @param orientation 摄像头旋转角度
     * @param isMirror 是否镜像  null 不处理
     */
    fun setIRCameraParams(width: Int, height: Int, orientation: Int, isMirror: Boolean? = null) {
        // If the open orientation reported by the current IR params differs from the requested
        // one, the requested angle becomes the stored IR open orientation.
        if (getIROpenParams().openCameraDisplayOrientation != orientation) {
            irCameraOpenOrientation = orientation
        }
        // Stored custom params take over the IR getters from now on. A width or height of 0 or
        // below still falls back to the detected size, but the rotation is always taken from here.
        mCustomIRCameraParams = OpenCameraParams(width, height, orientation, CameraType.CAMERA_TYPE_IR)
        mCustomIRMirror = isMirror
    }

    /**
     * 设置可见光摄像头参数
     * @param width 摄像头宽度
     * @param height 摄像头高度
     * @param orientation 摄像头旋转角度
     * @param isMirror 是否镜像 null 不处理
     */
    fun setVLCameraParams(width: Int, height: Int, orientation: Int, isMirror: Boolean? = null) {
        // Same flow as setIRCameraParams, applied to the visible-light fields.
        if (getVLOpenParams().openCameraDisplayOrientation != orientation) {
            visibleLightCameraOpenOrientation = orientation
        }
        mCustomVLCameraParams = OpenCameraParams(width, height, orientation, CameraType.CAMERA_TYPE_VL)
        mCustomVLMirror = isMirror
    }

    /** 获取红外打开参数  */
    fun getIROpenParamsWell(): OpenCameraParams {
        // Built entirely from the IR getters, so custom IR overrides apply; no open orientation is
        // attached.
        return OpenCameraParams(irWidth, irHeight, irOrientation, CameraType.CAMERA_TYPE_IR)
    }


    /** 获取可见光打开参数  */
    fun getVLOpenParams(): OpenCameraParams {
        // Width, height and rotation come from the getters, so any custom VL params are reflected.
        val openCameraParams = OpenCameraParams(
            visibleLightWidth,
            visibleLightHeight,
            visibleLightOrientation,
            CameraType.CAMERA_TYPE_VL
        )
        // May be null when no branch or set call assigned an open angle.
        openCameraParams.openCameraDisplayOrientationValue = visibleLightCameraOpenOrientation
        return openCameraParams
    }


    /** 获取红外打开参数  */
    fun getIROpenParams(): OpenCameraParams {
        // Starts from the visible-light getters for width and height and the IR rotation; only
        // outdoor cameras replace the size below.
        val openCameraParams = OpenCameraParams(
            visibleLightWidth,
            visibleLightHeight,
            irOrientation,
            CameraType.CAMERA_TYPE_IR
        )
        // On outdoor Samsung 6818 units the size and rotation are fixed, with model 7 using 90 and
        // others 270. Other outdoor units take the IR getter size and keep the IR rotation.
        if (isOutdoorCamera()) {
            if (ESFaceUtils.isSamsung6818()) {
                openCameraParams.width = 608
                openCameraParams.height = 480
                openCameraParams.rotation = if (getDeviceModel() == 7) {
                    90
                } else {
                    270
                }
            } else {
                openCameraParams.width = irWidth
                openCameraParams.height = irHeight
            }
        }
        // Applied after the outdoor adjustments, so the stored IR open angle is attached in every
        // case.
        openCameraParams.openCameraDisplayOrientationValue = irCameraOpenOrientation
        return openCameraParams
    }

    /**
     * 橙版设备的扫码仪参数
     */
    fun getQRCodeUsbOpenParams(): OpenCameraParams {
        // Fixed values, independent of detection and of any custom overrides.
        return OpenCameraParams(640, 480, 0, CameraType.CAMERA_TYPE_USB_QR_CODE)
    }

    /** 存在橙版扫码USB仪器  */
    fun existQRCodeUsbCamera(): Boolean {
        // True for any scanner type, unlike the deprecated checks, which each match one enum
        // value.
        return this.qrCodeUsbCameraType != null
    }

    /** 橙版的二维码摄像头  */
    fun getQRCodeCameraType(): CameraType {
        // Same priority order as getQRCameraInfo: USB scanner, then scan-QR device (the IR
        // camera), then the visible-light camera.
        if (existQRCodeUsbCamera()) {
            return CameraType.CAMERA_TYPE_USB_QR_CODE
        }
        if (isScanQrCodeDevice()) {
            return CameraType.CAMERA_TYPE_IR
        }
        return CameraType.CAMERA_TYPE_VL
    }


    /** 自定义的红外摄像头参数  */
    private var mCustomIRCameraParams: OpenCameraParams? = null

    /** 自定义的可见光摄像头参数  */
    private var mCustomVLCameraParams: OpenCameraParams? = null

    /** 红外镜像  */
    private var mCustomIRMirror: Boolean? = null

    /** 可见光镜像  */
    private var mCustomVLMirror: Boolean? = null

    /**
     * Compares three persisted camera system properties with the wanted values and rewrites all
     * three together through ESRKUtils at the first mismatch. When all three already match,
     * nothing is written.
     */
    fun checkSystemCameraParams(
        rotation: Int,
        camera0Facing: Boolean,
        camera1Facing: Boolean
    ) {
        // True maps to FRONT and false to BACK. For example, (0, false, false) expects rotation
        // "0" and BACK for both cameras.
        val expectedCamera0Facing = if (camera0Facing) "FRONT" else "BACK"
        val expectedCamera1Facing = if (camera1Facing) "FRONT" else "BACK"

        // Each property read below goes through this manager.
        val systemManager = ESSystem.instance().systemManager

        // 检查旋转角度
        if (systemManager.getSystemProperties("persist.camera.rotation") != rotation.toString()) {
            // Returns right after writing, because the write carries all three values and the
            // remaining checks are not needed.
            ESRKUtils.setSystemCameraParams(rotation, camera0Facing, camera1Facing)
            return
        }

        // 检查摄像头方向
        if (systemManager.getSystemProperties("persist.camera0.facing") != expectedCamera0Facing) {
            // Reached only when the rotation already matches.
            ESRKUtils.setSystemCameraParams(rotation, camera0Facing, camera1Facing)
            return
        }

        // The last check, so no return is needed after the write.
        if (systemManager.getSystemProperties("persist.camera1.facing") != expectedCamera1Facing) {
            ESRKUtils.setSystemCameraParams(rotation, camera0Facing, camera1Facing)
        }
    }
}
