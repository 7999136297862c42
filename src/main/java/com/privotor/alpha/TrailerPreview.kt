/*
 * Builds trailer previews only from the "direct" kind with non-blank title and attribution and
 * with both URLs passing the private https check, returning null otherwise and truncating the text
 * fields.
 */
package com.privotor.alpha

import java.net.URI

data class TrailerPreview(
    val url: String,
    val title: String,
    val attribution: String,
    val licenseUrl: String,
) {
    companion object {
        fun create(
            kind: String,
            url: String,
            title: String,
            attribution: String,
            licenseUrl: String,
        ): TrailerPreview? {
            if (kind != "direct" || title.isBlank() || attribution.isBlank()) return null
            if (!secure(url) || !secure(licenseUrl)) return null
            // Only the text is truncated: a 250-character title keeps its first 200 characters,
            // while both URLs are stored unchanged.
            return TrailerPreview(url, title.take(200), attribution.take(1000), licenseUrl)
        }

        // Accepts only bounded-length https URLs with a host, no user info and no fragment.
        private fun secure(value: String): Boolean =
            try {
                val uri = URI(value)
                // An opaque URI such as "https:x" has a null host and fails here.
                value.length <= 4096 && uri.scheme == "https" && uri.host.isNullOrBlank().not() &&
                    uri.rawUserInfo == null && uri.fragment == null
            } catch (e: Exception) {
                // Malformed syntax makes the URI constructor throw, which counts as rejection.
                false
            }
    }
}
