/*
 * Holds small value classes for room and mic positions, tagged positions and an empty marker.
 */
package com.cyvabex.im.call

class CallModels {
    class RoomPosition(val position: Int)
    class PositionWithTag(val position: Int, val roomTag: String)
    class MicPosition(val position: Int)
    class EmptyMarker
}
