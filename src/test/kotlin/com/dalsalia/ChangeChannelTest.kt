/*
 * Checks that the code screen names the channel the backend reports. It also checks that choosing
 * another channel resends the code with that channel in the send-code request body.
 */
package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class ChangeChannelTest : KioskHarness() {
    @Test
    fun theScreenNamesTheChannelTheCodeWentByAndAChosenChannelSendsItAgain() {
        sendCodeReply = sendCodeReply.replace("\"Channel\":\"whatsapp\"", "\"Channel\":\"sms\"")
        toPhoneInput()
        clickAll("9", "1", "2", "3", "4", "5", "6", "7", "Confirm")
        assertTrue(screen.waitFor("Code sent by SMS"))

        // The reply is switched before the resend, so the resend is answered as a voice call.
        sendCodeReply = sendCodeReply.replace("\"Channel\":\"sms\"", "\"Channel\":\"voice\"")
        clickAll("Change confirmation method")
        assertTrue(screen.waitFor("Voice call"))
        clickAll("Voice call", "Send code")
        assertTrue(screen.waitFor("Code sent by voice call"))
        assertTrue(bodiesOf("stores/S001/send-code").last().contains("\"Channel\":\"voice\""))
    }
}
