/*
 * Shows one child's status card: photo, first name, latest temperature, connection icon, battery
 * level, body position and the maximum temperature of the last three hours. The constructor
 * inflates the layout, caches every widget and starts a rotating spinner. setData is the single
 * refresh entry point: it hides every status widget, then shows again only those that fit the
 * connection state, and returns the temperature colour for the caller. The private helpers turn
 * temperatures and positions into text, colour and drawable resources. setPictureClickListener
 * enables or disables taps on the photo separately.
 */
package com.zaldelin.tucky.cells

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zaldelin.tucky.R
import com.zaldelin.tucky.models.ChildBattery
import com.zaldelin.tucky.models.ChildInformation
import com.zaldelin.tucky.models.ChildPosition
import com.zaldelin.tucky.models.Tucky
import com.zaldelin.tucky.models.enums.ConnectionStatus
import com.zaldelin.tucky.models.enums.Position
import com.zaldelin.tucky.models.enums.TemperatureColor
import com.zaldelin.tucky.models.event.Connection
import com.zaldelin.tucky.models.event.Temperature
import com.zaldelin.tucky.utils.convertFromCelsiusToFahrenheit
import com.zaldelin.tucky.utils.replaceCelsiusForFahrenheit
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

// Child banner showing picture, name, temperature, connection, battery and position
class Banner : LinearLayout {

    /**
     * Implemented by the host to react to taps on the child's photo; wired through
     * setPictureClickListener.
     */
    interface OnClickCallback {
        fun onPictureClicked()
    }

    private lateinit var pictureView: CircleImageView
    private lateinit var nameView: AppCompatTextView
    private lateinit var temperatureView: AppCompatTextView
    private lateinit var reconnectionInformationView: AppCompatTextView
    private lateinit var maxLast3HoursView: AppCompatTextView
    private lateinit var connectionView: AppCompatImageView
    private lateinit var batteryView: AppCompatImageView
    /**
     * Nullable, unlike the other views, because every access uses safe calls, so a layout without
     * the position icon or badge is tolerated.
     */
    private var positionView: AppCompatImageView? = null
    private lateinit var maxLast3HoursViewGroup: LinearLayout
    private lateinit var reconnectionInformationViewGroup: LinearLayout
    private var positionGroup: CardView? = null
    private lateinit var spinner: AppCompatImageView
    /**
     * Border width the picture view has from the layout, captured after inflation and restored
     * when no custom photo is shown.
     */
    private var borderWidth: Int = 0
    /**
     * Border width applied only while a decoded photo from childInformation is displayed.
     */
    private val destBorderWidth = resources.getDimensionPixelSize(R.dimen.border)

