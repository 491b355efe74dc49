/*
 * Extends UserCache so that call participants prefer the latest data UserCacheManager holds for
 * the same uuid. It falls back to the values stored on this object only when no cached entry
 * exists.
 */
package com.cyvabex.im.call.bean

import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager

class CallUserInfo: UserCache() {
    override fun getAvatar(): String? {//最新用户信息
        // A cached entry wins even when its avatar is null; the stored value is used only when the
        // lookup itself returns null.
        val cachedUser = getCachedUser()
        return if (cachedUser != null) {
            cachedUser.avatar
        } else super.getAvatar()
    }

    override fun getDisplayName(): String? {//最新用户信息
        val cachedUser = getCachedUser()
        return if (cachedUser != null) {
            cachedUser.displayName
        } else super.getDisplayName()
    }

    // 简称：名
    fun getDisplaySimpleName(): String {
        val cachedUser = getCachedUser()
        // Never returns null: when neither the cached nor the stored first name is set, the result
        // is an empty string.
        return (if (cachedUser != null) {
            cachedUser.firstName
        } else firstName) ?: ""
    }

    private fun getCachedUser(): UserCache? {
        return UserCacheManager.getCached(uuid)
    }
}
