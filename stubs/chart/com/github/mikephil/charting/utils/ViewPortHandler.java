/* Stand-in for MPAndroidChart, members GraphFragment uses only. */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
