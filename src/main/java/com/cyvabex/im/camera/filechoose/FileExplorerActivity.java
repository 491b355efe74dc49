/*
 * Shows a category menu for picking a file. Five type entries open FileCategoryActivity, and one
 * or two storage entries open FileChooseActivity at "/" or at the external storage directory.
 * buildCategories sets the list length to 5, 6 or 7 from whether those two roots are readable, and
 * the click handler maps positions onto that layout. Each child is started with request code 11,
 * and an Intent coming back is passed on to this screen's caller before the screen closes. A
 * PermissionHelper permission is checked on create, and the screen closes if it is refused.
 */
package com.cyvabex.im.camera.filechoose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.listview.MLBaseListView;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;

public class FileExplorerActivity extends BaseActivity{

    private CategoryAdapter categoryAdapter;

    private FTitleBar titleBar;

    private MLBaseListView listView;

    /**
     * Filled once by buildCategories before the adapter is attached; its length fixes which
     * positions exist.
     */
    CategoryItem[] categories;
    boolean sdCardReadable = false;//判断sd卡是否可以读取文件
    boolean rootReadable = false;//判断手机存储是否可以读取文件

    /**
     * Launches from a fragment so the picked file comes back to that fragment under requestCode.
     */
    public static void start(BaseFragment f, int requestCode) {
        Activity activity = f.getActivity();
        Intent intent = new Intent(activity, FileExplorerActivity.class);
        f.startActivityWithResult(intent, requestCode);
    }

    @Override
    protected void initViews() {}

    @Override
    protected void initData() {}

    @Override
    protected void initListeners() {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer_activity);

