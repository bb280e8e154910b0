package com.example.common.utils

object BeanUtil {
    fun convertToMap(bean: Any): Map<String, Any?> {
        // Unchecked cast that assumes every key is a String.
        return convertBeanToMap(bean) as Map<String, Any?>
    }
}
