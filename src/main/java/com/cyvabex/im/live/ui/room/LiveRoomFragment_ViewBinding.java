/*
 * Binds a list and a footer progress view into a LiveRoomFragment, with no click handlers. Both
 * lookups are optional, so either field may be null. unbind nulls both fields and throws if it is
 * called twice.
 */
package com.cyvabex.im.live.ui.room;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.FootProgress;

public final class LiveRoomFragment_ViewBinding implements Unbinder {
  private LiveRoomFragment target;

  @UiThread
  public LiveRoomFragment_ViewBinding(LiveRoomFragment target, View source) {
    this.target = target;

    // The lookup is optional and type-checked, so the field is null when the layout lacks this id
    // and a RecyclerView is required when it has it.
    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.mFootProgress = Utils.findOptionalViewAsType(source, R.id.foot_progress, "field 'mFootProgress'", FootProgress.class);
  }

  @Override
  public void unbind() {
    LiveRoomFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mFootProgress = null;
  }
}
