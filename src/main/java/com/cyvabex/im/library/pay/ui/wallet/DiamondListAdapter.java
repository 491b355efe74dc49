/*
 * Adapts the wallet diamond screen to a RecyclerView. It uses one plain TextView row type built in
 * code. Position 0 shows the balance, and every later position p shows credits[p - 1] with its
 * diamonds and price. setData replaces the balance and the package list together and redraws
 * everything. A tap on a package row calls back into the owning activity.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallet's diamond balance (position 0) over the diamond packages; a tap on a package opens
 * the pay picker.
 */
public class DiamondListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final WalletDiamondActivity activity;
    private long diamondCount;
    /**
     * The adapter's own copy, filled only through setData.
     */
    private final List<CreditInfo> credits = new ArrayList<>();

    public DiamondListAdapter(WalletDiamondActivity activity) {
        this.activity = activity;
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect what is shown. A
     * null list leaves only the balance row.
     */
    public void setData(long diamondCount, List<CreditInfo> list) {
        this.diamondCount = diamondCount;
        credits.clear();
        if (list != null) {
            credits.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same view, and only its text size and content differ.
        TextView text = new TextView(activity);
        int padding = DisplayUtils.dpToPxDefault(16f);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(text) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView text = (TextView) holder.itemView;
        if (position == 0) {
            text.setTextSize(24);
            text.setText(StringUtils.formatNumber(diamondCount));
            // Rows are recycled, so a view that once showed a package could come back here;
            // clearing the listener stops a tap on the balance from opening a payment.
            text.setOnClickListener(null);
            return;
        }
        // Shifted by one for the balance row. For example, position 1 shows credits[0].
        final CreditInfo credit = credits.get(position - 1);
        text.setTextSize(16);
        // For example, 1000 diamonds at 0.99 shows the formatted 1000, four spaces, the wallet
        // currency code, a space and the formatted 0.99.
        text.setText(StringUtils.formatNumber(credit.getDiamonds()) + "    "
                + WalletManager.getInstance().getCurrencyCode() + " " + StringUtils.formatNumber(credit.getMoney()));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPayPicker(credit);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra for the balance row, so an empty package list still shows 1 item.
        return credits.size() + 1;
    }
}
