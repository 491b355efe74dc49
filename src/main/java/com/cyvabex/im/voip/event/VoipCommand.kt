/*
 * Wraps a single integer action code used as a VoIP command.
 */
package com.cyvabex.im.voip.event

class VoipCommand(action:Int) {
    val action = action
}
