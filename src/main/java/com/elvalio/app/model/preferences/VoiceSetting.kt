/*
 * Holds one voice option's name, locale, quality, latency, network need and feature tags, with the
 * Gson keys fixed by @SerializedName so renaming a property keeps the JSON readable.
 */
package com.elvalio.app.model.preferences

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class VoiceSetting(
    @SerializedName("name")
    val name: String,
    @SerializedName("locale")
    val locale: Locale,
    @SerializedName("quality")
    val quality: Int,
    @SerializedName("latency")
    val latency: Int,
    @SerializedName("requiresNetworkConnection")
    val requiresNetworkConnection: Boolean,
    @SerializedName("features")
    val features: Set<String>
)
