/*
 * Draws one timeline row of the event list by placing one of three prebuilt child layouts in
 * rl_container: a temperature reading for type 1, a coloured segment with an optional label for
 * type 2, or an icon with a comment title for type 3. init must run once after construction,
 * because it inflates the three layouts and looks up every field that reuse and cleanView write
 * to. Each reuse empties the container and then adds at most one layout, so a recycled cell can
 * change type between rows, and any other type leaves the row empty.
 */
package com.zaldelin.tucky.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.utils.IconHelper;
import com.zaldelin.tucky.utils.TemperatureHelperKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Cells of the Event List
 */

public class EventCell extends RelativeLayout {

    private TextView ui_txt_temperature = null;
    private TextView ui_txt_hour = null;
    private View ui_view_topbar_two = null;
    private View ui_view_bottombar_two = null;
    private View ui_view_topbar_one = null;
    private View ui_view_bottombar_one = null;
    private View ui_view_center_one = null;
    private TextView ui_txt_label_left_one = null;
    private TextView ui_txt_label_right_one = null;
    private View ui_view_topbar = null;
    private View ui_view_bottombar = null;
    private View ui_view_topbar_third = null;
    private View ui_view_bottombar_third = null;
    private ImageView ui_logo_event_third = null;
    private TextView ui_txt_hour_event_third = null;
    private TextView ui_txt_title_event_third = null;
    private TextView ui_txt_desc_event_third = null;
    private RelativeLayout rl_container_info_event_third_right = null;
    private RelativeLayout rl_container_info_event_third = null;
    private TextView ui_txt_hour_event_third_right = null;
    private TextView ui_txt_title_event_third_right = null;
    private TextView ui_txt_desc_event_third_right = null;
    private RelativeLayout ui_rl_container_label_left = null;
    private RelativeLayout ui_rl_container_label_right = null;

    private LayoutInflater layoutInflater = null;
    private LayoutInflater layoutInflaterFirstView = null;
    private LayoutInflater layoutInflaterSecondView = null;
    private LayoutInflater layoutInflaterThirdView = null;
    private View firstView = null;
    private View secondView = null;
    private View thirdView = null;
    private View rowView;
    private RelativeLayout rl_container = null;
    private Context m_context = null;

    /**
     * Stored timestamps are parsed as UTC with a literal Z. hourFormat then prints the hour in the
     * device's default zone, so a value ending T14:05:00Z shows 14:05 on a UTC device and 16:05 at
     * UTC+2.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public EventCell(Context context) {
        super(context);
        this.m_context = context;
        layoutInflater = LayoutInflater.from(context);
        // An ID that TimeZone does not recognise falls back to GMT, so parsing happens in UTC
        // either way.
        dateFormat.setTimeZone(TimeZone.getTimeZone("+0000"));
    }

    /**
     * Inflates the three layouts with attachToRoot false so they stay detached until reuse adds
     * one. It returns this so the adapter can cast the result back to EventCell.
     */
    public View init() {

        rowView = layoutInflater.inflate(R.layout.cell_event_container, this);

        rl_container = rowView.findViewById(R.id.rl_container);

        layoutInflaterFirstView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflaterSecondView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflaterThirdView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        firstView = layoutInflaterFirstView.inflate(R.layout.cell_event_child_type_one, rl_container, false);
        ui_view_topbar_one = firstView.findViewById(R.id.ui_view_topbar_one);
        ui_view_bottombar_one = firstView.findViewById(R.id.ui_view_bottombar_one);
        ui_view_center_one = firstView.findViewById(R.id.ui_view_center_one);
        ui_rl_container_label_right = firstView.findViewById(R.id.ui_rl_container_label_right);
        ui_rl_container_label_left = firstView.findViewById(R.id.ui_rl_container_label_left);
        ui_txt_label_left_one = firstView.findViewById(R.id.ui_txt_label_left_one);
        ui_txt_label_right_one = firstView.findViewById(R.id.ui_txt_label_right_one);


        secondView =  layoutInflaterSecondView.inflate(R.layout.cell_event_child_type_two, rl_container, false);
        ui_txt_temperature = secondView.findViewById(R.id.ui_txt_temperature);
        ui_txt_hour = secondView.findViewById(R.id.ui_txt_hour);
        ui_view_topbar = secondView.findViewById(R.id.ui_view_topbar);
        ui_view_bottombar = secondView.findViewById(R.id.ui_view_bottombar);

        thirdView =  layoutInflaterThirdView.inflate(R.layout.cell_event_child_type_third, rl_container, false);
        ui_view_topbar_third = thirdView.findViewById(R.id.ui_view_topbar_third);
        ui_view_bottombar_third = thirdView.findViewById(R.id.ui_view_bottombar_third);
        ui_logo_event_third = thirdView.findViewById(R.id.ui_logo_event_third);
        ui_txt_hour_event_third = thirdView.findViewById(R.id.ui_txt_hour_event_third);
        ui_txt_title_event_third = thirdView.findViewById(R.id.ui_txt_title_event_third);
        ui_txt_desc_event_third = thirdView.findViewById(R.id.ui_txt_desc_event_third);

        ui_txt_hour_event_third_right = thirdView.findViewById(R.id.ui_txt_hour_event_third_right);
        ui_txt_title_event_third_right = thirdView.findViewById(R.id.ui_txt_title_event_third_right);
        ui_txt_desc_event_third_right = thirdView.findViewById(R.id.ui_txt_desc_event_third_right);
        rl_container_info_event_third_right = thirdView.findViewById(R.id.rl_container_info_event_third_right);
        rl_container_info_event_third = thirdView.findViewById(R.id.rl_container_info_event_third);

        return this;
    }

