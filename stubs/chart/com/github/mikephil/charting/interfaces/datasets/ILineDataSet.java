/* Stand-in for MPAndroidChart, members GraphFragment uses only. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    boolean addEntry(Entry e);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    int getColor();

    float getLineWidth();

    int getFillColor();
}
