package org.dordano.memory.ui

/** One stored text message, as the Archive server's search returns it. */
data class Message(val address: String, val body: String, val timestamp: Long, val sent: Boolean) {
    // The server sends no id, so it is derived from the message's own fields.
    val id: Int get() = hashCode()
}
