/*
 * Wraps the vending endpoints of ApiService and turns each HTTP response into a result value that
 * the caller can branch on, such as Success, Error, StaffUser, Blocked or InsufficientBalance. The
 * expected flow is sendVerificationCode, then signIn, which yields a token; getBalance, topup and
 * openGroup send that token as a Bearer header. Every method catches any exception and returns an
 * Error, so callers get a value instead of an exception. Most failure paths look for a server
 * message in this order: the response body, then the parsed error body, then a fallback text. The
 * only shared state is one Gson instance.
 */
package com.dalsalia.services

import com.dalsalia.network.ApiService
import com.dalsalia.network.GetVendingBalanceResponse
import com.dalsalia.network.SendCodeRequest
import com.dalsalia.network.SendCodeResponse
import com.dalsalia.network.SignInRequest
import com.dalsalia.network.SignInResponse
import com.dalsalia.network.VendingCheckoutItem
import com.dalsalia.network.VendingOpenRequest
import com.dalsalia.network.VendingOpenResponse
import com.dalsalia.network.VendingTopupRequest
import com.dalsalia.network.VendingTopupResponse
import com.google.gson.Gson

/**
 * Octopus Payment Service for Android
 */
class OctopusPaymentService(private val apiService: ApiService) {

    /**
     * Used only to parse raw error bodies into the matching response class to read its message. It
     * keeps no per-call data, so every method can use it.
     */
    private val gson = Gson()

    /**
     * 發送驗證碼
     */
    suspend fun sendVerificationCode(
        storeId: String,
        areaCode: String,
        phone: String,
        channel: String = "whatsapp",
        language: String = "zh"
    ): SendCodeResult {
        // Any exception thrown by the call or by the handling below, such as a network failure,
        // ends in the catch at the bottom and becomes the generic Error.
        return try {
            val result = apiService.sendVendingCode(storeId, SendCodeRequest(areaCode, phone, channel, language))

            if (result.isSuccessful) {
                val resultBody = result.body()
                // Even a 2xx reply counts as a failure when the body is missing or reports success
                // as false.
                if (resultBody != null && resultBody.success) {
                    val canRetryAt = result.body()!!.canRetryAt
                    // A successful send with no canRetryAt is treated as a staff user, not as an
                    // error. Otherwise its time value becomes the retry time, and a missing
                    // channel defaults to whatsapp.
                    if (canRetryAt != null) {
                        SendCodeResult.Success(
                            canRetryAt = canRetryAt.time,
                            channel = result.body()?.channel ?: "whatsapp",
                            voiceCallLanguage = result.body()?.voiceCallLanguage ?: ""
                        )
                    } else {
                        // Staff user case
                        SendCodeResult.StaffUser
                    }
                } else {
                    // API returned success=false with error message
                    val errorMessage = result.body()?.message
                        ?: try {
                            // Retrofit's errorBody() is null for 2xx responses, so on this path
                            // the fallback normally yields null and the fixed text is used.
                            if (result.errorBody() != null) {
                                // string() reads the body stream, so the error body is read only
                                // once here.
                                val errorBody = result.errorBody()?.string()
                                if (errorBody != null) {
                                    // Malformed or empty JSON makes this line or the message
                                    // access throw, and the catch turns that into null.
                                    val errorResponse = gson.fromJson(errorBody, SendCodeResponse::class.java)
                                    errorResponse.message
                                } else null
                            } else null
                        } catch (e: Exception) {
                            null
                        }

                    // Example: the body has no message and there is no error body, so the result
                    // is Error("Failed to send code").
                    SendCodeResult.Error(errorMessage ?: "Failed to send code")
                }
            } else {
                // HTTP error - try to parse error body
                val errorMessage = try {
                    // A non-2xx reply has no parsed body, so the error body is the only place a
                    // server message can come from.
                    if (result.errorBody() != null) {
                        val errorBody = result.errorBody()?.string()
                        if (errorBody != null) {
                            val errorResponse = gson.fromJson(errorBody, SendCodeResponse::class.java)
                            errorResponse.message
                        } else null
                    } else null
                } catch (e: Exception) {
                    null
                }

                SendCodeResult.Error(errorMessage ?: "Failed to send code")
            }
        } catch (e: Exception) {
            SendCodeResult.Error("Failed to send code")
        }
    }

