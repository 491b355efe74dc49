/*
 * Lists a month of money records under a header row showing that month and the summed total.
 * setData stores the year, month and records and computes the signed total. onCreateViewHolder and
 * onBindViewHolder split rows by position: position 0 is the header, and position n shows record
 * n-1. The header shows either a currency amount or a coin amount, depending on showBalance, and
 * taps on it go to headerClickListener. Theme colors are fixed in each view holder's init, while
 * income colors are set on each bind.
 */
package com.cyvabex.im.live.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.pay.WalletManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.bean.MoneyRecord
import com.cyvabex.im.util.DateFormatUtils
import com.cyvabex.im.util.ThemeUtils

class CreditAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes; they only need to differ so header rows and record rows can be told apart.
     */
    companion object {
        private const val ITEM_TYPE_COIN_TOTAL = 1003
        private const val ITEM_TYPE_CREDIT = 1001
    }

    private val tag = "[CreditAdapter]"

    /**
     * Receives taps on the header row and is called with the header's menu button as its view.
     */
    var headerClickListener: View.OnClickListener? = null

    private var context: Context = mContext
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    private var credits = mutableListOf<MoneyRecord>()
    /**
     * Starts at 0 and 0, so a first setData(0, 0, ...) call is skipped.
     */
    private var year: Int = 0
    private var month: Int = 0
    /**
     * Signed sum of amounts in the current records, recomputed by setData.
     */
    private var total: Long = 0L
    /**
     * Chooses how bindCoinTotalItem formats total; changing it does not redraw the header by
     * itself.
     */
    var showBalance: Boolean = true

    fun setData(year: Int, month: Int, list:List<MoneyRecord>?) {
        FriendiumLog.verbose("$tag [setData] year:$year month:$month listSize:${list?.size}")
        // A repeated year and month returns early, so a new list for the same month is ignored.
        if(this.year == year && this.month == month) {
            return
        }
        this.year = year
        this.month = month
        // A null list zeroes total but keeps the previous records.
        total = 0
        if(list != null) {
            credits.clear()
            credits.addAll(list)
            // Increases add and decreases subtract; for example, +500 and -200 give a total of
            // 300, and a result below zero stays negative.
            list.forEach {
                if(it.isIncrease) {
                    total += it.amount
                }
                else {
                    total -= it.amount
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Shifts by one for the header; position 0 or a position past the end throws rather than
     * returning null.
     */
    fun getCredit(position:Int): MoneyRecord? {
        return credits[position - 1]
    }

    /**
     * Passes 1000000 to LiveUtils.formatRatio for a balance and 1000 otherwise, with the amount
     * unchanged.
     */
    private fun formatAmount(balance: Boolean, amount: Long): String {
        return LiveUtils.formatRatio(if(balance) 1000000 else 1000, amount)
    }

    /**
     * The header makes the count one more than the records, so an empty month still shows one row.
     */
    override fun getItemCount(): Int {
        return credits.size + 1
    }


    override fun getItemViewType(position: Int): Int {
        return if(position == 0){
            ITEM_TYPE_COIN_TOTAL
        }
        else {
            ITEM_TYPE_CREDIT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            ITEM_TYPE_COIN_TOTAL -> {
                CoinTotalViewHolder(context, inflater.inflate(R.layout.coin_total_item, parent, false))
            }
            else ->{
                CreditViewHolder(context, inflater.inflate(R.layout.live_credit_item, parent, false))
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // View types other than the two codes bind nothing.
        when(getItemViewType(position)){
            ITEM_TYPE_COIN_TOTAL -> {
                bindCoinTotalItem(holder as CoinTotalViewHolder, position)
            }
            ITEM_TYPE_CREDIT ->{
                bindCreditItem(holder as CreditViewHolder, position)
            }
        }
    }

    private fun bindCreditItem(holder: CreditViewHolder, position: Int) {
        val item = getCredit(position)
        if(item != null) {
            // Map the record type code to its description string; 0 means no description
            val resId = when (item.type) {
                2001 -> {
                    R.string.this_live_income
                }
                2003,
                2103 -> {
                    R.string.be_contracted_host
                }
                2004,
                2104 -> {
                    R.string.host_dismiss_contract
                }
                1103 -> {
                    R.string.be_contract_gp_owner
                }
                1104 -> {
                    R.string.change_contract_gp_to_regular_gp
                }
                1105,
                2105 -> {
                    R.string.cash_withdrawal_title
                }
                1102,
                2002,
                2102 -> {
                    R.string.coin_clear_text
                }
                else -> {
                    0
                }
            }
            // Type codes without a mapping clear the text, so a recycled row shows no old
            // description.
            if (resId == 0){
                holder.descText.text = ""
            } else {
                holder.descText.setText(resId)
            }
            holder.timeText?.text = DateFormatUtils.formatFullDateTime(item.time)
            // The sign comes from isIncrease, and the digits come from the record's own
            // formatAmount, not the adapter's.
            holder.incomeText?.text = (if (item.isIncrease) "+" else "-") + item.formatAmount()
            // Increases are always orange; decreases take the theme's text color.
            if (item.isIncrease){
                holder.incomeText?.setTextColor(Color.parseColor("#FF7600"))
            }
            else {
                if(ThemeUtils.isDarkMode()){
                    holder.incomeText?.setTextColor(context.resources.getColor(R.color.white))
                } else {
                    holder.incomeText?.setTextColor(context.resources.getColor(R.color.color_212121))
                }
            }
        }
    }

    private fun bindCoinTotalItem(holder: CoinTotalViewHolder, position: Int) {
        // month is shown plus one, so month 0 appears as 1.
        holder.dateText.text = "$year / ${month + 1}"
        // With showBalance, the coin icon is hidden and the currency code comes before the amount;
        // otherwise the icon shows and the amount stands alone.
        if (showBalance) {
            holder.coinImage.visibility = View.GONE
            holder.totalText.text =
                "${WalletManager.getInstance().currencyCode} ${formatAmount(true, total)}"
        } else {
            holder.coinImage.visibility = View.VISIBLE
            holder.totalText.text = formatAmount(false, total).toString()
        }
        // The whole header layout is clickable, but the listener receives menuButton, not the
        // tapped view.
        holder.layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                headerClickListener?.onClick(holder.menuButton)
            }

        })
    }

    /**
     * Text colors for the description and time are set once here, so a theme change does not
     * recolor holders already created.
     */
    class CreditViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descText = itemView.findViewById<TextView>(R.id.txt_credit_desc)!!
        val timeText = itemView.findViewById<TextView>(R.id.txt_credit_time)!!
        val incomeText = itemView.findViewById<TextView>(R.id.txt_credit_income)!!

        init {
            if (ThemeUtils.isDarkMode()){
                descText?.setTextColor(context.resources.getColor(R.color.white))
                timeText?.setTextColor(context.resources.getColor(R.color.white_60_transparent))
            } else {
                descText?.setTextColor(context.resources.getColor(R.color.color_212121))
                timeText?.setTextColor(context.resources.getColor(R.color.black_50_transparent))
            }
        }
    }

    /**
     * Applies the background, text colors and arrow drawable for the current theme once, at
     * creation; moreArrow needs no other access.
     */
    private class CoinTotalViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: View = itemView.findViewById<View>(R.id.income_coin_layout)!!
        val dateText: TextView = itemView.findViewById<TextView>(R.id.income_coin_date)!!
        val totalText: TextView = itemView.findViewById<TextView>(R.id.income_coin_total)!!
        val coinImage: ImageView = itemView.findViewById<ImageView>(R.id.img_coin)!!
        val menuButton: View = itemView.findViewById<View>(R.id.menu_index)!!
        private val moreArrow: ImageView = itemView.findViewById<ImageView>(R.id.income_coin_date_more)!!

        init {
            if (ThemeUtils.isDarkMode()){
                itemView.setBackgroundColor(Color.parseColor("#0C171E"))
                dateText.setTextColor(context.resources.getColor(R.color.white))
                totalText.setTextColor(context.resources.getColor(R.color.white_60_transparent))
                moreArrow.setImageResource(R.drawable.menu_drop_down)
            } else {
                itemView.setBackgroundColor(Color.parseColor("#f2f2f2"))
                dateText.setTextColor(context.resources.getColor(R.color.color_212121))
                totalText.setTextColor(context.resources.getColor(R.color.black_50_transparent))
                moreArrow.setImageResource(R.drawable.menu_drop_down_grey)
            }
        }
    }

}
