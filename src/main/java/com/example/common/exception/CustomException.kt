/*
 * Unchecked exception with an optional message and an optional numeric code.
 */
package com.example.common.exception

class CustomException(msg: String? = null, val code: Int? = null) : RuntimeException(msg) {
}
