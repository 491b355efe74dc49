/*
 * Loads income records one calendar month at a time and supplies the list of months the user can
 * pick from. load stores the user and income types, builds the current month and requests it;
 * loadForDate requests any other month. Each request replaces currentRange, and each response
 * refills details and hands both to the activity. SeatStats is reused here to hold the year in
 * seatId, the zero-based month in seatNo, and the month's start and end in milliseconds. load must
 * run before getDateList, because the month list is seeded from currentDate and then cached.
 */
package com.cyvabex.im.live.ui.credit

import android.os.Message

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.cyvabex.im.R
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.base.LifecycleAware
import com.cyvabex.im.live.bean.SeatStats
import com.cyvabex.im.live.bean.MoneyRecord
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.proto.PayC2S

import java.util.GregorianCalendar

class CreditPresenter(view: CreditInfoActivity)  : LifecycleAware, DefaultLifecycleObserver {

    private var userType = 0
    private var incomeType = 0
    private var activity: CreditInfoActivity? = null
    /**
     * The month that was current when load ran; it seeds getDateList.
     */
    private var currentDate: SeatStats? = null
    /**
     * The range of the most recent request; every response is shown with this range.
     */
    var currentRange: SeatStats = SeatStats()
        private set
    /**
     * One list object is reused: each response clears and refills it, and the same object is
     * passed to the activity.
     */
    private var details: MutableList<MoneyRecord> = mutableListOf()
    private var dateList: MutableList<SeatStats> = mutableListOf()

    init {
        this.activity = view
    }

    fun load(userType: Int, incomeType: Int) {
        this.userType = userType
        this.incomeType = incomeType

        val cal = GregorianCalendar()
        cal.timeInMillis = System.currentTimeMillis()

        val year = cal.get(GregorianCalendar.YEAR)
        // GregorianCalendar months are zero-based, with January as 0.
        val month = cal.get(GregorianCalendar.MONTH)
        currentDate = createRange(year, month)
        currentDate?.let {
            requestDetails(it.seatId, it.seatNo)
        }
    }

    /**
     * For month 1 (February) of a non-leap year, startTime is the 1st at 00:00:00 local time and
     * endTime is the 28th at 23:59:59.999.
     */
    private fun createRange(year: Int, month: Int): SeatStats {
        val ret = SeatStats()
        ret.seatId = year // 年
        ret.seatNo = month // 月
        val g = GregorianCalendar()
        g.set(year, month, 1, 0, 0, 0)
        ret.startTime = g.timeInMillis // 月初

        // getActualMaximum is taken from the month already set, so months of 28 to 31 days each
        // end on their own last day.
        g.set(GregorianCalendar.DAY_OF_MONTH, g.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))
        g.set(GregorianCalendar.HOUR_OF_DAY, g.getActualMaximum(GregorianCalendar.HOUR_OF_DAY))
        g.set(GregorianCalendar.MINUTE, g.getActualMaximum(GregorianCalendar.MINUTE))
        g.set(GregorianCalendar.SECOND, g.getActualMaximum(GregorianCalendar.SECOND))
        g.set(GregorianCalendar.MILLISECOND, g.getActualMaximum(GregorianCalendar.MILLISECOND))
        ret.endTime = g.timeInMillis // 月末
        return ret
    }

    fun loadForDate(etyCreditDate: SeatStats) {
        requestDetails(etyCreditDate.seatId, etyCreditDate.seatNo)
    }

    /**
     * Built lazily on the first call and cached after that: the current month plus up to five
     * earlier months, stopping early when previousMonth returns null. If load never ran,
     * currentDate is null and the list stays empty.
     */
    fun getDateList(): List<SeatStats> {
        if (dateList.size == 0) {
            var current = currentDate
            current?.let {
                dateList.add(it)
                for (i in  0 until 5) {
                    val previous = previousMonth(current!!.seatId, current.seatNo)
                    if (previous != null) {
                        dateList.add(previous)
                        current = previous
                    } else {
                        break
                    }
                }
            }

        }
        return dateList
    }

    /**
     * January (0) wraps to month 11 of the previous year. For example, (2020, 0) gives (2019, 11),
     * while (2019, 9) gives (2019, 8) and is rejected, so month 9 of 2019 is the earliest result
     * returned.
     */
    private fun previousMonth(year: Int, month: Int): SeatStats? { // seatId / seatNo
        val ret = SeatStats()
        ret.seatId = year
        ret.seatNo = month

        if (ret.seatNo > 0) {
            ret.seatNo = ret.seatNo - 1
        } else {
            ret.seatId = ret.seatId - 1
            ret.seatNo = 11
        }
        if (ret.seatId <= 2019 && ret.seatNo < 9) {
            return null
        }
        return ret
    }

    private fun requestDetails(year: Int, month: Int) {

        // Start and end are recomputed from year and month, not taken from the caller's SeatStats.
        val range = createRange(year, month)
        currentRange = range

        LiveSignalManager.getLiveIncome(userType, incomeType, range.startTime, range.endTime,
            object : MessageCallback {
                override fun callBack(msg: Message) {
                    // A what of 0 means success with a list in obj, and 1 means failure; any other
                    // value is ignored.
                    when (msg.what) {
                        0 -> {
                            if (msg.obj is MutableList<*>) {
                                // The element type is cast without checking; records that
                                // transCreditDetail turns into null are dropped.
                                val org = msg.obj as MutableList<PayC2S.CreditDetail>
                                details.clear()
                                for (creditDetail in org) {
                                    val etyDetail = LiveUtils.transCreditDetail(creditDetail)
                                    if (etyDetail != null) {
                                        details.add(etyDetail)
                                    }
                                }
                                activity?.showCreditList(currentRange, details)
                            }
                        }
                        1 -> {
                            // On failure the activity is shown an empty list, which brings up its
                            // empty hint, and a toast is raised.
                            details.clear()
                            activity?.showCreditList(currentRange, details)
                            ToastUtils.showShortToast(R.string.sync_failed)
                        }
                    }
                }
            })
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Clearing the reference makes any later callback skip the activity.
        activity = null
    }
}
