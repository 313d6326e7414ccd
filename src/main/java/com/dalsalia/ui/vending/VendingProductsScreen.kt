/*
 * Shows the product catalogue of one vending group, with a buy tab and a redeem tab that each keep
 * their own cart of product id to quantity. It also drives checkout through MembershipCheckout,
 * DirectCheckoutDialogs and the order-result dialog. The state is remembered in
 * VendingProductsScreen and passed by reference to those composables and to the small readers and
 * setters at the end of the file, so any of them can move the flow on. Loading retries through a
 * countdown, an idle timer empties the carts, and a screen recording spans each checkout. After
 * the doors open, the server's door status is polled into the result dialog. The price helpers
 * work in BigDecimal dollars, with dimes used only at the payment boundary.
 */
package com.dalsalia.ui.vending

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.data.VendingGroup
import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.OctopusReaderFactory
import com.dalsalia.network.ApiService
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.ui.components.AppDialog
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.DialogHostState
import com.dalsalia.ui.components.LocalDialogHost
import com.dalsalia.ui.components.RetryButtonText
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager
import com.dalsalia.utils.capture.RecordingStore
import com.dalsalia.utils.capture.RecordingUploader
import com.dalsalia.utils.capture.ScreenRecorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref

/** Seconds the product detail dialog stays open after its last touch. */
private const val DETAIL_DIALOG_SECONDS = 30

/**
 * Each piece of state here lives as long as the screen stays composed. The two carts hold only
 * positive quantities once written through setActiveCart.
 */
