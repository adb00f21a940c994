/*
 * Binds the six views of a memory-list row to the fields of its ViewHolder and releases them
 * again. The constructor looks each view up by id in the row's root view and casts it to TextView
 * or EditText, and unbind sets the same fields back to null.
 */
package com.telbevex.as39513.demo.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as39513.R;

public class FragmentMemory$MemoryListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FragmentMemory.MemoryListAdapter.ViewHolder target;

  @UiThread
  public FragmentMemory$MemoryListAdapter$ViewHolder_ViewBinding(
      FragmentMemory.MemoryListAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks that id or the view has another type, so a broken
    // layout fails while the row is being created rather than later.
    target.txt_block_number =
        Utils.findRequiredViewAsType(source, R.id.txt_block_number, "field 'txt_block_number'",
            TextView.class);
    target.txt_block_type = Utils.findRequiredViewAsType(source, R.id.txt_block_type, "field 'txt_block_type'", TextView.class);
    target.et_byte_0 = Utils.findRequiredViewAsType(source, R.id.et_byte_0, "field 'et_byte_0'", EditText.class);
    target.et_byte_1 = Utils.findRequiredViewAsType(source, R.id.et_byte_1, "field 'et_byte_1'", EditText.class);
    target.et_byte_2 = Utils.findRequiredViewAsType(source, R.id.et_byte_2, "field 'et_byte_2'", EditText.class);
    target.et_byte_3 = Utils.findRequiredViewAsType(source, R.id.et_byte_3, "field 'et_byte_3'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentMemory.MemoryListAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding is released at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txt_block_number = null;
    target.txt_block_type = null;
    target.et_byte_0 = null;
    target.et_byte_1 = null;
    target.et_byte_2 = null;
    target.et_byte_3 = null;
  }
}
