/*
 * Polls a serial ID-card module on a background thread and turns each good read into an IDCardInfo
 * for the caller's callback. startReadIDCard stores the callback and starts a thread that joins
 * any earlier reader, powers the module up, waits 1 s and queries the SAM with retries. It then
 * loops, reading cards until interrupted. Each read's photo is unpacked first, and only a usable
 * photo with a zero read result is passed by card type to one of three handlers, which turn dates
 * into epoch seconds and report the result. stopReadIDCard interrupts the loop, and the thread
 * powers the module down on its way out.
 */
package com.zenretra.facesdk.icidconnection.idcard

import android.graphics.Bitmap
import com.rsk.api.ICard
import com.rsk.api.ICardInfo
import com.zenretra.facesdk.utils.ESGTUtils
import com.zenretra.facesdk.utils.log.sysPrint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 读取usb转串口模块
 */
class IDCardSerialPort : IIDCardRead {

    /**
     * Read again at each report, so setting a new callback also redirects a thread that is still
     * running.
     */
    private var mReadIDCardCallback: IReadIDCardCallback? = null
    /**
     * The current reader thread, kept so that a later start or stop can interrupt it and the next
     * thread can join it.
     */
    private var mReadThread: Thread? = null
    /**
     * Used only inside the handlers on the reader thread. SimpleDateFormat is lenient by default,
     * so an out-of-range part such as month 13 rolls into the next year instead of failing.
     */
    private val mSimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }
    /**
     * Passed to onInitSuccess and copied into every IDCardInfo; the thread sets it to empty before
     * the read loop.
     */
    private var samId = ""
    private val idCardPhotoHelper by lazy {
        ESIDCardPhotoHelper()
    }

    override fun startReadIDCard(readIDCardCallback: IReadIDCardCallback) {
        mReadIDCardCallback = readIDCardCallback
        startRead()
    }

    override fun stopReadIDCard() {
        // Only signals the thread. The loop notices at its next isInterrupted check, or when a
        // sleep throws InterruptedException, and then the module is powered down.
        mReadThread?.interrupt()
    }

    private fun startRead() {
        // Interrupting only signals the old loop. It exits at its next sleep or loop check and
        // then powers the module down itself. The new thread waits for it to end before powering
        // up.
        if (mReadThread != null) {
            mReadThread?.interrupt()
        }
        val previousThread = mReadThread
        mReadThread = thread {
            try {
                // Waits for the old reader to finish and power down, so this power-up does not
                // overlap the old thread's run.
                previousThread?.join()
                val powerUp = ESGTUtils.powerUpR336TTL(true)
                // Any non-zero code counts as failure: it is reported with code -1, the module is
                // powered down here, and the thread ends without reaching the final power-down.
                if (powerUp != 0) {
                    sysPrint("IDCardSerialPort 通电异常：$powerUp")
                    mReadIDCardCallback?.onReadFailure(-1, "通电异常：$powerUp")
                    ESGTUtils.powerDownR336TTL(true)
                    return@thread
                }
                // Gives the module 1 s after power-up before the SAM is queried.
                Thread.sleep(1000)

                // A non-null result, even an empty string, means the SAM answered. Null means
                // getSAM has already reported the failure and powered down.
                if (getSAM() != null) {
                    samId = ""
                    mReadIDCardCallback?.onInitSuccess(samId)
                    while (!Thread.currentThread().isInterrupted) {
                        val idCard = ICardInfo()

                        val result = ICard.ReadAll(idCard)
                        // The photo is unpacked before the read result is checked. The loop treats
                        // first == 1 with a non-null bitmap as a usable photo.
                        val photoUnpackResult = idCardPhotoHelper.unpack(idCard.photo)
                        if (photoUnpackResult.first == 1 && photoUnpackResult.second != null) {
                            if (result == 0) {
                                // Card types other than 0, 1 and 2 produce no callback but still
                                // take the 1.5 s pause below.
                                when (idCard.type) {
                                    // 普通身份证
                                    0 -> handleCommonIdCard(idCard, photoUnpackResult.second!!)
                                    // 港澳台身份证
                                    1 -> handleGATIdCard(idCard, photoUnpackResult.second!!)
                                    // 外国人永久居留证
                                    2 -> handleFPRIdCard(idCard, photoUnpackResult.second!!)
                                }
                                // After a handled read the loop pauses 1.5 s, so a card left on
                                // the reader is reported about once every 1.5 s. A failed read is
                                // retried after 200 ms.
                                Thread.sleep(1500)
                            } else {
                                Thread.sleep(200)
                            }
                        } else {
                            // This path has no pause, so the next read starts at once.
                            sysPrint("图片解码异常 ${photoUnpackResult.first}")
                        }
                    }
                } else {
                    // getSAM 失败时已断电
                    return@thread
                }
            } catch (e: Exception) {
                // An interrupt during a sleep or during the join arrives here as
                // InterruptedException, so stopping falls through to the power-down below.
                e.printStackTrace()
                sysPrint(e)
            }
            // Reached when the loop ends or after any exception. The two early returns above have
            // already powered down.
            ESGTUtils.powerDownR336TTL(true)
        }
    }

    /**
     * 读取SAM卡号
     */
    private fun getSAM(): String? {
        // ReadSAM fills this one-slot array as an out parameter.
        val samArray = arrayOfNulls<String>(1)
        var tryCount = 0
        while (true) {
            // Up to 10 attempts with 1.5 s between them. A module that never answers is given up
            // after 9 sleeps, about 13.5 s plus the time of the calls.
            tryCount++
            val readSAMResult = ICard.ReadSAM(samArray)
            if (readSAMResult == 0) {
                // A null slot on success becomes an empty string, so the caller still sees
                // success.
                return samArray[0] ?: ""
            }
            if (tryCount < 10) {
                sysPrint("IDCardSerialPort 读取SAM卡异常，result：$readSAMResult 重试 $tryCount")
                Thread.sleep(1500)
            } else {
                sysPrint("IDCardSerialPort 读取SAM卡异常：$readSAMResult")
                // Reports with code -1 and powers down here, which is why startRead only returns
                // on null.
                mReadIDCardCallback?.onReadFailure(-1, "读取SAM卡异常：$readSAMResult")
                ESGTUtils.powerDownR336TTL(true)
                break
            }
        }
        return null
    }

    /**
     * 处理普通身份证信息
     */
    private fun handleCommonIdCard(idCard: ICardInfo, cardPhoto: Bitmap) {
        // Each date stays -1 when its parse throws, for example on an empty or non-numeric part.
        // Example: year 2030, month 1, day 5 becomes 2030-1-5, which parses to local midnight;
        // dividing the milliseconds by 1000 gives epoch seconds in the device's time zone.
        var idCardExpireTimestamp = -1L

        try {
            val idCardExpire = mSimpleDateFormat.parse("${idCard.useful_e_date_year}-${idCard.useful_e_date_month}-${idCard.useful_e_date_day}")!!
            idCardExpireTimestamp = idCardExpire.time / 1000
        } catch (e: Exception) {
        }
        var idCardEffectiveTimestamp = -1L
        try {
            val idCardEffective = mSimpleDateFormat.parse("${idCard.useful_s_date_year}-${idCard.useful_s_date_month}-${idCard.useful_s_date_day}")!!
            idCardEffectiveTimestamp = idCardEffective.time / 1000
        } catch (e: Exception) {
        }

        var birthdayTimestamp = -1L
        try {
            val birthday = mSimpleDateFormat.parse("${idCard.birth_year}-${idCard.birth_month}-${idCard.birth_day}")!!
            birthdayTimestamp = birthday.time / 1000
        } catch (e: Exception) {
        }

        val idCardInfo = IDCardInfo(
            username = idCard.name,
            userId = ID_CARD_USER_ID,
            idCardPhoto = cardPhoto,
            sex = idCard.sex,
            nation = idCard.nation_str,
            address = idCard.address,
            birthday = birthdayTimestamp,
            idCardNo = idCard.id_num,
            licenseAuthority = idCard.sign_office,
            idCardExpire = idCardExpireTimestamp,
            idCardEffective = idCardEffectiveTimestamp,
            samId = samId
        )
        // Only the name is trimmed of leading and trailing whitespace; the other text fields are
        // passed on as read.
        idCardInfo.username = idCardInfo.username.trim()
        mReadIDCardCallback?.onReadResult(idCardInfo)
    }

    /**
     * 处理港澳台身份证信息
     */
    private fun handleGATIdCard(idCard: ICardInfo, cardPhoto: Bitmap) {
        // Same date conversion as handleCommonIdCard, but from the gat_ fields; nation is left
        // empty for this card type.
        var idCardExpireTimestamp = -1L
        try {
            val idCardExpire = mSimpleDateFormat.parse(
                "${idCard.gat_useful_e_date_year}-${idCard.gat_useful_e_date_month}-" +
                        "${idCard.gat_useful_e_date_day}"
            )!!
            idCardExpireTimestamp = idCardExpire.time / 1000
        } catch (e: Exception) {
        }

        var idCardEffectiveTimestamp = -1L
        try {
            val idCardEffective = mSimpleDateFormat.parse(
                "${idCard.gat_useful_s_date_year}-${idCard.gat_useful_s_date_month}-" +
                        "${idCard.gat_useful_s_date_day}"
            )!!
            idCardEffectiveTimestamp = idCardEffective.time / 1000
        } catch (e: Exception) {
        }

        var birthdayTimestamp = -1L
        try {
            val birthday = mSimpleDateFormat.parse(
                "${idCard.gat_birth_year}-${idCard.gat_birth_month}-" + "${idCard.gat_birth_day}"
            )!!
            birthdayTimestamp = birthday.time / 1000
        } catch (e: Exception) {
        }

        val idCardInfo = IDCardInfo(
            username = idCard.gat_name,
            userId = ID_CARD_USER_ID,
            idCardPhoto = cardPhoto,
            sex = idCard.gat_sex,
            nation = "",
            address = idCard.gat_address,
            birthday = birthdayTimestamp,
            idCardNo = idCard.gat_id_num,
            licenseAuthority = idCard.gat_sign_office,
            idCardExpire = idCardExpireTimestamp,
            idCardEffective = idCardEffectiveTimestamp,
            samId = samId
        )
        idCardInfo.username = idCardInfo.username.trim()
        mReadIDCardCallback?.onReadResult(idCardInfo)
    }

    /**
     * 处理外国人永久居留证
     */
    private fun handleFPRIdCard(idCard: ICardInfo, cardPhoto: Bitmap) {
        // Same date conversion from the fpr_ fields; address is left empty, and username comes
        // from fpr_chn_name.
        var idCardExpireTimestamp = -1L
        try {
            val idCardExpire = mSimpleDateFormat.parse(
                "${idCard.fpr_useful_e_date_year}-${idCard.fpr_useful_e_date_month}-" +
                        "${idCard.fpr_useful_e_date_day}"
            )!!
            idCardExpireTimestamp = idCardExpire.time / 1000
        } catch (e: Exception) {
        }

        var idCardEffectiveTimestamp = -1L
        try {
            val idCardEffective = mSimpleDateFormat.parse(
                "${idCard.fpr_useful_s_date_year}-${idCard.fpr_useful_s_date_month}-" +
                        "${idCard.fpr_useful_s_date_day}"
            )!!
            idCardEffectiveTimestamp = idCardEffective.time / 1000
        } catch (e: Exception) {
        }

        var birthdayTimestamp = -1L
        try {
            val birthday = mSimpleDateFormat.parse(
                "${idCard.fpr_birth_year}-${idCard.fpr_birth_month}-" + "${idCard.fpr_birth_day}"
            )!!
            birthdayTimestamp = birthday.time / 1000
        } catch (e: Exception) {
        }

        val idCardInfo = IDCardInfo(
            username = idCard.fpr_chn_name,
            userId = ID_CARD_USER_ID,
            idCardPhoto = cardPhoto,
            sex = idCard.fpr_sex,
            nation = idCard.fpr_nation_str,
            address = "",
            birthday = birthdayTimestamp,
            idCardNo = idCard.fpr_id_num,
            licenseAuthority = idCard.fpr_sign_office,
            idCardExpire = idCardExpireTimestamp,
            idCardEffective = idCardEffectiveTimestamp,
            samId = samId
        )
        idCardInfo.username = idCardInfo.username.trim()
        mReadIDCardCallback?.onReadResult(idCardInfo)
    }

}