@Composable
fun VendingProductsScreen(
    storeHID: String,
    groupId: Int,
    authToken: String?,
    apiService: ApiService,
    octopusPaymentService: OctopusPaymentService,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {}
) {
    val context = LocalContext.current
    val dialogHost = LocalDialogHost.current
    val scope = rememberCoroutineScope()

    val group = remember { mutableStateOf<VendingGroup?>(null) }
    val products = remember { mutableStateOf<List<VendingProduct>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // A failed load sets either a string resource (0 meaning none) for a network error or raw text
    // for a refusal; ErrorVisibility reads both.
    val errorMessageRes = remember { mutableIntStateOf(0) }
    val errorMessageRaw = remember { mutableStateOf<String?>(null) }
    // retryCountdown is the seconds shown on the retry button. Any change of retryTrigger restarts
    // the loading effect, and a paid order bumps it to reload stock.
    val retryCountdown = remember { mutableIntStateOf(0) }
    val retryTrigger = remember { mutableIntStateOf(0) }
    // A percentage of the list price, where 100 means no discount, until the group's rate loads.
    val memberDiscountRate = remember { mutableStateOf(100) }
    val defaultPointsPer10Cents = remember { mutableStateOf(1) }
    val octopusDisplayImage = remember { mutableStateOf("") }

    val selectedTab = remember { mutableStateOf(VendingTab.Buy) }
    val cart = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    val redeemCart = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    val selectedProduct = remember { mutableStateOf<VendingProduct?>(null) }
    // Pending fly-to-cart animations; each is removed by its id when its flight finishes.
    val addToCartEvents = remember { mutableStateOf<List<AddCartEvent>>(emptyList()) }
    // The cart icon's bounds as last measured, used as the target of the flight.
    val cartIconBounds = remember { mutableStateOf(Rect.Zero) }
    val cartIconScale = remember { mutableStateOf(1f) }
    val cartSheetExpanded = remember { mutableStateOf(false) }
    // Every write restarts the idle timer below.
    val lastInteraction = remember { mutableStateOf(System.currentTimeMillis()) }
    val membership = remember { MembershipState() }
    val doorOpenDialog = remember { mutableStateOf<DoorOpenDialogState?>(null) }
    val isOpeningDoor = remember { mutableStateOf(false) }
    // None whenever no payment outside the balance is in progress; checkoutOpen depends on this.
    val directStep = remember { mutableStateOf<DirectCheckoutStep>(DirectCheckoutStep.None) }
    val topupTapCard = remember { mutableStateOf<TopupTapCard?>(null) }

    // Each checkout is recorded from its start to its order's end; an abandoned one is discarded.
    val view = LocalView.current
    val recordingStore = remember { RecordingStore.get(context) }
    val screenRecorder = remember { ScreenRecorder(view) }
    val recordingActive = remember { mutableStateOf(false) }
    val recordingName = remember { mutableStateOf<String?>(null) }
    // The guard keeps a second press of checkout from starting another recording. The reserved
    // name is later sent with the order so the server can match the clip.
    val startRecording = {
        if (!recordingActive.value) {
            val name = "recording_${System.currentTimeMillis()}.mp4"
            screenRecorder.start(recordingStore.reserve(name), scope)
            recordingName.value = name
            recordingActive.value = true
        }
    }
    // True while any checkout surface is up: the membership dialog, a direct step, a top-up tap or
    // the result dialog.
    val checkoutOpen = membership.showDialog.value || directStep.value != DirectCheckoutStep.None ||
        topupTapCard.value != null || doorOpenDialog.value != null
    // Keyed on checkoutOpen, the effect's disposal runs when checkoutOpen turns false or the
    // screen leaves composition. Only the true phase gets RecordingDisposer; the false phase
    // disposes to nothing.
    DisposableEffect(checkoutOpen) {
        if (checkoutOpen) RecordingDisposer(this, recordingActive, screenRecorder, recordingName, recordingStore) else onDispose {}
    }

    val isRedeemTab = selectedTab.value == VendingTab.Redeem
    // Both tabs use the same cart code through activeCart and setActiveCart.
    val activeCart = if (isRedeemTab) redeemCart else cart
    // Lines at 0 or below are dropped, so removing the last unit deletes the key: {5: 1} minus one
    // gives {5: 0}, stored as {}.
    val setActiveCart: (Map<Int, Int>) -> Unit = { activeCart.value = it.filterValues { qty -> qty > 0 } }
    // False until the group has loaded.
    val hasMemberDiscount = group.value?.hasMemberDiscount() == true

    // Loads the group's products; each bump of the retry trigger loads again.
    LaunchedEffect(retryTrigger.intValue) {
        // The error state is cleared before each attempt, so the error flow sees false until this
        // attempt fails.
        isLoading.value = true
        errorMessageRes.intValue = 0
        errorMessageRaw.value = null
        try {
            val response = apiService.getVendingProducts(storeHID, groupId)
            val body = response.body()
            // A load counts only when both the HTTP status and the body's success flag hold.
            if (response.isSuccessful && body?.success == true) {
                group.value = body.group
                // Disabled products are never shown, and the rest are sorted by sortOrder.
                products.value = body.products.filter { it.enabled }.sortedBy { it.sortOrder }
                memberDiscountRate.value = body.group?.memberDiscountRate ?: 100
                defaultPointsPer10Cents.value = body.defaultPointsPer10Cents
                octopusDisplayImage.value = body.group?.octopusDisplayImage.orEmpty()
            } else {
                // On an HTTP failure the status message is used; on a refusal with a good status
                // the text is blank. A blank message falls back to the no-products text.
                errorMessageRaw.value = (if (response.isSuccessful) "" else response.message()).ifBlank { context.getString(R.string.vending_no_products) }
            }
        } catch (e: Exception) {
            // Products from an earlier load are left as they were, so a failed reload keeps the
            // old catalogue in memory.
            errorMessageRes.intValue = R.string.vending_network_error
        }
        // Cleared on success and on both kinds of failure.
        isLoading.value = false
    }
    // A failed load counts down 10 s, then bumps the retry trigger.
    LaunchedEffect(Unit) {
        // Runs once for the screen, turning each change of error visibility into a flow of
        // booleans. Without a dialog host, a fresh DialogHostState is handed to the collector.
        BooleanFilterFlow(snapshotFlow { ErrorVisibility(errorMessageRes, errorMessageRaw)() })
            .collect(RetryCountdownCollector(dialogHost ?: DialogHostState(), retryCountdown, retryTrigger))
    }

    // The group's Octopus reader: created once its port is known, showing the group's image, released on leaving.
    val octopusPort = group.value?.octopusPort
    // The reader is created once per distinct port. With no port there is no reader, and
    // DirectCheckoutDialogs then shows no card tap.
    val octopusReader = octopusPort?.let { remember(it) { OctopusReaderFactory.create(context, it) } }
    if (octopusPort != null && octopusReader != null) {
        LaunchedEffect(octopusReader) {
            // The group's image is sent only after a successful connect; a failed connect is not
            // retried here.
            if (octopusReader.connect(octopusPort).isSuccess) displayOctopusImage(octopusReader, octopusDisplayImage)
        }
        DisposableEffect(octopusReader) { OctopusReaderDisposable(octopusReader) }
    }

    // Left idle for the store's page timeout, the carts empty and the screen returns to the products.
    // An open dialog (detail, cart sheet, checkout) holds the timer; it starts afresh when they close.
    val idleSeconds = storeInfo?.pageTimeout ?: 0
    val hasItems = cart.value.isNotEmpty() || redeemCart.value.isNotEmpty()
    val dialogsShowing = dialogHost?.hasDialogs == true
    // Any change of these keys cancels the pending wait and starts it again, so each touch
    // restarts the full timeout.
    LaunchedEffect(lastInteraction.value, hasItems, idleSeconds, dialogsShowing) {
        // The timer does not run with empty carts, a missing or zero pageTimeout, or any host
        // dialog showing.
        if (!hasItems || idleSeconds <= 0 || dialogsShowing) return@LaunchedEffect
        // A pageTimeout of 60 waits 60000 ms after the last touch.
        delay(idleSeconds * 1000L)
        cart.value = emptyMap()
        redeemCart.value = emptyMap()
        setCartSheetExpanded(cartSheetExpanded, false)
        setSelectedProduct(selectedProduct, null)
        selectedTab.value = VendingTab.Buy
    }

    // Follows cartIconScale, which the fly-to-cart finish sets to 1.2 before resetCartIconScale
    // brings it back.
    val iconScaleAnim = animateFloatAsState(targetValue = cartIconScale.value, label = "cartIconScale")
    // Simplified and Traditional Chinese use their own names; any other language gets the English
    // name.
    val shopName = storeInfo?.let {
        when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> it.names.sc
            LanguageManager.Language.TRADITIONAL -> it.names.tc
            else -> it.names.en
        }
    }

    // Each gesture anywhere on the screen is passed to vendingProductsTouch along with
    // lastInteraction.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { awaitEachGesture { vendingProductsTouch(lastInteraction) } }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TopBar(
                currentLanguage = currentLanguage,
                storeHID = storeHID,
                authToken = authToken,
                apiService = apiService,
                maintenanceMode = maintenanceMode,
                onEnterMaintenanceMode = onEnterMaintenanceMode,
                storeName = shopName,
                onGoToModeSelection = onGoToModeSelection,
                onClearStore = onClearStore,
                onExitMaintenanceMode = onExitMaintenanceMode
            )

            // The selected index is the enum ordinal, so VendingTab's entry order must match the
            // tabs' order. Buy gets the buy label; any other entry gets the redeem label.
            TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                VendingTab.entries.forEach { tab ->
                    Tab(
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab },
                        text = { Text(stringResource(if (tab == VendingTab.Buy) R.string.vending_tab_buy else R.string.vending_tab_redeem)) }
                    )
                }
            }

            // The redeem tab lists only products with a points cost above zero.
            val shown = if (isRedeemTab) products.value.filter { it.pointsCost > 0 } else products.value
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    // The spinner shows only before any product has loaded; a reload over existing
                    // products keeps the grid up.
                    isLoading.value && products.value.isEmpty() -> CircularProgressIndicator()
                    // A resource id wins over raw text when both are set.
                    ErrorVisibility(errorMessageRes, errorMessageRaw)() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        val res = readErrorMessageRes(errorMessageRes)
                        Text(if (res != 0) stringResource(res) else readErrorMessageRaw(errorMessageRaw).orEmpty(), fontSize = 20.sp)
                        Spacer(Modifier.height(12.dp))
                        // A manual retry bumps the same trigger the countdown does.
                        Button(onClick = { writeRetryTrigger(retryTrigger, readRetryTrigger(retryTrigger) + 1) }) {
                            RetryButtonText(retryCountdown)
                        }
                    }
                    shown.isEmpty() -> Text(stringResource(if (isRedeemTab) R.string.vending_no_redeemable_products else R.string.vending_no_products), fontSize = 20.sp)
                    else -> {
                        val itemContent = VendingItemContentLambda(
                            items = shown,
                            activeCart = activeCart.value,
                            currentLanguage = currentLanguage,
                            hasMemberDiscount = hasMemberDiscount,
                            selectedProductState = selectedProduct,
                            isRedeemTab = isRedeemTab,
                            memberDiscountRateState = memberDiscountRate,
                            setActiveCart = setActiveCart,
                            addToCartEventsState = addToCartEvents,
                        )
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The grid has three columns, and items are keyed by product id so
                            // each keeps its state when the list changes.
                            items(shown.size, key = { shown[it].id }) { itemContent(this, it) }
                        }
                    }
                }
            }

            // The cart bar: the icon with its badge opens the sheet, the button checks out.
            val lines = cartItemPairs(activeCart.value, products.value)
            // pointsTotal is null on the buy tab, and that choice selects the money summary below.
            // Two units at 30 points and one at 50 give 110.
            val pointsTotal = if (isRedeemTab) lines.sumOf { (p, q) -> p.pointsCost * q } else null
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .onGloballyPositioned(CartIconPositionReporter { cartIconBounds.value = it })
                        .graphicsLayer(CartIconScaleLayer(iconScaleAnim))
                ) {
                    Icon(
                        Icons.Default.ShoppingCart,
                        contentDescription = stringResource(R.string.vending_cart_title),
                        modifier = Modifier.fillMaxSize().padding(6.dp).clickable { setCartSheetExpanded(cartSheetExpanded, true) }
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                            .padding(horizontal = 6.dp)
                    ) {
                        // The badge counts units, not lines: {3: 2, 7: 1} shows 3.
                        AnimatedCartBadge(cartCount = lines.sumOf { it.second })
                    }
                }
                Spacer(Modifier.size(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    if (pointsTotal != null) {
                        Text("${stringResource(R.string.vending_cart_summary_points)}: $pointsTotal ${stringResource(R.string.vending_points_suffix)}", fontWeight = FontWeight.Bold)
                    } else {
                        // Rate 100 gives the list-price total; the member line shows only when the
                        // group has a discount.
                        Text("${stringResource(R.string.vending_cart_summary)}: ${formatPrice(cartTotal(lines, 100))}", fontWeight = FontWeight.Bold)
                        if (hasMemberDiscount) {
                            Text("${stringResource(R.string.vending_member_price)}: ${formatPrice(cartTotal(lines, memberDiscountRate.value))}", fontSize = 13.sp)
                        }
                        // Points come from the member-price total: 12.35 times 10 is 123.5, cut to
                        // 123, times 1 point per 10 cents gives 123.
                        val earned = pointsEarned(cartTotal(lines, memberDiscountRate.value), defaultPointsPer10Cents.value)
                        if (earned > 0) Text("${stringResource(R.string.points_earn)}: +$earned", fontSize = 13.sp)
                    }
                    if (lines.isNotEmpty()) Text(stringResource(R.string.vending_cart_timeout_tooltip), fontSize = 11.sp)
                }
                // Recording starts before the membership dialog opens, so the whole checkout is
                // captured. The button is disabled on an empty cart.
                Button(onClick = { startRecording(); membership.open(isRedeemTab) }, enabled = lines.isNotEmpty()) { CartBarButtonLabel(pointsTotal)(this) }
            }

            BottomBar(
                storeInfo = storeInfo,
                currentLanguage = currentLanguage,
                onLanguageChange = onLanguageChange,
                stationName = group.value?.names?.displayName(currentLanguage)
            )
        }

        // When a flight ends, its event is removed, the icon pops to 1.2 and a coroutine eases it
        // back.
        FlyToCartOverlay(
            events = addToCartEvents.value,
            cartBounds = cartIconBounds.value,
            onFinished = { id ->
                setAddToCartEvents(addToCartEvents, addToCartEventsOf(addToCartEvents).filterNot { it.id == id })
                setCartIconScale(cartIconScale, 1.2f)
                scope.launch { resetCartIconScale(cartIconScale) }
            }
        )
    }

    // canAdd compares the active cart's quantity with stock, so a product already at stock cannot
    // be added from the detail dialog.
    selectedProduct.value?.let { product ->
        ProductDetailDialog(
            product = product,
            currentLanguage = currentLanguage,
            hasMemberDiscount = hasMemberDiscount,
            memberDiscountRate = memberDiscountRate.value,
            isRedeemTab = isRedeemTab,
            canAdd = (activeCart.value[product.id] ?: 0) < product.stock,
            onAddToCart = AddToCartImageAction(activeCart.value, product, setActiveCart, addToCartEvents),
            onDismiss = { setSelectedProduct(selectedProduct, null) }
        )
    }

    // The membership dialog hides once the result dialog is up, even while showDialog is still
    // true.
    if (membership.showDialog.value && doorOpenDialog.value == null) {
        val lines = cartItemPairs(activeCart.value, products.value)
        MembershipCheckout(
            membership = membership,
            storeHID = storeHID,
            groupId = groupId,
            group = group.value,
            apiService = apiService,
            octopusPaymentService = octopusPaymentService,
            currentLanguage = currentLanguage,
            isRedeemTab = isRedeemTab,
            cart = cart,
            redeemCart = redeemCart,
            products = products,
            cartTotal = cartTotal(lines, 100),
            memberTotal = cartTotal(lines, memberDiscountRate.value),
            cartPointsEarned = pointsEarned(cartTotal(lines, memberDiscountRate.value), defaultPointsPer10Cents.value),
            onPayWithBalance = {
                scope.launch {
                    // Paying from the balance opens the buy cart's doors with the member's token
                    // and point choices.
                    openVendingDoor(
                        octopusPaymentService, storeHID, groupId, context, isOpeningDoor, cart, products,
                        membership.vendingToken, doorOpenDialog, membership.useGatePassPoints, membership.useHippoPoints,
                        hasMemberDiscount, memberDiscountRate, defaultPointsPer10Cents
                    )
                }
            },
            onSkipAndPay = { method ->
                if (method == PaymentMethod.OCTOPUS) {
                    // The dialog closes only after the order call returns, whether or not it
                    // succeeded. On a refusal, the toast from startOctopusCheckout is all the user
                    // sees.
                    scope.launch {
                        startOctopusCheckout(apiService, storeHID, groupId, lines, recordingName.value, context, directStep)
                        membership.showDialog.value = false
                    }
                } else {
                    membership.showDialog.value = false
                    // The QR payment method is the enum name in lower case.
                    directStep.value = DirectCheckoutStep.ShowQrCode(method.name.lowercase(), lines)
                }
            },
            onTopup = { method, dimes, isRedemption ->
                membership.showDialog.value = false
                if (method == PaymentMethod.OCTOPUS) topupTapCard.value = TopupTapCard(dimes, isRedemption)
                else directStep.value = DirectCheckoutStep.TopupQrCode(method.name.lowercase(), dimes, isRedemption)
            },
            onConfirmRedemption = {
                membership.showDialog.value = false
                scope.launch {
                    // The steps run in order: the flag goes on, the dialog shows Opening with the
                    // points, the open call reports into the same dialog, and the flag goes off.
                    setIsOpeningDoor(isOpeningDoor, true)
                    val pointsUsed = membership.redemptionPreview.value?.let { it.gatePassPointsUsed + it.hippoPointsUsed } ?: 0
                    beginRedemptionDoorOpen(pointsUsed, redeemCart, products, membership.vendingToken, doorOpenDialog)
                    openRedemptionWithBalance(octopusPaymentService, storeHID, groupId, redeemCart, membership.vendingToken, context, doorOpenDialog)
                    setIsOpeningDoor(isOpeningDoor, false)
                }
            }
        )
    }

    DirectCheckoutDialogs(
        directStep, topupTapCard, octopusReader, storeHID, groupId, apiService, octopusPaymentService, membership,
        cart, redeemCart, products, doorOpenDialog, isOpeningDoor, hasMemberDiscount, memberDiscountRate,
        defaultPointsPer10Cents, recordingName.value
    )

    doorOpenDialog.value?.let { state ->
        // Once the doors are open, the server tells whether they locked again or failed.
        LaunchedEffect(state.orderNo, state.status is DoorOpenStatus.Opened) {
            if (state.status !is DoorOpenStatus.Opened || state.orderNo.isEmpty()) return@LaunchedEffect
            // Up to 15 polls 2 s apart, about 30 s. An exception skips to the next poll, and
            // "opening" or "opened" keeps polling. Any other answer, including a missing body,
            // ends the poll with Uncertain. If all polls pass with the doors still opening, the
            // status stays Opened.
            repeat(15) {
                delay(2000)
                val status = try {
                    apiService.getVendingDoorStatus(storeHID, state.orderNo).body()
                } catch (e: Exception) {
                    return@repeat
                }
                val next = when (status?.doorStatus) {
                    "opening", "opened" -> return@repeat
                    "closed", "locked" -> DoorOpenStatus.Locked
                    "failed" -> DoorOpenStatus.Failed(status.message?.displayName(currentLanguage) ?: context.getString(R.string.vending_door_failed_message))
                    else -> DoorOpenStatus.Uncertain
                }
                // The current state is read again at write time, so only the status changes and
                // the other fields keep their latest values.
                setDoorOpenDialogState(doorOpenDialog, getDoorOpenDialogState(doorOpenDialog)?.copy(status = next))
                return@LaunchedEffect
            }
        }
        VendingOrderResultDialog(
            status = state.status,
            cartItems = state.cartItems,
            orderNo = state.orderNo,
            orderTotalDimes = state.orderTotalDimes,
            paidDimes = state.paidDimes,
            orderTime = state.orderTime,
            groupName = group.value?.names?.displayName(currentLanguage).orEmpty(),
            maskedPhone = membership.maskedPhone.value.orEmpty(),
            currentLanguage = currentLanguage,
            paymentSuccess = state.paymentSuccess,
            paymentMethod = state.paymentMethod,
            deduct = state.deduct,
            storeHID = storeHID,
            pointsEarned = state.pointsEarned,
            pointsDeducted = state.pointsDeducted,
            onClose = VendingOrderResultDialogClose {
                // A finished order empties the cart, signs the member out and reloads the stock.
                if (recordingActive.value) {
                    // The order's clip is kept for upload; one with no order is dropped.
                    recordingActive.value = false
                    // The name and order number are read before launching, so clearing the dialog
                    // state cannot change them; an empty order number is passed as null.
                    val name = recordingName.value
                    val orderNo = state.orderNo.ifEmpty { null }
                    scope.launch {
                        saveFinalRecording(stopScreenRecording(screenRecorder), name, orderNo, storeHID, recordingStore, Ref.BooleanRef())
                        // After this clip is saved, every pending recording in the store is
                        // offered for upload.
                        RecordingUploader.uploadPending(recordingStore, apiService)
                    }
                }
                // Only a paid order empties the cart, signs out and reloads stock; closing an
                // unpaid result keeps the cart for another try. The cart emptied is the one of the
                // tab shown at close.
                if (state.paymentSuccess) {
                    activeCart.value = emptyMap()
                    membership.logOut()
                    writeRetryTrigger(retryTrigger, readRetryTrigger(retryTrigger) + 1)
                }
                // Clearing the state closes the dialog and, with no other checkout surface up,
                // sets checkoutOpen to false.
                setDoorOpenDialogState(doorOpenDialog, null)
            }
        )
    }

    if (cartSheetExpanded.value) {
        val lines = cartItemPairs(activeCart.value, products.value)
        // An add stops at the product's stock; a product with stock 2 already in the cart twice
        // stays at 2.
        val onAdd: (Int) -> Unit = { id ->
            val product = products.value.first { it.id == id }
            val qty = activeCart.value[id] ?: 0
            if (qty < product.stock) setActiveCart(activeCart.value + (id to qty + 1))
        }
        // Removing from 1 writes 0, which setActiveCart drops, so the line leaves the sheet.
        val onRemove: (Int) -> Unit = { id -> setActiveCart(activeCart.value + (id to (activeCart.value[id] ?: 0) - 1)) }
        AppDialog(onDismissRequest = CloseCartSheetLambda(cartSheetExpanded)) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .pointerInput(Unit) { awaitEachGesture { vendingProductsTouch(lastInteraction) } }
            ) {
                Text(stringResource(R.string.vending_cart_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                if (lines.isEmpty()) {
                    Text(stringResource(R.string.vending_cart_empty))
                } else {
                    val cartSheetItem = CartSheetItem(lines, currentLanguage, onAdd, onRemove, isRedeemTab)
                    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        items(lines.size, key = { lines[it].first.id }) { cartSheetItem(this, it) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clear empties only the active tab's cart.
                    OutlinedButton(onClick = { setActiveCart(emptyMap()) }, enabled = lines.isNotEmpty()) {
                        Text(stringResource(R.string.vending_cart_clear))
                    }
                    Button(onClick = CloseCartSheetLambda(cartSheetExpanded)) { Text(stringResource(R.string.vending_close)) }
                }
            }
        }
    }
}