        titleBar = findViewById(R.id.file_title_bar);
        listView = findViewById(R.id.file_list_view);
        titleBar.setTitle(R.string.file_explorer_title);
        titleBar.onResume();
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the adapter is attached, because getCount reads categories.length.
        buildCategories();
        categoryAdapter = new CategoryAdapter();
        listView.setPullDownEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting header rows makes position index categories directly.
                position -= listView.getHeaderViewsCount();
                Intent intent = new Intent();
                switch (position) {
                    // Positions 0 to 4 are the five type entries, and each passes its own position
                    // as "category_file_extra".
                    case 0:
                        intent.setClass(FileExplorerActivity.this, FileCategoryActivity.class);
                        intent.putExtra("category_file_extra", 0);
                        startActivityForResult(intent, 11);
                        break;
                    case 1:
                        intent.setClass(FileExplorerActivity.this, FileCategoryActivity.class);
                        intent.putExtra("category_file_extra", 1);
                        startActivityForResult(intent, 11);
                        break;
                    case 2:
                        intent.setClass(FileExplorerActivity.this, FileCategoryActivity.class);
                        intent.putExtra("category_file_extra", 2);
                        startActivityForResult(intent, 11);
                        break;
                    case 3:
                        intent.setClass(FileExplorerActivity.this, FileCategoryActivity.class);
                        intent.putExtra("category_file_extra", 3);
                        startActivityForResult(intent, 11);
                        break;
                    case 4:
                        intent.setClass(FileExplorerActivity.this, FileCategoryActivity.class);
                        intent.putExtra("category_file_extra", 4);
                        startActivityForResult(intent, 11);
                        break;
                    case 5:
                        // Position 5 is the first storage entry. With six entries and only
                        // external storage readable it opens that directory. With seven entries,
                        // or six with only "/" readable, it opens "/". A five-entry list never
                        // produces this position.
                        if (categoryAdapter.getCount() == 6 && sdCardReadable) {
                            //只有SD存储可读时，该项对应外部存储目录
                            intent.setClass(FileExplorerActivity.this, FileChooseActivity.class);
                            intent.putExtra("root_extra_file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        } else {
                            //否则“手机存储”项对应的目录是手机的根目录
                            intent.setClass(FileExplorerActivity.this, FileChooseActivity.class);
                            intent.putExtra("root_extra_file_path", "/");
                        }
                        startActivityForResult(intent, 11);
                        break;
                    case 6:
                        // Only the seven-entry list has position 6, where it is the
                        // external-storage entry.
                        intent.setClass(FileExplorerActivity.this, FileChooseActivity.class);
                        intent.putExtra("root_extra_file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        startActivityForResult(intent, 11);
                        break;
                    default:
                }
            }
        });
        listView.setAdapter(categoryAdapter);

        // Without the permission, a dialog is shown. Confirming requests the permission unless the
        // user chose not to be asked again, and cancelling closes the screen.
        boolean hasPermission = PermissionHelper.hasPermission(this, 2);
        if (!hasPermission) {
            PermissionHelper.showPermissionDialog(this, 2, new PermissionHelper.PermissionCallback() {
                @Override
                protected void onConfirm(boolean dontAskAgain) {
                    if (!dontAskAgain) {
                        PermissionHelper.requestPermission(FileExplorerActivity.this, 2);
                    }
                }

                @Override
                protected void onCancel() {
                    finish();
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is re-checked rather than read from grantResults; if it is still missing,
        // a toast is shown and the screen closes.
        boolean hasPermission = PermissionHelper.hasPermission(this, 2);
        if (!hasPermission) {
            ToastUtils.showContextText(this, getString(R.string.group_member_no_permission));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 11 covers both child screens, so a picked file from either one is forwarded to
        // this screen's caller through finishWithResult.
        if (requestCode == 11 && data != null) {

            // 把选中的文件结果回传，并关闭自己
            finishWithResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        KeyboardUtils.hideKeyboard(this);
        super.onDestroy();
    }

    private class CategoryViewHolder {
        private LinearLayout headerArea;
        private TextView groupTitle;
        private TextView nameText;
        private ImageView iconView;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public Object getItem(int position) {
            return categories[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CategoryViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(FileExplorerActivity.this).inflate(R.layout.file_explorer_item, null);
                holder = new CategoryViewHolder();
                holder.headerArea = convertView.findViewById(R.id.task_header_area);
                holder.groupTitle = convertView.findViewById(R.id.group_title);
                holder.nameText = convertView.findViewById(R.id.name_tv);
                holder.iconView = convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            // Only entries built with a title show the header area: index 0 and, when present,
            // index 5. Two-argument entries leave title null, which TextUtils.isEmpty treats as
            // empty.
            if (!TextUtils.isEmpty(categories[position].title)) {
                holder.headerArea.setVisibility(View.VISIBLE);
                holder.groupTitle.setText(categories[position].title);
            } else {
                holder.headerArea.setVisibility(View.GONE);
            }
            holder.nameText.setText(categories[position].name);
            holder.iconView.setImageDrawable(categories[position].icon);
            return convertView;
        }
    }

    /**
     * title stays null when the two-argument constructor is used.
     */
    private class CategoryItem {
        public String title;
        public String name;
        public Drawable icon;

        public CategoryItem(String title, String name, Drawable icon) {
            this.title = title;
            this.name = name;
            this.icon = icon;
        }

        public CategoryItem(String name, Drawable icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    //创建列表中要显示的分类
    private void buildCategories(){
        // 检测是否有SD卡
        File testFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Both roots are tested with exists and canRead, and the two flags choose the array
        // length: both readable gives 7, neither gives 5, exactly one gives 6.
        File verifyFile = new File("/");
        if (testFile.exists() && testFile.canRead()) {
            sdCardReadable = true;
        }
        if (verifyFile.exists() && verifyFile.canRead()) {
            rootReadable = true;   //判断是否有手机存储
        }

        if (sdCardReadable && rootReadable) {   //即同时存在手机存储和SD存储
            categories = new CategoryItem[7];

        } else if (!sdCardReadable && !rootReadable){    //即既没有手机存储也没有SD存储
            categories = new CategoryItem[5];

        } else {   //即存在手机存储或者SD存储
            categories = new CategoryItem[6];
        }

        // Entries 0 to 4 are filled for every length, and only index 0 carries a group title.
        categories[0] = new CategoryItem(getResources().getString(R.string.file_explorer_item_title0), getResources().getString(R.string.file_explorer_item_itemName0), DrawableUtils.getDrawable(R.drawable.file_explorer_item_app_svg));  //应用程序
        categories[1] = new CategoryItem(getResources().getString(R.string.file_explorer_item_itemName1), DrawableUtils.getDrawable(R.drawable.file_explorer_item_doc_svg));    //文本文档文件
        categories[2] = new CategoryItem(getResources().getString(R.string.file_explorer_item_itemName2), DrawableUtils.getDrawable(R.drawable.file_explorer_item_audio_svg));           //音频文件
        categories[3] = new CategoryItem(getResources().getString(R.string.file_explorer_item_itemName3), DrawableUtils.getDrawable(R.drawable.file_explorer_item_video_svg));      //视频文件
        categories[4] = new CategoryItem(getResources().getString(R.string.file_type_photo), DrawableUtils.getDrawable(R.drawable.file_explorer_item_image_svg));     //图像文件

        // Seven entries hold the itemName4 entry at 5 and the itemName5 entry at 6. Six entries
        // hold only the itemName4 entry at 5, whose folder is chosen at click time. Five entries
        // hold no storage entry.
        if (categories.length == 7) {   //即既有手机存储也有SD存储
            categories[5] = new CategoryItem(getResources().getString(R.string.file_explorer_item_title4), getResources().getString(R.string.file_explorer_item_itemName4), DrawableUtils.getDrawable(R.drawable.file_explorer_item_memory_svg));  //手机存储
            categories[6] = new CategoryItem(getResources().getString(R.string.file_explorer_item_itemName5), DrawableUtils.getDrawable(R.drawable.file_explorer_item_sd_svg));    //SD存储
        } else if (categories.length == 6){  //即有手机存储或者SD存储
            categories[5] = new CategoryItem(getResources().getString(R.string.file_explorer_item_title4), getResources().getString(R.string.file_explorer_item_itemName4), DrawableUtils.getDrawable(R.drawable.file_explorer_item_memory_svg));  //手机存储
        }

    }
}
