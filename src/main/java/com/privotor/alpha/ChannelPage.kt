package com.privotor.alpha

/** What a GlassyCatalog page shows: a kind of item, optionally as one profile's favourites or started titles. */
data class ChannelPage(val kind: String, val favoritesProfile: String? = null, val continuedProfile: String? = null)
