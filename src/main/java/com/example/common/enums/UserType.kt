/*
 * Declares an enum with no constants, so it has no values.
 */
package com.example.common.enums

enum class UserType