/** The product's image, names, prices and stock, closing itself after [DETAIL_DIALOG_SECONDS] without a touch. */
@Composable
private fun ProductDetailDialog(
    product: VendingProduct,
    currentLanguage: LanguageManager.Language,
    hasMemberDiscount: Boolean,
    memberDiscountRate: Int,
    isRedeemTab: Boolean,
    canAdd: Boolean,
    onAddToCart: (Rect) -> Unit,
    onDismiss: () -> Unit
) {
    // Each state is keyed on the product id, so opening a different product starts with fresh
    // bounds and a fresh countdown.
    val imageBounds = remember(product.id) { mutableStateOf(Rect.Zero) }
    val countdown = remember(product.id) { mutableStateOf(DETAIL_DIALOG_SECONDS) }
    val lastTouch = remember(product.id) { mutableStateOf(System.currentTimeMillis()) }
    // Each touch writes lastTouch, which restarts this effect at 30. The count then drops once a
    // second and dismisses the dialog at 0.
    LaunchedEffect(product.id, lastTouch.value) {
        countdown.value = DETAIL_DIALOG_SECONDS
        while (countdown.value > 0) {
            delay(1000)
            countdown.value--
        }
        onDismiss()
    }
    AppDialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .pointerInput(product.id) { detailDialogGestures(lastTouch) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = product.displayImageUrl(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(200.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                    .onGloballyPositioned(DetailDialogImageBoundsTracker(imageBounds))
            )
            Spacer(Modifier.height(12.dp))
            Text(product.displayNames().displayName(currentLanguage), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            product.displayDescriptions()?.let { Text(it.displayName(currentLanguage), fontSize = 16.sp) }
            Spacer(Modifier.height(8.dp))
            if (isRedeemTab) {
                Text("${product.pointsCost} ${stringResource(R.string.vending_points_suffix)}", fontSize = 20.sp)
            } else {
                Text("${stringResource(R.string.vending_price)}: ${formatPrice(BigDecimal(product.price))}", fontSize = 20.sp)
                if (hasMemberDiscount) {
                    // The member price follows memberPrice, so a rate of 100 shows the list price
                    // again.
                    Text("${stringResource(R.string.vending_member_price)}: ${formatPrice(memberPrice(product, memberDiscountRate))}", fontSize = 18.sp)
                }
            }
            Text("${stringResource(R.string.vending_stock_prefix)} ${product.stock}", fontSize = 16.sp)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onDismiss) { DetailDialogCountdownLabel(countdown)(this) }
                // The add action receives the image bounds along with the dismiss callback.
                Button(onClick = DetailDialogAddToCartAction(onAddToCart, onDismiss, imageBounds), enabled = canAdd) {
                    Text(stringResource(R.string.vending_add_to_cart))
                }
            }
        }
    }
}

