package com.example.common.utils

import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

object IpUtil {
    /**
     * 获取请求的IP地址
     *
     * @return IP地址
     */
    fun getClientIp(): String {
        val requestAttributes =
            RequestContextHolder.getRequestAttributes() as ServletRequestAttributes
        val request = requestAttributes.request

        val headerNames = arrayOf(
            "X-Real-IP",
            "X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "HTTP_X_FORWARDED",
            "HTTP_X_CLUSTER_CLIENT_IP",
            "HTTP_CLIENT_IP",
            "REMOTE_ADDR"
        )

        var ipAddress: String? = null
        for (headerName in headerNames) {
            ipAddress = request.getHeader(headerName)
            if (!ipAddress.isNullOrEmpty() && !"unknown".equals(ipAddress, ignoreCase = true)) {
                break
            }
        }

        if (ipAddress.isNullOrEmpty() || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = "0.0.0.0"
        }
        return ipAddress
    }
}
