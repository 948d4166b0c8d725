/*
 * Temperature unit helpers: Celsius/Fahrenheit conversion (×1.8 + 32), label swap, the stored unit
 * preference check, and picking the reading to show as maximum.
 */
package com.zaldelin.tucky.utils

import android.app.Activity
import android.content.Context
import com.zaldelin.tucky.R
import com.zaldelin.tucky.models.enums.TemperatureColor
import com.zaldelin.tucky.models.event.Temperature

fun String.replaceCelsiusForFahrenheit() = replace("°C", "°F")

/**
 * Reports Celsius when no mode is saved, as R.id.celsius is the default.
 */
fun Activity.isPrefsModeCelsius() = getSharedPreferences("USER", Context.MODE_PRIVATE)
        .getInt("temperature_mode", R.id.celsius) == R.id.celsius

/**
 * By operator precedence, any TOO_HIGH reading replaces the pick, so the last one wins (39 then
 * 38.5, both TOO_HIGH, gives 38.5); otherwise the highest value; empty gives null.
 */
fun findMaxTemperature(temperatures: List<Temperature>): Temperature? {
    return temperatures.fold(null, { max: Temperature?, it: Temperature ->
        if (max == null || max.color != TemperatureColor.TOO_HIGH &&
                it.value > max.value || it.color == TemperatureColor.TOO_HIGH) it else max
    })
}

fun Double.convertFromCelsiusToFahrenheit(): Double = (this * 1.8) + 32

fun Float.convertFromCelsiusToFahrenheit(): Float = (this * 1.8f) + 32

fun Float.convertFromFahrenheitToCelsius(): Float = (this - 32f) / 1.8f
