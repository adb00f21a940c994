/*
 * Shows the measurement log of an AS39513 tag: summary statistics, a line chart of one measured
 * quantity, the configured limits and the logging status flags. The read button queues
 * PENDING_READ with the main activity, and doPendingAction, which receives that action code,
 * passes it to readTag. readTag reads the tag's measurement memory over NfcV and then redraws the
 * chart. update refreshes the button states, can clear the chart, and rewrites the limit and
 * status views. The chosen data source and x-axis mode are kept in two fields that the selection
 * dialogs change, and each change re-runs updateChart with the activity's current tag.
 */
package com.telbevex.as39513.demo.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.model.measurement.Measurement;
import com.telbevex.as39513.core.model.measurement.Measurements;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BaseFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentLogDisplay extends BaseFragment {

    /**
     * Action code passed to enqueueAction and matched in doPendingAction; it is the only code this
     * fragment handles.
     */
    public static final int PENDING_READ = 0;

    /**
     * These values equal the item positions in the onChartType dialog (0 temperature, 1 battery, 2
     * external sensor), because the clicked index is stored as is; reordering the dialog items
     * without changing these values would chart the wrong quantity.
     */
    static final int CHART_DATA_SOURCE_TEMPERATURE = 0;
    static final int CHART_DATA_SOURCE_BATTERY = 1;
    static final int CHART_DATA_SOURCE_EXTERNAL_SENSOR = 2;

    /**
     * Matches the item order in the onXAxis dialog: index 0 selects sample numbers and index 1
     * selects elapsed time.
     */
    static final int CHART_AXIS_SAMPLE_NUMBER = 0;
    static final int CHART_AXIS_TIME = 1;

    /**
     * ButterKnife fills these views in onCreateView, so they are unset before that and must not be
     * touched earlier.
     */
    @BindView(R.id.buttonRead)
    Button buttonRead;

    @BindView(R.id.buttonDataSource)
    Button buttonDataSource;

    @BindView(R.id.buttonXAxis)
    Button buttonXAxis;

    /**
     * Temperature min/max/average, set by updateChart only when temperature measurement is
     * enabled, otherwise n/a.
     */
    @BindView(R.id.textView_tmin)
    TextView textView_tmin;
    @BindView(R.id.textView_tmax)
    TextView textView_tmax;
    @BindView(R.id.textView_tavg)
    TextView textView_tavg;

    /**
     * External sensor min/max/average, shown with the voltage format.
     */
    @BindView(R.id.textView_emin)
    TextView textView_emin;
    @BindView(R.id.textView_emax)
    TextView textView_emax;
    @BindView(R.id.textView_eavg)
    TextView textView_eavg;

    /**
     * Battery min/max/average, shown with the voltage format.
     */
    @BindView(R.id.textView_bmin)
    TextView textView_bmin;
    @BindView(R.id.textView_bmax)
    TextView textView_bmax;
    @BindView(R.id.textView_bavg)
    TextView textView_bavg;

    @BindView(R.id.textView_startTimeValue)
    TextView textView_startTimeValue;

    @BindView(R.id.textView_endTimeValue)
    TextView textView_endTimeValue;

    /**
     * The four temperature limits and the four external sensor limits below are filled by
     * updateLogData from the tag's system memory.
     */
    @BindView(R.id.textView_xhili)
    TextView textView_xhili;

    @BindView(R.id.textView_hili)
    TextView textView_hili;

    @BindView(R.id.textView_loli)
    TextView textView_loli;

    @BindView(R.id.textView_xloli)
    TextView textView_xloli;

    @BindView(R.id.textView_exhili)
    TextView textView_exhili;

    @BindView(R.id.textView_ehili)
    TextView textView_ehili;

    @BindView(R.id.textView_eloli)
    TextView textView_eloli;

    @BindView(R.id.textView_exloli)
    TextView textView_exloli;

    /**
     * The status views from here on are written by updateLogStatus.
     */
    @BindView(R.id.textView_ACTIVE)
    TextView textView_ACTIVE;

    @BindView(R.id.textView_ACTPOR)
    TextView textView_ACTPOR;

    @BindView(R.id.textView_loggingForm_value)
    TextView textView_loggingForm_value;

    @BindView(R.id.textView_storageRule_value)
    TextView textView_storageRule_value;

    @BindView(R.id.textView_interval_value)
    TextView textView_interval_value;

    @BindView(R.id.textView_measCnt_value)
    TextView textView_measCnt_value;

    @BindView(R.id.textView_OVLIM)
    TextView textView_OVLIM;

    @BindView(R.id.textView_LOWBAT)
    TextView textView_LOWBAT;

    @BindView(R.id.textView_ADCERR)
    TextView textView_ADCERR;

    @BindView(R.id.textView_OVRWT)
    TextView textView_OVRWT;

    @BindView(R.id.textView_EEFULL)
    TextView textView_EEFULL;

    @BindView(R.id.textView_batteryCheck_value)
    TextView textView_batteryCheck_value;

    /**
     * Styled once in onViewCreated; its data and limit lines are replaced by updateChart and
     * removed by clearChart.
     */
    @BindView(R.id.chart)
    LineChart chart;

    @BindView(R.id.chartTitle)
    TextView chartTitle;

    @BindView(R.id.chartAxis)
    TextView chartAxis;

    /**
     * Chart settings persist across reads and updates; only the two selection dialogs change them.
     */
    private int currentChartDataSource = CHART_DATA_SOURCE_TEMPERATURE;

    private int currentChartAxis = CHART_AXIS_SAMPLE_NUMBER;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_display, container, false);
        // Binding must happen before onViewCreated, which configures the bound chart.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This text appears whenever the chart holds no data, for example after chart.clear().
        chart.setNoDataText(getString(R.string.no_data));
        chart.setNoDataTextColor(getResources().getColor(R.color.material_ams_black));

        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        // Only the left axis is drawn, which is where updateChart places the limit lines.
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1 keeps x labels on whole steps, so sample numbers read 0, 1, 2 rather than
        // 0.5 or 1.5.
        chart.getXAxis().setGranularity(1.f);
        chart.getXAxis().setGranularityEnabled(true);
    }

    @OnClick(R.id.buttonRead) public void onRead() {
        // The read is queued rather than run here; the string is the label passed with the action.
        mainActivity().enqueueAction(getString(R.string.reading_measurements), this,
                PENDING_READ);
    }

    @Override
    public boolean doPendingAction(NfcVHelper nfcv, AS39513 as39513, int action) {
        // Any action code other than PENDING_READ returns false.
        boolean success = false;

        switch (action)
        {
            case PENDING_READ:
                success = readTag(nfcv, as39513);
                break;
        }

        return success;
    }

    private boolean readTag(NfcVHelper nfcv, AS39513 as39513) {
        // On a failed read this returns false before the chart is touched, so earlier values stay
        // on screen.
        if (!as39513.appMeasurementMemory.readAll(nfcv))
        {
            return false;
        }

        updateChart(as39513);
        return true;
    }

    @Override
    public void update(AS39513 as39513, boolean cleanChart) {
        // Reading only needs a tag; source and axis selection also need stored measurement data,
        // since they only change the chart.
        buttonRead.setEnabled(as39513 != null);
        buttonDataSource.setEnabled(as39513 != null && as39513.appMeasurementMemory.hasData());
        buttonXAxis.setEnabled(as39513 != null && as39513.appMeasurementMemory.hasData());
        // When cleanChart is false, the chart and statistics are left as they are and only the
        // limits and status are rewritten.
        if (cleanChart)
            clearChart();
        updateLogData(as39513);
        updateLogStatus(as39513);
    }

    /**
     * With a null tag this falls through to clearChart. Otherwise each statistics group is filled
     * only when there are measurements and its enable flag (TSMEAS, BVMEAS, EXMEAS) is true. The
     * chart is drawn only when the selected source's flag is also set.
     */
    void updateChart(AS39513 as39513) {
        if (as39513 != null)
        {
            // A new Measurements is built from the tag on every call, so the statistics reflect
            // whatever the tag object currently holds.
            Measurements measurements = new Measurements(as39513);

            if (!measurements.isEmpty() && as39513.systemMemory.TSMEAS.getBoolean()) {
                textView_tmin.setText(String
                        .format(Locale.US, getString(R.string.format_celsius),
                                measurements.minTemperature()));
                textView_tmax.setText(String
                        .format(Locale.US, getString(R.string.format_celsius),
                                measurements.maxTemperature()));
                textView_tavg.setText(String
                        .format(Locale.US, getString(R.string.format_celsius),
                                measurements.avgTemperature()));
            } else {
                textView_tmin.setText(getString(R.string.n_a));
                textView_tmax.setText(getString(R.string.n_a));
                textView_tavg.setText(getString(R.string.n_a));
            }

            if (!measurements.isEmpty() && as39513.systemMemory.BVMEAS.getBoolean()) {
                textView_bmin.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.minBattery()));
                textView_bmax.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.maxBattery()));
                textView_bavg.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.avgBattery()));
            } else {
                textView_bmin.setText(getString(R.string.n_a));
                textView_bmax.setText(getString(R.string.n_a));
                textView_bavg.setText(getString(R.string.n_a));
            }

            if (!measurements.isEmpty() && as39513.systemMemory.EXMEAS.getBoolean()) {
                textView_emin.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.minExternalSensor()));
                textView_emax.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.maxExternalSensor()));
                textView_eavg.setText(String
                        .format(Locale.US, getString(R.string.format_voltage),
                                measurements.avgExternalSensor()));
            } else {
                textView_emin.setText(getString(R.string.n_a));
                textView_emax.setText(getString(R.string.n_a));
                textView_eavg.setText(getString(R.string.n_a));
            }

            if (! measurements.isEmpty()) {
                // The date uses the device's default locale and time zone, while the numbers use
                // Locale.US. Multiplying by 1000L makes the product long, so a value such as
                // 1,700,000,000 seconds becomes milliseconds without int overflow.
                DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
                textView_endTimeValue.setText(formatter
                        .format(new Date(measurements.endTime() * 1000L)));
            }
            else {
                textView_endTimeValue.setText(R.string.n_a);
            }

            // The title follows the selected source even when the chart itself ends up cleared
            // below.
            switch (currentChartDataSource)
            {
                case CHART_DATA_SOURCE_TEMPERATURE:
                    chartTitle.setText(R.string.temperature);
                    break;
                case CHART_DATA_SOURCE_BATTERY:
                    chartTitle.setText(R.string.battery);
                    break;
                case CHART_DATA_SOURCE_EXTERNAL_SENSOR:
                    chartTitle.setText(R.string.external_sensor);
                    break;
            }

            // This is true only when the selected source's measurement flag is set. For example,
            // with battery selected and BVMEAS false, the chart is cleared even though temperature
            // samples exist.
            boolean hasMappedDataForCurrentChart =
                    (currentChartDataSource == CHART_DATA_SOURCE_TEMPERATURE
                    && as39513.systemMemory.TSMEAS.getBoolean())
                    || (currentChartDataSource == CHART_DATA_SOURCE_BATTERY
                    && as39513.systemMemory.BVMEAS.getBoolean())
                    || (currentChartDataSource == CHART_DATA_SOURCE_EXTERNAL_SENSOR
                    && as39513.systemMemory.EXMEAS.getBoolean());

            if (! measurements.isEmpty() && hasMappedDataForCurrentChart)
            {
                LineData data = getChartDataSet(measurements);
                chart.setData(data);

                // Old limit lines are removed first; otherwise lines from an earlier source or
                // read would pile up on the axis.
                chart.getAxisLeft().removeAllLimitLines();

                // Temperature and external sensor each get four limit lines; battery gets none.
                switch (currentChartDataSource)
                {
                    case CHART_DATA_SOURCE_TEMPERATURE:
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.TXHILIM.getCelsius()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.THILIM.getCelsius()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.TLOLIM.getCelsius()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.TXLOLIM.getCelsius()));
                        break;
                    case CHART_DATA_SOURCE_EXTERNAL_SENSOR:
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.EXHILIM.getExternalSensor()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.EHILIM.getExternalSensor()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.ELOLIM.getExternalSensor()));
                        chart.getAxisLeft().addLimitLine(new LimitLine((float) as39513.systemMemory.EXLOLIM.getExternalSensor()));
                        break;
                }

                // The axis label follows the current x mode, and time mode is labelled in seconds.
                chartAxis.setText(currentChartAxis == CHART_AXIS_SAMPLE_NUMBER
                        ? getString(R.string.sample_number) : getString(R.string.time_seconds));
            }
            else
            {
                // Clearing the data makes the chart show its no-data text, and the axis label is
                // blanked to match.
                chart.clear();
                chartAxis.setText("");
            }
            // Redraw after changing data or limit lines so the view reflects them.
            chart.invalidate();
        }
        else
            clearChart();
    }

    /**
     * Resets the statistics, end time, title, axis label and chart. The start time, limits and
     * status views are left for updateLogData and updateLogStatus.
     */
    private void clearChart()
    {
        textView_tmin.setText(R.string.n_a);
        textView_tmax.setText(R.string.n_a);
        textView_tavg.setText(R.string.n_a);

        textView_emin.setText(R.string.n_a);
        textView_emax.setText(R.string.n_a);
        textView_eavg.setText(R.string.n_a);

        textView_bmin.setText(R.string.n_a);
        textView_bmax.setText(R.string.n_a);
        textView_bavg.setText(R.string.n_a);

        textView_endTimeValue.setText(R.string.n_a);

        chartTitle.setText("");
        chartAxis.setText("");

        chart.clear();
        chart.invalidate();
    }

    private LineData getChartDataSet(Measurements measurements)
    {
        List<Entry> entries = new ArrayList<>();

        // In time mode x is each timestamp minus startTime. For example, timestamps 1000, 1060 and
        // 1120 with a start of 1000 plot at 0, 60 and 120.
        for (int i=0; i<measurements.size(); i++)
        {
            Measurement m = measurements.get(i);

            float x = currentChartAxis == CHART_AXIS_SAMPLE_NUMBER
                    ? i : (m.timestamp - measurements.startTime());
            // y stays 0 if currentChartDataSource holds none of the three known values.
            float y = 0;

            switch (currentChartDataSource)
            {
                case CHART_DATA_SOURCE_TEMPERATURE:
                    y = (float) m.temperature;
                    break;
                case CHART_DATA_SOURCE_BATTERY:
                    y = (float) m.battery;
                    break;
                case CHART_DATA_SOURCE_EXTERNAL_SENSOR:
                    y = (float) m.externalSensor;
                    break;
            }

            entries.add(new Entry(x, y));
        }

        // The set label is empty because the legend is disabled in onViewCreated.
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setColor(getResources().getColor(R.color.material_ams_orange_red));
        dataSet.setCircleColor(getResources().getColor(R.color.material_ams_orange_red));
        // Per-point value labels are turned off, so only the line and its circles are drawn.
        dataSet.setDrawValues(false);

        return new LineData(dataSet);
    }

    /**
     * Temperature limits use the Celsius format and external sensor limits use the voltage format.
     * With a null tag all eight views show n/a.
     */
    public void updateLogData(AS39513 as39513) {
        if (as39513 != null)
        {
            textView_xhili.setText(String
                    .format(Locale.US, getString(R.string.format_celsius), as39513.systemMemory.TXHILIM.getCelsius()));
            textView_hili.setText(String
                    .format(Locale.US, getString(R.string.format_celsius), as39513.systemMemory.THILIM.getCelsius()));
            textView_loli.setText(String
                    .format(Locale.US, getString(R.string.format_celsius), as39513.systemMemory.TLOLIM.getCelsius()));
            textView_xloli.setText(String
                    .format(Locale.US, getString(R.string.format_celsius), as39513.systemMemory.TXLOLIM.getCelsius()));

            textView_exhili.setText(String
                    .format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.EXHILIM.getExternalSensor()));
            textView_ehili.setText(String
                    .format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.EHILIM.getExternalSensor()));
            textView_eloli.setText(String
                    .format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.ELOLIM.getExternalSensor()));
            textView_exloli.setText(String
                    .format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.EXLOLIM.getExternalSensor()));
        }
        else
        {
            textView_xhili.setText(R.string.n_a);
            textView_hili.setText(R.string.n_a);
            textView_loli.setText(R.string.n_a);
            textView_xloli.setText(R.string.n_a);

            textView_exhili.setText(R.string.n_a);
            textView_ehili.setText(R.string.n_a);
            textView_eloli.setText(R.string.n_a);
            textView_exloli.setText(R.string.n_a);
        }
    }

    /**
     * Writes each status view from the tag's system memory, or n/a for all of them when there is
     * no tag.
     */
    public void updateLogStatus(AS39513 as39513) {
        if (as39513 != null)
        {
            textView_ACTIVE.setText(as39513.systemMemory.ACTIVE.getBoolean() ? getString(R.string.active)
                    : getString(R.string.idle));
            // These boolean strings use the default locale, unlike the Locale.US numeric fields.
            textView_ACTPOR.setText(String
                    .format(getString(R.string.format_boolean), as39513.systemMemory.ACTPOR.getBoolean()));
            // A LOGMD value that matches none of the four constants leaves the previous text in
            // place.
            switch (as39513.systemMemory.LOGMD.get())
            {
                case Constants.LOGMD_DENSE: textView_loggingForm_value.setText(R.string.dense); break;
                case Constants.LOGMD_INTERRUPT: textView_loggingForm_value.setText(R.string.interrupt); break;
                case Constants.LOGMD_NORMAL_LIMIT: textView_loggingForm_value.setText(R.string.normal); break;
                case Constants.LOGMD_CROSSING: textView_loggingForm_value.setText(R.string.limit_crossing); break;
            }
            // Likewise, an STRMD value other than normal or rolling keeps the earlier text.
            switch (as39513.systemMemory.STRMD.get())
            {
                case Constants.STRMD_NORMAL: textView_storageRule_value.setText(R.string.normal); break;
                case Constants.STRMD_ROLLING: textView_storageRule_value.setText(R.string.rolling); break;
            }
            // A start time of 0 is shown as n/a. Any other value is treated as seconds and scaled
            // by 1000L in long arithmetic.
            int time = as39513.systemMemory.STIME.get();
            if (time != 0)
            {
                DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
                textView_startTimeValue.setText(formatter.format(new Date(time * 1000L)));
            }
            else
            {
                textView_startTimeValue.setText(R.string.n_a);
            }
            // The interval and the measurement count are printed as raw integers with format_int.
            textView_interval_value.setText(String
                    .format(Locale.US, getString(R.string.format_int), as39513.systemMemory.LOGINT.get()));
            textView_batteryCheck_value.setText(as39513.systemMemory.BATCHK.getBoolean() ? getString(R.string.enabled)
                    : getString(R.string.disabled));
            textView_measCnt_value.setText(String
                    .format(Locale.US, getString(R.string.format_int), as39513.systemMemory.MEASCNT.get()));
            textView_OVLIM.setText(as39513.systemMemory.OVLIM.getBoolean()
                    ? getString(R.string.exceeded) : getString(R.string.not_exceeded));
            textView_LOWBAT.setText(String
                    .format(getString(R.string.format_boolean), as39513.systemMemory.LOWBAT.getBoolean()));
            textView_ADCERR.setText(String
                    .format(getString(R.string.format_boolean), as39513.systemMemory.ADCERR.getBoolean()));
            textView_OVRWT.setText(String
                    .format(getString(R.string.format_boolean), as39513.systemMemory.OVWRT.getBoolean()));
            textView_EEFULL.setText(String
                    .format(getString(R.string.format_boolean), as39513.systemMemory.EEFULL.getBoolean()));
        }
        else
        {
            textView_ACTIVE.setText(R.string.n_a);
            textView_ACTPOR.setText(R.string.n_a);
            textView_loggingForm_value.setText(R.string.n_a);
            textView_storageRule_value.setText(R.string.n_a);
            textView_startTimeValue.setText(R.string.n_a);
            textView_interval_value.setText(R.string.n_a);
            textView_batteryCheck_value.setText(R.string.n_a);
            textView_measCnt_value.setText(R.string.n_a);
            textView_OVLIM.setText(R.string.n_a);
            textView_LOWBAT.setText(R.string.n_a);
            textView_ADCERR.setText(R.string.n_a);
            textView_OVRWT.setText(R.string.n_a);
            textView_EEFULL.setText(R.string.n_a);
        }
    }

    /**
     * The clicked item index is stored directly as the data source, so it relies on the dialog
     * order matching the CHART_DATA_SOURCE values.
     */
    @OnClick(R.id.buttonDataSource) public void onChartType()
    {
        mainActivity().showMultiChoiceDialog(getString(R.string.choose_the_data_source),
            new CharSequence[]{
                    getString(R.string.temperature),
                    getString(R.string.battery),
                    getString(R.string.external_sensor)},
            new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // updateChart then redraws with the activity's current tag; if that tag is null,
                // it clears the chart.
                currentChartDataSource = which;
                updateChart(mainActivity().getAS39513());
            }
        });
    }

    /**
     * Same pattern as onChartType, for the x-axis mode, using the CHART_AXIS item order.
     */
    @OnClick(R.id.buttonXAxis) public void onXAxis() {
        mainActivity().showMultiChoiceDialog(getString(R.string.choose_the_value_for_the_x_axis),
                new CharSequence[]{
                        getString(R.string.sample_number),
                        getString(R.string.time_seconds)},
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Changing the axis rebuilds every entry, because x is computed in
                        // getChartDataSet.
                        currentChartAxis = which;
                        updateChart(mainActivity().getAS39513());
                    }
                });
    }
}
