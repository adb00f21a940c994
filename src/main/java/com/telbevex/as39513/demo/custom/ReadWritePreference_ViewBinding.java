/*
 * Links the read and write buttons found in a preference's row view to that preference's onRead
 * and onWrite, and keeps both button references so unbind can detach them. The constructor is
 * meant for the UI thread, and unbind may succeed only once.
 */
package com.telbevex.as39513.demo.custom;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;

public class ReadWritePreference_ViewBinding implements Unbinder {
  private ReadWritePreference target;

  private View viewRead;

  private View viewWrite;

  @UiThread
  public ReadWritePreference_ViewBinding(ReadWritePreference target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source, and the description string names
    // the method in that error.
    view = Utils.findRequiredView(source, R.id.buttonRead, "method 'onRead'");
    viewRead = view;
    // The debouncing listener ignores further clicks until the current one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonWrite, "method 'onWrite'");
    viewWrite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWrite();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // A second call fails here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewRead.setOnClickListener(null);
    viewRead = null;
    viewWrite.setOnClickListener(null);
    viewWrite = null;
  }
}
