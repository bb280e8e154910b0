package com.example.common.utils

object BeanUtil {
    fun convertToMap(bean: Any): Map<String, Any?> {
        // Unchecked cast that assumes every key is a String.
        return convertBeanToMap(bean) as Map<String, Any?>
    }
}

/** The bean's properties keyed by property name, values unchanged; a map is returned as it is. */
fun convertBeanToMap(bean: Any): Map<*, *> {
    return bean as? Map<*, *> ?: cn.hutool.core.bean.BeanUtil.beanToMap(bean)
}
