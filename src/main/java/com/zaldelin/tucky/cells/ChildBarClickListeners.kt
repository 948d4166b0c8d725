/*
 * Callbacks for view switching, adding views, and device connection state and actions.
 */
package com.zaldelin.tucky.cells

interface ChildBarClickListeners {

    fun onChangeViewClicked(changeForGraph: Boolean)

    fun onAddViewClicked()

    fun onDeviceConnectionAction()

    fun isDeviceConnected(): Boolean

}
