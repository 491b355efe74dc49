/*
 * Binds FragmentLiveRoom's recyclerView field from an inflated view and clears it on unbind.
 */
package com.cyvabex.im.live.view;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;

public final class FragmentLiveRoom_ViewBinding implements Unbinder {
  private FragmentLiveRoom target;

  @UiThread
  public FragmentLiveRoom_ViewBinding(FragmentLiveRoom target, View source) {
    this.target = target;

    // An optional lookup: a layout without R.id.recyclerView leaves the field null instead of
    // throwing.
    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FragmentLiveRoom target = this.target;
    // Since target is cleared below, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
