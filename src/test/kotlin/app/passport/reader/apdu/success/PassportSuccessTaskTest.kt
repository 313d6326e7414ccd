/*
 * Checks that PassportSuccessTask passes the reader's passport data to the reader's listener only
 * once that data is set. A run before the data is set records nothing, and a run after it records
 * the data.
 */
package app.passport.reader.apdu.success

import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.listener.ReadCardListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PassportSuccessTaskTest {
    @Test
    fun theReadersPassportReachesItsListenerAndNothingWithoutOne() {
        val heard = mutableListOf<EPassportData>()
        val reader = BleCardReader()
        reader.listener = object : ReadCardListener {
            override fun onReadCardState(type: Int, msg: String?) {}
            override fun onReadICCardSuccess(ic: String?, type: Int) {}
            override fun onReadIDCardSuccess(idCardData: IdCardData?) {}
            override fun onReadPassportSuccess(passportData: EPassportData) { heard += passportData }
        }
        PassportSuccessTask(reader).run()
        // Before passportData is assigned, running the task must not reach the listener.
        assertTrue(heard.isEmpty())

        reader.passportData = EPassportData("E12345678", "900101", "300101")
        PassportSuccessTask(reader).run()
        // List equality also proves a single delivery, of data equal to what the reader holds.
        assertEquals(listOf(reader.passportData), heard)
    }
}
