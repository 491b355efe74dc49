/*
 * Declares an empty VoipUtil class that has no members or behaviour.
 */
package com.cyvabex.im.voip.event

class VoipUtil {

}
