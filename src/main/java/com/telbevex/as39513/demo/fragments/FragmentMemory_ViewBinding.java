/*
 * Finds the memory screen's hint text, list and three buttons in the given source view and stores
 * them in FragmentMemory's fields. Each button's click is routed to onRead, onWrite or onClear
 * through a debouncing listener. The button views are also kept in this object, because unbind
 * nulls the target's fields first and still has to detach the listeners afterwards. unbind may run
 * only once.
 */
package com.telbevex.as39513.demo.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;

/**
 * Binds the memory screen's hint, list and buttons, and wires the read, write and clear buttons to
 * the fragment.
 */
public class FragmentMemory_ViewBinding implements Unbinder {
  private FragmentMemory target;

  private View viewRead;

  private View viewWrite;

  private View viewClear;

  @UiThread
  public FragmentMemory_ViewBinding(final FragmentMemory target, View source) {
    this.target = target;

    View view;
    target.readHint = Utils.findRequiredViewAsType(source, R.id.text_read_hint, "field 'readHint'", TextView.class);
    // The view is looked up untyped and then cast, because the same view is needed both as the
    // Button field and as the click source kept below.
    view = Utils.findRequiredView(source, R.id.btn_read, "field 'buttonRead' and method 'onRead'");
    target.buttonRead = Utils.castView(view, R.id.btn_read, "field 'buttonRead'", Button.class);
    viewRead = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous debounced click has
    // been handled, so a quick double tap does not run onRead twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_write, "field 'buttonWrite' and method 'onWrite'");
    target.buttonWrite = Utils.castView(view, R.id.btn_write, "field 'buttonWrite'", Button.class);
    viewWrite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWrite();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear, "field 'buttonClear' and method 'onClear'");
    target.buttonClear = Utils.castView(view, R.id.btn_clear, "field 'buttonClear'", Button.class);
    viewClear = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClear();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rcv_data_area_list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentMemory target = this.target;
    // A null target means unbind already ran, so it doubles as the bound flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.readHint = null;
    target.buttonRead = null;
    target.buttonWrite = null;
    target.buttonClear = null;
    target.recyclerView = null;

    // The anonymous listeners capture the fragment, so removing them stops the views from holding
    // it after unbind.
    viewRead.setOnClickListener(null);
    viewRead = null;
    viewWrite.setOnClickListener(null);
    viewWrite = null;
    viewClear.setOnClickListener(null);
    viewClear = null;
  }
}
