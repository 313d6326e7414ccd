/*
 * Manages a device license by requesting it from a remote authorisation server and later checking
 * the stored copy offline. requestAuthorisation deletes any existing license file, posts the
 * device serial number with a derived check value, and on a zero Result writes the returned
 * Content object to the license path from ESStoreHelper. getAuthorisedState reads that same file,
 * verifies the payload against its signature with the embedded RSA public key, and then compares
 * activation time plus duration in years with the current clock. Both public methods catch
 * exceptions and report failure through their return values instead of throwing.
 */
package com.zenretra.facesdk.icidconnection.eidtwo

import android.util.Log
import com.zenretra.facesdk.helper.ESStoreHelper
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.FileUtil
import com.zenretra.facesdk.utils.RsaSignatureUtil
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.regex.Pattern

class EIDCardTwoAuthorisation {

    companion object {
        /**
         * Result codes returned by getAuthorisedState.
         */
        const val AUTHORISED_STATE_SUCCESS = 1
        const val AUTHORISED_STATE_EXPIRED = 2
        const val AUTHORISED_STATE_ERROR = 3

        /**
         * Timeouts in milliseconds, applied to both connecting and reading in performHttpRequest.
         */
        private const val CONNECT_TIMEOUT = 20000
        private const val READ_TIMEOUT = 20000

        private const val AUTH_SERVER_URL = "https://license-server.example/api/v1/auth_identity"

        private const val RSA_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmnh/PNynW+lRI2HbeV3M\n+yqD2Aycu/62zm2zYe9X5epmXZxo+0GaqBURGZNGjP6zcRthG/VlrUQKqCUejRS1\nDtFHk7z8jM7n2FNsLC2FZiysIcyFfKlK7bFmRGdZsMZ7MNxCXipsQVn0qN0g6kPr\nFLcC5PIJ14idV85x+pye2n3ROllAx6n/+KebZleCDjQagFE4zxLdMrcRqXfmie0Q\nqjOC9FWvy4lDWlACl2cxCsYVTdSKBs/Hnt1cj74Z+UnpCTBzB5IhKKWqPMX0Cco3\n6eskUWGCVbR6ZiWcfooy84k/ee3xV40WWtDRFBzjX6qP+TBENim3pVNEyB+JwYzN\nhwIDAQAB\n" +
                "-----END PUBLIC KEY-----\n"
    }

    /**
     * Reads the local license file and verifies its signature and validity period
     * @return AUTHORISED_STATE_SUCCESS, AUTHORISED_STATE_EXPIRED or AUTHORISED_STATE_ERROR
     */
    fun getAuthorisedState(): Int {
        // A missing license file is reported as an error, not as expired.
        val eIdTwoAuthorisationFile = File(ESStoreHelper.eidTwoLicenseFilePath)
        if (!eIdTwoAuthorisationFile.exists()) {
            return AUTHORISED_STATE_ERROR
        }

        return try {
            val jsonString = eIdTwoAuthorisationFile.readText()
            val authorisationAndSignatureJson = JSONObject(jsonString)
            // The file must hold an object with a "payload" object and a "signature" string, the
            // shape that requestAuthorisation saves from the server's Content.
            if (!authorisationAndSignatureJson.has("payload")
                || !authorisationAndSignatureJson.has("signature")) {
                return AUTHORISED_STATE_ERROR
            }

            val authorisationJson = authorisationAndSignatureJson.getJSONObject("payload")
            val signatureStr = authorisationAndSignatureJson.getString("signature")

            if (RSA_PUBLIC_KEY.isEmpty()) {
                // If not set `RSA_PUBLIC_KEY`, do not verify `signatureStr`
                return AUTHORISED_STATE_ERROR
            }

            // Verify signature
            val isVerifyPass = RsaSignatureUtil.verify(authorisationJson.toString(), signatureStr, RSA_PUBLIC_KEY)
            // The signature is checked against the payload re-serialised by JSONObject.toString,
            // so verification depends on that serialisation matching what was signed.
            if (!isVerifyPass) {
                return AUTHORISED_STATE_ERROR
            }

            // Reading these fields happens only after verification, so a missing or non-numeric
            // field throws and ends up as AUTHORISED_STATE_ERROR in the catch below.
            val activationTime: Long = authorisationJson.getLong("activation_time")
            val duration: Int = authorisationJson.getInt("duration_years")
            if (isExpired(activationTime, duration)) {
                return AUTHORISED_STATE_EXPIRED
            }

            // Authorisation is success by now
            AUTHORISED_STATE_SUCCESS
        }catch (e: Exception) {
            e.printStackTrace()
            AUTHORISED_STATE_ERROR
        }
    }

