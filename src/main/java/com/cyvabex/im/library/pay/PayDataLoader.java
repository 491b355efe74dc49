/*
 * Keeps a list of items and, from its constructor, starts a background load on AsyncExecutor's
 * default pool. The result replaces the list in onPostExecute, which AsyncTask runs on the main
 * thread.
 */
package com.cyvabex.im.library.pay;

import android.os.AsyncTask;

import com.cyvabex.im.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class PayDataLoader {
    private List<Object> items = new ArrayList<>();

    public PayDataLoader(){
        loadItems();
    }

    private void loadItems(){
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, List<Object>>(){
            @Override
            protected List<Object> doInBackground(Object... objects) {
                // No source is queried, so the current items are kept.
                return null;
            }
            @Override
            protected void onPostExecute(List<Object> o) {
                // A null result leaves the current items as they are, so a load that yields
                // nothing never empties the list.
                if (o != null) {
                    items.clear();
                    items.addAll(o);
                }
            }
        });
    }
}
