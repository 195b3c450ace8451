package com.calteto.radioarena.data

import com.calteto.radioarena.AppConfig

/** Configuración de la radio, con valores por defecto para cada campo. */
data class RadioConfig(
    val stationName: String = "Onda Central",
    val tagline: String = "Somos radio & hacemos radio",
    val streamUrl: String = AppConfig.STREAM_URL,
    val timezone: String = "America/Argentina/Buenos_Aires",
    val whatsapp: String = "",
    val instagram: String = "",
    val facebook: String = "",
    val website: String = "",
)