    companion object {
        private const val TAG = "Banner"
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Inflates into this LinearLayout, so every later findViewById searches the banner's own
        // children.
        val view = View.inflate(context, R.layout.view_banner, this)
        pictureView = view.findViewById(R.id.picture)
        nameView = view.findViewById(R.id.name)
        temperatureView = view.findViewById(R.id.temperature)
        reconnectionInformationView = findViewById(R.id.reconnection_information_label)
        maxLast3HoursView = view.findViewById(R.id.max_last_3_hours_value)
        connectionView = view.findViewById(R.id.connection)
        batteryView = view.findViewById(R.id.battery)
        positionView = view.findViewById(R.id.position)
        maxLast3HoursViewGroup = view.findViewById(R.id.max_last_3_hours_group)
        reconnectionInformationViewGroup = view.findViewById(R.id.reconnection_information_group)
        positionGroup = view.findViewById(R.id.position_badge)
        spinner = view.findViewById(R.id.spinner)
        // The spinner starts rotating as soon as the banner is built, before any data arrives.
        startSpinnerAnim()

        // Read after inflation so it holds the layout's value, not the zero default.
        borderWidth = pictureView.borderWidth
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private fun startSpinnerAnim() {
        // fillAfter keeps the view at its final rotation when the animation ends, and the linear
        // interpolator gives a constant turning speed.
        val rotation = AnimationUtils.loadAnimation(context, R.anim.rotation)
        rotation?.run {
            fillAfter = true
            interpolator = LinearInterpolator()
            spinner.startAnimation(rotation)
        }
    }

    /**
     * A null callback disables the photo view so taps on it do nothing; a non-null one enables it
     * and forwards each tap.
     */
    fun setPictureClickListener(callback: OnClickCallback?) {
        if (callback != null) {
            pictureView.isEnabled = true
            pictureView.setOnClickListener { callback.onPictureClicked() }
        } else {
            pictureView.isEnabled = false
        }
    }

    /**
     * Returns the last temperature's colour only when the connection is neither DISSOCIATED,
     * ASSOCIATED nor DISCONNECTED; every other case returns UNDEFINE. Example: status ASSOCIATED
     * shows the connection icon and the "connection in progress" text, leaves temperature, battery
     * and position hidden, and returns UNDEFINE.
     */
    fun setData(
        childInformation: ChildInformation?,
        tucky: Tucky?,
        lastTemperature: Temperature?,
        maxTemperatureLast3hours: Temperature?,
        lastConnection: Connection?,
        battery: ChildBattery?,
        position: ChildPosition?,
        prefsModeCelsius: Boolean
    ): TemperatureColor {

        var color = TemperatureColor.UNDEFINE
        nameView.text = childInformation?.firstName
        // An empty or null picture string falls back to the default head drawable instead of
        // decoding.
        if (childInformation?.picture != null && childInformation.picture != "") {
            val decodedString = Base64.decode(childInformation.picture, Base64.DEFAULT)
            val base64Bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            pictureView.setImageBitmap(base64Bitmap)
            pictureView.borderWidth = destBorderWidth
        } else {
            pictureView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baby_head_profil_page))
            pictureView.borderWidth = borderWidth
        }

        // INVISIBLE rather than GONE keeps each widget's space, so the card layout does not shift
        // between states; the branches below only ever switch views back to VISIBLE.
        temperatureView.visibility = View.INVISIBLE
        positionGroup?.visibility = View.INVISIBLE
        positionView?.visibility = View.INVISIBLE
        batteryView.visibility = View.INVISIBLE
        connectionView.visibility = View.INVISIBLE
        maxLast3HoursViewGroup.visibility = View.INVISIBLE
        reconnectionInformationViewGroup.visibility = View.INVISIBLE

        if (lastConnection != null && lastConnection.status != ConnectionStatus.DISSOCIATED) {
            connectionView.visibility = View.VISIBLE
            // A null tucky selects the cloud icon, any non-null tucky the Bluetooth icon.
            if (tucky == null) {
                connectionView.setImageResource(R.drawable.ic_connection_cloud)
            } else {
                connectionView.setImageResource(R.drawable.ic_connection_bluetooth)
            }

            if (lastConnection.status == ConnectionStatus.ASSOCIATED) {
                reconnectionInformationViewGroup.visibility = View.VISIBLE
                reconnectionInformationView.text = resources.getString(R.string.connection_in_progress)
            } else if (lastConnection.status == ConnectionStatus.DISCONNECTED) {
                reconnectionInformationViewGroup.visibility = View.VISIBLE
                reconnectionInformationView.text = resources.getString(R.string.reconnection_in_progress)
            } else {
                temperatureView.visibility = View.VISIBLE
                batteryView.visibility = View.VISIBLE
                positionGroup?.visibility = View.VISIBLE
                positionView?.visibility = View.VISIBLE
                temperatureView.text = temperature2String(lastTemperature, prefsModeCelsius)
                temperatureView.setTextColor(ContextCompat.getColor(context, temperature2ColorResource(lastTemperature)))
                color = lastTemperature?.color ?: TemperatureColor.UNDEFINE
                // With no battery data the level is set to 255.
                batteryView.setImageLevel(battery?.value ?: 255)

                // Unknown or null positions map to resource 0, which leaves the icon without an
                // image.
                positionView?.setImageResource(childPosition2DrawableResource(position))
            }
        }

