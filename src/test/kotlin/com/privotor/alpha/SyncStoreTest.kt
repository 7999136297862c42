/*
 * Robolectric tests of how SyncStore merges pulled progress pages and acknowledged pushes. Each
 * test builds a store with a random first argument and profile "anna" for a single playback
 * entity. It feeds the store hand-built server pages or acknowledgements and then reads back the
 * item flags, the resume point, the cursor or the pending operations.
 */
package com.privotor.alpha

import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncStoreTest {
    /**
     * A playback path made of a channel UUID and a 64-character hex id; other shapes fail to
     * parse, as the last test checks.
     */
    private val entity = SyncStore.entity("/v1/channels/${UUID.randomUUID()}/${"ab".repeat(32)}/playback")
    private val store = SyncStore(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), "anna")

    /**
     * A page of one progress change for a 600,000 ms title, whose cursor is its version as a
     * string.
     */
    private fun page(version: Long, position: Long) = JSONObject().put("nextCursor", "$version").put("hasMore", false).put("changes", JSONArray().put(
        JSONObject().put("profileId", "anna").put("entity", "progress").put("entityId", entity).put("version", version).put("deleted", false)
            .put("value", JSONObject().put("positionMs", position).put("durationMs", 600_000))))

    @Test
    fun replayedOrOlderPagesChangeNothing() {
        // Version 2, then an older version 1, then a replay of version 2 with a new position: only
        // the first lands, so the position stays 120,000 ms and the cursor "2".
        store.applyPage(page(2, 120_000))
        store.applyPage(page(1, 60_000))
        store.applyPage(page(2, 180_000))
        assertEquals(120_000L, store.point(entity)!!.position)
        assertEquals("2", store.cursor())
    }

    @Test
    fun aChangeWhileTheTitlePlaysBlocksInsteadOfOverwriting() {
        // While the entity is active, a pulled change is held as blocked, not applied, and counted
        // as a conflict in the German summary.
        store.setActive(entity)
        store.applyPage(page(1, 60_000))
        assertTrue(store.item(entity)!!.blocked)
        assertNull(store.point(entity))
        assertTrue(store.summary().contains("1 Konflikt"))
    }

    @Test
    fun anEditAfterTheOperationWasQueuedStaysDirtyAfterItsAcknowledgement() {
        store.record(entity, ResumePoint(60_000, 600_000))
        val first = store.pending().getJSONObject(0)
        // This second edit comes after the first operation was read from pending, so acknowledging
        // that first operation must not clear it.
        store.record(entity, ResumePoint(90_000, 600_000))
        store.acknowledge(JSONObject().put("accepted", JSONArray().put(first.getString("operationId"))).put("conflicts", JSONArray()))
        assertTrue(store.item(entity)!!.dirty)
        val next = store.pending().getJSONObject(0)
        // The queued operation now builds on the acknowledged version 1 and carries the newer
        // 90,000 ms position.
        assertEquals(1L, next.getLong("baseVersion"))
        assertEquals(90_000L, next.getJSONObject("value").getLong("positionMs"))
    }

    @Test
    fun onlyPlaybackPathsAreEntities() {
        // A non-playback suffix, a channel that is no UUID and a relative path are each rejected,
        // which entity signals by throwing.
        listOf("/v1/channels/${UUID.randomUUID()}/${"ab".repeat(32)}/artwork", "/v1/channels/x/${"ab".repeat(32)}/playback", "v1/channels")
            .forEach { path -> assertFalse(runCatching { SyncStore.entity(path) }.isSuccess) }
    }
}
