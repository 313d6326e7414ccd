/*
 * Runs a phone-verification gate flow against a remote API and a door relay: send a code, sign in
 * for a token, open the gate, then close it. Each network call turns HTTP results and exceptions
 * into result objects instead of throwing. Error text comes from the body's message, else from the
 * error body parsed as JSON, else from a fixed fallback. openGate sends its token as a bearer
 * header, such as the one signIn returns.
 */
package com.dalsalia.services

import com.dalsalia.hardware.HardwareManager
import com.dalsalia.network.ApiService
import com.dalsalia.network.SendCodeRequest
import com.dalsalia.network.SendCodeResponse
import com.dalsalia.network.SignInRequest
import com.dalsalia.network.SignInResponse
import com.google.gson.Gson
import kotlinx.coroutines.delay

class GateOpeningService(
    private val apiService: ApiService,
    private val hardwareManager: HardwareManager
) {
    /**
     * Used only to parse error bodies when the response body gives no message.
     */
    private val gson = Gson()

    suspend fun sendVerificationCode(
        storeId: String,
        areaCode: String,
        phone: String,
        channel: String = "whatsapp",
        language: String = "zh"
    ): SendCodeResult {
        return try {
            val response = apiService.sendCode(storeId, SendCodeRequest(areaCode, phone, channel, language))
            // Success needs both a 2xx status and a success flag of true, so a 2xx with success
            // false or a null body goes to the error branch.
            if (response.isSuccessful && response.body()?.success == true) {
                // The body is non-null here because the condition above required success == true.
                val body = response.body()!!
                val canRetryAt = body.canRetryAt
                // Without a retry time the number is treated as a staff user
                if (canRetryAt != null) {
                    SendCodeResult.Success(
                        canRetryAt.time,
                        body.channel,
                        body.whatsAppUnavailable,
                        body.voiceCallLanguage
                    )
                } else {
                    SendCodeResult.StaffUser
                }
            } else {
                var errorMessage = response.body()?.message
                if (errorMessage == null) {
                    try {
                        // If reading or parsing the error body fails, the exception is swallowed
                        // and the fixed fallback message is used.
                        errorMessage = response.errorBody()?.string()?.let {
                            gson.fromJson(it, SendCodeResponse::class.java)?.message
                        }
                    } catch (_: Exception) {}
                }
                SendCodeResult.Error(errorMessage ?: "Failed to send code")
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure, yields the generic message and its detail
            // is dropped.
            SendCodeResult.Error("Failed to send code")
        }
    }

    suspend fun signIn(
        storeId: String,
        areaCode: String,
        phone: String,
        code: String?
    ): SignInResult {
        return try {
            val response = apiService.signIn(storeId, SignInRequest(areaCode, phone, code))
            if (response.isSuccessful && response.body()?.success == true) {
                // A null token becomes empty, so a missing token and an empty token both give
                // Error.
                val token = response.body()?.token ?: ""
                if (token.isNotEmpty()) {
                    SignInResult.Success(token)
                } else {
                    SignInResult.Error("Failed to get token")
                }
            } else {
                var errorMessage = response.body()?.message
                if (errorMessage == null) {
                    try {
                        errorMessage = response.errorBody()?.string()?.let {
                            gson.fromJson(it, SignInResponse::class.java)?.message
                        }
                    } catch (_: Exception) {}
                }
                SignInResult.Error(errorMessage ?: "Sign in failed")
            }
        } catch (e: Exception) {
            SignInResult.Error("Sign in failed")
        }
    }

    suspend fun openGate(storeId: String, token: String): GateOpenResult {
        return try {
            val response = apiService.openGate(storeId, "Bearer $token")
            if (response.isSuccessful && response.body()?.success == true) {
                val closeAfterSeconds = response.body()?.closeAfterSeconds
                // The door is opened only after the server confirms success, and the gate counts
                // as open only when the relay did open. A missing closeAfterSeconds is passed on
                // as null.
                if (hardwareManager.openDoor().isSuccess) GateOpenResult.Success(closeAfterSeconds)
                else GateOpenResult.Error("Failed to open gate")
            } else {
                GateOpenResult.Error("Failed to open gate")
            }
        } catch (e: Exception) {
            GateOpenResult.Error("Failed to open gate")
        }
    }

    suspend fun closeGateAfterCountdown(seconds: Int, onCountdownUpdate: (Int) -> Unit) {
        // repeat passes indexes 0 to seconds-1, so the callback gets seconds down to 1, one per
        // second; for seconds=3 it gets 3, 2 and 1, then 0 below. With zero or negative seconds
        // the loop does not run, and 0 is reported at once.
        repeat(seconds) { remaining ->
            onCountdownUpdate(seconds - remaining)
            kotlinx.coroutines.delay(1000)
        }
        onCountdownUpdate(0)
        // The door closes only after the final 0 update.
        hardwareManager.closeDoor()
    }

    /**
     * Closes at once, with no countdown or callback.
     */
    suspend fun closeGate() {
        hardwareManager.closeDoor()
    }
}
