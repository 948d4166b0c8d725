/*
 * Draws one day of temperature readings as a line chart, with time of day on the X axis and
 * temperature on the Y axis. onCreateView reads the Celsius/Fahrenheit preference and runs
 * setUpChart once. update() re-runs the setup if that preference has changed, picks the
 * empty-chart text from the day's sync status and rebuilds the data. Readings are split into
 * separate colored data sets whenever their color changes or more than five minutes pass between
 * them. The fragment itself formats labels on both axes, and the inner renderer chooses the tick
 * spacing and draws a short vertical line at each X label.
 */
package com.zaldelin.tucky.fragments;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.TemperatureHelperKt;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the value formatter for both axes; getFormattedValue tells them apart by comparing the
 * given axis with the chart's X axis.
 */
public class GraphFragment extends Fragment implements IAxisValueFormatter {

    private static String TAG = GraphFragment.class.getSimpleName();

    private LineChart mChart;
    private TextView mTemperatureInformation;
    /**
     * Start of the displayed day. X values are seconds since this moment, and the X label
     * formatter converts them back; it is set only when there is data.
     */
    private Date mStartOfDate;
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Unit mode used by the current chart setup; update() compares it with the stored preference
     * to know when to run setUpChart again.
     */
    private boolean isPrefsModeCelsius;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_graph, container, false);

        mChart = view.findViewById(R.id.fragment_graph_chart);
        mTemperatureInformation = view.findViewById(R.id.fragment_graph_information_07);

        isPrefsModeCelsius = TemperatureHelperKt.isPrefsModeCelsius(getActivity());

        setUpChart();

        return view;
    }

    /**
     * Applies all chart styling, including the unit-dependent information text and Y range, so
     * update() can call it again after the unit changes.
     */
    private void setUpChart() {

        if (!isPrefsModeCelsius) {
            mTemperatureInformation.setText(getString(R.string.graph_rectal_information_fahrenheit));
        } else {
            mTemperatureInformation.setText(getString(R.string.graph_rectal_information));
        }

        // Cacher la description par defaut
        mChart.setNoDataTextColor(getResources().getColor(R.color.graphLine));
        mChart.getLegend().setEnabled(false);
        mChart.setScaleYEnabled(false);
        mChart.setDescription(null);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setExtraTopOffset(10);
        mChart.setExtraRightOffset(5);
        mChart.setMinOffset(0);
        mChart.setDoubleTapToZoomEnabled(false);

        mChart.setExtraBottomOffset(10);

        YAxis yAxisLeft = mChart.getAxisLeft();
        // The Y range is fixed at 32 to 42 degrees Celsius, converted when Fahrenheit is active,
        // and Y scaling is turned off so the range stays put.
        if (isPrefsModeCelsius) {
            yAxisLeft.setAxisMinimum(32);
            yAxisLeft.setAxisMaximum(42);
        } else {
            yAxisLeft.setAxisMinimum(TemperatureHelperKt.convertFromCelsiusToFahrenheit(32));
            yAxisLeft.setAxisMaximum(TemperatureHelperKt.convertFromCelsiusToFahrenheit(42));
        }
        yAxisLeft.setGridColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setAxisLineColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setTextColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setValueFormatter(this);

        // The right axis is enabled without labels or grid lines, so only its axis line is drawn.
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setEnabled(true);
        yAxisRight.setDrawLabels(false);
        yAxisRight.setDrawGridLines(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setGridColor(getResources().getColor(R.color.graphLine));
        xAxis.setAxisLineColor(getResources().getColor(R.color.graphLine));
        xAxis.setTextColor(getResources().getColor(R.color.graphLine));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(this);

        // Replaces the default X renderer, reusing the chart's view port handler and transformer,
        // so tick placement follows MyXAxisRenderer.
        MyXAxisRenderer myXAxisRenderer =
                new MyXAxisRenderer(mChart.getViewPortHandler(),
                        xAxis,
                        mChart.getRendererXAxis().getTransformer()
                );
        mChart.setXAxisRenderer(myXAxisRenderer);
    }

    /**
     * Re-reads the unit preference first so the styling matches before any data is built; the
     * day's status only sets the text shown when the chart has no data.
     */
    public void update(Day day, List<Temperature> temperatures) {

        boolean currentTemperatureMode = TemperatureHelperKt.isPrefsModeCelsius(getActivity());

        if (isPrefsModeCelsius != currentTemperatureMode) {
            // With only two modes, flipping the flag makes it match the new preference.
            isPrefsModeCelsius = !isPrefsModeCelsius;
            setUpChart();
        }

        switch (day.getStatus()) {
            case NO_SYNC:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_no_sync));
                break;
            case SYNC_FAILED:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_sync_failed));
                break;
            default:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_no_data));
        }

        updateTemperatures(day, temperatures);
    }

    private void updateTemperatures(Day day, List<Temperature> temperatures) {

        // An empty list clears the data so the no-data text appears, and hides the information
        // text.
        if (temperatures.size() == 0) {
            mChart.setData(null);
            mTemperatureInformation.setVisibility(View.INVISIBLE);
        } else {
            mStartOfDate = day.getStartDate();

            Temperature previousTemperature = null;
            List<ILineDataSet> currentDataSets = new ArrayList<>();
            // Parcourir toutes les temperatures pour construire le graphique
            for (Temperature temperature : temperatures) {

                // Position en X en secondes depuis le debut de la journee
                float position = (float) (temperature.getDate().getTime() - mStartOfDate.getTime()) / 1000;

                // TOO_HIGH readings are plotted at a fixed 45 degrees Celsius instead of their
                // measured value.
                Entry entry;
                if (temperature.getColor() != TemperatureColor.TOO_HIGH) {
                    entry = new Entry(position, temperature.getValue());
                } else {
                    entry = new Entry(position, 45);
                }

                // In Fahrenheit mode the entry is rebuilt from the converted value, and that
                // includes the fixed 45 used for TOO_HIGH.
                if (!isPrefsModeCelsius) {
                    if (temperature.getColor() != TemperatureColor.TOO_HIGH) {
                        entry = new Entry(position, TemperatureHelperKt.convertFromCelsiusToFahrenheit(temperature.getValue()));
                    } else {
                        entry = new Entry(position, TemperatureHelperKt.convertFromCelsiusToFahrenheit(45));
                    }
                }

                // A new data set starts for the first reading or after a gap longer than 300
                // seconds, which breaks the line; readings at 10:00:00 and 10:06:00 are 360 s
                // apart and so land in two sets.
                if (previousTemperature == null || ((temperature.getDate().getTime() - previousTemperature.getDate().getTime()) / 1000) > 300) {
                    // Nouvelle courbe
                    currentDataSets.add(newDataSet(temperature.getColor()));
                } else if (!previousTemperature.getColor().equals(temperature.getColor())) {
                    // Nouvelle courbe
                    // Dupliquer le meme point dans la nouvelle courbe pour eviter tout blanc
                    currentDataSets.get(currentDataSets.size() - 1).addEntry(entry);
                    currentDataSets.add(newDataSet(temperature.getColor()));
                }

                // Each reading is added to the last set, which after a color change is the new
                // one, so the boundary point ends up in both sets.
                currentDataSets.get(currentDataSets.size() - 1).addEntry(entry);

                previousTemperature = temperature;
            }

            // One data set is made for each run of same-colored, closely spaced readings.
            LineData lineData = new LineData(currentDataSets);

            mChart.setData(lineData);

            XAxis xAxis = mChart.getXAxis();
            // mAxisRange is the X span in seconds that the chart computed from the data just set.
            float rangeXAxis = xAxis.mAxisRange;
            // Spans over an hour allow horizontal zoom between one and six visible hours, so a
            // 10-hour span shows at most 6 hours at once; shorter spans show everything with zoom
            // off.
            if (rangeXAxis > 3600f) {
                mChart.setScaleXEnabled(true);
                mChart.setVisibleXRange(6 * 3600, 3600);
            } else {
                mChart.setScaleXEnabled(false);
                mChart.setVisibleXRange(rangeXAxis, rangeXAxis);
            }
            if (temperatures.size() > 0) {
                float position =
                        (float) (temperatures.get(temperatures.size() - 1).getDate().getTime() - mStartOfDate.getTime()) /
                                1000;
                // Scrolls the view to the X position of the last reading in the list.
                mChart.moveViewToX(position);
            }

            mTemperatureInformation.setVisibility(View.VISIBLE);
        }

        // The chart is redrawn whether the data was cleared or rebuilt.
        mChart.invalidate();
    }

    /**
     * Builds an empty, filled, linear data set with no point circles or values, colored by
     * temperature color; any color other than GREEN, ORANGE and RED gets grey.
     */
    private LineDataSet newDataSet(TemperatureColor color) {
        LineDataSet dataSet = new LineDataSet(new ArrayList<Entry>(), "Label");
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(2F);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setFillAlpha(255);

        switch (color) {
            case GREEN:
                dataSet.setColor(getResources().getColor(R.color.graphCurveGreen));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillGreen));
                break;
            case ORANGE:
                dataSet.setColor(getResources().getColor(R.color.graphCurveOrange));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillOrange));
                break;
            case RED:
                dataSet.setColor(getResources().getColor(R.color.graphCurveRed));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillRed));
                break;
            default:
                dataSet.setColor(getResources().getColor(R.color.graphCurveGrey));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillGrey));
                break;
        }

        return dataSet;
    }

    /**
     * X values are seconds since mStartOfDate turned back into a clock time, so 5400 becomes the
     * start plus 1 h 30. Y values are truncated to whole degrees with the unit suffix, so 37.8
     * becomes 37°C.
     */
    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        if (axis.equals(mChart.getXAxis())) {
            Date date = new Date(mStartOfDate.getTime() + (long) value * 1000);
            return timeFormat.format(date);
        }

        if (!isPrefsModeCelsius) {
            return ((int)value) + "°F";
        }

        return ((int)value) + "°C";
    }

    /**
     * Chooses round tick steps in seconds from the visible span and draws a short line at each X
     * label.
     */
    class MyXAxisRenderer extends XAxisRenderer {

        private float SECONDS_IN_MINUTE = 60;
        private float SECONDS_IN_FIVE_MINUTES = 300;
        private float SECONDS_IN_QUARTER = 900;
        private float SECONDS_IN_HALF = 1800;
        private float SECONDS_IN_HOUR = 3600;

        MyXAxisRenderer(ViewPortHandler viewPortHandler,
                        XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void computeAxisValues(float min, float max) {
            Log.i(TAG, "computeAxisValues min=" + min + " max=" + max);

            // When the span is empty or reversed, the library's own computation is used instead.
            if (min < max) {
                float range = Math.abs(max - min);
                // The step follows the visible span: over 4 h gives hourly ticks, over 2 h
                // half-hourly, over 30 min quarter-hourly, over 5 min every five minutes,
                // otherwise every minute; a 3 h span of 10800 s gives a step of 1800.
                float step = SECONDS_IN_HOUR;
                // Choix du pas des graduations selon l'etendue affichee
                if (range > SECONDS_IN_HOUR * 4) {
                    step = SECONDS_IN_HOUR;
                } else if (range > SECONDS_IN_HOUR * 2) {
                    step = SECONDS_IN_HALF;
                } else if (range > SECONDS_IN_HALF) {
                    step = SECONDS_IN_QUARTER;
                } else if (range > SECONDS_IN_FIVE_MINUTES) {
                    step = SECONDS_IN_FIVE_MINUTES;
                } else {
                    step = SECONDS_IN_MINUTE;
                }
                // Ticks are the step multiples from the one at or below min to the one at or below
                // max; min 1000, max 5000 and step 900 give indices 1 to 5, so ticks at 900, 1800,
                // 2700, 3600 and 4500, the first lying before min.
                int firstValue = (int) Math.floor(min / step);
                int lastValue = (int) Math.floor(max / step);
                int n = lastValue - firstValue + 1;
                float[] entries = new float[n];
                for (int i = 0; i < n; ++i) {
                    entries[i] = (float) (i + firstValue) * step;
                }
                // Setting mEntries and mEntryCount directly replaces what the base class would
                // compute, and computeSize then measures the labels for these entries.
                mXAxis.mEntries = entries;
                mXAxis.mEntryCount = n;
                super.computeSize();
            } else {
                super.computeAxisValues(min, max);
            }
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // Before each label is drawn, a vertical line as long as the axis X offset is drawn
            // ending at the label's y, in the axis line color.
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.graphLine));
            paint.setStrokeWidth(2);

            float startX = x;
            float startY = y - mXAxis.getXOffset();
            float stopX = x;
            float stopY = y;
            c.drawLine(startX, startY, stopX, stopY, paint);
            super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees);
        }
    };
}
