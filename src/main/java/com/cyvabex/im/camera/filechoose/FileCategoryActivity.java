/*
 * Lets the user pick one local file from a category chosen by an intent extra (apk packages,
 * documents, audio, video or images) and returns its absolute path as the activity result.
 * onCreate builds a MediaStore query for the category and runs it off the main thread in
 * FileLoadTask. It also registers a ContentObserver, so media changes trigger a silent reload; the
 * loading and pendingReload flags turn a change that arrives mid-load into one queued load rather
 * than a parallel one. Loaded items fill files, which FileListAdapter shows. Typing in the search
 * box swaps the list to SearchResultAdapter, which filters files by name or by the name's pinyin
 * into searchResults, and an empty-state footer is added or removed as either list empties or
 * fills.
 */
package com.cyvabex.im.camera.filechoose;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseListActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.edittext.MLEditText;
import com.cyvabex.im.base.views.listview.IndexableListView;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * 描述：文件列表<br/>
 */

public class FileCategoryActivity extends BaseListActivity {

    /**
     * Lowercase extensions that make up the documents category; onCreate turns each one into a
     * LIKE '%.ext' clause on the stored file path, so matching depends only on how the path ends.
     */
    public static HashSet<String> documentExtensions = new HashSet<String>() {
        {
            add("txt");
            add("html");
            add("pdf");
            add("chm");
            add("doc");
            add("dot");
            add("xls");
            add("ppt");
            add("wps");
            add("docx");
            add("pptx");
            add("xlsx");
            add("hlp");
            add("rtf");
            add("log");
            add("ini");
            add("inf");
        }
    };

    /**
     * Category code read from the intent: 0 apk, 1 documents, 2 audio, 3 video, 4 images. Both
     * adapters also use it to choose the row icon. It is -1 when the extra is missing.
     */
    private int category;
    private IndexableListView listView;
    private FileListAdapter fileAdapter;
    /**
     * The current or most recent load, replaced on each reload; it stays null when the category is
     * unknown, because no load is started then.
     */
    private FileLoadTask loadTask;
    /**
     * Result of the last finished load, replaced as a whole in onFilesLoaded; search filters this
     * list, so a search only sees what has loaded so far.
     */
    private ArrayList<FileItem> files = new ArrayList<>();
    /**
     * Matches of the last search whose text still equalled the search box contents;
     * SearchResultAdapter reads it.
     */
    private ArrayList<FileItem> searchResults = new ArrayList<>();
    /**
     * Inflated afresh each time an empty footer is added; the same reference is later used to
     * remove it.
     */
    private View emptyView; // 空页面


    private FTitleBar titleBar;
    private View searchView = null;
    private MLEditText searchEdit = null;
    private SearchResultAdapter searchAdapter = null;
    private LoadingDialog loadingDialog = null;

