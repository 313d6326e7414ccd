package com.zenretra.facesdk.icidconnection.idcard

import android.graphics.Bitmap
import com.zkteco.android.IDReader.WLTService
import sunrise.IDImageUtil

/**
 * Decodes the photo an ID card holds as 1024 bytes of WLT into its 102 x 126 picture.
 */
class ESIDCardPhotoHelper {
    /** (1, the picture) when the WLT data decodes; (the decoder's code, or -1 for no WLT data, null) otherwise. */
    fun unpack(wlt: ByteArray?): Pair<Int, Bitmap?> {
        if (wlt == null || wlt.size != WLT_SIZE) return -1 to null
        val code = WLTService.wlt2Bmp(wlt, ByteArray(PHOTO_BYTES))
        if (code != 1) return code to null
        return 1 to IDImageUtil.dealIDImage(wlt)
    }

    private companion object {
        const val WLT_SIZE = 1024
        const val PHOTO_BYTES = 102 * 126 * 3
    }
}
