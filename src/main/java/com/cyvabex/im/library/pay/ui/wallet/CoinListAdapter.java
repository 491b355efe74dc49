/*
 * Renders one month's income records as a list headed by a single summary row. The owning activity
 * calls setDateLabel when a load starts, which empties the list if the month changed. It then
 * calls setCoins with the fetched records, which sorts them, recomputes the total and refreshes.
 * Position 0 is always the summary row showing the month label and total, and each later position
 * p shows record p-1. Tapping the summary row asks the hosting WalletCoinActivity to open its
 * month picker, anchored inside that row.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.pay.ui.wallet.bean.LiveIncome;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoinListAdapter extends RecyclerView.Adapter {

    /**
     * Sum of getAmount over the current records; reset to 0 whenever the list is cleared or
     * replaced.
     */
    private long total;
    private List<LiveIncome> coins = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private String dateLabel;

    public CoinListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A repeated label is ignored so the rows already shown stay put; a new label drops the old
     * month's rows and total, leaving only the summary row until setCoins arrives.
     */
    public void setDateLabel(String label) {
        if (TextUtils.equals(dateLabel, label)) {
            return;
        }
        dateLabel = label;
        total = 0;
        coins.clear();
        notifyDataSetChanged();
    }

    public void setCoins(List<LiveIncome> liveCoins, String label) {
        dateLabel = label;
        // Sorts the caller's own list in place by LiveIncome's natural ordering, before it is
        // copied into coins.
        Collections.sort(liveCoins);
        total = 0;
        for (LiveIncome coin : liveCoins) {
            // E.g. amounts 3 and 5 give a total of 8; an empty list leaves the total at 0.
            total += coin.getAmount();
        }
        coins.clear();
        coins.addAll(liveCoins);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the two types returned by getItemViewType reach here.
        if (viewType == 1001) {
            holder = new IncomeViewHolder(inflater.inflate(R.layout.income_coin_item, parent, false));
        } else if (viewType == 1003) {
            holder = new TotalViewHolder(inflater.inflate(R.layout.coin_total_item, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IncomeViewHolder) {
            IncomeViewHolder incomeHolder = (IncomeViewHolder) holder;
            // Positions are shifted by one because position 0 is the summary row, so position 1
            // shows coins[0].
            LiveIncome coinDetail = coins.get(position - 1);
            // Records with no avatar fall back to the default drawable, which also replaces any
            // image left over from a recycled row.
            if (TextUtils.isEmpty(coinDetail.getAvatar())) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, incomeHolder.avatar);
            } else {
                FrescoUtils.loadAvatarUrl(coinDetail.getAvatar(), incomeHolder.avatar);
            }
            EmojiUtils.setEmojiText(coinDetail.getName(), incomeHolder.nameText);
            incomeHolder.timeText.setText(DateFormatUtils.formatFullDateTime(coinDetail.getTime()));
            incomeHolder.personText.setText(StringUtils.formatMillisAsSeconds(coinDetail.getAmount()));
        } else if (holder instanceof TotalViewHolder) {
            TotalViewHolder totalHolder = (TotalViewHolder) holder;
            totalHolder.dateText.setText(dateLabel);
            totalHolder.totalText.setText(StringUtils.formatMillisAsSeconds(total));
            // The listener is reset on every bind, and the popup opens only when the adapter was
            // built with a WalletCoinActivity as its context.
            totalHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof WalletCoinActivity) {
                        ((WalletCoinActivity) context).showPopView(totalHolder.menuAnchor);
                    }
                }
            });
            // Both branches set every color on each bind, so a recycled header never keeps the
            // other theme's colors.
            if (ThemeUtils.isNightMode()) {
                totalHolder.itemView.setBackgroundColor(Color.parseColor("#0E1920"));
                totalHolder.dateText.setTextColor(context.getResources().getColor(R.color.white));
                totalHolder.totalText.setTextColor(context.getResources().getColor(R.color.white_60_transparent));
                totalHolder.moreIcon.setImageResource(R.drawable.menu_drop_down);
            } else {
                totalHolder.itemView.setBackgroundColor(Color.parseColor("#f2f2f2"));
                totalHolder.dateText.setTextColor(context.getResources().getColor(R.color.color_212121));
                totalHolder.totalText.setTextColor(context.getResources().getColor(R.color.black_50_transparent));
                totalHolder.moreIcon.setImageResource(R.drawable.menu_drop_down_grey);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the summary row, so the list has at least one row even with no
        // records.
        return coins.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1003;
        } else {
            return 1001;
        }
    }

    private static class TotalViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        public TextView dateText;
        public TextView totalText;
        public ImageView moreIcon;
        public View menuAnchor;

        public TotalViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.income_coin_layout);
            dateText = (TextView) itemView.findViewById(R.id.income_coin_date);
            moreIcon = (ImageView) itemView.findViewById(R.id.income_coin_date_more);
            totalText = (TextView) itemView.findViewById(R.id.income_coin_total);
            menuAnchor = itemView.findViewById(R.id.menu_index);
        }
    }

    /**
     * Not static because its theme colors are read from the adapter's context.
     */
    private class IncomeViewHolder extends RecyclerView.ViewHolder {

        MLDraweeView avatar;
        TextView nameText;
        TextView timeText;
        TextView personText;

        public IncomeViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = (MLDraweeView) itemView.findViewById(R.id.income_coin_avatar);
            nameText = (TextView) itemView.findViewById(R.id.income_coin_name);
            personText = (TextView) itemView.findViewById(R.id.income_coin_person);
            timeText = (TextView) itemView.findViewById(R.id.income_coin_time);

            // Theme colors are fixed once when the holder is created, not on each bind.
            if (ThemeUtils.isNightMode()) {
                nameText.setTextColor(Color.WHITE);
                personText.setTextColor(Color.WHITE);
                timeText.setTextColor(context.getResources().getColor(R.color.white_60_transparent));
            } else {
                nameText.setTextColor(context.getResources().getColor(R.color.color_212121));
                personText.setTextColor(context.getResources().getColor(R.color.black_90_transparent));
                timeText.setTextColor(context.getResources().getColor(R.color.black_50_transparent));
            }
        }
    }
}
