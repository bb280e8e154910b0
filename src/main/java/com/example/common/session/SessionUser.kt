/*
 * Holds the signed-in user's profile, roles, menus and uKey settings, and hands them to Spring
 * Security as UserDetails. Authorities come from roleCodes, the username from account and the
 * password from pwd. The account counts as enabled only through its status. clone makes a shallow
 * copy that the session helpers then change.
 */
package com.example.common.session

import com.example.common.enums.UserType
import com.example.common.enums.ValidStatus
import com.example.common.enums.YesNo
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

class SessionUser : UserDetails, Cloneable {
    /**用户id */
    var id:Long?=null
    /**用户名称 */
    var name:String?=null
    /**用户账号 */
    var account:String?=null
    /**电话号码 */
    var phone:String?=null
    /**用户密码 */
    var pwd:String?=null
    /**状态 */
    var status:ValidStatus?=null
    /**是否逻辑删除 */
    var deleteFlag:Boolean?=null
    /**角色编码列表 */
    var roleCodes:List<String> = listOf()
    /**角色id列表 */
    var roleIds:List<Long> = listOf()
    /**用户类型 */
    var userType: UserType?=null
    /**令牌 */
    var token:String?=null
    /**菜单列表 */
    var menus:List<Node> = listOf()
    /**是否需要uKey校验 */
    var ukeyCheck: YesNo?=YesNo.否
    /**uKey序列号 */
    var ukeySerialNo: String?=null

    override fun getAuthorities(): Collection<GrantedAuthority> {
       // Each role code becomes one authority, so an empty roleCodes list gives no authorities.
       return this.roleCodes.map{ SimpleGrantedAuthority(it)}
    }

    override fun getPassword(): String {
        // Throws NullPointerException while pwd is unset.
        return pwd!!
    }

    override fun getUsername(): String {
        // Throws NullPointerException while account is unset.
        return account!!
    }

    override fun isAccountNonExpired(): Boolean {
        return true
    }

    override fun isAccountNonLocked(): Boolean {
        return true
    }

    override fun isCredentialsNonExpired(): Boolean {
        return true
    }

    override fun isEnabled(): Boolean {
        // Only 启用 counts as enabled; a null status counts as disabled.
        return status==ValidStatus.启用
    }

    public override fun clone(): SessionUser {
        // The copy shares its list objects with the original, but giving a field a new value on
        // the copy leaves the original unchanged.
        return super.clone() as SessionUser
    }
}
