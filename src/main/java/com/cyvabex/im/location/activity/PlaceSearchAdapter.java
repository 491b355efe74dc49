/*
 * Shows place autocomplete predictions in a RecyclerView, followed by one extra blank row at the
 * end, and sends a tapped prediction back to the picker activity. updatePredictions replaces the
 * adapter's own list and clearPredictions empties it; either way the item count is always the list
 * size plus one. getItemViewType marks the last position as type 1. onCreateViewHolder uses that
 * type to pick between the content layout and the end layout, and onBindViewHolder fills in only
 * the content rows.
 */
package com.cyvabex.im.location.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Held weakly, so the click handler checks that the activity is still there before calling it.
     */
    private WeakReference<PlacePickerActivity> activityRef;

    private List<AutocompletePrediction> predictions = new ArrayList<>();

    public PlaceSearchAdapter(PlacePickerActivity activity) {
        inflater = LayoutInflater.from(activity);
        activityRef = new WeakReference<PlacePickerActivity>(activity);
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the elements are copied into
     * the adapter's own list, so the caller's list is not kept.
     */
    public void updatePredictions(List<AutocompletePrediction> predictions) {
        if (predictions == null) {
            return;
        }
        this.predictions.clear();
        this.predictions.addAll(predictions);
        this.notifyDataSetChanged();
    }

    /**
     * After clearing, the list still shows the single end row.
     */
    public void clearPredictions() {
        this.predictions.clear();
        notifyDataSetChanged();//notify recycler view to display
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the end row. With 3 predictions the count is 4, so position
        // 3 gets type 1. With no predictions the count is 1, so position 0 is the end row.
        if (position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {//内容
            return new PlaceViewHolder(inflater.inflate(R.layout.place_search_item, parent, false));
        } else {
            //最后一行补空白
            return new EndViewHolder(inflater.inflate(R.layout.place_end_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlaceViewHolder) {
            // Only content holders reach this line, and they sit at positions below
            // predictions.size(), so the get cannot run past the list.
            AutocompletePrediction prediction = predictions.get(position);
            PlaceViewHolder placeViewHolder = (PlaceViewHolder) holder;
            placeViewHolder.titleView.setText(prediction.b());
            placeViewHolder.subtitleView.setText(prediction.a());
            // The listener is replaced on every bind, so a recycled view always reports the
            // prediction it currently shows.
            placeViewHolder.itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().selectPrediction(prediction);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the blank end row.
        return predictions.size() + 1;
    }

    class EndViewHolder extends RecyclerView.ViewHolder {
        public EndViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        public PlaceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.place_search_title);
            subtitleView = itemView.findViewById(R.id.place_search_sub);
        }
    }


}
