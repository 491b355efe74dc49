/*
 * Finds the fragment's RecyclerView and footer progress view in the inflated layout and assigns
 * them to its fields, then nulls them on unbind.
 */
package com.cyvabex.im.live.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.FootProgress;

public class GroupDiscoverFragment_ViewBinding implements Unbinder {
    private GroupDiscoverFragment mFragment;

    @UiThread
    public GroupDiscoverFragment_ViewBinding(GroupDiscoverFragment groupDiscoverFragment, View view) {
        this.mFragment = groupDiscoverFragment;
        // findRequiredViewAsType throws if the id is missing or the view has another type, so a
        // layout change fails at bind time.
        groupDiscoverFragment.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
        groupDiscoverFragment.mFootProgress = Utils.findRequiredViewAsType(view, R.id.foot_progress, "field 'mFootProgress'", FootProgress.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GroupDiscoverFragment groupDiscoverFragment = this.mFragment;
        if (groupDiscoverFragment == null) {
            // A second unbind throws because the fragment reference was cleared by the first.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.mFragment = null;
        groupDiscoverFragment.mRecyclerView = null;
        groupDiscoverFragment.mFootProgress = null;
    }
}