/** The cart's products with their quantities, in the products' order. */
internal fun cartItemPairs(cart: Map<Int, Int>, products: List<VendingProduct>): List<Pair<VendingProduct, Int>> =
    products.mapNotNull { p -> cart[p.id]?.takeIf { it > 0 }?.let { p to it } }

/** The member price: the server's, else the price at the group's rate (100 = the price itself). */
internal fun memberPrice(product: VendingProduct, rate: Int): BigDecimal =
    if (rate !in 1..99) BigDecimal(product.price)
    else product.memberPrice?.toBigDecimalOrNull()
        ?: BigDecimal(product.price).multiply(BigDecimal(rate)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)

/**
 * Each line is the unit price at the rate times the quantity; an empty list totals 0.
 */
internal fun cartTotal(lines: List<Pair<VendingProduct, Int>>, rate: Int): BigDecimal =
    lines.fold(BigDecimal.ZERO) { sum, (p, q) -> sum + memberPrice(p, rate).multiply(BigDecimal(q)) }

/** Points a member earns: the group's points for each 10 cents paid. */
internal fun pointsEarned(total: BigDecimal, pointsPer10Cents: Int): Int =
    total.multiply(BigDecimal(10)).setScale(0, RoundingMode.DOWN).toInt() * pointsPer10Cents

