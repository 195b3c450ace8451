/*
 * Immutable news entry; every field has a default, and published starts true.
 */
package com.calteto.radioarena.data

data class NewsItem(
    val id: Int = 0,
    val stationId: Int = 0,
    val title: String = "",
    val summary: String = "",
    val content: String = "",
    val imageUrl: String = "",
    val publishedAt: String = "",
    val published: Boolean = true,
)
