/*
 * Immutable holder pairing a nullable avatar with a nullable display name.
 */
package com.cyvabex.im.call.bean

class AvatarNamePair(val avatar: String?, val displayName: String?)