/**
 * Always two decimals, rounded half-up: 10.4975 gives "$ 10.50" and 12.5 gives "$ 12.50".
 */
internal fun formatPrice(amount: BigDecimal): String = "$ " + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

// The screen state its pieces read and write.
internal fun setAddToCartEvents(state: MutableState<List<AddCartEvent>>, value: List<AddCartEvent>) { state.value = value }
internal fun addToCartEventsOf(state: MutableState<List<AddCartEvent>>): List<AddCartEvent> = state.value
internal fun setSelectedProduct(state: MutableState<VendingProduct?>, value: VendingProduct?) { state.value = value }
internal fun setCartSheetExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCartIconScale(state: MutableState<Float>, value: Float) { state.value = value }
internal fun setVendingProductsLastInteraction(state: MutableState<Long>, value: Long) { state.value = value }
internal fun vendingMemberDiscountRate(state: MutableState<Int>): Int = state.value
internal fun detailDialogImageBounds(state: MutableState<Rect>): Rect = state.value
internal fun setDetailDialogImageBounds(state: MutableState<Rect>, value: Rect) { state.value = value }
internal fun detailDialogCountdown(state: MutableState<Int>): Int = state.value
internal fun setDetailDialogLastTouch(state: MutableState<Long>, value: Long) { state.value = value }
internal fun readErrorMessageRes(state: MutableIntState): Int = state.intValue
internal fun readErrorMessageRaw(state: MutableState<String?>): String? = state.value
internal fun readRetryCountdown(state: MutableIntState): Int = state.intValue
internal fun writeRetryCountdown(state: MutableIntState, value: Int) { state.intValue = value }
internal fun readRetryTrigger(state: MutableIntState): Int = state.intValue
internal fun writeRetryTrigger(state: MutableIntState, value: Int) { state.intValue = value }
