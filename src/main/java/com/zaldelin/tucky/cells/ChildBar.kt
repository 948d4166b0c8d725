/*
 * Bar with three actions: toggling between two content views, an add action and connecting or
 * dissociating a device. Each click is forwarded to a ChildBarClickListeners set from outside;
 * until one is set, clicks do nothing. The change-view button keeps its state in the selected flag
 * of its image, which isChangeButtonInGraphState reads back. updateView sets the device button's
 * label from the listener's isDeviceConnected and must be called again whenever that answer
 * changes.
 */
package com.zaldelin.tucky.cells

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import com.zaldelin.tucky.R

// Button bar with change-view, add and device connection actions
class ChildBar : RelativeLayout {

    private lateinit var ui_btn_plus_view: CardView
    private lateinit var ui_btn_plus_view_im: ImageView
    private lateinit var connect_device: Button
    private lateinit var ui_btn_change_view: CardView
    private lateinit var ui_btn_change_view_im: ImageView
    /**
     * Null until setChildBarClickListeners is called; every use goes through a safe call.
     */
    private var childBarClickListeners: ChildBarClickListeners? = null;

    /**
     * Each constructor calls its matching super constructor and then runs the same initialize.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs, 0)
    }

    constructor(context: Context) : super(context) {
        initialize(context, null, 0)
    }

    private fun initialize(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val view = inflate(context, R.layout.view_child_bar, this)
        ui_btn_plus_view = view.findViewById(R.id.ui_btn_plus_view)
        ui_btn_plus_view_im = view.findViewById(R.id.ui_btn_plus_view_im)
        connect_device = view.findViewById(R.id.connect_device)
        ui_btn_change_view = view.findViewById(R.id.ui_btn_change_view)
        ui_btn_change_view_im = view.findViewById(R.id.ui_btn_change_view_im)
        // The new state is flipped and stored on the image before the listener is told, so the
        // listener and isChangeButtonInGraphState agree; selected means graph state.
        ui_btn_change_view.setOnClickListener{
            val isGraphState = !ui_btn_change_view_im.isSelected
            ui_btn_change_view_im.isSelected = isGraphState
            childBarClickListeners?.onChangeViewClicked(isGraphState)
        }
        ui_btn_plus_view.setOnClickListener{
            childBarClickListeners?.onAddViewClicked()
        }
        connect_device.setOnClickListener{
            childBarClickListeners?.onDeviceConnectionAction()
        }
        // At this point no listener is set yet, so the label is always the associate text.
        updateView()
    }

    fun setChildBarClickListeners(childBarClickListeners: ChildBarClickListeners) {
        this.childBarClickListeners = childBarClickListeners
        // Refreshes the label now that isDeviceConnected can be asked.
        updateView()
    }

    fun isChangeButtonInGraphState(): Boolean {
        return ui_btn_change_view_im.isSelected
    }

    fun updateView() {
        // A missing listener counts as not connected, giving the associate label.
        if(childBarClickListeners?.isDeviceConnected() == true){
           connect_device.setText(R.string.child_activity_btn_dissociate)
        }else{
            connect_device.setText(R.string.child_activity_btn_tucky_associate)
        }
    }
}
