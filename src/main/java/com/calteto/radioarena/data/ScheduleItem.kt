/*
 * Schedule slot with times kept as strings, defaulting to a one-hour 00:00–01:00 slot on day 1.
 */
package com.calteto.radioarena.data

data class ScheduleItem(
    val id: Int = 0,
    val stationId: Int = 0,
    val day: Int = 1,
    val startTime: String = "00:00",
    val endTime: String = "01:00",
    val program: String = "",
    val host: String = "",
    val description: String = "",
    val imageUrl: String = "",
)