    /**
     * Sends a POST request to the authorisation server with the device serial number and its check value,
     * and saves the returned "Content" object as the license file.
     *
     * The response JSON is expected to contain "Result" (0 on success), "Msg" and "Content".
     *
     * @return Pair(Boolean, String): success flag and error message
     */
    fun requestAuthorisation(): Pair<Boolean, String> {
        return try {

            // clean old license file
            val authorisationFile = File(ESStoreHelper.eidTwoLicenseFilePath)
            // The old license is removed before the request, so any failure below leaves the
            // device with no license file and getAuthorisedState then returns
            // AUTHORISED_STATE_ERROR.
            FileUtil.deleteFile(authorisationFile)

            // SN params
            val deviceSN = ESFaceUtils.getESDeviceNumber(true)
            val paramsObject = JSONObject()
            paramsObject.put("device_sn", deviceSN)
            paramsObject.put("value", getSNCheckValue(deviceSN))
            val jsonBody: String = paramsObject.toString()

            // get authorisation information
            val responseObject = performHttpRequest(AUTH_SERVER_URL, jsonBody)
            // A missing or non-integer Result becomes -1 and is treated as a server failure
            // carrying Msg.
            val result: Int = responseObject.optInt("Result", -1)
            if(result == 0) {
                if (responseObject.has("Content")) {
                    val authorisationString: String = responseObject.getJSONObject("Content").toString()
                    saveLicenseFile(authorisationString)
                    Pair(true, "")
                }else {
                    Pair(false, "Json error")
                }
            }else {
                val msg: String = responseObject.optString("Msg", "Unknown error")
                Pair(false, msg)
            }
        }catch (e: Exception) {
            e.printStackTrace()
            // On exceptions the full stack trace text is returned as the message.
            Pair(false, "error " + Log.getStackTraceString(e))
        }
    }

    /**
     * Throws on any non-200 status, I/O failure or unparsable body, and the caller catches all of
     * these.
     */
    @Throws(Exception::class)
    private fun performHttpRequest(urlString: String, jsonBody: String): JSONObject {
        val url = URL(urlString)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            doInput = true
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
        }

        return try {
            // Write request body
            connection.outputStream.use { os: OutputStream ->
                os.write(jsonBody.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val responseCode = connection.responseCode
            // Only exactly 200 is accepted, so other 2xx codes also throw.
            if (responseCode != 200) {
                throw Exception("HTTP request failed with code: $responseCode")
            }

            val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            val content: StringBuilder = StringBuilder()

            // Lines are joined without separators, which is harmless for JSON but drops line
            // breaks inside the body.
            reader.useLines { lines ->
                lines.forEach { content.append(it) }
            }

            JSONObject(content.toString())
        } finally {
            // Runs on both success and failure so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Generates a check value based on the given device serial number.
     *
     * @param serialNumber The device serial number, which may include digits and other characters.
     * @return String representing the check value
     */
    private fun getSNCheckValue(serialNumber: String): String {
        // Keeps only the digits, so "AB1234" becomes "1234", while a serial with no digits, or
        // more than fits in a Long, returns an empty check value.
        val realSN = serialNumber.replace("[^0-9]".toRegex(), "")

        val snValue: Long = realSN.toLongOrNull() ?: return ""

        // The last two characters come from the original serial, not the digit-only one. For
        // "AB1234": 1234 + 6789 + 34*2 = 8091, giving "1f9b". For "12AB" the non-numeric tail
        // falls back to 55: 12 + 6789 + 110 = 6911, giving "1aff". A serial shorter than two
        // characters returns "".
        val lastTwoDigits: Int = if (serialNumber.length >= 2) {
            serialNumber.substring(serialNumber.length - 2).toIntOrNull() ?: 55
        } else {
            return ""
        }
        val result: Long = snValue + 6789 + lastTwoDigits * 2
        return result.toString(16)
    }

    /**
     * Takes start time in Unix seconds and converts it to milliseconds. Adding calendar years
     * handles leap days through Calendar rules, and a zero or negative year count makes the
     * license expired from its start.
     */
    private fun isExpired(startSeconds: Long, validYears: Int): Boolean {
        val startTimeCalendar = Calendar.getInstance()
        startTimeCalendar.timeInMillis = startSeconds * 1000

        val endTimeCalendar = startTimeCalendar.clone() as Calendar
        endTimeCalendar.add(Calendar.YEAR, validYears)

        val currentTimeCalendar = Calendar.getInstance()
        val currentTimeSeconds = currentTimeCalendar.timeInMillis

        // Both sides are in milliseconds. Reaching the end instant exactly counts as expired.
        return currentTimeSeconds >= endTimeCalendar.timeInMillis
    }

    private fun saveLicenseFile(contentJsonString: String) {
        val file = File(ESStoreHelper.eidTwoLicenseFilePath)

        // Creates missing parent directories, and FileWriter overwrites any existing file with the
        // default charset.
        file.parentFile?.mkdirs()

        FileWriter(file).use {
            it.write(contentJsonString)
            it.flush()
        }
    }
}
