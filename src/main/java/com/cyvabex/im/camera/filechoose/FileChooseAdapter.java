/*
 * Turns the FileItem list from FileChooseActivity into rows showing the name and an icon picked
 * from the folder flag or FileTypeUtil's type code. File rows also show the modification time and
 * size. FileChooseActivity builds the adapter once, then replaces its list through setFiles after
 * each directory load. Rows are recycled through a FileViewHolder kept in the view tag.
 * resetHolder clears the fields that not every branch of getView rewrites.
 */
package com.cyvabex.im.camera.filechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.FileTypeUtil;

import java.io.File;
import java.util.ArrayList;

public class FileChooseAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null, in which case getCount reports 0 and getItem returns null.
     */
    private ArrayList<FileItem> files;
    private LayoutInflater inflater;

    public FileChooseAdapter(Context context, ArrayList<FileItem> files) {
        this.context = context;
        this.files = files;
        inflater  = LayoutInflater.from(context);
    }

	/**
	 * Keeps the caller's list reference as given and redraws at once.
	 */
	public void setFiles(ArrayList<FileItem> files) {
		this.files = files;
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A holder is built only when a new row is inflated; recycled rows reuse the one stored in
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_choose_item, parent, false);
            FileViewHolder viewHolder = new FileViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.name_tv);
            viewHolder.iconView = convertView.findViewById(R.id.icon);
            viewHolder.chooseIconView = convertView.findViewById(R.id.choose_iv);
            viewHolder.sizeView = convertView.findViewById(R.id.choose_size_tv);
            viewHolder.playIconView = convertView.findViewById(R.id.play_btn_icon);
            convertView.setTag(viewHolder);
        }

        FileViewHolder holder = (FileViewHolder) convertView.getTag();
        // Recycled rows still show old content; resetHolder clears name and thumbnail and hides
        // the size line, while playIconView and chooseIconView are set again by both the folder
        // and the file branches.
        resetHolder(holder);

        File file = files.get(position).file;
        long fileTimeStamp = files.get(position).lastModified;
        holder.nameView.setText(file.getName());

        // Folders get the shared icon and the choose indicator, with no thumbnail and no size
        // line, since the size line stays hidden from resetHolder.
        if (file.isDirectory()) {
            FrescoUtils.setResourceImage(R.drawable.file_explorer_item_doc_svg, holder.playIconView);   //文件夹显示的图标都是一样的
            holder.chooseIconView.setVisibility(View.VISIBLE);
        } else {
            switch (FileTypeUtil.getFileType(file.getName())) {

                case 4:   //音频
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_audio_svg, holder.playIconView);
                    break;

                case 3: //文档
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_txt_svg, holder.playIconView);
                    break;

                // Image and video rows load a thumbnail from the local path into iconView, resized
                // to 50dp square with file_error shown on failure, and clear playIconView so no
                // type icon from a recycled row remains.
                case 1:    //图片
                    holder.playIconView.setImageDrawable(null);
                    ImageOptions options = new ImageOptions();
                    //  本地路径
                    options.localPath = file.getAbsolutePath();
                    options.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    options.resizeHeight = options.resizeWidth;
                    options.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(options, holder.iconView);
                    break;

                case 2:    //视频
                    ImageOptions videoOptions = new ImageOptions();
                    //  本地路径
                    videoOptions.localPath = file.getAbsolutePath();
                    videoOptions.resizeWidth = DisplayUtils.dpToPxDefault(50.0F);
                    videoOptions.resizeHeight = videoOptions.resizeWidth;
                    videoOptions.failureResId = R.drawable.file_error;
                    FrescoUtils.displayRequest(videoOptions, holder.iconView);
                    holder.playIconView.setImageDrawable(null);
                    break;

                case 5:  //压缩文件类型
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_zip_svg, holder.playIconView);
                    break;

                case 0: //程序
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_app_svg, holder.playIconView);
                    break;

                default:   //其他
                    FrescoUtils.setResourceImage(R.drawable.file_explorer_item_other_svg, holder.playIconView);
                    break;

            }

            holder.chooseIconView.setVisibility(View.GONE);   //不适用于父节点
            holder.sizeView.setVisibility(View.VISIBLE);
            // The size line reads "<date>, <size>", with the date formatted by DateFormatUtils
            // from the FileItem's lastModified and the size formatted by FileChooseUtils with two
            // decimals.
            holder.sizeView.setText(DateFormatUtils.formatConversationDate(AppEnv.getAppContext(), fileTimeStamp, false) + ", " + FileChooseUtils.formatSizeWithTwoDecimals(file.length()));
        }
        return convertView;
    }

    /**
     * iconView is cleared here because only the image and video branches set it.
     */
    void resetHolder(FileViewHolder holder) {
        holder.nameView.setText("");
        holder.sizeView.setVisibility(View.GONE);
        holder.iconView.setImageDrawable(null);
    }

    public void release() {

    }

    private class FileViewHolder {

        public TextView nameView;
        public MLDraweeView iconView;
        public MLDraweeView playIconView;
        public ImageView chooseIconView;
        public TextView sizeView;

    }

}
