/*
 * Reads and writes the user held in the Spring Security context. setCurrentUser stores the user as
 * the token's principal. getCurrentUser returns a masked copy of that principal, or a placeholder
 * system user when none is stored.
 */
package com.example.common.session

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

/** 获取当前登录用户 */
fun getCurrentUser(): SessionUser {
    //获取用户登录信息(认证后才能获取)
    if (SecurityContextHolder.getContext().authentication != null &&
        SecurityContextHolder.getContext().authentication.principal is SessionUser) {
        // Cloning before masking keeps the stored principal's password and roles intact.
        val userObj = (SecurityContextHolder.getContext().authentication.principal as SessionUser).clone()
        //屏蔽用户密码
        userObj.pwd = "******"
        // 清空角色列表
        userObj.roleCodes = listOf()
        // The returned copy has an empty roleCodes, so its getAuthorities is empty too.
        return userObj
    } else {
        //未认证时返回系统用户
        val userObj = SessionUser()
        // With no principal stored, getCurrentUserId returns -1 instead of failing.
        userObj.id = -1
        userObj.name = "未知"
        userObj.account = "system"
        return userObj
    }
}

/**设置当前用户*/
fun setCurrentUser(user: SessionUser) {
    // The token's authorities come from roleCodes as they are at this call.
    val authentication = UsernamePasswordAuthenticationToken(user,user.pwd,user.authorities)
    SecurityContextHolder.getContext().authentication = authentication
}


/** 获取当前登录用户ID */
fun getCurrentUserId(): Long {
    // Throws NullPointerException when a stored user has a null id.
    return getCurrentUser().id!!
}
