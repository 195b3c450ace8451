/*
 * Checks currentProgram at fixed instants with a Monday 10:00–12:00 slot and a Sunday 22:00–02:00
 * slot that runs past midnight.
 */
package com.calteto.radioarena

import com.calteto.radioarena.data.RadioConfig
import com.calteto.radioarena.data.ScheduleItem
import com.calteto.radioarena.ui.currentProgram
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CurrentProgramTest {
    @Test
    fun findsTheProgramOnAirInTheConfigTimezone() {
        val morning = ScheduleItem(id = 1, day = 1, startTime = "10:00", endTime = "12:00")
        val night = ScheduleItem(id = 2, day = 7, startTime = "22:00", endTime = "02:00")
        // Buenos Aires is UTC-3; 2026-12-14 is a Monday.
        fun onAir(utc: String, zone: String = "America/Argentina/Buenos_Aires") =
            currentProgram(listOf(morning, night), RadioConfig(timezone = zone), Instant.parse("2026-12-14T$utc:00Z"))
        // 13:30Z is 10:30 Monday in Buenos Aires.
        assertEquals(morning, onAir("13:30"))
        assertNull(onAir("15:00")) // the end is off air
        assertEquals(night, onAir("02:00")) // Sunday 23:00
        assertEquals(night, onAir("04:30")) // past midnight, Monday 01:30
        // 06:30 Monday local, after the night slot ends and before the morning one starts.
        assertNull(onAir("09:30"))
        // Madrid is UTC+1 in December, so 09:30Z is 10:30 there.
        assertEquals(morning, onAir("09:30", "Europe/Madrid"))
    }
}
