/*
 * Small helpers that hand a URL or plain text to other apps through system intents.
 */
package de.melbetor.festivalapp.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Öffnet eine URL im Browser/passenden App-Handler. */
fun openUrl(context: Context, url: String?) {
    if (url.isNullOrBlank()) return
    // runCatching swallows failures such as no app handling the URL, so the caller never crashes
    // here.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** Teilt Text über das System-Teilen-Menü. */
fun shareText(context: Context, text: String, subject: String? = null) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    // The chooser title falls back to the German word Teilen when no subject is given.
    context.startActivity(Intent.createChooser(intent, subject ?: "Teilen"))
}
