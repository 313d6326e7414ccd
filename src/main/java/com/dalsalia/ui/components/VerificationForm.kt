/*
 * Renders a four-slot verification-code screen that takes digits only from an on-screen number
 * keyboard and keeps them locally as a list of one-character strings. Digits fill the first empty
 * slot and delete clears the last filled one, so the list is always a filled prefix followed by
 * empties, and that first empty index picks the box drawn as focused. The caller's sending and
 * verifying flags switch the heading and disable input, and onVerify receives the joined code once
 * every slot is filled. A non-null error message opens a dialog whose retry button shows a
 * five-second countdown.
 */
package com.dalsalia.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter

@Composable
fun VerificationForm(
    phoneNumber: String,
    onVerify: (String) -> Unit,
    onBack: () -> Unit,
    errorMessage: String?,
    isSending: Boolean = false,
    isVerifying: Boolean = false, // Indicates if verification is in progress
    timeoutCountdown: Int = 0, // Countdown shown on back button
    currentChannel: String = "whatsapp",
    statusText: String? = null,
    statusColor: Color? = null,
    onKeyboardInput: (() -> Unit)? = null,
    onOpenChannelSelection: (() -> Unit)? = null,
    voiceCallLanguage: String = "", // Voice call language for display
    onRetry: (() -> Unit)? = null, // Custom retry callback for verification
    modifier: Modifier = Modifier
) {
	// Four empty slots set the code length; box count, the focus index and the Verify check all
	// follow this list's size.
	var code by remember { mutableStateOf(listOf("", "", "", "")) }
	var showErrorDialog by remember { mutableStateOf(false) }
	var retryCountdown by remember { mutableIntStateOf(0) }
	val dialogHost = LocalDialogHost.current
	
	// Show error dialog when errorMessage changes
	LaunchedEffect(errorMessage) {
		// The effect restarts only when errorMessage changes, so after a dismiss the same message
		// does not reopen the dialog until it turns null or different.
		if (errorMessage != null) {
			showErrorDialog = true
		}
	}

	// Start countdown when dialog appears
	LaunchedEffect(Unit) {
		// Because the effect key is Unit, onRetry is the value seen when the effect started, and
		// the filter passes only emissions where the dialog is open.
		snapshotFlow { showErrorDialog }
			.filter { it && onRetry != null } // 只在对话框开启且有 retry callback 时才倒计时
			.collect {
				retryCountdown = 5
				// Counts 5, 4, 3, 2, 1, 0 at one step per second. If retry sets the value to 0
				// mid-wait, the pending decrement makes it -1 and the loop ends.
				while (retryCountdown > 0) {
					delay(1000)
					retryCountdown--
				}
			}
	}
	
	// Get voice call language display name
	val voiceLanguageDisplay = when (voiceCallLanguage) {
		"zh" -> stringResource(R.string.voice_lang_zh)
		"en" -> stringResource(R.string.voice_lang_en)
		else -> null
	}
	
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		// Status text:
		// - "Enter verification code" when not sending and not verifying
		// - "Sending verification code..." when sending
		// - "Verifying code..." when verifying
		Text(
			text = if (isVerifying) {
				// Verifying takes priority over sending when both flags are true.
				stringResource(R.string.verifying_code)
			} else {
				if (isSending) stringResource(R.string.sending_code) else stringResource(R.string.enter_code)
			},
			fontSize = 20.sp,
			modifier = Modifier.padding(bottom = 8.dp)
		)
		
		// Formatted phone number on new line (4 chars per group)
		Text(
			text = phoneNumber.chunked(4).joinToString(" "),
			fontSize = 24.sp,
			fontWeight = FontWeight.Bold,
			modifier = Modifier.padding(bottom = 4.dp)
		)
		
		// "Code sent on {channel}" on new line
		val channelText = when (currentChannel) {
			"whatsapp" -> stringResource(R.string.code_sent_via_whatsapp)
			"voice" -> stringResource(R.string.code_sent_via_voice)
			else -> stringResource(R.string.code_sent_via_sms)
		}
		// Any channel other than "whatsapp" or "voice" shows the SMS wording.
		Text(
			text = channelText,
			fontSize = 14.sp,
			color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
			modifier = Modifier.padding(bottom = 4.dp)
		)
		
		// Code input boxes
		val currentFocusIdx = run {
			// With ["1","2","",""] this gives 2. With all slots filled it gives 4, which matches
			// no box, so none is drawn focused.
			val firstEmpty = code.indexOfFirst { it.isEmpty() }
			if (firstEmpty == -1) code.size else firstEmpty
		}
		
		Row(
			horizontalArrangement = Arrangement.spacedBy(12.dp),
			verticalAlignment = Alignment.Top,
			modifier = Modifier.padding(bottom = 12.dp)
		) {
			code.forEachIndexed { index, digit ->
			CodeInputBox(
				value = digit,
				isFocused = index == currentFocusIdx && currentFocusIdx < code.size
			)
		}
	}
	
		// Extra status text line
		if (statusText != null) {
			// Without a statusColor the text uses the theme's onSurface color.
			Text(
				text = statusText,
				style = MaterialTheme.typography.bodySmall,
				color = statusColor ?: MaterialTheme.colorScheme.onSurface,
				modifier = Modifier.padding(bottom = 16.dp)
			)
		}
		
		// Voice call language hint (only show if no status text is displayed)
		if (currentChannel == "voice" && voiceLanguageDisplay != null && statusText == null) {
			// The hint appears only for the voice channel, only when the language is "zh" or "en",
			// and only when no status text is shown.
			Text(
				text = stringResource(R.string.voice_call_hint, voiceLanguageDisplay),
				fontSize = 14.sp,
				color = MaterialTheme.colorScheme.primary,
				fontWeight = FontWeight.Medium,
				modifier = Modifier.padding(bottom = 8.dp)
			)
		}
		
		// Custom Number Keyboard
		NumberKeyboard(
			onNumberClick = { digit ->
				// Notify of user interaction
				onKeyboardInput?.invoke()
				
				val firstEmpty = code.indexOfFirst { it.isEmpty() }
				if (firstEmpty != -1) {
					// A fresh list is assigned because mutating the existing one in place would
					// not notify the state holder and nothing would recompose. Example:
					// ["1","","",""] plus 7 gives ["1","7","",""]. Input is ignored when every
					// slot is full.
					val newCode = code.toMutableList()
					newCode[firstEmpty] = digit.toString()
					code = newCode
				}
			},
			onDeleteClick = {
				// Notify of user interaction
				onKeyboardInput?.invoke()
				
				val lastFilled = code.indexOfLast { it.isNotEmpty() }
				if (lastFilled != -1) {
					// Clears the rightmost filled slot, which keeps the filled-prefix shape.
					// Pressing delete when every slot is empty does nothing.
					val newCode = code.toMutableList()
					newCode[lastFilled] = ""
					code = newCode
				}
			},
		enabled = !isSending && !isVerifying  // Disable keyboard while sending or verifying
	)
	Spacer(modifier = Modifier.height(12.dp))
	
	// Change confirmation method button
	TextButton(
		onClick = { onOpenChannelSelection?.invoke() },
		enabled = !isSending && !isVerifying
	) {
		// A null onOpenChannelSelection leaves the button enabled, but clicking it does nothing.
		Text(
			text = stringResource(R.string.change_confirmation_method),
			fontSize = 14.sp
		)
	}
	Spacer(modifier = Modifier.height(8.dp))
		
		// Action Buttons
		Row(
			modifier = Modifier.fillMaxWidth(0.8f),
			horizontalArrangement = Arrangement.spacedBy(12.dp),
			verticalAlignment = Alignment.Top
		) {
		// Back Button
		Button(
			onClick = onBack,
			modifier = Modifier
				.weight(1f)
				.height(56.dp),
			colors = ButtonDefaults.buttonColors(
				containerColor = MaterialTheme.colorScheme.secondaryContainer,
				contentColor = MaterialTheme.colorScheme.onSecondaryContainer
			)
		) {
			// A positive timeoutCountdown is appended in parentheses, for example the back text
			// followed by "(12)". Zero or a negative value shows the plain label.
			Text(
				if (timeoutCountdown > 0) {
					"${stringResource(R.string.back)} ($timeoutCountdown)"
				} else {
					stringResource(R.string.back)
				}
			)
		}			// Verify Button - disabled until code is complete, or while sending/verifying
			val allFilled = code.all { it.isNotEmpty() }
			// Example: ["1","2","3",""] keeps Verify disabled. Four filled slots enable it only
			// while neither sending nor verifying is in progress.
			val isVerifyEnabled = allFilled && !isSending && !isVerifying
			Button(
				onClick = { onVerify(code.joinToString("")) },
				modifier = Modifier
					.weight(1f)
					.height(56.dp),
				enabled = isVerifyEnabled
			) {
				Text(
					text = stringResource(R.string.confirm)
				)
			}
		}
	}
		// Error dialog with retry countdown
		if (showErrorDialog && errorMessage != null) {
			// Dismissing only hides the dialog. retryCountdown is left as it is, so a running
			// countdown keeps ticking until it reaches zero.
			AppAlertDialog(
				onDismissRequest = { showErrorDialog = false },
				title = { Text(stringResource(R.string.error)) },
				text = { Text(errorMessage) },
				confirmButton = {
					if (onRetry != null) {
						// Custom retry handler for verification errors
						Button(
							onClick = { 
								showErrorDialog = false
								retryCountdown = 0 // Stop countdown
								onRetry()
							}
						) {
							Text(
								if (retryCountdown > 0) {
									// The button shows the remaining seconds while the countdown
									// is above zero, but it stays clickable during the whole
									// countdown.
									stringResource(R.string.close_countdown, retryCountdown)
								} else {
									stringResource(R.string.close)
								}
							)
						}
					} else {
						// Default close button
						TextButton(
							onClick = { showErrorDialog = false }
						) {
							Text(stringResource(R.string.close))
						}
					}
				}
			)
		}
}

