/*
 * Binds the views of the fragment's layout to FragmentLogDisplay's fields, and connects three
 * buttons to the fragment's onRead, onChartType and onXAxis handlers. The constructor looks up
 * every view in the given source view, stores each one on the target, and keeps the three
 * clickable views so their listeners can be detached later. unbind reverses this by nulling every
 * target field and removing the listeners. After one unbind the binding is spent, and a second
 * call throws.
 */
package com.telbevex.as39513.demo.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;
import com.github.mikephil.charting.charts.LineChart;

public class FragmentLogDisplay_ViewBinding implements Unbinder {
  /**
   * Fragment receiving the views; set to null by unbind, which also marks the binding as cleared
   * so a repeated unbind can be detected.
   */
  private FragmentLogDisplay target;

  /**
   * The three button views are kept as plain View references only so unbind can remove the click
   * listeners it installed on them.
   */
  private View readButtonView;
  private View dataSourceButtonView;
  private View xAxisButtonView;

  /**
   * Must run on the UI thread; every view id looked up below must be present in source, or the
   * lookup throws and the fragment is left partly bound.
   */
  @UiThread
  public FragmentLogDisplay_ViewBinding(final FragmentLogDisplay target, View source) {
    this.target = target;

    // Each required lookup fails with an exception when the id is missing or the view has another
    // type; the quoted description names the field so the message shows which binding broke.
    target.chartTitle = Utils.findRequiredViewAsType(source, R.id.chartTitle, "field 'chartTitle'", TextView.class);
    target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", LineChart.class);
    target.chartAxis = Utils.findRequiredViewAsType(source, R.id.chartAxis, "field 'chartAxis'", TextView.class);
    View view;
    // The view is fetched once and then cast separately because the same instance also gets a
    // click listener; the description names both the field and the handler method.
    view = Utils.findRequiredView(source, R.id.buttonRead, "field 'buttonRead' and method 'onRead'");
    target.buttonRead = Utils.castView(view, R.id.buttonRead, "field 'buttonRead'", Button.class);
    readButtonView = view;
    // The debouncing listener ignores clicks arriving in quick succession, so a double tap on Read
    // triggers onRead once rather than queueing two reads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Uses the captured constructor parameter, not this.target, so the call does not depend on
        // the binder's field; the listener is detached in unbind anyway.
        target.onRead();
      }
    });
    // The data source button is wired to onChartType, so the handler name does not match the
    // button's id.
    view = Utils.findRequiredView(source, R.id.buttonDataSource, "field 'buttonDataSource' and method 'onChartType'");
    target.buttonDataSource = Utils.castView(view, R.id.buttonDataSource, "field 'buttonDataSource'", Button.class);
    dataSourceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChartType();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonXAxis, "field 'buttonXAxis' and method 'onXAxis'");
    target.buttonXAxis = Utils.castView(view, R.id.buttonXAxis, "field 'buttonXAxis'", Button.class);
    xAxisButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onXAxis();
      }
    });
    // The remaining views are display-only text fields with no listeners, so only their references
    // need clearing in unbind.
    target.textView_tmin = Utils.findRequiredViewAsType(source, R.id.textView_tmin, "field 'textView_tmin'", TextView.class);
    target.textView_tmax = Utils.findRequiredViewAsType(source, R.id.textView_tmax, "field 'textView_tmax'", TextView.class);
    target.textView_tavg = Utils.findRequiredViewAsType(source, R.id.textView_tavg, "field 'textView_tavg'", TextView.class);
    target.textView_xhili = Utils.findRequiredViewAsType(source, R.id.textView_xhili, "field 'textView_xhili'", TextView.class);
    target.textView_hili = Utils.findRequiredViewAsType(source, R.id.textView_hili, "field 'textView_hili'", TextView.class);
    target.textView_loli = Utils.findRequiredViewAsType(source, R.id.textView_loli, "field 'textView_loli'", TextView.class);
    target.textView_xloli = Utils.findRequiredViewAsType(source, R.id.textView_xloli, "field 'textView_xloli'", TextView.class);
    target.textView_bmin = Utils.findRequiredViewAsType(source, R.id.textView_bmin, "field 'textView_bmin'", TextView.class);
    target.textView_bmax = Utils.findRequiredViewAsType(source, R.id.textView_bmax, "field 'textView_bmax'", TextView.class);
    target.textView_bavg = Utils.findRequiredViewAsType(source, R.id.textView_bavg, "field 'textView_bavg'", TextView.class);
    target.textView_emin = Utils.findRequiredViewAsType(source, R.id.textView_emin, "field 'textView_emin'", TextView.class);
    target.textView_emax = Utils.findRequiredViewAsType(source, R.id.textView_emax, "field 'textView_emax'", TextView.class);
    target.textView_eavg = Utils.findRequiredViewAsType(source, R.id.textView_eavg, "field 'textView_eavg'", TextView.class);
    target.textView_exhili = Utils.findRequiredViewAsType(source, R.id.textView_exhili, "field 'textView_exhili'", TextView.class);
    target.textView_ehili = Utils.findRequiredViewAsType(source, R.id.textView_ehili, "field 'textView_ehili'", TextView.class);
    target.textView_eloli = Utils.findRequiredViewAsType(source, R.id.textView_eloli, "field 'textView_eloli'", TextView.class);
    target.textView_exloli = Utils.findRequiredViewAsType(source, R.id.textView_exloli, "field 'textView_exloli'", TextView.class);
    target.textView_ACTIVE = Utils.findRequiredViewAsType(source, R.id.textView_ACTIVE, "field 'textView_ACTIVE'", TextView.class);
    target.textView_ACTPOR = Utils.findRequiredViewAsType(source, R.id.textView_ACTPOR, "field 'textView_ACTPOR'", TextView.class);
    target.textView_loggingForm_value = Utils.findRequiredViewAsType(source, R.id.textView_loggingForm_value, "field 'textView_loggingForm_value'", TextView.class);
    target.textView_storageRule_value = Utils.findRequiredViewAsType(source, R.id.textView_storageRule_value, "field 'textView_storageRule_value'", TextView.class);
    target.textView_interval_value = Utils.findRequiredViewAsType(source, R.id.textView_interval_value, "field 'textView_interval_value'", TextView.class);
    target.textView_batteryCheck_value = Utils.findRequiredViewAsType(source, R.id.textView_batteryCheck_value, "field 'textView_batteryCheck_value'", TextView.class);
    target.textView_startTimeValue = Utils.findRequiredViewAsType(source, R.id.textView_startTimeValue, "field 'textView_startTimeValue'", TextView.class);
    target.textView_endTimeValue = Utils.findRequiredViewAsType(source, R.id.textView_endTimeValue, "field 'textView_endTimeValue'", TextView.class);
    target.textView_measCnt_value = Utils.findRequiredViewAsType(source, R.id.textView_measCnt_value, "field 'textView_measCnt_value'", TextView.class);
    target.textView_OVLIM = Utils.findRequiredViewAsType(source, R.id.textView_OVLIM, "field 'textView_OVLIM'", TextView.class);
    target.textView_LOWBAT = Utils.findRequiredViewAsType(source, R.id.textView_LOWBAT, "field 'textView_LOWBAT'", TextView.class);
    target.textView_ADCERR = Utils.findRequiredViewAsType(source, R.id.textView_ADCERR, "field 'textView_ADCERR'", TextView.class);
    target.textView_OVRWT = Utils.findRequiredViewAsType(source, R.id.textView_OVRWT, "field 'textView_OVRWT'", TextView.class);
    target.textView_EEFULL = Utils.findRequiredViewAsType(source, R.id.textView_EEFULL, "field 'textView_EEFULL'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the field to a local, so the null check and the clearing work on the same reference.
    FragmentLogDisplay target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field first makes any later unbind throw at the check above, before it can
    // reach the already-nulled button views below.
    this.target = null;

    // Nulling every view field keeps the fragment from holding the old view hierarchy after its
    // view is destroyed; the fragment must not touch these fields after unbind.
    target.chartTitle = null;
    target.chart = null;
    target.chartAxis = null;
    target.buttonRead = null;
    target.buttonDataSource = null;
    target.buttonXAxis = null;
    target.textView_tmin = null;
    target.textView_tmax = null;
    target.textView_tavg = null;
    target.textView_xhili = null;
    target.textView_hili = null;
    target.textView_loli = null;
    target.textView_xloli = null;
    target.textView_bmin = null;
    target.textView_bmax = null;
    target.textView_bavg = null;
    target.textView_emin = null;
    target.textView_emax = null;
    target.textView_eavg = null;
    target.textView_exhili = null;
    target.textView_ehili = null;
    target.textView_eloli = null;
    target.textView_exloli = null;
    target.textView_ACTIVE = null;
    target.textView_ACTPOR = null;
    target.textView_loggingForm_value = null;
    target.textView_storageRule_value = null;
    target.textView_interval_value = null;
    target.textView_batteryCheck_value = null;
    target.textView_startTimeValue = null;
    target.textView_endTimeValue = null;
    target.textView_measCnt_value = null;
    target.textView_OVLIM = null;
    target.textView_LOWBAT = null;
    target.textView_ADCERR = null;
    target.textView_OVRWT = null;
    target.textView_EEFULL = null;

    // Removing each listener drops the anonymous listener's reference to the fragment, so a view
    // that outlives the binding cannot call back into it.
    readButtonView.setOnClickListener(null);
    readButtonView = null;
    dataSourceButtonView.setOnClickListener(null);
    dataSourceButtonView = null;
    xAxisButtonView.setOnClickListener(null);
    xAxisButtonView = null;
  }
}