        // Shown whenever a maximum exists, independent of the connection state handled above.
        if (maxTemperatureLast3hours != null) {
            maxLast3HoursViewGroup.visibility = View.VISIBLE
            maxLast3HoursView.text = temperature2String(maxTemperatureLast3hours, prefsModeCelsius)
            maxLast3HoursView.setTextColor(ContextCompat.getColor(context, temperature2ColorResource(maxTemperatureLast3hours)))
        }

        // Restarts the spinner rotation on every refresh.
        startSpinnerAnim()

        return color
    }

    @ColorRes
    private fun temperature2ColorResource(temperature: Temperature?): Int {
        // Null, UNDEFINE, TOO_LOW and TOO_HIGH all map to grey; only GREEN, ORANGE and RED get
        // their own colour.
        return when (temperature?.color) {
            TemperatureColor.UNDEFINE -> R.color.colorGrey
            TemperatureColor.TOO_LOW -> R.color.colorGrey
            TemperatureColor.TOO_HIGH -> R.color.colorGrey
            TemperatureColor.GREEN -> R.color.colorGreen
            TemperatureColor.ORANGE -> R.color.colorOrange
            TemperatureColor.RED -> R.color.colorRed
            else -> R.color.colorGrey
        }
    }

    private fun temperature2BackgroundDrawable(temperature: Temperature?): Drawable {
        val color = ContextCompat.getColor(context, temperature2ColorResource(temperature))
        // Tints the badge drawable with the same colour temperature2ColorResource picks for the
        // text.
        return ContextCompat.getDrawable(context, R.drawable.bg_banner_badge)!!.apply {
            DrawableCompat.setTint(this, color)
        }
    }

    private fun temperature2String(temperature: Temperature?, prefsModeCelsius: Boolean): String {
        val color = temperature?.color
        // A missing temperature or colour gives the undefined-temperature text; TOO_LOW and
        // TOO_HIGH use fixed strings chosen by unit; any other colour formats the value with one
        // decimal and a °C suffix. Example: value 36.6 in Celsius mode gives "36.6°C", with the
        // decimal separator of the default locale.
        var result = if (temperature == null || color == null) {
            resources.getString(R.string.undefined_temperature)
        } else when (color) {
            TemperatureColor.TOO_LOW -> resources.getString(if (prefsModeCelsius) R.string.too_low_temperature else R.string.too_low_temperature_fahrenheit)
            TemperatureColor.TOO_HIGH -> resources.getString(if (prefsModeCelsius) R.string.too_high_temperature else R.string.too_high_temperature_fahrenheit)
            else -> String.format(Locale.getDefault(), "%.1f\u00B0C", if (prefsModeCelsius) temperature.value else temperature.value.toDouble().convertFromCelsiusToFahrenheit())
        }

        // In Fahrenheit mode the value has already been converted, so this step only swaps the
        // unit in the text, and it runs on the fixed strings too.
        if (!prefsModeCelsius) {
            result = result.replaceCelsiusForFahrenheit()
        }
        return result
    }

    @DrawableRes
    private fun childPosition2DrawableResource(position: ChildPosition?): Int {
        // Left and right lateral decubitus share a single icon.
        return when (position?.value) {
            Position.POSITION_STANDING -> R.drawable.ic_position_stand_up
            Position.POSITION_DECUBITUS_SUPINE -> R.drawable.ic_position_suprine
            Position.POSITION_DECUBITUS_PRONE -> R.drawable.ic_position_prone
            Position.POSITION_DECUBITUS_LATERAL_LEFT -> R.drawable.ic_position_lateral_decubitus
            Position.POSITION_DECUBITUS_LATERAL_RIGHT -> R.drawable.ic_position_lateral_decubitus
            else -> 0
        }
    }
}
