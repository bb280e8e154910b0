/*
 * Finds the client IP address of the servlet request bound to the current thread. The socket
 * address is returned as is unless it is a loopback or private address. Only then are the
 * forwarding headers read, in a fixed order, with the socket address as the fallback.
 */
package com.example.common.utils

import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

object IpUtil {
    // Loopback and private-network addresses: the proxies whose forwarding headers are believed.
    private val PROXY = Regex("(127|10)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|0:0:0:0:0:0:0:1|::1")

    /**
     * 获取请求的IP地址
     *
     * @return IP地址
     */
    fun getClientIp(): String {
        // Throws when called on a thread with no bound request, because the attributes are then
        // null.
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

        val remoteAddr: String = request.remoteAddr
        if (!remoteAddr.matches(PROXY)) {
            return remoteAddr
        }
        var ipAddress: String? = null
        for (headerName in headerNames) {
            // In a forwarded list the client is the rightmost address that is not one of the proxies.
            ipAddress = request.getHeader(headerName)?.split(",")?.map { it.trim() }
                ?.let { ips -> ips.lastOrNull { !it.matches(PROXY) } ?: ips.first() }
            if (!ipAddress.isNullOrEmpty() && !"unknown".equals(ipAddress, ignoreCase = true)) {
                break
            }
        }

        if (ipAddress.isNullOrEmpty() || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = remoteAddr
        }
        return ipAddress
    }
}