/**
 * Draws one fixed-size code slot with a thicker primary-colored border when focused. When the slot
 * is focused and empty, a blinking vertical cursor line is drawn behind the text.
 */
@Composable
private fun CodeInputBox(
	value: String,
	isFocused: Boolean,
	modifier: Modifier = Modifier
) {
	val boxColor = MaterialTheme.colorScheme.outline
	val focusColor = MaterialTheme.colorScheme.primary
	
	// Blinking cursor animation
	val infiniteTransition = rememberInfiniteTransition(label = "cursor")
	// Alpha goes from 1 to 0 over 400 ms and then reverses, so one full blink takes 800 ms. The
	// transition runs even in unfocused boxes, where it is simply not drawn.
	val cursorAlpha by infiniteTransition.animateFloat(
		initialValue = 1f,
		targetValue = 0f,
		animationSpec = infiniteRepeatable(
			animation = tween(400, easing = LinearEasing),
			repeatMode = RepeatMode.Reverse
		),
		label = "cursorAlpha"
	)
	
	Box(
		modifier = modifier
			.width(60.dp)
			.height(56.dp)
			.border(
				width = if (isFocused) 2.dp else 1.dp,
				color = if (isFocused) focusColor else boxColor,
				shape = RoundedCornerShape(4.dp)
			)
			.drawBehind {
				if (isFocused && value.isEmpty()) {
					// Draw blinking vertical cursor line
					val cursorWidth = 2.dp.toPx()
					// The cursor spans the middle half of the box. bottomY is 0.75 of the height
					// and the top is 0.25, so a 56 dp box gets a line from 14 dp to 42 dp.
					val cursorHeight = size.height * 0.5f
					val centerX = size.width / 2
					val bottomY = (size.height + cursorHeight) / 2
					
					// cursorAlpha is read inside the draw lambda, so each animation frame only
					// redraws the box and does not recompose it.
					drawLine(
						color = focusColor.copy(alpha = cursorAlpha),
						start = Offset(centerX, bottomY - cursorHeight),
						end = Offset(centerX, bottomY),
						strokeWidth = cursorWidth
					)
				}
			},
		contentAlignment = Alignment.Center
	) {
		// The digit and the cursor never overlap, because the cursor is drawn only while the value
		// is empty.
		Text(
			text = value,
			style = MaterialTheme.typography.headlineMedium,
			textAlign = TextAlign.Center
		)
	}
}
