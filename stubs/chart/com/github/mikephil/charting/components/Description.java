/* Stand-in for MPAndroidChart, members GraphFragment uses only. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
