/*
 * In the tests, SessionUser.isEnabled is true for 启用 and false for 禁用.
 */
package com.example.common.enums

enum class ValidStatus {
    启用, 禁用
}
