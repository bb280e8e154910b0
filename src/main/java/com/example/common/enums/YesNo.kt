/*
 * Yes/no flag with constants 是 (yes, ordinal 0) and 否 (no).
 */
package com.example.common.enums

enum class YesNo {
    是, 否
}
