package com.drarizo.sara.ui.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

// Moves the indicator to the active tab unless the user is dragging it.
internal fun settleDragOffset(
    isDragging: MutableState<Boolean>,
    dragOffsetPx: MutableFloatState,
    tabWidthPx: Float,
    activeIndex: Int,
) {
    // Leaves the offset alone mid-drag so the finger's position isn't overwritten.
    if (!isDragging.value) {
        dragOffsetPx.floatValue = tabWidthPx * activeIndex
    }
}
