/*
 * A plain ListView subclass whose three constructors pass straight to the matching ListView
 * constructors, adding only a package-visible enabled flag that starts out true.
 */
package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BaseRecycleListView extends ListView {

    boolean enabled = true;

    public BaseRecycleListView(Context context) {
        super(context);
    }

    public BaseRecycleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecycleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
