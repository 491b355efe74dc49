/*
 * Draws a row of dots, one per page, with one dot marked selected. setViewCount matches the
 * children to a requested count: it clears everything for a count of 1 or less, removes dots from
 * the end, or adds new dots, and moves the selection through setSelectView. Keys in mViewMap equal
 * the dots' child indices, which the removal loop depends on.
 */
package com.cyvabex.im.live.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.DisplayUtils

class FDIndicatorView(context: Context, attr: AttributeSet?) : LinearLayout(context, attr) {

    val TAG = "[FDIndicatorView] "

    /**
     * Key i is dot i and also child i, since dots are only added or removed at the end.
     */
    var mViewMap:HashMap<Int, ImageView> = HashMap()

    var mCurrentIndex = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setViewCount(count:Int, selectIndex:Int) {
        FriendiumLog.verbose("$TAG [setViewCount] count:$count selectIndex:$selectIndex")
        // With 0 or 1 pages no dots are shown; a later larger count builds the row again from
        // nothing.
        if (count <= 1) {
            clearIndicators()
            return
        }

        // When the selection and the dot count are unchanged, this only re-marks that dot and
        // returns.
        if (selectIndex == mCurrentIndex && count == mViewMap.size) {
            mViewMap[mCurrentIndex]?.isSelected = true
            return
        }

        if (mViewMap.size > count) {
            // remove from the end so the remaining child indices stay valid
            for (i in mViewMap.size - 1 downTo count) {
                removeViewAt(i)
                mViewMap.remove(i)
            }
            // If the old selection was one of the removed dots, its entry is gone, so only the new
            // dot gets marked.
            setSelectView(selectIndex)
        } else if (count == mViewMap.size) {
            setSelectView(selectIndex)
        } else {
            // The old dot is cleared here. A newly added dot gets its selection state when
            // created.
            setSelectView(selectIndex)

            for (i in mViewMap.size until count) {
                val imageView = ImageView(context)
                imageView.setImageResource(R.drawable.live_ic_indicator)
                // A new dot is marked only if it is selectIndex, since setSelectView above could
                // not find it in the map yet.
                imageView.isSelected = i == selectIndex

                val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    // A negative 4dp start margin makes each dot overlap the one before it.
                    setMarginStart(-DisplayUtils.dpToPxDefault(4f))
                }
                addView(imageView, lp)
                mViewMap.put(i, imageView)
            }
        }

        mCurrentIndex = selectIndex
    }


    private fun setSelectView(selectIndex: Int){
        FriendiumLog.verbose("$TAG [setSelectView] selectIndex:$selectIndex")
        // Missing keys are skipped, so an index out of range leaves no dot selected.
        mViewMap[mCurrentIndex]?.isSelected = false
        mViewMap[selectIndex]?.isSelected = true
        mCurrentIndex = selectIndex
    }

    private fun clearIndicators() {
        FriendiumLog.verbose("$TAG [clear]")
        mViewMap.clear()
        removeAllViews()
    }
}
