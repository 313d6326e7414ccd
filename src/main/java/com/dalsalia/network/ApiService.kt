/*
 * Declares the Retrofit contract for the store backend, where each suspend method maps to one HTTP
 * call whose URL segments are filled from its @Path arguments. Each method returns a Response
 * wrapper, so callers read the status code and error body themselves rather than catching
 * exceptions on non-2xx replies. Most endpoints sit under stores/{id}, and the vending ones are
 * grouped into browsing, sign-in, top-up, order, checkout, coupon and recording calls. Credentials
 * travel in the Authorization header; where that parameter is nullable, Retrofit omits the header
 * when it is null.
 */
package com.dalsalia.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Looks a store up by its code, while every other endpoint takes a store id in the {id}
     * segment.
     */
    @GET("stores/{code}")
    suspend fun getStore(@Path("code") code: String): Response<GetStoreResponse>

    /**
     * send-code and sign-in reuse the SendCodeRequest and SignInRequest types that the vending
     * variants below post under the vending path.
     */
    @POST("stores/{id}/send-code")
    suspend fun sendCode(
        @Path("id") storeId: String,
        @Body request: SendCodeRequest
    ): Response<SendCodeResponse>

    @POST("stores/{id}/sign-in")
    suspend fun signIn(
        @Path("id") storeId: String,
        @Body request: SignInRequest
    ): Response<SignInResponse>

    /**
     * Needs no Authorization header, only the store id.
     */
    @GET("stores/{id}/stations")
    suspend fun getStations(@Path("id") storeId: String): Response<GetStationsResponse>

    /**
     * The type argument is sent as the ?type= query parameter, so one endpoint serves every
     * advertisement type.
     */
    @GET("stores/{id}/advertisements")
    suspend fun getAdvertisements(
        @Path("id") storeId: String,
        @Query("type") type: String
    ): Response<AdvertisementsResponse>

    /**
     * Starts a scan at one station; the station id is an Int path segment, not a string like the
     * store id.
     */
    @POST("stores/{id}/stations/{stationId}/scan")
    suspend fun createScan(
        @Path("id") storeId: String,
        @Path("stationId") stationId: Int,
        @Body request: CreateScanRequest
    ): Response<CreateScanResponse>

    /**
     * Reads one scan record by recordId under the same store and station path that createScan
     * posts to.
     */
    @GET("stores/{id}/stations/{stationId}/scan/{recordId}")
    suspend fun getScanStatus(
        @Path("id") storeId: String,
        @Path("stationId") stationId: Int,
        @Path("recordId") recordId: Int
    ): Response<GetScanStatusResponse>

    /**
     * Here the Authorization value is non-null, so the header is always sent.
     */
    @POST("stores/{id}/open-gate")
    suspend fun openGate(
        @Path("id") storeId: String,
        @Header("Authorization") authorization: String
    ): Response<OpenGateResponse>

    /**
     * Posts a DeviceRecordReport under the store path with no Authorization header.
     */
    @POST("stores/{id}/device-records")
    suspend fun reportDeviceRecord(
        @Path("id") storeId: String,
        @Body request: DeviceRecordReport
    ): Response<DeviceRecordResponse>

    // ===== Cabinet APIs =====

    @POST("stores/open")
    suspend fun openCabinet(
        @Query("storeId") storeId: String?,
        @Body request: OpenCabinetRequest,
        @Header("Authorization") authorization: String?
    ): Response<OpenCabinetResponse>

    // ===== Vending APIs =====

    @GET("stores/{id}/vending/groups")
    suspend fun getVendingGroups(
        @Path("id") storeId: String
    ): Response<GetVendingGroupsResponse>

    /**
     * Fetches the products of one vending group; groupId is the same Int segment that the checkout
     * and coupon calls take.
     */
    @GET("stores/{id}/vending/groups/{groupId}/products")
    suspend fun getVendingProducts(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int
    ): Response<GetVendingProductsResponse>

    /**
     * Uses the same request and response types as signIn, but posts under vending/.
     */
    @POST("stores/{id}/vending/sign-in")
    suspend fun vendingSignIn(
        @Path("id") storeId: String,
        @Body request: SignInRequest
    ): Response<SignInResponse>

    /**
     * Mirrors sendCode under the vending path.
     */
    @POST("stores/{id}/vending/send-code")
    suspend fun sendVendingCode(
        @Path("id") storeId: String,
        @Body request: SendCodeRequest
    ): Response<SendCodeResponse>

    /**
     * Top-up requires a non-null Authorization value, unlike the order lookups below.
     */
    @POST("stores/{id}/vending/topup")
    suspend fun vendingTopup(
        @Path("id") storeId: String,
        @Header("Authorization") authorization: String,
        @Body request: VendingTopupRequest
    ): Response<VendingTopupResponse>

    /**
     * Orders are addressed by an Int orderId here, while the door-status and recording calls use a
     * String orderNo.
     */
    @GET("stores/{id}/vending/orders/{orderId}")
    suspend fun getVendingOrder(
        @Path("id") storeId: String,
        @Path("orderId") orderId: Int,
        @Header("Authorization") authorization: String?
    ): Response<GetVendingOrderResponse>

    /**
     * Reads the balance and always sends the Authorization header.
     */
    @GET("stores/{id}/vending/balance")
    suspend fun getVendingBalance(
        @Path("id") storeId: String,
        @Header("Authorization") authorization: String
    ): Response<GetVendingBalanceResponse>

    /**
     * A null authorization omits the header, so this call can also go out without credentials.
     */
    @POST("stores/{id}/vending/orders/{orderId}/confirm-octopus")
    suspend fun vendingConfirmOctopus(
        @Path("id") storeId: String,
        @Path("orderId") orderId: Int,
        @Header("Authorization") authorization: String?,
        @Body request: VendingConfirmOctopusRequest
    ): Response<VendingConfirmOctopusResponse>

    /**
     * Like the confirm call, a null authorization drops the header; the reply reports success plus
     * a message.
     */
    @POST("stores/{id}/vending/orders/{orderId}/cancel")
    suspend fun vendingCancelOrder(
        @Path("id") storeId: String,
        @Path("orderId") orderId: Int,
        @Header("Authorization") authorization: String?
    ): Response<CancelOrderResponse>

    // ===== Vending Checkout APIs =====

    @GET("stores/{id}/vending/channel-options")
    suspend fun getChannelOptions(
        @Path("id") storeId: String,
        @Query("areaCode") areaCode: String = "852",
        @Query("phone") phone: String
    ): Response<ChannelOptionsResponse>

    /**
     * Previews a redemption for one group and requires an Authorization value.
     */
    @POST("stores/{id}/vending/groups/{groupId}/redemption/preview")
    suspend fun redemptionPreview(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String,
        @Body request: RedemptionPreviewRequest
    ): Response<RedemptionPreviewResponse>

    /**
     * When a caller leaves out the body, an empty-list VendingOpenRequest is posted instead.
     */
    @POST("stores/{id}/vending/groups/{groupId}/open")
    suspend fun vendingOpen(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String,
        @Body request: VendingOpenRequest = VendingOpenRequest(emptyList())
    ): Response<VendingOpenResponse>

    /**
     * Checkout accepts a null authorization, in which case no header is sent.
     */
    @POST("stores/{id}/vending/groups/{groupId}/checkout")
    suspend fun vendingCheckout(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String?,
        @Body request: VendingCheckoutRequest
    ): Response<VendingCheckoutResponse>

    /**
     * Returns the same VendingCheckoutResponse as vendingCheckout, so callers can share one
     * handler for both replies.
     */
    @POST("stores/{id}/vending/groups/{groupId}/topup-qr")
    suspend fun vendingTopupQR(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String,
        @Body request: VendingTopupQRRequest
    ): Response<VendingCheckoutResponse>

    // ===== Coupon APIs =====

    @POST("stores/{id}/vending/groups/{groupId}/coupons")
    suspend fun getCoupons(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String,
        @Body request: CouponListRequest
    ): Response<GetCouponsResponse>

    /**
     * Previews one coupon against a group, with the same store, group and header layout as the
     * coupon list call.
     */
    @POST("stores/{id}/vending/groups/{groupId}/coupons/preview")
    suspend fun previewCoupon(
        @Path("id") storeId: String,
        @Path("groupId") groupId: Int,
        @Header("Authorization") authorization: String,
        @Body request: CouponPreviewRequest
    ): Response<CouponPreviewResponse>

    /**
     * Claims a coupon at store level, so unlike the other coupon calls it takes no groupId.
     */
    @POST("stores/{id}/vending/coupons/claim")
    suspend fun claimCoupon(
        @Path("id") storeId: String,
        @Header("Authorization") authorization: String,
        @Body request: ClaimCouponRequest
    ): Response<ClaimCouponResponse>

    /**
     * Takes only the store id and orderNo, without an Authorization header.
     */
    @GET("stores/{id}/vending/door-status/{orderNo}")
    suspend fun getVendingDoorStatus(
        @Path("id") storeId: String,
        @Path("orderNo") orderNo: String
    ): Response<GetVendingDoorStatusResponse>

    // ===== Recording APIs =====

    @POST("stores/{id}/vending/orders/{orderNo}/recording-upload")
    suspend fun getRecordingUploadForm(
        @Path("id") storeId: String,
        @Path("orderNo") orderNo: String,
        @Header("Authorization") authorization: String
    ): Response<RecordingUploadFormResponse>

    /**
     * Saves the recording for an orderNo; it shares its path and header with the upload-form
     * request that precedes it.
     */
    @POST("stores/{id}/vending/orders/{orderNo}/recording")
    suspend fun saveVendingRecording(
        @Path("id") storeId: String,
        @Path("orderNo") orderNo: String,
        @Header("Authorization") authorization: String,
        @Body request: SaveRecordingRequest
    ): Response<SaveRecordingResponse>
}
