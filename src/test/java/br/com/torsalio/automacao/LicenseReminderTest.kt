/*
 * Tests the licence expiry rules: a reminder only from ten days before expiry to the day itself,
 * and nothing for a bad date.
 */
package br.com.torsalio.automacao

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseReminderTest {
    @Test
    fun remindsOnlyWithinTheLastTenDays() {
        assertEquals(10L, LicenseReminder.remaining("2026-12-24", "2027-01-03"))
        assertEquals(0L, LicenseReminder.remaining("2026-12-24", "2026-12-24"))
        assertNull(LicenseReminder.remaining("2026-12-24", "2027-01-04"))
        assertNull(LicenseReminder.remaining("2026-12-24", "2026-12-23"))
    }

    @Test
    fun badDatesGiveNoReminder() {
        assertNull(LicenseReminder.remaining("2026-12-24", "24/12/2026"))
        assertNull(LicenseReminder.remaining("2026-12-24", null))
        assertTrue(LicenseReminder.validDate("2027-02-28"))
        assertFalse(LicenseReminder.validDate("2027-02-30"))
    }
}
