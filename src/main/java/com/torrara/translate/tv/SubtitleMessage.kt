/*
 * Immutable data class with two text fields, a display flag defaulting true, and a source label
 * defaulting empty.
 */
package com.torrara.translate.tv

data class SubtitleMessage(
    val english: String,
    val thai: String,
    val showEnglish: Boolean = true,
    val sourceName: String = ""
)
