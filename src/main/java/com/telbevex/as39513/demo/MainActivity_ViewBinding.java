/*
 * Connects MainActivity's toolbar field to the Toolbar with id toolbar inside the given source
 * view, and clears that field again on unbind, which may run only once.
 */
package com.telbevex.as39513.demo;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;

/**
 * Binds the toolbar of the activity layout to MainActivity.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the field marks the binding as cleared, so a second unbind reaches the
    // throw above.
    this.target = null;

    target.toolbar = null;
  }
}
