/*
 * Stand-in for com.google.mlkit:translate, which no registry here serves: only the members that
 * LocalTranslator calls. The model is ready at once and each text comes back marked as not
 * translated. A real build uses com.google.mlkit:translate instead.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable

object TranslateLanguage {
    const val ENGLISH = "en"
    const val THAI = "th"
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

interface Translator : Closeable {
    fun downloadModelIfNeeded(): Task<Void>
    fun translate(text: String): Task<String>
}

object Translation {
    fun getClient(options: TranslatorOptions) = object : Translator {
        override fun downloadModelIfNeeded(): Task<Void> = Tasks.forResult(null)
        override fun translate(text: String): Task<String> = Tasks.forResult("[${options.target}: ยังไม่ได้แปล] $text")
        override fun close() {}
    }
}
