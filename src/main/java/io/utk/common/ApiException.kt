package io.utk.common

/** A reply in which the server refused the request: its status code and its message. */
class ApiException(val code: Int, message: String) : Exception(message)
