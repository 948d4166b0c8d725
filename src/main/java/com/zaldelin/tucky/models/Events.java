package com.zaldelin.tucky.models;

import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

/**
 * One row of the timeline. Type 1 is a temperature group, 2 a transition or connection change and
 * 3 a comment (its title holds the CommentType code). The date is an ISO UTC string from
 * DateUtil.dateToIsoString.
 */
public class Events {

    public TemperatureColor eColor;
    public TemperatureColor ePreviousColor;
    public TemperatureColor eNextColor;

    private int mType;
    private String mDate;
    private int mPos;
    private int mColor;
    private String mTitle;
    private String mDesc;
    private float mValue;

    public Events() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public int getPos() {
        return mPos;
    }

    public void setPos(int pos) {
        mPos = pos;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setValue(float value) {
        mValue = value;
    }

    /**
     * The value is stored in °C and converted to °F when celsius is false.
     */
    public float getValueWithPickedTempScale(boolean celsius) {
        return celsius ? mValue : TemperatureHelperKt.convertFromCelsiusToFahrenheit(mValue);
    }
}
