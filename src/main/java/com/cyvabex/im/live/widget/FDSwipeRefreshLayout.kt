/*
 * Adds nothing to SwipeRefreshLayout; @JvmOverloads gives Java callers both the one- and
 * two-argument constructors.
 */
package com.cyvabex.im.live.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class FDSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        SwipeRefreshLayout(context, attrs)
