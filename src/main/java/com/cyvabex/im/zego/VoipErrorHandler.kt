/*
 * Turns VoIP error codes into a toast and a yes-or-no retry answer. Ignored codes and codes in no
 * list return false without a toast. Codes in the network-unstable list or the system-busy list
 * show their toast and then ask needRetry, which keeps a per-code count in this singleton. The
 * network list is checked first, so a code in both lists, such as 11000404, gets the network
 * toast. Counts last until resetRetryCounts is called.
 */
package com.cyvabex.im.zego

import com.cyvabex.im.R
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.util.ToastUtils

object VoipErrorHandler {

    private var logTag = "[VoipErrorHandle] "

    private val networkUnstableCodes: ArrayList<Int?> = arrayListOf(
        21200028,
        51200007,
        51200028,
        60001001,
        60001003,
        60001004,
        60001005,
        12102002,
        12200001,
        12200006,
        12200100,
        12200101,
        12200102,
        12200106,
        21200007,
        21200028,
        31200007,
        31200028,
        50001002,
        51200007,
        51200028,
        60001001,
        60001004,
        60001005,
        11000404,
        12102001,
        12200001,
        12200006,
        12200100,
        12200101,
        12200102,
        12200106,
        12200203,
        21200007,
        21200028,
        50001002,
        51200007,
        51200028,
        60001001,
        60001004,
        60001005,
        81200007,
        81200028,
        81200060
    )

    private val systemBusyCodes: ArrayList<Int?> = arrayListOf(
        52001002,
        62001001,
        60001006,
        62010006,
        10000105,
        10000106,
        10001102,
        11000404,
        12101005,
        12301011,
        12301012,
        20000005,
        50001001,
        50001003,
        52000101,
        52000105,
        52001002,
        52002003,
        52001012,
        62001001,
        62010001,
        62010006,
        12200002,
        12200003,
        12301004,
        12301011,
        32001004,
        52000105,
        52000141,
        52001002,
        62001001,
        80000001,
        82000001,
        82000002,
        82000003,
        82000150,
        82000151,
        82000152,
        82000155,
        82000156,
        82000157,
        82000158,
        82000159,
        82000160,
        82000170,
        82000171,
        82000190
    )

    private val ignoredCodes: ArrayList<Int?> = arrayListOf(
        63000001
    )

    /**
     * Each code gets retries on up to this many calls: calls 1 to 10 return true and call 11
     * returns false.
     */
    private var maxRetryCount = 10
    /**
     * Maps an error code to the number of retries granted so far; the map has no locking.
     */
    private val retryCounts: HashMap<Int, Int> = hashMapOf()

    @JvmStatic
    fun checkRetryAndShowErrorInfoWithToast(errorCode:Int):Boolean{
        VoipLog.log("$logTag [checkRetryAndShowErrorInfoWithToast] errorCode:${errorCode}")

        // The ignored list is checked before the others, so a code listed there never shows a
        // toast.
        if(ignoredCodes.contains(errorCode)){
            return false
        }else if(networkUnstableCodes.contains(errorCode)){
            ToastUtils.showShortToast(R.string.your_network_unstable)
            return needRetry(errorCode)
        }else if(systemBusyCodes.contains(errorCode)){
            ToastUtils.showShortToast(R.string.system_busy_toast)
            return needRetry(errorCode)
        }

        return false
    }

    private fun needRetry(errorCode: Int):Boolean{
        if(retryCounts.containsKey(errorCode)){
            VoipLog.log("$logTag [needRetry] current retryCount:${retryCounts[errorCode]}  max retryCount:$maxRetryCount")
            // The containsKey check above ensures the key is present here.
            val curRetryCount = retryCounts[errorCode]!!
            // Once a count reaches the maximum it stays there, and every later call for that code
            // returns false until a reset.
            if(curRetryCount < maxRetryCount){
                retryCounts[errorCode] = curRetryCount + 1
            }else{
                return false
            }
        }else{
            // The first failure for a code counts as retry 1 and is always allowed.
            retryCounts[errorCode] = 1
        }

        return true
    }

    /**
     * Returns 0 for a code never seen and for any code after a reset.
     */
    fun getRetryCount(errorCode:Int):Int{
        return retryCounts[errorCode]?:0
    }

    @JvmStatic
    fun resetRetryCounts(){
        // Clears the counts for all codes, so each code gets a full retry budget again.
        retryCounts.clear()
    }

}