    /**
     * 登入
     */
    suspend fun signIn(storeId: String, areaCode: String, phone: String, code: String?): SignInResult {
        return try {
            // The code is passed through as given, null included.
            val result = apiService.vendingSignIn(storeId, SignInRequest(areaCode, phone, code))

            if (result.isSuccessful) {
                val resultBody = result.body()
                if (resultBody != null && resultBody.success) {
                    // A missing token becomes "", so the single check below covers both null and
                    // empty.
                    val token = result.body()?.token ?: ""
                    val maskedPhone = result.body()?.maskedPhone ?: ""

                    // Example: success=true with token "" still returns Error("Failed to get
                    // token").
                    if (token.isNotEmpty()) {
                        SignInResult.Success(token, maskedPhone)
                    } else {
                        SignInResult.Error("Failed to get token")
                    }
                } else {
                    // API returned success=false with error message
                    val errorMessage = result.body()?.message
                        ?: try {
                            if (result.errorBody() != null) {
                                val errorBody = result.errorBody()?.string()
                                if (errorBody != null) {
                                    val errorResponse = gson.fromJson(errorBody, SignInResponse::class.java)
                                    errorResponse.message
                                } else null
                            } else null
                        } catch (e: Exception) {
                            null
                        }

                    // The message priority matches sendVerificationCode: body message, then
                    // error-body message, then the fixed text.
                    SignInResult.Error(errorMessage ?: "Sign in failed")
                }
            } else {
                // HTTP error - try to parse error body
                val errorMessage = try {
                    if (result.errorBody() != null) {
                        val errorBody = result.errorBody()?.string()
                        if (errorBody != null) {
                            val errorResponse = gson.fromJson(errorBody, SignInResponse::class.java)
                            errorResponse.message
                        } else null
                    } else null
                } catch (e: Exception) {
                    null
                }

                SignInResult.Error(errorMessage ?: "Sign in failed")
            }
        } catch (e: Exception) {
            SignInResult.Error("Sign in failed")
        }
    }

    /**
     * 獲取餘額
     */
    suspend fun getBalance(storeId: String, token: String): BalanceResult {
        return try {
            // The token is sent as "Bearer <token>". topup and openGroup send it the same way.
            val result = apiService.getVendingBalance(storeId, "Bearer ${token}")

            // A non-2xx reply, a null body or success not true all give the same fixed Error.
            // Unlike the other methods, no server message is parsed here.
            if (result.isSuccessful && result.body()?.success == true) {
                // Missing fields get defaults: balance "0", points and hippoUserId 0, while the
                // two deduction fields stay null.
                BalanceResult.Success(
                    balance = result.body()?.balance ?: "0",
                    maskedPhone = result.body()?.maskedPhone ?: "",
                    gatePassPoints = result.body()?.points ?: 0,
                    hippoPoints = result.body()?.hippoPoints ?: 0,
                    hippoUserId = result.body()?.hippoUserId ?: 0,
                    gatePassPointsDeduction = result.body()?.gatePassPointsDeduction,
                    hippoPointsDeduction = result.body()?.hippoPointsDeduction
                )
            } else {
                // The balance reply carries no message to show.
                BalanceResult.Error("Failed to get balance")
            }
        } catch (e: Exception) {
            BalanceResult.Error("Failed to get balance")
        }
    }

