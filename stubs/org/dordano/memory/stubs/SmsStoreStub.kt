/*
 * Stand-in for the phone's SMS and MMS store (stubs/: compiled with the tests, never part of the
 * app): one ContentProvider for the authorities "sms" and "mms" that answers importSms's queries
 * from the rows a run puts into its lists.
 */
package org.dordano.memory.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class SmsStoreStub : ContentProvider() {
    /** An SMS: date in milliseconds, type 2 when sent. */
    class Sms(val address: String, val body: String, val date: Long, val type: Int)

    /** An MMS: date in seconds, msgBox 2 when sent; its text parts and its addresses by type (137 from, 151 to). */
    class Mms(val id: Long, val date: Long, val msgBox: Int, val texts: List<String>, val addresses: Map<Int, String>)

    companion object {
        val sms = mutableListOf<Sms>()
        val mms = mutableListOf<Mms>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val path = uri.pathSegments
        val rows: List<Map<String, Any?>> = when {
            uri.authority == "sms" -> sms.map { mapOf("address" to it.address, "body" to it.body, "date" to it.date, "type" to it.type) }
            path.isEmpty() -> mms.map { mapOf("_id" to it.id, "date" to it.date, "msg_box" to it.msgBox) }
            // The selections are importSms's own: "mid = ? AND ct = ?" and "type = ?".
            path == listOf("part") -> mms.filter { it.id.toString() == args!![0] && args[1] == "text/plain" }
                .flatMap { it.texts }.map { mapOf("text" to it) }
            path.last() == "addr" -> mms.filter { it.id.toString() == path[0] }
                .mapNotNull { it.addresses[args!![0].toInt()] }.map { mapOf("address" to it) }
            else -> emptyList()
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
