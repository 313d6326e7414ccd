package com.dalsalia.ui.vending

import com.dalsalia.data.LocalizedName

/** Status of the door-open sequence, surfaced in the door-open dialog. */
internal sealed interface DoorOpenStatus {
    data object Opening : DoorOpenStatus
    /**
     * anyFailed defaults to false, so Opened() carries no failure flag; Failed and Blocked carry
     * text, the object states none.
     */
    data class Opened(val anyFailed: Boolean = false) : DoorOpenStatus
    data class Failed(val message: String) : DoorOpenStatus
    data object Locked : DoorOpenStatus
    data object Uncertain : DoorOpenStatus

    /**
     * The door opening was blocked; [message] carries the localized reason.
     */
    data class Blocked(val message: LocalizedName) : DoorOpenStatus
}
