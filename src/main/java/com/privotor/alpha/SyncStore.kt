/*
 * Keeps playback resume points per scope and profile in a shared SQLite database and syncs them
 * with a server through an outbox and a pull cursor. record writes the local value, marks the item
 * dirty and queues at most one outbox operation per entity; pending and acknowledge push those
 * operations and apply the server's accepted and conflict lists. applyPage pulls remote changes
 * and stores the next cursor, turning changes that clash with pending, blocked or active items
 * into blocked items, which resolve settles. exchange runs the push rounds first, then the pull
 * pages.
 */
package com.privotor.alpha

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class SyncStore(context: Context, val scope: String, val profileId: String) {
    private val db = database(context)
    /**
     * Set through setActive; applyPage blocks any incoming change for this entity instead of
     * overwriting its local value.
     */
    private var activeEntity: String? = null

    /**
     * local and remote hold resume-point JSON or the text "null" for none; sequence counts local
     * edits and is compared in acknowledge; blocked items are left out of pending until resolve
     * clears the flag.
     */
    data class Item(val version: Long, val local: String, val remote: String, val sequence: Long, val dirty: Boolean, val blocked: Boolean)
    companion object {
        /**
         * One helper for the whole process, so every SyncStore shares one database file and tells
         * its rows apart only by scope.
         */
        private var helper: SQLiteOpenHelper? = null
        @Synchronized private fun database(context: Context): SQLiteDatabase {
            if (helper == null) helper = object : SQLiteOpenHelper(context.applicationContext, "progress-sync.db", null, 1) {
                override fun onCreate(db: SQLiteDatabase) {
                    db.execSQL("CREATE TABLE items(scope TEXT NOT NULL,entity TEXT NOT NULL,version INTEGER NOT NULL DEFAULT 0,local TEXT NOT NULL DEFAULT 'null',remote TEXT NOT NULL DEFAULT 'null',sequence INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,blocked INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,entity))")
                    db.execSQL("CREATE TABLE outbox(scope TEXT NOT NULL,entity TEXT NOT NULL,operation TEXT NOT NULL UNIQUE,payload TEXT NOT NULL,sequence INTEGER NOT NULL,PRIMARY KEY(scope,entity))")
                    db.execSQL("CREATE TABLE cursors(scope TEXT PRIMARY KEY,cursor TEXT NOT NULL)")
                }
                // The schema has a single version, so any upgrade throws rather than migrating.
                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported sync schema")
            }
            return helper!!.writableDatabase
        }

        /**
         * Accepts only paths like "/v1/channels/<36 chars>/<64 hex>/playback"; the leading slash
         * makes parts[0] empty and gives six parts. Anything else fails require with
         * IllegalArgumentException.
         */
        fun entity(path: String): String {
            val parts = path.split('/')
            require(parts.size == 6 && parts[1] == "v1" && parts[2] == "channels" && parts[5] == "playback" && parts[3].matches(Regex("[a-f0-9-]{36}")) && parts[4].matches(Regex("[a-f0-9]{64}")))
            return "${parts[3]}:${parts[4]}"
        }

        private fun encode(point: ResumePoint?) = point?.let { JSONObject().put("positionMs", it.position).put("durationMs", it.duration).toString() } ?: "null"
        // Stored value "null" (or anything unparsable) yields no resume point.
        private fun decode(value: String): ResumePoint? = try { val json = JSONObject(value); ResumePoint.capture(json.getLong("positionMs"), json.getLong("durationMs"), false, true) } catch (e: Exception) { null }
    }
    @Synchronized fun item(entity: String) = db.rawQuery("SELECT version,local,remote,sequence,dirty,blocked FROM items WHERE scope=? AND entity=?", arrayOf(scope, entity)).use { if (it.moveToFirst()) Item(it.getLong(0), it.getString(1), it.getString(2), it.getLong(3), it.getInt(4) != 0, it.getInt(5) != 0) else null }
    @Synchronized fun point(entity: String) = item(entity)?.let { decode(it.local) }
    @Synchronized fun setActive(entity: String?) { activeEntity = entity }
    /**
     * Creates a row with the table defaults (version 0, local and remote "null", clean) so later
     * UPDATEs always find a row.
     */
    private fun ensure(entity: String) = db.execSQL("INSERT OR IGNORE INTO items(scope,entity) VALUES(?,?)", arrayOf(scope, entity))
    /**
     * The outbox key (scope,entity) plus INSERT OR IGNORE allows one queued operation per entity.
     * Example: a record at sequence 3 queues an operation; a second record bumps it to 4, but that
     * insert is ignored until acknowledge deletes the old row and calls queue again. The payload's
     * baseVersion is the server version last seen.
     */
    private fun queue(entity: String) { val item = item(entity) ?: return; if (!item.dirty || item.blocked) return; val id = UUID.randomUUID().toString(); val payload = JSONObject().put("operationId", id).put("profileId", profileId).put("entity", "progress").put("entityId", entity).put("baseVersion", item.version).put("deleted", item.local == "null").put("value", if (item.local == "null") JSONObject.NULL else JSONObject(item.local)); db.execSQL("INSERT OR IGNORE INTO outbox(scope,entity,operation,payload,sequence) VALUES(?,?,?,?,?)", arrayOf(scope, entity, id, payload.toString(), item.sequence)) }

    @Synchronized fun record(entity: String, point: ResumePoint?) {
        // Durations above 604,800,000 ms are rejected before anything is written.
        require(point == null || point.duration <= 604_800_000L)
        transaction {
            // Comparing the encoded text makes an unchanged point a no-op, so sequence is not
            // bumped and nothing is queued.
            ensure(entity); val item = item(entity)!!; val local = point?.let { encode(it) } ?: "null"; if (item.local == local) return@transaction
            db.execSQL("UPDATE items SET local=?,sequence=sequence+1,dirty=1 WHERE scope=? AND entity=?", arrayOf(local, scope, entity)); queue(entity)
        }
    }
    /**
     * Oldest rows first by rowid, 50 at most; operations of blocked items stay in the outbox but
     * are not sent.
     */
    @Synchronized fun pending(): JSONArray { val result = JSONArray(); db.rawQuery("SELECT o.payload FROM outbox o JOIN items i ON i.scope=o.scope AND i.entity=o.entity WHERE o.scope=? AND i.blocked=0 ORDER BY o.rowid LIMIT 50", arrayOf(scope)).use { while (it.moveToNext()) result.put(JSONObject(it.getString(0))) }; return result }
    /**
     * The whole response is applied in one transaction, so a missing "accepted" or "conflicts"
     * array throws and rolls back every change. Operation ids that are no longer in the outbox are
     * skipped.
     */
    @Synchronized fun acknowledge(response: JSONObject) = transaction {
        val accepted = response.getJSONArray("accepted")
        for (index in 0 until accepted.length()) {
            val operation = accepted.getString(index)
            db.rawQuery("SELECT entity,payload,sequence FROM outbox WHERE scope=? AND operation=?", arrayOf(scope, operation)).use { row ->
                if (!row.moveToFirst()) return@use
                val entity = row.getString(0); val payload = JSONObject(row.getString(1)); val sequence = row.getLong(2)
                val remote = if (payload.getBoolean("deleted")) "null" else payload.getJSONObject("value").toString()
                // Stays dirty if the item was edited again after this operation was queued.
                db.execSQL("UPDATE items SET version=?,remote=?,dirty=CASE WHEN sequence=? THEN 0 ELSE 1 END WHERE scope=? AND entity=?", arrayOf(payload.getLong("baseVersion") + 1, remote, sequence, scope, entity))
                // Re-queues right away when the item is still dirty, sending the newer local
                // value.
                db.execSQL("DELETE FROM outbox WHERE scope=? AND operation=?", arrayOf(scope, operation)); queue(entity)
            }
        }
        val conflicts = response.getJSONArray("conflicts")
        for (index in 0 until conflicts.length()) {
            val conflict = conflicts.getJSONObject(index); val operation = conflict.getString("operationId")
            db.rawQuery("SELECT entity FROM outbox WHERE scope=? AND operation=?", arrayOf(scope, operation)).use { row ->
                if (!row.moveToFirst()) return@use
                val current = conflict.optJSONObject("current"); val entity = row.getString(0)
                // The server's current state becomes remote, with version 0 and "null" when it
                // sends none; blocked keeps the entity out of pending until resolve.
                db.execSQL("UPDATE items SET version=?,remote=?,blocked=1,dirty=1 WHERE scope=? AND entity=?", arrayOf(current?.getLong("version") ?: 0L, current?.optJSONObject("value")?.toString() ?: "null", scope, entity))
                db.execSQL("DELETE FROM outbox WHERE scope=? AND operation=?", arrayOf(scope, operation))
            }
        }
    }
    /**
     * "0" is the cursor sent when this scope has never stored one.
     */
    @Synchronized fun cursor() = db.rawQuery("SELECT cursor FROM cursors WHERE scope=?", arrayOf(scope)).use { if (it.moveToFirst()) it.getString(0) else "0" }
    @Synchronized fun applyPage(page: JSONObject) = transaction {
        val changes = page.getJSONArray("changes")
        for (index in 0 until changes.length()) {
            // A change for another profile or entity type throws, rolling back the whole page
            // including its cursor.
            val change = changes.getJSONObject(index); require(change.getString("profileId") == profileId && change.getString("entity") == "progress")
            val entity = change.getString("entityId"); ensure(entity); val item = item(entity)!!; val version = change.getLong("version")
            // Example: with a stored version of 5, changes with version 5 or lower are skipped and
            // version 6 is applied.
            if (version <= item.version) continue
            // Newer remote state only replaces local state when nothing local is pending or playing; otherwise it becomes a conflict.
            val remote = if (change.getBoolean("deleted")) "null" else change.getJSONObject("value").toString(); val block = item.dirty || item.blocked || activeEntity == entity
            if (block) db.execSQL("UPDATE items SET version=?,remote=?,blocked=1 WHERE scope=? AND entity=?", arrayOf(version, remote, scope, entity))
            else db.execSQL("UPDATE items SET version=?,remote=?,local=? WHERE scope=? AND entity=?", arrayOf(version, remote, remote, scope, entity))
        }
        // The cursor advances in the same transaction as the changes, so a failed page is fetched
        // again from the old cursor.
        db.execSQL("INSERT OR REPLACE INTO cursors(scope,cursor) VALUES(?,?)", arrayOf(scope, page.getString("nextCursor")))
    }
    @Synchronized fun resolve(entity: String, keepLocal: Boolean) = transaction {
        val item = item(entity) ?: return@transaction; if (!item.blocked) return@transaction
        db.execSQL("DELETE FROM outbox WHERE scope=? AND entity=?", arrayOf(scope, entity))
        // Keeping local sends it again through queue with baseVersion set to the remote version
        // stored by the conflict, leaving no stale operation behind.
        if (keepLocal) { db.execSQL("UPDATE items SET blocked=0,dirty=1,sequence=sequence+1 WHERE scope=? AND entity=?", arrayOf(scope, entity)); queue(entity) }
        else db.execSQL("UPDATE items SET local=remote,blocked=0,dirty=0,sequence=sequence+1 WHERE scope=? AND entity=?", arrayOf(scope, entity))
    }
    /**
     * Conflicts take precedence in the message; conflict handling also sets dirty, so blocked
     * items count in both queries.
     */
    @Synchronized fun summary(): String { val blocked = db.rawQuery("SELECT count(*) FROM items WHERE scope=? AND blocked=1", arrayOf(scope)).use { it.moveToFirst(); it.getInt(0) }; val dirty = db.rawQuery("SELECT count(*) FROM items WHERE scope=? AND dirty=1", arrayOf(scope)).use { it.moveToFirst(); it.getInt(0) }; return when { blocked > 0 -> "Sync: $blocked Konflikt(e). Betroffenen Film öffnen und einen Stand wählen."; dirty > 0 -> "Sync: $dirty lokale Änderung(en) warten auf Übertragung."; else -> "Sync: Konto-Fortschritt abgeglichen." } }
    /**
     * Removes only this scope's rows; the shared helper and other scopes stay as they are.
     */
    @Synchronized fun clear() = transaction { listOf("items", "outbox", "cursors").forEach { db.execSQL("DELETE FROM $it WHERE scope=?", arrayOf(scope)) } }
    /**
     * If work throws, setTransactionSuccessful is skipped and endTransaction rolls back. Calls
     * from inside a transaction nest within the outer one.
     */
    private fun <T> transaction(work: () -> T): T { db.beginTransaction(); try { val result = work(); db.setTransactionSuccessful(); return result } finally { db.endTransaction() } }
    /**
     * Not synchronized itself; each store call locks on its own, and exceptions from api
     * propagate. Up to 8 push rounds of at most 50 operations run, with no request when the outbox
     * is empty, then up to 10 pages of 100. It returns true once a page reports no more and false
     * if more pages remain after the tenth.
     */
    fun exchange(api: (String, JSONObject?) -> JSONObject): Boolean {
        repeat(8) { val operations = pending(); if (operations.length() == 0) return@repeat; acknowledge(api("/v1/sync", JSONObject().put("operations", operations))) }
        repeat(10) { val page = api("/v1/sync?profileId=$profileId&cursor=${cursor()}&limit=100", null); applyPage(page); if (!page.getBoolean("hasMore")) return true }
        return false
    }
}
