package com.privotor.alpha

/** The design variants, their labels in the same order, and the fallback for unknown values. */
object DesignChoice {
    val values = listOf("glassy", "spotlight", "aurora")
    val labels = listOf("Glassy", "Spotlight", "Aurora")

    fun canonical(value: String?): String = values.firstOrNull { it == value } ?: "glassy"
}
