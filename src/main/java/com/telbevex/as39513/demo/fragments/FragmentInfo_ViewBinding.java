/*
 * Fills the fragment's seven TextView fields from its inflated view and links the battery and
 * external-sensor buttons to onButtonBattery and onButtonExternalSensor. unbind undoes both steps,
 * nulling the fields and removing the click listeners, and works only once. Until unbind, the
 * fragment's update and measurement methods can write to these labels.
 */
package com.telbevex.as39513.demo.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;

public class FragmentInfo_ViewBinding implements Unbinder {
  private FragmentInfo target;

  private View viewBattery;

  private View viewExternalSensor;

  @UiThread
  public FragmentInfo_ViewBinding(final FragmentInfo target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view is not a TextView, naming the
    // field from the description string.
    target.textViewTagID = Utils.findRequiredViewAsType(source, R.id.textView_TagID, "field 'textViewTagID'", TextView.class);
    target.textViewIcVersion = Utils.findRequiredViewAsType(source, R.id.textView_IcVersion, "field 'textViewIcVersion'", TextView.class);
    target.textViewMemSize = Utils.findRequiredViewAsType(source, R.id.textView_MemSize, "field 'textViewMemSize'", TextView.class);
    target.textViewDSFID = Utils.findRequiredViewAsType(source, R.id.textView_DSFID, "field 'textViewDSFID'", TextView.class);
    target.textViewAFI = Utils.findRequiredViewAsType(source, R.id.textView_AFI, "field 'textViewAFI'", TextView.class);
    target.textViewBV = Utils.findRequiredViewAsType(source, R.id.textView_BV, "field 'textViewBV'", TextView.class);
    target.textViewSV = Utils.findRequiredViewAsType(source, R.id.textView_SV, "field 'textViewSV'", TextView.class);
    // Button references are kept in fields only so that unbind can remove their listeners later.
    view = Utils.findRequiredView(source, R.id.buttonBattery, "method 'onButtonBattery'");
    viewBattery = view;
    // The debouncing listener ignores further clicks until the current one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonBattery();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonExternalSensor, "method 'onButtonExternalSensor'");
    viewExternalSensor = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonExternalSensor();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy lets the fragment's fields be cleared after this.target is nulled, so a
    // repeated call fails at the check below.
    FragmentInfo target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, any call to update or a measurement on the fragment would hit a null
    // label.
    target.textViewTagID = null;
    target.textViewIcVersion = null;
    target.textViewMemSize = null;
    target.textViewDSFID = null;
    target.textViewAFI = null;
    target.textViewBV = null;
    target.textViewSV = null;

    // Removing the listener is what stops taps reaching the fragment, because the listener holds
    // the constructor's target, not the field.
    viewBattery.setOnClickListener(null);
    viewBattery = null;
    viewExternalSensor.setOnClickListener(null);
    viewExternalSensor = null;
  }
}
