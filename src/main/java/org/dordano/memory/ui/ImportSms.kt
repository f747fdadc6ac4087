package org.dordano.memory.ui

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony.BaseMmsColumns.MESSAGE_BOX_SENT
import android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val BATCH_SIZE = 100

/**
 * Uploads the phone's SMS and MMS messages in batches, reporting how many were sent so far after
 * each batch, and returns how many of them the server did not hold yet.
 */
internal suspend fun importSms(context: Context, api: ArchiveApi, onProgress: (Int) -> Unit): Int {
    val messages = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        readSms(resolver) + readMms(resolver)
    }
    var sent = 0
    var imported = 0
    for (batch in messages.chunked(BATCH_SIZE)) {
        imported += api.importMessages(JSONArray(batch))
        sent += batch.size
        onProgress(sent)
    }
    return imported
}

private fun message(address: String?, body: String?, timestampMs: Long, sent: Boolean) = JSONObject()
    .put("address", address.orEmpty())
    .put("body", body.orEmpty())
    .put("timestampMs", timestampMs)
    .put("direction", if (sent) "sent" else "received")

private fun <T> ContentResolver.rows(
    uri: String,
    columns: Array<String>,
    selection: String? = null,
    args: Array<String>? = null,
    row: (Cursor) -> T,
): List<T> = query(Uri.parse(uri), columns, selection, args, null)?.use { cursor ->
    List(cursor.count) { cursor.moveToPosition(it); row(cursor) }
}.orEmpty()

// SMS dates are in milliseconds.
private fun readSms(resolver: ContentResolver) =
    resolver.rows("content://sms", arrayOf("address", "body", "date", "type")) {
        message(it.getString(0), it.getString(1), it.getLong(2), it.getInt(3) == MESSAGE_TYPE_SENT)
    }

// MMS dates are in seconds; the text comes from its text/plain parts, and the address is the
// recipient (151) of a sent message or the sender (137) of another.
private fun readMms(resolver: ContentResolver) =
    resolver.rows("content://mms", arrayOf("_id", "date", "msg_box")) { Triple(it.getString(0), it.getLong(1), it.getInt(2) == MESSAGE_BOX_SENT) }
        .map { (id, date, sent) ->
            val body = resolver.rows("content://mms/part", arrayOf("text"), "mid = ? AND ct = ?", arrayOf(id, "text/plain")) {
                it.getString(0)
            }.filterNotNull().joinToString("\n")
            val address = resolver.rows("content://mms/$id/addr", arrayOf("address"), "type = ?", arrayOf(if (sent) "151" else "137")) {
                it.getString(0)
            }.firstOrNull()
            message(address, body, date * 1000, sent)
        }
