/*
 * Backs a RecyclerView list for picking a place. Row 0 is the current place, row 1 a divider, rows
 * from 2 on the places given to setPlaces, and the last row an end marker, so there are size + 3
 * rows, or 3 when the list is empty. The selection is one adapter position kept in
 * selectedPosition, where 0 means the current place. A tap updates it, redraws the whole list and
 * passes the chosen Place to PlacePickerActivity.selectPlace through a weak reference, so the
 * adapter does not keep a finished activity in memory.
 */
package com.cyvabex.im.location.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.Place;
import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlacePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String logTag = "【PlacePickerAdapter】 ";

    /**
     * The view type ids only need to be distinct. Being final ints with constant initializers,
     * they are compile-time constants, which lets onCreateViewHolder use them as case labels.
     */
    private final int viewTypeCurrent = 101;
    private final int viewTypePlace = 103;
    private final int viewTypeDivider = 102;
    private final int viewTypeEnd = 104;

    private Place currentPlace;
    private List<Place> places = new ArrayList<>();
    /**
     * An adapter position, not an index into places: 0 is the current place, and place i sits at
     * position i + 2.
     */
    private int selectedPosition = 0;

    private Context context;
    private LayoutInflater inflater;

    private WeakReference<PlacePickerActivity> activityRef;

    public PlacePickerAdapter(PlacePickerActivity context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.activityRef = new WeakReference<>(context);
    }

    /**
     * A null or empty list is ignored, so the earlier places stay on screen. A new list resets the
     * selection to the current-place row and is copied into the adapter's own list.
     */
    public void setPlaces(List<Place> places) {
        if (places == null || places.isEmpty()) {
            return;
        }
        selectedPosition = 0;
        this.places.clear();
        this.places.addAll(places);
        notifyDataSetChanged();
        FriendiumLog.warn(logTag + "refresh places = " + this.places.size());
    }

    /**
     * Only row 0 depends on currentPlace, so only that row is rebound, whether the place is set or
     * cleared.
     */
    public void setCurrentPlace(Place place) {
        if (place != null) {
            this.currentPlace = place;
            notifyItemChanged(0);
        } else {
            this.currentPlace = null;
            notifyItemChanged(0);
        }
    }

    /**
     * Positions outside 0 to getItemCount() - 1 are ignored.
     */
    public void setSelectedPosition(int position) {
        if (position >=0 && position < this.getItemCount()) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Selects the row of the first place whose LatLng equals the given one, offset by 2 for the
     * current and divider rows. Example: a match at index 0 selects position 2. When there is no
     * match, a null place or a place without a LatLng, the selection stays as it was and its old
     * value is returned.
     */
    public int selectPlace(Place place) {
        if (place == null || place.getLatLng() == null) {
            return selectedPosition;
        }
        for (int i = 0; i < this.places.size(); i++) {
            Place current = this.places.get(i);
            if (place.getLatLng().equals(current.getLatLng())) {
                // 选中
                selectedPosition = i + 2;
                notifyDataSetChanged();
                break;
            }
        }
        return selectedPosition;
    }

    /**
     * The checks run in this order, so with an empty list position 2 is the last row and gets the
     * end type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // 当前位置
            return this.viewTypeCurrent;
        } else if (position == 1) {
            return this.viewTypeDivider;
        } else if (position == this.getItemCount() - 1) {
            return this.viewTypeEnd;
        }
        return this.viewTypePlace;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case viewTypeCurrent:
                return new CurrentViewHolder(inflater.inflate(R.layout.place_current_item, parent, false));
            case viewTypePlace:
                return new PlaceViewHolder(inflater.inflate(R.layout.place_place_item, parent, false));
            case viewTypeDivider:
                return new SimpleViewHolder(inflater.inflate(R.layout.place_divider_item, parent,false));
            case viewTypeEnd:
                return new SimpleViewHolder(inflater.inflate(R.layout.place_end_item, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CurrentViewHolder) {
            CurrentViewHolder currentViewHolder = (CurrentViewHolder) holder;
            if (this.currentPlace != null) {
                currentViewHolder.titleView.setText(R.string.share_my_current_location);
                if (TextUtils.isEmpty(this.currentPlace.getName())) {
                    // A place without a name shows its coordinates instead, formatted by
                    // StringUtils.formatDecimal with argument 8.
                    currentViewHolder.subView.setText("(" + StringUtils.formatDecimal(this.currentPlace.getLatLng().latitude, 8) + ", " + StringUtils.formatDecimal(this.currentPlace.getLatLng().longitude, 8) + ")");
                } else {
                    currentViewHolder.subView.setText(this.currentPlace.getName());
                }
                if (this.selectedPosition == 0) {
                    currentViewHolder.selectView.setVisibility(View.VISIBLE);
                } else {
                    currentViewHolder.selectView.setVisibility(View.GONE);
                }

                // Selects row 0, redraws every row so the old check mark disappears, and passes
                // the current place to the activity if it still exists.
                currentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = 0;
                        notifyDataSetChanged();
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().selectPlace(currentPlace);
                        }
                    }
                });
            } else {
                // Without a current place, the row shows only the title, and this bind sets no
                // click listener.
                currentViewHolder.titleView.setText(R.string.share_my_current_location);
                currentViewHolder.subView.setText("");
            }
        } else if (holder instanceof PlaceViewHolder) {
            final PlaceViewHolder vh = (PlaceViewHolder) holder;
            // Place rows start at position 2, so the list index is position - 2. The size check
            // skips any position past the end of the list.
            if (position > 1) {
                int index = position - 2;
                if (index < this.places.size()) {

                    final Place place = this.places.get(index);
                    vh.titleView.setText(place.getName());
                    vh.subView.setText(place.getAddress());
                    if (selectedPosition == position) {
                        vh.selectView.setVisibility(View.VISIBLE);
                    } else {
                        vh.selectView.setVisibility(View.GONE);
                    }
                    // The click stores the position captured at bind time. notifyDataSetChanged
                    // rebinds every row, which refreshes the captured positions and the check
                    // marks.
                    vh.itemView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            selectedPosition = position;
                            notifyDataSetChanged();
                            if (activityRef != null && activityRef.get() != null) {
                                activityRef.get().selectPlace(place);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Example: 5 places give 8 rows, made of the current place, the divider, the 5 places and the
     * end row.
     */
    @Override
    public int getItemCount() {
        if (this.places.isEmpty()) {
            return 3;
        }
        // 当前地点 + 分割线 + place is not empty + 底边
        return this.places.size() + 3;
    }

    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class CurrentViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subView;
        ImageView selectView;

        public CurrentViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.place_current_title);
            subView = itemView.findViewById(R.id.place_current_sub);
            selectView = itemView.findViewById(R.id.place_current_select);
        }
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subView;
        ImageView selectView;

        public PlaceViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.place_place_title);
            subView = itemView.findViewById(R.id.place_place_sub);
            selectView = itemView.findViewById(R.id.place_place_select);
        }
    }
}