    /**
     * Created in onCreate and registered only for categories 0 to 4, each time on that category's
     * content URI; onDestroy unregisters it.
     */
    private ContentObserver contentObserver = null;
    /**
     * The current category's query, kept on the activity so the observer and a pending reload can
     * rebuild the same query.
     */
    Uri contentUri;
    String[] projection = null;
    String selection = null;
    private String title;

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    /**
     * True between ACTION_DOWN and ACTION_UP, so the scroll listener hides the keyboard only
     * during scrolls the user's finger drives, not during scrolls caused by data or adapter
     * changes.
     */
    private boolean touching = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The flag is set before the event is passed on, so it is already true when the resulting
        // scroll callbacks run.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_category_activity);
        listView = (IndexableListView) getListView();
        listView.setPullDownEnabled(false);
        titleBar = (FTitleBar) findViewById(R.id.file_cate_titlebar);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileCategoryActivity.this.finish();
            }
        });
        // The index bar is hidden for the full list; showSearchUi and hideSearchUi toggle it while
        // searching.
        listView.setIndexVisible(false);
        fileAdapter = new FileListAdapter();
        listView.setAdapter(fileAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (touching) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    View curView = getCurrentFocus();
                    if (curView != null) {
                        imm.hideSoftInputFromWindow(curView.getWindowToken(), 0);
                    }
                }
            }
        });
        searchView = findViewById(R.id.search_view);
        searchEdit = (MLEditText) searchView.findViewById(R.id.search_edit_text);
        searchEdit.setFontHint(getString(R.string.file_category_edittext_hint));
        searchAdapter = new SearchResultAdapter();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box leaves search mode and drops any no-results footer. Any other text
                // enters search mode and filters synchronously on every keystroke; for example,
                // typing "ab" runs search("a") and then search("ab").
                String text = (TextUtils.isEmpty(s))? "" : s.toString();
                if (TextUtils.isEmpty(text)) {
                    setSearchMode(false);
                    if (emptyView != null && listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(emptyView);
                    }
                } else {
                    setSearchMode(true);
                    searchAdapter.search(text, searchEdit);
                    searchEdit.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // new Handler() created here in onCreate uses the main looper, so onChange runs on the
        // same thread as the task callbacks that read and write loading and pendingReload.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // When idle, it cancels any unfinished task and starts a silent reload with no
                // dialog. When a load is running, it only sets pendingReload, which onFilesLoaded
                // turns into one more load, so a burst of changes during a load collapses into one
                // reload. loadTask is non-null here because the observer is registered only after
                // a load has started.
                if (!loading) {
                    if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                        loadTask.cancel(true);
                    }
                    loadTask = new FileLoadTask(contentUri, selection, projection, false);
                    AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                } else {
                    pendingReload = true;
                }
            }
        };

        // Any value outside 0 to 4 falls to default: no title, no query and no observer. The list
        // then stays empty and no empty footer appears, because only onFilesLoaded adds one.
        category = getIntent().getIntExtra("category_file_extra", -1);
        switch (category) {
            case 0: // apk
                title = getResources().getString(R.string.file_explorer_item_itemName0);
                titleBar.setTitle(title);
                // An unfinished earlier task is cancelled before loadTask is replaced; after
                // cancel, AsyncTask does not deliver its result, so it cannot overwrite files
                // later.
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                // The generic files table, filtered by a LIKE on the stored path, picks out .apk
                // files whatever their media type.
                contentUri = MediaStore.Files.getContentUri("external");
                projection = new String[]{MediaStore.Files.FileColumns.DATA,MediaStore.Files.FileColumns.DATE_MODIFIED};
                selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'";
                loadTask = new FileLoadTask(contentUri, selection, projection, true);
                AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                // notifyForDescendants is true, so a change to any row under the URI triggers
                // onChange.
                getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                break;
            case 1: // documents
                title = getResources().getString(R.string.file_explorer_item_itemName1);
                titleBar.setTitle(title);
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                StringBuilder sb = new StringBuilder();
                for (String extension : documentExtensions) {
                    sb.append("(" + MediaStore.Files.FileColumns.DATA
                            + " LIKE '%." + extension + "') OR ");
                }
                contentUri = MediaStore.Files.getContentUri("external");
                projection = new String[]{MediaStore.Files.FileColumns.DATA,MediaStore.Files.FileColumns.DATE_MODIFIED};
                // Cutting after the last ')' drops the trailing " OR ". Example with txt and pdf:
                // "(_data LIKE '%.txt') OR (_data LIKE '%.pdf') OR " becomes "(_data LIKE '%.txt')
                // OR (_data LIKE '%.pdf')". HashSet iteration order decides the clause order,
                // which does not change the result.
                selection = sb.substring(0,sb.lastIndexOf(")")+1);
                loadTask = new FileLoadTask(contentUri, selection, projection, true);
                AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                break;
            case 2: // audio
                title = getResources().getString(R.string.file_explorer_item_itemName2);
                titleBar.setTitle(title);
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                // The media tables already hold only their own type, so a null selection returns
                // every row.
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DATE_MODIFIED};
                selection = null;
                loadTask = new FileLoadTask(contentUri, selection, projection, true);
                AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                break;

            case 3: // video
                title = getResources().getString(R.string.file_explorer_item_itemName3);
                titleBar.setTitle(title);
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_MODIFIED};
                selection = null;
                loadTask = new FileLoadTask(contentUri, selection, projection, true);
                AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                break;
            case 4: // images
                title = getResources().getString(R.string.file_type_photo);
                titleBar.setTitle(title);
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_MODIFIED};
                selection = null;
                loadTask = new FileLoadTask(contentUri, selection, projection, true);
                AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                break;
            default:
                break;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // 获取列表内容
                Object item = parent.getItemAtPosition(position);
                // The empty-state footer row has no FileItem behind it, so tapping it does
                // nothing.
                if (item instanceof FileItem)
                {
                    File file = ((FileItem) item).file;
                    Intent data = new Intent();

                    // The path extra is added only for an existing, readable regular file.
                    // Otherwise the result has no path extra, but RESULT_OK is still set and the
                    // activity still finishes, so the caller can tell failure only by the missing
                    // extra.
                    if(file.exists() && file.canRead() && file.isFile())
                    {
                        data.putExtra("category_result_file_path", file.getAbsolutePath());
                    }

                    if (!file.canRead()) {
                        ToastUtils.showShortToast(R.string.group_member_no_permission);
                    } else if (file.isDirectory()) {
                        ToastUtils.showShortToast(R.string.handle_failure);
                    }

                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    /**
     * Adapters are swapped only on a real transition, as reported by isSearching, so repeated
     * calls with the same mode only run the footer cleanup at the end. The empty footer is removed
     * whenever the full list has items.
     */
    protected void setSearchMode(boolean searchMode) {
        // update listview
        if (searchMode && !isSearching()) {
            listView.setAdapter(searchAdapter);
            showSearchUi();
            searchAdapter.notifyDataSetChanged();
        }
        else if (!searchMode && isSearching()) {
            listView.setAdapter(fileAdapter);
            hideSearchUi();
            fileAdapter.notifyDataSetChanged();
        }
        if (fileAdapter.getCount() > 0) {
            if (emptyView != null && listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(emptyView);
            }
        }
    }

    /**
     * Once a footer has been added, the ListView wraps its adapter in a HeaderViewListAdapter, so
     * the wrapped adapter is unwrapped before being compared with searchAdapter.
     */
    private boolean isSearching() {
        ListAdapter adapter = listView.getAdapter();
        HeaderViewListAdapter headerViewListAdapter = adapter instanceof HeaderViewListAdapter ? (HeaderViewListAdapter) adapter : null;
        return headerViewListAdapter == null ? adapter == searchAdapter : headerViewListAdapter.getWrappedAdapter() == searchAdapter;
    }

    /**
     * Shows the index bar and the keyboard for search; hideSearchUi undoes both.
     */
    protected void showSearchUi() {
        listView.showIndexer();
        KeyboardUtils.focusAndShowKeyboard(this, searchEdit);
    }

    protected void hideSearchUi() {
        listView.hideIndexer();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering the observer stops reloads from being started for an activity that is
        // gone.
        titleBar.onPause();
        super.onDestroy();
        KeyboardUtils.hideKeyboard(this);
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Rows for the full list; positions index files directly, and item ids are the positions.
     */
    private class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(FileCategoryActivity.this).inflate(R.layout.file_category_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (MLDraweeView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.contentView = (TextView) convertView.findViewById(R.id.content_tv);
                holder.playButtonIcon = (MLDraweeView) convertView.findViewById(R.id.play_btn_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled row still holds the previous file's image and text; clearing them first
            // stops stale content showing while the new thumbnail loads.
            resetViewHolder(holder);

            File file = files.get(position).file;
            long modifiedDate = files.get(position).lastModified;

            if (file != null) {
                // A stored time of 0 or less means no usable value, so the file's own time is read
                // instead; for example, a FileItem built with 0 shows File.lastModified().
                if (modifiedDate <= 0) {
                    modifiedDate = file.lastModified();
                }

                // Categories 0 to 2 put a fixed type drawable in playButtonIcon. Categories 3 and
                // 4 decode the file itself into icon, resized to 50dp square, and show file_error
                // if decoding fails.
                if (category == 0) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_app_svg, holder.playButtonIcon);
                } else if (category == 1) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_txt_svg, holder.playButtonIcon);
                } else if (category == 2) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_audio_svg, holder.playButtonIcon);
                } else if (category == 3) {
                    ImageOptions options = new ImageOptions();
                    options.localPath = file.getAbsolutePath();
                    options.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    options.resizeHeight = options.resizeWidth;
                    options.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(options, holder.icon);
                } else if (category == 4) {
                    ImageOptions options = new ImageOptions();
                    options.localPath = file.getAbsolutePath();
                    options.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    options.resizeHeight = options.resizeWidth;
                    options.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(options, holder.icon);
                }
                // The subtitle reads "<date>, <size>", with the size formatted to two decimals by
                // FileChooseUtils.
                holder.nameView.setText(file.getName());
                holder.contentView.setText(DateFormatUtils.formatConversationDate(AppEnv.getAppContext(),
                        modifiedDate, false) +", "+ FileChooseUtils.formatSizeWithTwoDecimals(file.length()));
            }

            return convertView;
        }
    }

    /**
     * Sorts by FileItem's natural ordering (its compareTo); it runs on the background thread
     * before the list is published.
     */
    private void sortFiles(ArrayList<FileItem> list){
        Collections.sort(list);
    }


    /**
     * Row views cached in the row's tag, so a reused row needs no new findViewById calls.
     */
    class ViewHolder {
        public MLDraweeView icon;
        public TextView nameView; // 文件名
        public TextView contentView;
        public MLDraweeView playButtonIcon;
    }

    /**
     * Rows for searchResults. Its SectionIndexer methods return fixed values: no sections, and
     * section 0 for every position.
     */
    private class SearchResultAdapter extends BaseAdapter implements SectionIndexer {

        /**
         * Scans all of files on the main thread and keeps items whose name, or the name's pinyin,
         * contains text. contains is case-sensitive; for example, "ab" matches "lab.txt" through
         * the plain name.
         */
        public void search(String text, EditText editText) {
            ArrayList<FileItem> searchResult = new ArrayList<>();
            for (FileItem item : files) {
                String name = item.file.getName();
                String py = PinyinUtils.getPinyin(name);
                if ((!TextUtils.isEmpty(py) && py.contains(text))
                        || (!TextUtils.isEmpty(name) && name.contains(text))) {
                    searchResult.add(item);
                }
            }
            // The result is published only if text still equals the box contents, so a result for
            // older text never replaces a newer one.
            if (TextUtils.equals(text, editText.getText().toString())) {
                searchResults = searchResult;
                if (searchResults.size() == 0) {
                    // A footer is added only when none exists; setting the adapter again makes the
                    // list show it.
                    if (listView.getFooterViewsCount() == 0) {
                        emptyView = LayoutInflater.from(FileCategoryActivity.this).inflate(R.layout.file_category_empty_layout, null);
                        TextView tv = (TextView) emptyView.findViewById(R.id.file_empty_tv);
                        tv.setText(getResources().getString(R.string.search_result_null));
                        listView.addFooterView(emptyView);
                        listView.setFooterDividersEnabled(false);
                        listView.setAdapter(searchAdapter);
                    }
                } else {
                    if (emptyView != null && listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(emptyView);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(FileCategoryActivity.this).inflate(R.layout.file_category_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (MLDraweeView)convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.contentView = (TextView) convertView.findViewById(R.id.content_tv);
                holder.playButtonIcon = (MLDraweeView) convertView.findViewById(R.id.play_btn_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            resetViewHolder(holder);

            File file = searchResults.get(position).file;
            long modifiedDate = searchResults.get(position).lastModified;
            if (modifiedDate <= 0) {
                modifiedDate = file.lastModified();
            }

            FriendiumLog.warn("mCategory   mCategory = "+category);

            if (file != null) {

                if (category == 0) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_app_svg, holder.playButtonIcon);
                } else if (category == 1) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_txt_svg, holder.playButtonIcon);
                } else if (category == 2) {
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_audio_svg, holder.playButtonIcon);
                } else if (category == 3) {
                    ImageOptions options = new ImageOptions();
                    options.localPath = file.getAbsolutePath();
                    options.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    options.resizeHeight = options.resizeWidth;
                    options.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(options, holder.icon);
                } else if (category == 4) {
                    FriendiumLog.warn("mCategory   path = "+file.getAbsolutePath());
                    ImageOptions options = new ImageOptions();
                    options.localPath = file.getAbsolutePath();
                    options.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    options.resizeHeight = options.resizeWidth;
                    options.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(options, holder.icon);
                }

                holder.nameView.setText(file.getName());
                holder.contentView.setText(DateFormatUtils.formatConversationDate(AppEnv.getAppContext(),
                        modifiedDate, false) +", "+ FileChooseUtils.formatSizeWithTwoDecimals(file.length()));
            }
            return convertView;
        }
    }


    /**
     * Shared by both adapters; clears the image, the name and the subtitle before a row is
     * rebound.
     */
    void resetViewHolder(ViewHolder holder){
        holder.icon.setImageDrawable(null);
        holder.nameView.setText("");
        holder.contentView.setText("");
    }

    /**
     * Alphabet index over files. The sections are ★, A to Z and #, and each file belongs to the
     * section of PinyinUtils.getIndexLetter applied to its name.
     */
    private SectionIndexer sectionIndexer = new SectionIndexer() {
        private String indexChars = "★ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        @Override
        public Object[] getSections() {
            // Each character becomes its own one-letter section string, 28 in all.
            String[] sections = new String[indexChars.length()];
            for (int i = 0; i < indexChars.length(); i++) {
                sections[i] = String.valueOf(indexChars.charAt(i));
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            if (files != null) {
                // Walks from the requested section back toward 0 and returns the first file, plus
                // the header count, whose index letter matches case-insensitively; a letter with
                // no files therefore jumps to the nearest earlier letter that has some. Example:
                // asked for C (3), no C files, first B file at 5, no headers: returns 5. Reaching
                // section 0 (★) returns 0. Each step rescans all of files.
                for (int i = section; i >= 0; i--) {
                    if (i == 0) {
                        return i;
                    }
                    for (int j = 0; j < files.size(); j++) {
                        File file = files.get(j).file;
                        char c = PinyinUtils.getIndexLetter(file.getName());
                        if (String.valueOf(indexChars.charAt(i)).equalsIgnoreCase(String.valueOf(c))) {
                            return j + listView.getHeaderViewsCount();
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Header rows map to a section equal to their own position.
            if (position < listView.getHeaderViewsCount()) {
                return position;
            }
            if (files != null) {
                try {
                    String name = files.get(position - listView.getHeaderViewsCount()).file.getName();
                    char c = PinyinUtils.getIndexLetter(name);
                    // indexOf returns -1 when the letter is not one of the 28 characters. An
                    // out-of-range position throws, is caught and logged, and the method returns
                    // 0.
                    return indexChars.indexOf(c);
                } catch (Exception e) {
                    FriendiumLog.logThrowable(e);
                }
            }
            return 0;
        }
    };


    /**
     * Both flags are used on the main thread by the observer and FileLoadTask. loading is true
     * from onPreExecute until onFilesLoaded, and pendingReload records a change seen while
     * loading.
     */
    boolean loading = false;
    boolean pendingReload = false;
    /**
     * Runs one MediaStore query with its own copy of the URI, selection and projection, then hands
     * the sorted FileItems to onFilesLoaded. showDialog is true only for the first load from
     * onCreate; observer reloads and pending reloads run silently.
     */
    private class FileLoadTask extends AsyncTask<String, Void, ArrayList<FileItem>> {
        Uri contentUri;
        String selection;
        String[] projection;
        boolean showDialog;
        public FileLoadTask(Uri contentUri, String selection, String[] projection, boolean showDialog) {
            this.contentUri = contentUri;
            this.selection = selection;
            this.projection = projection;
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // The user can cancel the dialog, which cancels the task without interrupting it;
            // AsyncTask then skips onPostExecute, so files keeps its previous contents.
            if (showDialog) {
                loadingDialog = LoadingDialog.showLoading(FileCategoryActivity.this,
                        "", getString(R.string.loading));
                loadingDialog.setCancelable(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(false);
                    }
                });
            }
        }

        /**
         * Reads each row's path from projection[0], the data column, and keeps only files that
         * exist and are non-empty, recording each file's own last-modified time. isCancelled is
         * checked on every row, so a cancelled load stops early; the partial list is still sorted,
         * but AsyncTask does not deliver it.
         */
        protected ArrayList<FileItem> doInBackground(String... excludedFolders) {
            // The query has no sort order; sortFiles supplies the order.
            Cursor cursor = getContentResolver().query(contentUri, projection, selection, null, null);
            ArrayList<FileItem> localFileList = new ArrayList<>();
            // find file in sdcard

            if (cursor != null && cursor.moveToFirst()) {
                if (localFileList.size() == 0) {
                    do {
                        if (isCancelled()){
                            break;
                        }
                        String data= cursor .getString(cursor.getColumnIndex(projection[0]));
                        File file = new File(data);

                        // 文件存在并且大小大于0
                        if (file.exists() && file.length() > 0) {
                            FileItem info = new FileItem(file,file.lastModified());
                            localFileList.add(info);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            sortFiles(localFileList);
            return localFileList;
        }
        protected void onPostExecute(ArrayList<FileItem> result) {
            onFilesLoaded(result);
        }

        /**
         * Does nothing if the activity is finishing. Otherwise it publishes result as files, adds
         * or removes the empty footer and refreshes the full-list adapter.
         */
        protected void onFilesLoaded(ArrayList<FileItem> result) {
            if (!isFinishing()) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                files = result;
                if (files.size() == 0) {
                    if (listView.getFooterViewsCount() == 0) {
                        emptyView = LayoutInflater.from(FileCategoryActivity.this).inflate(R.layout.file_category_empty_layout, null);
                        TextView tv = (TextView) emptyView.findViewById(R.id.file_empty_tv);
                        tv.setText(getResources().getString(R.string.file_category_empty_tip));
                        listView.addFooterView(emptyView);
                        listView.setFooterDividersEnabled(false);
                        // Setting the adapter again makes the list show the newly added footer.
                        listView.setAdapter(fileAdapter);
                    }
                } else {
                    if (emptyView != null) {
                        listView.removeFooterView(emptyView);
                    }
                }
                fileAdapter.notifyDataSetChanged();
                // loading is cleared before the pending check so the observer can start loads
                // directly again. A pending reload reuses the activity's current query fields and
                // runs without a dialog.
                loading = false;
                if (pendingReload) {
                    loadTask = new FileLoadTask(FileCategoryActivity.this.contentUri, FileCategoryActivity.this.selection,
                            FileCategoryActivity.this.projection, false);
                    AsyncExecutor.executeOnPool(0, loadTask, new String[0]);
                    pendingReload = false;
                }
            }
        }
    }
}
