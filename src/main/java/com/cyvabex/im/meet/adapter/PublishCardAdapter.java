/*
 * Backs the publish screen's card stack with a list of PublishCardItem; adding or removing redraws
 * the whole stack.
 */
package com.cyvabex.im.meet.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.meet.view.stackcardsview.StackCardsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Prompt cards of the publish screen's stack.
 */
public class PublishCardAdapter extends StackCardsView.Adapter {

    private final List<PublishCardItem> items = new ArrayList<>();

    public void addItems(List<PublishCardItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // A position out of range is ignored and nothing is redrawn.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        // Builds a new view on every call; no view is reused.
        return items.get(position).createView();
    }
}
