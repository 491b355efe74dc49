/*
 * Keeps the group tags in a singleton cache with two levels: an in-memory map keyed by type id,
 * and a JSON copy in preferences. refreshTags runs fetchTags on a background pool, which pulls the
 * list from the server through LiveCreatPbHelper.getTagList and rewrites both levels. getTag reads
 * the map first and falls back to the preferences copy, so ids stay resolvable after a restart
 * before any refresh succeeds.
 */
package com.cyvabex.im.group.ui.creat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.group.ui.creat.tag.TagBean;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能描述：群标签数据缓存，主要功能：
 *  1.通过网络接口更新，并缓存到本地
 *  2.检索id的名称的时候，先查内存，再查本地缓存
 */
public class GroupTagCache {

    private static GroupTagCache instance;
    /**
     * Keyed by TagBean.typeId; when ids repeat, the last tag put for an id wins.
     */
    ConcurrentHashMap<Integer, TagBean> tagMap = new ConcurrentHashMap<>();
    /**
     * Set in onPreExecute and cleared in onPostExecute, so a refresh that starts while one is
     * running is dropped.
     */
    private boolean loading = false;

    /**
     * Double-checked creation under the class lock, so concurrent first callers share one
     * instance.
     */
    public static GroupTagCache getInstance() {
        if (instance == null) {
            synchronized (GroupTagCache.class) {
                if (instance == null) {
                    instance = new GroupTagCache();
                }
            }
        }
        return instance;
    }

    public void refreshTags() {
        // 防重
        if (loading) {
            return;
        }

        AsyncTask<Object, Void, List<TagBean>> asyncTask = new AsyncTask<Object, Void, List<TagBean>>() {

            @Override
            protected List<TagBean> doInBackground(Object[] objects) {
                return loadInBackground(objects);
            }

            @Override
            protected void onPreExecute() {
                // Runs when the task is executed, before the background work, which closes the
                // window for a second refresh.
                loading = true;
            }

            @Override
            protected void onPostExecute(List<TagBean> data) {
                onTagsLoaded(data);
            }

            protected List<TagBean> loadInBackground(Object... args) {
                return fetchTags();
            }

            protected void onTagsLoaded(List<TagBean> data) {
                // Cleared even when data is null, so a failed fetch still lets the next
                // refreshTags call go through.
                loading = false;

            }
        };
        AsyncExecutor.executeOnDefaultPool(asyncTask);

    }

    /**
     * Called from doInBackground, so the network request runs on the pool thread. A null result
     * leaves the map and the stored JSON as they were. An empty list clears the map and stores an
     * empty JSON array.
     */
    public List<TagBean> fetchTags() {
        List<TagBean> data = LiveCreatPbHelper.getTagList();
        // 缓存到本地
        cacheTags(data);
        // 缓存到map
        if (data != null) {
            // The map is replaced as a whole, so tags the server no longer returns are dropped.
            tagMap.clear();
            for (TagBean tag : data) {
                tagMap.put(tag.typeId, tag);
            }
        }
        return data;
    }

    public TagBean getTag(int typeId) {
        TagBean tag = tagMap.get(typeId);
        if (tag == null) {
            // 如果内存里没有，从本地查找
            List<TagBean> cacheData = loadCachedTags();
            if (cacheData != null) {
                for (TagBean b : cacheData) {
                    if (b.typeId == typeId) {
                        tag = b;
                        tagMap.put(typeId, b);
                        break;
                    }
                }
            }
        }
        return tag;
    }

    private void cacheTags(List<TagBean> data) {
        if (data == null) {
            return;
        }
        // Must match the key in loadCachedTags, or the fallback in getTag finds nothing.
        String key = "key_user_group_tags";
        Gson gson = new Gson();
        String json = gson.toJson(data);
        PreferenceUtils.setUserString(key, json);
    }

    private List<TagBean> loadCachedTags() {
        String key = "key_user_group_tags";
        String json = PreferenceUtils.getUserString(key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so Gson builds TagBean objects from the "type" and
        // "tag" keys.
        return gson.fromJson(json, new TypeToken<List<TagBean>>() {}.getType());
    }

}
