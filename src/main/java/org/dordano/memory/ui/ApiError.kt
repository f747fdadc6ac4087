package org.dordano.memory.ui

/** A non-2xx reply of the Archive server: its HTTP status and its "error" text. */
class ApiError(val status: Int, message: String) : Exception(message)