    public void reuse(Events event, Events nextEvent, boolean modeCelsius) {
        int eventColor;
        int eventNextColor;

        // Clearing first is required: adding a child layout that still has rl_container as its
        // parent would throw IllegalStateException, and a recycled cell would otherwise stack
        // layouts from earlier rows.
        cleanView();

        String title = "";
        String hours = "";

        // The type is a plain int, and each branch builds a different row kind from it.
        if (event.getType() == 3) {

            // For comment rows the title field holds the CommentType number as text, so a
            // non-numeric title throws NumberFormatException here. The displayed title then comes
            // from the string resource for that type.
            CommentType type = CommentType.fromInt(Integer.parseInt(event.getTitle()));

            TemperatureColor eColor = event.eColor;
            int colorTop = temperatureColor2ResourceColor(event.ePreviousColor);
            int colorBottom = temperatureColor2ResourceColor(event.eNextColor);

            switch (type) {
                case NOTES:
                    title = getResources().getString(R.string.comment_note);
                    break;
                case BED:
                    title = getResources().getString(R.string.comment_bed);
                    break;
                case CRY:
                    title = getResources().getString(R.string.comment_cry);
                    break;
                case EAT:
                    title = getResources().getString(R.string.comment_eat);
                    break;
                case MEDICINE:
                    title = getResources().getString(R.string.comment_medicine);
                    break;
            }

            // A missing or unparsable date leaves the hour blank instead of failing the row.
            if (event.getDate() != null) {
                try {
                    Date date = dateFormat.parse(event.getDate());
                    hours = hourFormat.format(date);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A pos of 1 puts the comment text in the right container, and any other value uses
            // the left one.
            if (event.getPos() == 1) {
                rl_container_info_event_third_right.setVisibility(View.VISIBLE);
                ui_txt_title_event_third_right.setText(title);
                ui_txt_desc_event_third_right.setText(event.getDesc());
                ui_txt_hour_event_third_right.setText(hours);
                rl_container_info_event_third.setVisibility(View.GONE);
            }
            else {
                rl_container_info_event_third.setVisibility(View.VISIBLE);
                ui_txt_title_event_third.setText(title);
                ui_txt_desc_event_third.setText(event.getDesc());
                ui_txt_hour_event_third.setText(hours);
                rl_container_info_event_third_right.setVisibility(View.GONE);
            }

            // The top bar takes the next event's colour and the bottom bar the previous event's,
            // in the same order as the type 2 segment.
            ui_view_topbar_third.setBackgroundColor(colorBottom);
            ui_view_bottombar_third.setBackgroundColor(colorTop);

            // The icon depends on both the comment type and the event's own colour.
            ui_logo_event_third.setImageResource(IconHelper.eventIcon(type, eColor));

            rl_container.addView(thirdView);
        }
        else if (event.getType() == 2) {

            eventColor = temperatureColor2ResourceColor(event.ePreviousColor);
            eventNextColor = temperatureColor2ResourceColor(event.eColor);
            int nextColor = temperatureColor2ResourceColor(event.eNextColor);

            title = event.getTitle();
            // An empty title hides both label containers. Otherwise a pos of 1 shows the label on
            // the left, the opposite side from comment rows, tinted with the event's own colour.
            if (title.equals("")) {
                ui_rl_container_label_left.setVisibility(View.GONE);
                ui_rl_container_label_right.setVisibility(View.GONE);
            }
            else {
                if (event.getPos() == 1) {
                    ui_rl_container_label_left.setVisibility(View.VISIBLE);
                    ui_txt_label_left_one.setText(title);
                    ui_txt_label_left_one.setTextColor(eventNextColor);
                    ui_rl_container_label_right.setVisibility(View.GONE);
                }
                else {
                    ui_rl_container_label_right.setVisibility(View.VISIBLE);
                    ui_txt_label_right_one.setText(title);
                    ui_txt_label_right_one.setTextColor(eventNextColor);
                    ui_rl_container_label_left.setVisibility(View.GONE);
                }
            }

            // Three stacked segments are drawn: top in eNextColor, centre in eColor and bottom in
            // ePreviousColor, each with 10 px corners and no stroke.
            makeRoundCorner(nextColor, 10, ui_view_topbar_one, 0, nextColor);
            makeRoundCorner(eventNextColor, 10, ui_view_center_one, 0, eventNextColor);
            makeRoundCorner(eventColor, 10, ui_view_bottombar_one, 0, eventColor);
            rl_container.addView(firstView);

            ui_txt_label_right_one = firstView.findViewById(R.id.ui_txt_label_right_one);
        }
        else if (event.getType() == 1) {
            eventColor = temperatureColor2ResourceColor(event.eColor);
            title = "";
            // TOO_LOW and TOO_HIGH show fixed text in the chosen scale. Every other colour shows
            // the value with one decimal, so 36.64 gives 36.6°C, or 36,6°C under a locale that
            // uses a decimal comma.
            switch (event.eColor) {
                case TOO_LOW:
                    title = getContext().getResources().getString(R.string.too_low_temperature);
                    if (!modeCelsius) {
                        title = getContext().getResources().getString(R.string.too_low_temperature_fahrenheit);
                    }
                    break;
                case TOO_HIGH:
                    title = getContext().getResources().getString(R.string.too_high_temperature);
                    if (!modeCelsius) {
                        title = getContext().getResources().getString(R.string.too_high_temperature_fahrenheit);
                    }
                    break;
                default:
                    // The number comes from getValueWithPickedTempScale with the same flag, and
                    // the °C suffix is rewritten afterwards in Fahrenheit mode.
                    title = String.format(Locale.getDefault(), "%.1f°C", event.getValueWithPickedTempScale(modeCelsius));
                    if (!modeCelsius) {
                        title = TemperatureHelperKt.replaceCelsiusForFahrenheit(title);
                    }
                    break;
            }

            ui_txt_temperature.setText(title);
            // For TOO_LOW and TOO_HIGH this colour is grey, because temperatureColor2ResourceColor
            // has no case for them.
            ui_txt_temperature.setTextColor(eventColor);

            makeRoundCorner(eventColor, 10, ui_view_topbar, 0, eventColor);
            makeRoundCorner(eventColor, 10, ui_view_bottombar, 0, eventColor);

            // Unlike comment rows there is no null check here, so a type 1 event needs a date. An
            // unparsable date empties the hour text.
            try {
                Date date = dateFormat.parse(event.getDate());
                hours = hourFormat.format(date);
                ui_txt_hour.setText(hours);
            }
            catch (ParseException e) {
                e.printStackTrace();
                ui_txt_hour.setText(hours);
            }
            rl_container.addView(secondView);
        }
    }

    /**
     * Also blanks the temperature text so no old reading shows through. Both fields are set in
     * init, which therefore has to have run.
     */
    public void cleanView() {
        ui_txt_temperature.setText("");
        rl_container.removeAllViews();
    }

    /**
     * Builds a fresh GradientDrawable on each call. cornerRadius and borderWidth are in pixels,
     * and the callers pass a zero border, so the stroke draws nothing.
     */
    public static void makeRoundCorner(int bgColor, int cornerRadius, View view, int borderWidth, int borderColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(borderWidth, borderColor);
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * A null colour maps to 0, which is fully transparent. GREEN, ORANGE and RED each get their
     * own resource, and every other value, TOO_LOW and TOO_HIGH included, falls back to grey.
     */
    private int temperatureColor2ResourceColor(TemperatureColor temperatureColor) {
        if (temperatureColor == null) { return 0; }

        switch (temperatureColor) {
            case GREEN:
                return getResources().getColor(R.color.colorGreen);
            case ORANGE:
                return getResources().getColor(R.color.colorOrange);
            case RED:
                return getResources().getColor(R.color.colorRed);
            default:
                return getResources().getColor(R.color.colorGrey);
        }
    }
}
