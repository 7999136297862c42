package com.privotor.alpha

/** A playback position and the media's duration, both in milliseconds. */
data class ResumePoint(val position: Long, val duration: Long) {
    companion object {
        /** Live or unseekable media, or an unknown duration, has no point to resume from. */
        fun capture(position: Long, duration: Long, live: Boolean, seekable: Boolean): ResumePoint? =
            if (live || !seekable || duration <= 0) null else ResumePoint(position, duration)
    }
}
