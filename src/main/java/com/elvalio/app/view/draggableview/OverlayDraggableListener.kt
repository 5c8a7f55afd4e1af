/*
 * Callback contract that passes updated window layout params to a listener.
 */
package com.elvalio.app.view.draggableview

import android.view.WindowManager

interface OverlayDraggableListener {
    fun onParamsChanged(updatedParams: WindowManager.LayoutParams?)
}
