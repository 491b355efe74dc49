/*
 * Lets the user browse folders below a root path given in the "root_extra_file_path" extra, and
 * returns a picked non-empty file as "category_result_file_path" with RESULT_OK. Each way of
 * moving (row click, breadcrumb click, back, tapping the root label) sets currentFile and calls
 * loadDirectory. File-system events under the root call loadDirectory too. loadDirectory replaces
 * any unfinished FileLoadTask; the task lists the folder off the UI thread and then hands the
 * result to the adapter. The breadcrumb row keeps one FileFloderLayout per folder level below the
 * root. Back and breadcrumb jumps rely on folderLayouts.size() matching the depth of currentFile
 * under rootPath.
 */
package com.cyvabex.im.camera.filechoose;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.listview.MLBaseListView;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class FileChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private FTitleBar titleBar;
    private MLBaseListView listView;
    private TextView pathText;

    /**
     * Created by the first load that finishes; later loads only swap its list.
     */
    private FileChooseAdapter adapter;
    private ArrayList<FileItem> fileItems;
    /**
     * Set before each load, then overwritten by FileLoadTask with the folder it actually listed;
     * onBackPressed compares it with rootPath to decide whether to climb or leave.
     */
    private File currentFile;   //当前文件夹对象
    private String rootPath;
    private LinearLayout contentLayout;
    private HorizontalScrollView horizontalScroll;
    /**
     * Entry i is the folder i+1 levels below rootPath, and each crumb's content description holds
     * its own index i.
     */
    private LinkedList<FileFloderLayout> folderLayouts = new LinkedList<>();  //路径栏中每级文件夹的布局

    private FileObserver fileObserver = null;
    /**
     * Only the latest task is kept so that loadDirectory can cancel it before starting another.
     */
    private FileLoadTask loadTask = null;

    @Override
    protected void initViews() {}

    @Override
    protected void initData() {}
    @Override
    protected void initListeners() {}


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_choose_activity);

        rootPath = getIntent().getStringExtra("root_extra_file_path");

        // With no root path there is nothing to browse, so the screen closes before any view is
        // looked up.
        if (TextUtils.isEmpty(rootPath)) {
            finish();
            return;
        }

        titleBar = findViewById(R.id.file_title_bar);
        titleBar.onResume();
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.file_choose_list_view);
        pathText = findViewById(R.id.file_path);
        File testFile = new File("/");
        // A root of "/" is labelled itemName4; any other root gets itemName5 when "/" is readable
        // and itemName4 when it is not, the same readability test FileExplorerActivity uses to
        // build its list.
        if (rootPath.equals("/")) {
            titleBar.setTitle(R.string.file_explorer_item_itemName4);
            pathText.setText(R.string.file_explorer_item_itemName4);
        } else if(testFile.exists() && testFile.canRead()){
            titleBar.setTitle(R.string.file_explorer_item_itemName5);
            pathText.setText(R.string.file_explorer_item_itemName5);
        } else {
            titleBar.setTitle(R.string.file_explorer_item_itemName4);
            pathText.setText(R.string.file_explorer_item_itemName4);
        }
        contentLayout = findViewById(R.id.layout_content);
        horizontalScroll = findViewById(R.id.file_choose_horizontal);
        // Forcing left-to-right keeps crumbs in path order and lets fullScroll(FOCUS_RIGHT) reach
        // the deepest folder even under a right-to-left locale.
        horizontalScroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        contentLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        listView.setOnItemClickListener(this);
        listView.setPullDownEnabled(false);

        pathText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Jumps straight back to the root: the crumb views and the crumb list are both
                // emptied, so the crumb count drops to zero along with the depth.
                currentFile = new File(rootPath);
                loadDirectory(rootPath);
                contentLayout.removeAllViews();
                folderLayouts.removeAll(folderLayouts);
            }
        });

        // The first listing starts only while external storage is mounted; otherwise a toast is
        // shown, the list stays empty, and the observer below is still started.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            currentFile = new File(rootPath);
            loadDirectory(rootPath);
        } else {
            ToastUtils.showShortText(getString(R.string.export_chat_record_sd_tip_2));
        }

        // 监听文件夹下面的文件变化
        fileObserver = new FileObserver(rootPath) {
            @Override
            public void onEvent(int event, String path) {
                // The observer watches rootPath itself, not its subfolders, and runs on its own
                // thread; on a create, move, modify or delete event it reloads whatever folder is
                // current, not the root.
                if ((event == FileObserver.CREATE) || (event == FileObserver.MOVED_TO)
                        || (event == FileObserver.MOVE_SELF) || (event == FileObserver.MODIFY)
                        || (event == FileObserver.DELETE)) {
                    loadDirectory(currentFile.getAbsolutePath());
                }
            }
        };
        // Events arrive from here until onDestroy stops the observer.
        fileObserver.startWatching();

    }

    /**
     * Cancelling the unfinished task matters because a cancelled AsyncTask skips onPostExecute, so
     * a slow listing of a folder the user already left cannot overwrite currentFile or the list.
     */
    private void loadDirectory(String path) {

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new FileLoadTask();
        AsyncExecutor.executeOnPool(0, loadTask, new String[]{path});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FileItem item = (FileItem)parent.getAdapter().getItem(position);

        if (item != null && item.file != null) {

            // For a folder, a crumb is pushed whose index is size-1 (0 for the first level below
            // root), the row is scrolled right, and the folder is listed.
            if (item.file.isDirectory()) {

                currentFile = item.file;

                //在路径栏添加所点击文件夹对应要显示文字的布局
                FileFloderLayout floderLayout = new FileFloderLayout(this);
                floderLayout.setTextViewOnClickListener(folderClickListener);
                floderLayout.setTextViewText(currentFile.getName());
                folderLayouts.add(floderLayout);
                floderLayout.setTextviewContentDescription("" + (folderLayouts.size() - 1));
                contentLayout.addView(floderLayout);
                // Posted so the scroll runs after the new crumb has been laid out; scrolling at
                // once would stop short of it.
                horizontalScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                loadDirectory(currentFile.getAbsolutePath());

            } else {
                // 针对空文件作错误提示
                if (item.file.length() == 0) {
                    // An empty file is refused with a toast and the screen stays open.
                    ToastUtils.showContextToast(this, R.string.file_explorer_item_invalid);
                    return;
                }

                // 文件得到后回传出去
                Intent intent = new Intent();
                // The path extra is added only if the file still exists; otherwise RESULT_OK is
                // returned with an Intent that has no path.
                if (item.file.exists()) {
                    intent.putExtra("category_result_file_path", item.file.getAbsolutePath());
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level while currentFile differs from the root, dropping the last crumb
        // so count and depth stay equal; at the root, or before any folder is set, it leaves the
        // screen. Example: root /sdcard, current /sdcard/DCIM, crumbs [DCIM] becomes /sdcard with
        // no crumbs.
        if (currentFile != null
                && !new File(rootPath).getAbsolutePath().equals(currentFile.getAbsolutePath())) {
            currentFile = currentFile.getParentFile();
            contentLayout.removeView(folderLayouts.getLast());
            folderLayouts.removeLast();
            loadDirectory(currentFile.getAbsolutePath());
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * 路径栏中文件夹的点击事件，跳回到对应的文件夹
     */
    private View.OnClickListener folderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v instanceof TextView) {
                TextView textView = (TextView)v;
                // The content description is the crumb's index. With root /sdcard and crumbs
                // [DCIM, Camera, Trips], tapping Camera (index 1) builds /sdcard/DCIM/Camera, then
                // the second loop removes crumbs from the end until two remain, leaving [DCIM,
                // Camera].
                int count = Integer.parseInt(v.getContentDescription().toString());
                StringBuffer filePath = new StringBuffer();
                filePath.append(rootPath);
                for (int i = 0; i <= count ; i ++) {
                    // The size check keeps an index beyond the list from reading past its end.
                    if (i < folderLayouts.size()) {
                        filePath.append("/" + folderLayouts.get(i).getTextViewText());
                    }
                }
                for (int i = folderLayouts.size(); i > (count+1); i --) {
                    contentLayout.removeView(folderLayouts.getLast());
                    folderLayouts.removeLast();
                }
                File newFile = new File(filePath.toString());
                currentFile = newFile;
                horizontalScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                loadDirectory(currentFile.getAbsolutePath());
            }

        }
    };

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
        // titleBar can be null here, because onCreate returns before finding it when no root path
        // was given.
        if (titleBar != null) {
            titleBar.onPause();
        }
        super.onDestroy();
        KeyboardUtils.hideKeyboard(this);
        // Stopping the observer ends event-driven reloads once the activity is gone.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Lists the directory on a pool thread, then stores the result in fileItems and currentFile and
     * pushes it to the adapter on the UI thread.
     */
    private class FileLoadTask extends AsyncTask {

        /**
         * Written on the pool thread by loadFiles and read on the UI thread by showFiles; the
         * listing reaches the activity only through these two fields, since the Void result is
         * always null.
         */
        private File loadedFile;
        private ArrayList<FileItem> loadedItems;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiles((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showFiles((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void loadFiles(String ... params) {

            String currentPath = params[0];
            // The requested path becomes currentFile once the result is shown, even if the caller
            // set currentFile differently meanwhile.
            loadedFile = new File(currentPath);
            loadedItems = FileChooseUtils.listFileItems(currentPath, new VisibleFileFilter());
            return null;
        }

        protected void showFiles(Void result) {
            super.onPostExecute(result);
            currentFile = loadedFile;
            fileItems = loadedItems;
            // The fields above are still updated while the activity is finishing, but the adapter
            // and list are left alone.
            if (!isFinishing()) {
                // The first finished load creates and attaches the adapter; every later load hands
                // the new list to the same adapter.
                if (adapter == null) {
                    adapter = new FileChooseAdapter(FileChooseActivity.this, fileItems);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setFiles(fileItems);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
