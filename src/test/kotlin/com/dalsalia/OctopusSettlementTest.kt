/*
 * Choosing the drinks vending group, with its sync time set to the current minute, must post
 * exactly one octopus_settle record for group 10. That record must carry success and a file name
 * starting with XF, and a relaunch within the same minute must add none.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OctopusSettlementTest : KioskHarness() {
    @Test
    fun theGroupsReaderIsSettledAtItsSyncTimeReportedAndNotAgainThatDay() {
        groupsReply = drinksGroup(syncTime = thisMinute())
        launch()
        bind()
        clickAll("Vending: Drinks")
        waitUntil { bodiesOf("stores/S001/device-records").isNotEmpty() }
        val record = bodiesOf("stores/S001/device-records").single()
        assertTrue(record, record.contains("\"Type\":\"octopus_settle\"") && record.contains("\"GroupId\":10"))
        assertTrue(record, record.contains("\"Status\":\"success\"") && record.contains("\"XFileName\":\"XF"))

        // A restart in the same minute does not settle again.
        launch()
        screen.advance(35_000)
        assertEquals(1, bodiesOf("stores/S001/device-records").size)
    }
}
