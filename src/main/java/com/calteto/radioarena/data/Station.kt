package com.calteto.radioarena.data

/** Emisora. type = "audio" o "video"; streamUrl y logoUrl pueden venir vacías. */
data class Station(
    val id: Int = 0,
    val name: String = "",
    val tagline: String = "",
    val type: String = "audio",
    val streamUrl: String = "",
    val logoUrl: String = "",
    val active: Boolean = true,
    val sortOrder: Int = 0,
) {
    /**
     * Any type other than exactly "video", including case variants, counts as audio.
     */
    val isVideo: Boolean get() = type == "video"
}