    /**
     * 充值
     */
    suspend fun topup(storeId: String, token: String, amount: String, octopusCardId: String): TopupResult {
        return try {
            val result = apiService.vendingTopup(
                storeId,
                "Bearer ${token}",
                VendingTopupRequest(amount, octopusCardId)
            )

            if (result.isSuccessful) {
                val resultBody = result.body()
                if (resultBody != null && resultBody.success) {
                    // The body is known to be non-null from the check above, so the !! holds here.
                    val successBody = result.body()!!
                    TopupResult.Success(
                        balance = successBody.balance,
                        orderNo = successBody.orderNo
                    )
                } else {
                    // API returned success=false with error message
                    val errorMessage = result.body()?.message
                        ?: try {
                            if (result.errorBody() != null) {
                                val errorBody = result.errorBody()?.string()
                                if (errorBody != null) {
                                    val errorResponse = gson.fromJson(errorBody, VendingTopupResponse::class.java)
                                    errorResponse.message
                                } else null
                            } else null
                        } catch (e: Exception) {
                            null
                        }

                    // Unlike sign-in, the last fallback is the HTTP status message from
                    // result.message(). For a 2xx reply with success false, that is something like
                    // "OK" and not a fixed text.
                    TopupResult.Error(errorMessage ?: result.message())
                }
            } else {
                // HTTP error - try to parse error body
                val errorMessage = try {
                    if (result.errorBody() != null) {
                        val errorBody = result.errorBody()?.string()
                        if (errorBody != null) {
                            val errorResponse = gson.fromJson(errorBody, VendingTopupResponse::class.java)
                            errorResponse.message
                        } else null
                    } else null
                } catch (e: Exception) {
                    null
                }

                // Example: a 500 reply whose error body has no message gives Error with the status
                // message from result.message().
                TopupResult.Error(errorMessage ?: result.message())
            }
        } catch (e: Exception) {
            // Only thrown exceptions reach this fixed text. HTTP failures use the server message
            // or the status message instead.
            TopupResult.Error("Topup failed")
        }
    }

    /**
     * 打開群組
     */
    suspend fun openGroup(
        storeId: String,
        groupId: Int,
        token: String,
        items: List<VendingCheckoutItem> = emptyList(),
        useGatePassPoints: Boolean? = null,
        useHippoPoints: Boolean? = null,
        isRedemption: Boolean = false
    ): OpenGroupResult {
        return try {
            // The items default to an empty list, and both point flags are passed as given, null
            // included.
            val request = VendingOpenRequest(items, useGatePassPoints, useHippoPoints, isRedemption)

            val result = apiService.vendingOpen(storeId, groupId, "Bearer ${token}", request)

            // Success needs both a 2xx status and success == true. That check also establishes the
            // non-null body that amountDimes reads with !!.
            if (result.isSuccessful && result.body()?.success == true) {
                // Missing order lists become empty lists, so callers can iterate over them without
                // null checks.
                OpenGroupResult.Success(
                    orderIds = result.body()?.orderIds ?: emptyList(),
                    orderNos = result.body()?.orderNos ?: emptyList(),
                    failedOrderIds = result.body()?.failedOrderIds ?: emptyList(),
                    amountDimes = result.body()!!.amountDimes
                )
            } else {
                // Use the response body if present, otherwise try to parse the error body
                var errorBody: VendingOpenResponse? = result.body()
                // A 2xx reply with success false keeps its own body here. The error body is parsed
                // only when there is no body, which normally means a non-2xx reply.
                if (errorBody == null) {
                    try {
                        if (result.errorBody() != null) {
                            val errorBodyString = result.errorBody()?.string()
                            if (errorBodyString != null) {
                                errorBody = gson.fromJson(errorBodyString, VendingOpenResponse::class.java)
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore parsing errors
                        errorBody = null
                    }
                }

                // The order decides the outcome. Blocked is checked before balance, so a reply
                // with blocked=true and a balance gives Blocked, not InsufficientBalance.
                if (errorBody != null && errorBody.blocked) {
                    OpenGroupResult.Blocked(
                        message = errorBody.blockedMessage
                    )
                } else if (errorBody != null && errorBody.balance != null) {
                    // Any non-null balance in a failed reply is reported as insufficient balance.
                    // A missing requiredAmount defaults to "100".
                    OpenGroupResult.InsufficientBalance(
                        balance = errorBody.balance,
                        required = errorBody.requiredAmount ?: "100",
                        message = errorBody.message
                    )
                } else {
                    // Prioritize the parsed error message, fallback to result.message() as a last resort
                    val errorMessage = errorBody?.message ?: result.message()
                    // If no body could be obtained or parsed, the message falls back to the HTTP
                    // status message from result.message().
                    OpenGroupResult.Error(errorMessage)
                }
            }
        } catch (e: Exception) {
            // Only thrown exceptions end here, including any exception thrown while building the
            // result above.
            OpenGroupResult.Error("Open failed")
        }
    }

}
