/*
 * Single callback carrying an Events value when a graph value changes.
 */
package com.zaldelin.tucky.interfaces;

import com.zaldelin.tucky.models.Events;

public interface UpdateHeaderFromGraphCallBack {
    void onChangeGraphValue(Events events);
}
