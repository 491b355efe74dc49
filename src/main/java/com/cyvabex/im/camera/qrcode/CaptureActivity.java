/*
 * Runs a two-page screen: page 0 reads codes from the camera through a ZBarView or from a gallery
 * image decoded with ZXing, and page 1 shows the signed-in account's own code card, which can be
 * saved as an image. Text decoded from either source goes to a(String), which checks in a fixed
 * order for a user id, a group code, a group link, a URL or plain text. CodePagerAdapter builds
 * the page views lazily and assigns them to activity fields, so code that can run before a page
 * exists null-checks those fields. The jumping flag and the resultDialog and loadingDialog checks
 * stop one result from opening a second follow-up while the first is pending.
 */
package com.cyvabex.im.camera.qrcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.base.views.PlaceholderDialog;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.contact.ui.ActivityAddFriend;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipBusinessManager;

import java.util.ArrayList;

@Route(path = "/cyvabex_frienduim/navigation_capture")
public class CaptureActivity extends BaseActivity implements QRCodeView.a {

    private FloatingActionButton actionButton;
    private FViewPager viewPager;
    private ImageView menuButton;
    private View menuIndex;
    private ZBarView zbarView;
    /**
     * Checked at the start of openUserChat; while this dialog is showing, no chat or add-friend
     * screen is opened.
     */
    private PlaceholderDialog loadingDialog = null;
    /**
     * True from the moment a group code or link check is sent until its result callback runs;
     * while it is true, handleGroupInvite and handleGroupRequest return without sending another
     * check.
     */
    private boolean jumping = false;
    private FrameLayout barcodeFrame;
    /**
     * Null until the pager builds page 0, which is why onResume checks it together with
     * barcodeFrame before placing the scan animation.
     */
    private ScanAnimView scanAnimView;
    private TextView codeTipText;
    private TextView scanningText;

    /**
     * codeRoot and the four bar views are recolored on every pager scroll step; codeRoot belongs
     * to page 1 and the bars to page 0, so each may still be null.
     */
    private View codeRoot;
    private ImageView topBgView;
    private ImageView bottomBgView;
    private ImageView leftBgView;
    private ImageView rightBgView;

    private ImageView codeImage;
    private RelativeLayout codeLayout;
    private FontTextView firstNameText;
    private FontTextView lastNameText;
    private FontTextView phoneText;
    private MLDraweeView avatarView;

    /**
     * Set only by showVoipBusyDialog; it is dismissed in onResume and in onDestroy so the dialog
     * does not outlive the screen.
     */
    private Dialog voipDialog;

    /**
     * Created on the first gallery decode and reused by every later one.
     */
    private MultiFormatReader reader = null;

    /**
     * The listener adds nothing to DefaultMessageListener; the loader is disposed at the end of
     * onDestroy.
     */
    private ChatMessageLoader messageLoader = new ChatMessageLoader(new DefaultMessageListener() {
        @Override
        public void onMessageSent(long targetId, boolean isSuccess, int errCode, long msgSeq) {
            super.onMessageSent(targetId, isSuccess, errCode, msgSeq);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar color and theme are set before super.onCreate, ahead of any view
        // inflation.
        setStatusBarColorRes(R.color.transparent);
        applyNightOrBlueTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FriendiumLog.verbose("CaptureActivity onResume ");
        applyFabTheme(actionButton);

        // A call-busy dialog left over from an earlier camera failure is closed each time the
        // screen comes back.
        if (voipDialog != null && voipDialog.isShowing()){
            voipDialog.dismiss();
        }

        if (scanAnimView != null && barcodeFrame != null){
            int[] location = new int[2];
            barcodeFrame.getLocationOnScreen(location);

            FriendiumLog.warn("ScanAnim  x = " + location[0] + " , y = " + location[1]);
            // The animation rect is a 310 dp square anchored at the frame's top-left screen
            // position; for example, a frame at (100, 400) with dpToPxDefault(310) returning 930
            // gives the rect (100, 400, 1030, 1330).
            scanAnimView.startScan(new RectF(location[0], location[1], location[0] + DisplayUtils.dpToPxDefault(310), location[1]+ DisplayUtils.dpToPxDefault(310)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // c() and e() are called on the scanner only when the check for permission group 3 passes;
        // otherwise the dialog started in initData handles the request.
        if (PermissionHelper.checkPermission(this, 3, true)) {
            zbarView.c();
            zbarView.e();
        }
    }

    @Override
    protected void onStop() {
        // d() runs before super.onStop, while the activity is still fully started.
        zbarView.d();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // h() is called on the scanner first, then any open call dialog is dismissed, and the
        // message loader is disposed last, after super.onDestroy.
        zbarView.h();
        if (voipDialog != null && voipDialog.isShowing()){
            voipDialog.dismiss();
        }
        super.onDestroy();
        messageLoader.dispose();
    }

    @Override
    protected void initViews() {
        // Only the layout is set here; the views are looked up in initData.
        this.setContentView(R.layout.barcode_capture);
    }

    @Override
    protected void initData() {

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivity.this.finish();
            }
        });
        menuButton = findViewById(R.id.menu_btn);
        menuIndex = findViewById(R.id.menu_index);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button depends on the page: on page 0 it opens the gallery for a single
                // image, using request code 0 that onActivityResult handles; on page 1 it saves
                // the code card.
                if (viewPager.getCurrentItem() == 0){
                    Intent intent = new Intent(CaptureActivity.this, GalleryActivity.class);
                    intent.putExtra("extra_show_type", 1);
                    intent.putExtra("extra_single_selected", true);
                    startActivityForResult(intent, 0);
                } else if (viewPager.getCurrentItem() == 1){
                    saveCodeImage();
                }
            }
        });

        // In night mode the menu index view is forced to 10 dp high.
        if (ThemeUtils.isNightMode()){
            ViewGroup.LayoutParams params = menuIndex.getLayoutParams();
            params.height = DisplayUtils.dpToPxDefault(10);
            menuIndex.setLayoutParams(params);
        }
        viewPager = findViewById(R.id.viewpager);

        actionButton = findViewById(R.id.action_btn);

        CodePagerAdapter adapter = new CodePagerAdapter();

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Because positionOffset runs from 0 to 1 while leaving page 0, move is the swipe
                // progress; at position 1 with offset 0 it is 1. For example, position 0 with
                // offset 0.5 gives 0.5.
                float move = Math.abs(positionOffset - position);

                Log.w("onPageScrolled", "move = "+ move);

                int barColor;
                int bgColor = getResources().getColor(R.color.transparent);
                int codeBgColor = getResources().getColor(R.color.transparent);

                int fullAlpha = getResources().getColor(ThemeUtils.getBackgroundColorRes());
                int shortAlpha = getResources().getColor(R.color.transparent);

                int startColor = getResources().getColor(R.color.color_black_tran_5);
                int endColor = getResources().getColor(R.color.transparent);

                // The pager background goes from transparent toward the theme background in step
                // with move, so page 1 ends on the theme color.
                int abAlpha = DisplayUtils.blendColors(shortAlpha, fullAlpha, move);

                float duration = 0.3f;
                // The scan bars and page 1 background fade only over the first 30 percent of the
                // swipe. For example, move 0.15 gives durationAlpha 0.5, and any move of 0.3 or
                // more gives a transparent bar color, while bgColor keeps its transparent default.
                if (move < duration){
                    float durationAlpha = move / duration;
                    barColor = DisplayUtils.blendColors(startColor, endColor, durationAlpha);
                    bgColor = DisplayUtils.blendColors(startColor, endColor, durationAlpha);
                } else {
                    barColor = endColor;
                }

                if (viewPager != null){
                    viewPager.setBackgroundColor(abAlpha);
                }
                if (codeRoot != null){
                    codeRoot.setBackgroundColor(bgColor);
                }
                if (topBgView != null){
                    topBgView.setBackgroundColor(barColor);
                }
                if (bottomBgView != null){
                    bottomBgView.setBackgroundColor(barColor);
                }
                if (leftBgView != null){
                    leftBgView.setBackgroundColor(barColor);
                }
                if (rightBgView != null){
                    rightBgView.setBackgroundColor(barColor);
                }

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page 1 switches both icons and calls f() on the scanner; selecting
                // page 0 restores the icons and calls e().
                if (position == 1){
                    actionButton.setImageResource(R.drawable.capture_scan_code);
                    menuButton.setImageResource(R.drawable.detail_save_tolocal);
                    zbarView.f();
                } else {
                    actionButton.setImageResource(R.drawable.capture_scan_chat);
                    menuButton.setImageResource(R.drawable.gallery_item_icon_media_svg);
                    zbarView.e();

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        actionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The button flips between the two pages and sets its own icon right away;
                // onPageSelected sets the same icons again when the page changes.
                if (viewPager.getCurrentItem() == 0){
                    viewPager.setCurrentItem(1);
                    actionButton.setImageResource(R.drawable.capture_scan_code);
                } else {
                    viewPager.setCurrentItem(0);
                    actionButton.setImageResource(R.drawable.capture_scan_chat);
                }
            }
        });

        zbarView = findViewById(R.id.zbar_view);
        // This activity is registered as the scanner's QRCodeView.a delegate, so the a(...)
        // overrides below belong to that interface.
        zbarView.setDelegate(this);
        zbarView.b();

        // When the check fails, a dialog is shown first, and the system request is made only if
        // onConfirm reports isChecked as false; cancel does nothing.
        if (!PermissionHelper.checkPermission(this, 3, true)) {
            PermissionHelper.showPermissionDialog(this, PermissionHelper.getPermissionDialogType(3),
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean isChecked) {
                            if (!isChecked) {
                                PermissionHelper.requestPermission(CaptureActivity.this, 3);
                            }
                        }

                        @Override
                        protected void onCancel() {

                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code and grant array are ignored, and the permission is checked again. On
        // success, e() is called at once and again 500 ms later, unless the activity is finishing
        // by then.
        if (PermissionHelper.checkPermission(this, 3, true)) {
            zbarView.c();
            zbarView.e();

            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!isFinishing()){
                        zbarView.e();
                    }
                }
            }, 500);

        } else {
            ToastUtils.showShortToast(R.string.group_member_no_permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request and result codes are not checked; a returned intent is decoded only when its
        // selected_photo list holds exactly one path.
        if (data != null) {
            ArrayList<String> selectedList = data.getStringArrayListExtra("selected_photo");
            if (selectedList.size() != 1) {
                return;
            }

            decodeQrFromFile(selectedList.get(0));
        }
    }

    private void decodeQrFromFile(final String imagePath) {
        if (null == reader) {
            reader = new MultiFormatReader();
        }

        // The decode runs in the background through AsyncExecutor, and onPostExecute hands its
        // text, or null, to handleResult.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object[], Void, String>() {
            @Override
            protected String doInBackground(Object[]... params) {
                // 解析二维码/条码
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decodeFile call only fills outWidth and outHeight; the flag is then
                // cleared so the second call returns pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inJustDecodeBounds = false;
                // The sample size is the image height in thousands of pixels, rounded down. For
                // example, a height of 3500 gives 3, and any height under 1000 gives 0, which is
                // raised to 1.
                int sampleSize = (int) (options.outHeight / (float) 1000);
                if (sampleSize <= 0)
                    sampleSize = 1;
                options.inSampleSize = sampleSize;

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                // Only paths ending in lowercase png or uppercase PNG are passed through
                // BitmapUtils.saveBitmapToTempJpeg; other extensions keep the decoded bitmap.
                if (imagePath.endsWith("png") || imagePath.endsWith("PNG")) {
                    bitmap = BitmapUtils.saveBitmapToTempJpeg(bitmap);
                }
                if (null == bitmap) {
                    return null;
                }

                PlanarYUVLuminanceSource source;
                BinaryBitmap binaryBitmap;
                Result result = null;
                try {
                    // The luminance source spans the whole bitmap, from the origin to its full
                    // width and height, without horizontal mirroring.
                    source = new PlanarYUVLuminanceSource(BitmapUtils.bitmapToYuv(bitmap), bitmap.getWidth(),
                            bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), false);
                    binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    result = reader.decodeWithState(binaryBitmap);
                } catch (NotFoundException e) {
                    // If the first pass finds no code, a second pass decodes a
                    // BitmapUtils.toBinaryBitmap copy of the image with the same reader.
                    Bitmap bmp = BitmapUtils.toBinaryBitmap(bitmap);
                    source = new PlanarYUVLuminanceSource(BitmapUtils.bitmapToYuv(bmp), bmp.getWidth(),
                            bmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight(), false);
                    binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        result = reader.decodeWithState(binaryBitmap);
                    } catch (NotFoundException e2) {
                        // If both passes fail, a toast is shown and result stays null, so
                        // handleResult takes the empty branch.
                        ToastUtils.showContextToast(CaptureActivity.this,
                                R.string.barcode_not_found);
                    }
                }

                if (result != null) {
                    return result.getText();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            private void handleResult(String result) {
                // Empty text hands the image path to zbarView.a; any decoded text goes through the
                // same a(String) routing as a camera scan.
                if (TextUtils.isEmpty(result)) {
                    zbarView.a(imagePath);
                } else {
                    CaptureActivity.this.a(result);
                }
            }
        });
    }

    private void copyToClipboard(CharSequence body) {
        AppUtils.copyToClipboard(body, false);
    }

    private void showVoipBusyDialog(){
        // An open failure during a VoIP call shows a dialog that is kept in voipDialog; otherwise
        // only the no-permission toast appears.
        if (VoipBusinessManager.INSTANCE.isInCall()){
            voipDialog = new AlertDialog.Builder(this).setMessage(R.string.unable_to_use_this_fun_during_voip)
                    .setNegativeButton(R.string.ok_button, null).show();
        } else {
            ToastUtils.showShortToast(R.string.group_member_no_permission);
        }
    }

    private void jumpToNameCard(long uuid, String result){

        try {
            String region = "";
            String phoneNumber = "";

            // The region and phone are filled in only when the text splits on # into exactly five
            // parts with prefixed fourth and fifth parts. For example, p#q#r#region-1#phone-2
            // gives region 1 and phone 2, and any other shape leaves both empty.
            if (!TextUtils.isEmpty(result)){
                String[] array = result.split("#");

                if (array.length == 5){
                    String regionStr = array[3];
                    String phoneStr = array[4];

                    if (!TextUtils.isEmpty(regionStr)){
                        if (regionStr.startsWith("region-")){
                            region = regionStr.replace("region-", "");
                        }
                    }

                    if (!TextUtils.isEmpty(phoneStr)){
                        if (phoneStr.startsWith("phone-")){
                            phoneNumber = phoneStr.replace("phone-", "");
                        }
                    }
                }
            }

            // The uuid parsed in a(String) is used even when region and phone stay empty.
            openUserChat(uuid, region, phoneNumber);

        } catch (Exception e){
            // On any exception the error is logged and e() is called on the scanner, and no screen
            // is opened.
            FriendiumLog.error("【CaptureActivity】jumpToNamecard  Exception = " + e.getMessage());
            zbarView.e();
        }

    }

    private void loadCodeAvatar(){
        long uuid = AccountManager3.getInstance().getUuid();
        String region = AccountManager3.getInstance().getRegion();
        String number = AccountManager3.getInstance().getPhoneNumber();

        if (!TextUtils.isEmpty(region)){
            // Every plus sign is removed from the region, so +44 becomes 44, before it goes into
            // the code.
            region = region.replace("+", "");
        }

        // The code card image is built by BarcodeTask at 160 dp and set on codeImage; it runs on
        // pool 0 of AsyncExecutor.
        BarcodeTask task = new BarcodeTask(uuid, region, number,
                codeImage,
                DisplayUtils.dpToPxDefault(160), this);
        AsyncExecutor.executeOnPool(0, task, new Void[0]);
    }

    private void saveCodeImage(){

        // Saving is ignored unless page 1 is current, since codeLayout belongs to that page.
        if (viewPager.getCurrentItem() != 1){
            return;
        }

        String path = BitmapUtils.saveViewAsImage(codeLayout);
        if (!TextUtils.isEmpty(path)){
            // A media scan is requested only when saveViewAsImage returns a non-empty path; the
            // success toast is shown after that check.
            MediaFileUtils.scanMediaFile(this, path, true);
        }

        ToastUtils.showShortToast(R.string.saved_successfully);
    }

    /**
     * Holds exactly two pages, 0 for scanning and 1 for the own code card; each instantiateItem
     * call inflates a new view and stores its children in the activity fields.
     */
    class CodePagerAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its root view, so a page matches only its own view.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View root = null;

            if (position == 0){

                root = LayoutInflater.from(CaptureActivity.this).inflate(R.layout.capture_scan_layout, null, false);

                scanningText = root.findViewById(R.id.barcode_scanning_tx);
                // The hint text starts hidden but keeps a click handler that opens the same
                // single-image gallery picker as the menu button on page 0.
                scanningText.setVisibility(View.GONE);
                scanningText.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        Intent intent = new Intent(CaptureActivity.this, GalleryActivity.class);
                        intent.putExtra("extra_show_type", 1);
                        intent.putExtra("extra_single_selected", true);
                        startActivityForResult(intent, 0);
                    }
                });

                topBgView = root.findViewById(R.id.barcode_bg_top);
                bottomBgView = root.findViewById(R.id.barcode_bg_bottom);
                leftBgView = root.findViewById(R.id.barcode_bg_left);
                rightBgView = root.findViewById(R.id.barcode_bg_right);

                barcodeFrame = root.findViewById(R.id.barcode);
                scanAnimView = root.findViewById(R.id.barcode_scanning_anim);

                // The scan animation is placed 100 ms after inflation, since the frame has no
                // screen position until it is laid out; the runnable does nothing if the activity
                // is finishing.
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing()){
                            return;
                        }

                        int[] location = new int[2];
                        barcodeFrame.getLocationOnScreen(location);

                        FriendiumLog.warn("ScanAnim  x = " + location[0] + " , y = " + location[1]);
                        scanAnimView.startScan(new RectF(location[0], location[1], location[0] + DisplayUtils.dpToPxDefault(310), location[1]+ DisplayUtils.dpToPxDefault(310)));
                    }
                }, 100);

                barcodeFrame.setBackground(ThemeUtils.getThemedDrawable(R.drawable.barcode_caputre_viewfinder_svg));

            } else {
                // Page 1 shows the signed-in account's display name, encoded name and avatar, and
                // its code image is filled in by loadCodeAvatar.
                root = LayoutInflater.from(CaptureActivity.this).inflate(R.layout.capture_code_layout, null, false);
                codeImage = root.findViewById(R.id.capture_code_img);
                firstNameText = root.findViewById(R.id.capture_code_first);
                lastNameText = root.findViewById(R.id.capture_code_last);
                phoneText = root.findViewById(R.id.capture_code_phone);
                avatarView = root.findViewById(R.id.capture_code_avatar);
                codeLayout = root.findViewById(R.id.capture_code_layout);
                codeTipText = root.findViewById(R.id.capture_code_tx);
                codeRoot = root.findViewById(R.id.capture_code_root);

                ImageView boxImg = root.findViewById(R.id.capture_code_box);
                boxImg.setImageDrawable(ThemeUtils.getThemedDrawable(R.drawable.barcode_caputre_viewfinder_svg));

                codeTipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveCodeImage();
                    }
                });
                // The save hint is hidden, but its click handler still calls saveCodeImage.
                codeTipText.setVisibility(View.GONE);

                String displayName = AccountManager3.getInstance().getDisplayName();

                StickerTextHelper.setStickerText(firstNameText, displayName);

                // Only the first-name view is used for the name; the last-name view stays hidden.
                lastNameText.setVisibility(View.GONE);

                phoneText.setVisibility(View.VISIBLE);
                // The phone view shows getEncodedName, not a phone number.
                phoneText.setText(AccountManager3.getInstance().getEncodedName());

                FrescoUtils.loadSelfAvatar(avatarView, DisplayUtils.dpToPxDefault(40));
                loadCodeAvatar();
            }

            container.addView(root);

            return root;
        }

    }

    @Override
    protected void initListeners() {

    }

    private void handleGroupInvite(String code) {
        if (isFinishing()){
            return;
        }

        // The jumping flag drops repeat scans of a group code until the current check returns.
        if (jumping) {
            return;
        }
        jumping = true;

        // The group code check ends in onGroupInviteResult, which clears jumping.
        GroupManager.INSTANCE.checkGroupQrCode(code, msg -> onGroupInviteResult(msg));
    }

    // 验证二维码加群结果
    private void onGroupInviteResult(Message msg) {
        // A what of 0 means success, with a GroupInfo in obj; the group chat is opened with chat
        // type 1 and this screen finishes.
        if (msg.what == 0) {
            if (isFinishing()) {
                return;
            }
            vibrate();

            GroupInfo groupInfo = (GroupInfo) msg.obj;

            MessageChatActivity.startChat(CaptureActivity.this,
                    1, groupInfo.getGroupId());
            finish();
        } else {
            // On failure the toast depends on connectivity: network unavailable when offline, code
            // not found otherwise; e() is then called on the scanner.
            if (!HostResolver.isOnline()){
                ToastUtils.showShortToast(R.string.network_unavailable);
            } else {
                ToastUtils.showShortToast(R.string.barcode_not_found);
            }
            zbarView.e();
        }

        jumping = false;
    }

    private void handleGroupRequest(String link) {
        if (isFinishing()){
            return;
        }

        if (jumping) {
            return;
        }
        jumping = true;

        // This is the link counterpart of handleGroupInvite; it uses checkGroupUrlCode and shares
        // the same jumping flag, so a pending code check also blocks link checks.
        GroupManager.INSTANCE.checkGroupUrlCode(link, msg -> onGroupRequestResult(msg));
    }

    // 验证二维码加群结果
    private void onGroupRequestResult(Message msg) {
        // Matches onGroupInviteResult: success opens the group chat with type 1, and failure shows
        // a connectivity-based toast and calls e().
        if (msg.what == 0) {
            if (isFinishing()) {
                return;
            }

            vibrate();

            GroupInfo groupInfo = (GroupInfo) msg.obj;

            MessageChatActivity.startChat(CaptureActivity.this,
                    1, groupInfo.getGroupId());
            finish();
        } else {
            if (!HostResolver.isOnline()){
                ToastUtils.showShortToast(R.string.network_unavailable);
            } else {
                ToastUtils.showShortToast(R.string.barcode_not_found);
            }
            zbarView.e();
        }

        jumping = false;
    }

    public void openUserChat(long uid, String region, String phoneNumber){

        // Nothing happens while loadingDialog is showing or the activity is finishing, and there
        // is no vibration in those cases either.
        if (loadingDialog != null && loadingDialog.isShowing()){
            return;
        }

        if (isFinishing()){
            return;
        }

        vibrate();

        UserCache userCache = UserCacheManager.getOrLoad(uid);

        // A cached user marked as a friend opens chat type 0; an uncached user or a non-friend
        // goes to ActivityAddFriend with the parsed region and phone. The screen finishes in both
        // cases.
        if (userCache != null && userCache.isFriend()){
            MessageChatActivity.startChat(CaptureActivity.this, 0, uid);
        } else {
            ActivityAddFriend.startWithNumber(CaptureActivity.this, uid, region, phoneNumber);
        }

        finish();
    }

    @Override
    public void a(String result) {
        FriendiumLog.warn("【CaptureActivity】onScanQRCodeSuccess  result = " + result);
        long uuid = 0;
        String groupCode = "";
        String linkName = "";
        String url = result;

        if (TextUtils.isEmpty(result)){
            zbarView.e();
            return;
        } else {
            uuid = QrCodeUtils.parseUserId(result);
            groupCode = QrCodeUtils.stripQrPrefix(result);

            // A link name is extracted only when the text contains one of the two hosts, contains
            // StoragePaths.currentPath, or matches ChatMessageUtils.containsBannedWord.
            if (result.contains("links.example/") || result.contains("share.example/")
                    || (StoragePaths.currentPath != null && result.contains(StoragePaths.currentPath))
                    || ChatMessageUtils.containsBannedWord(url)) {

                linkName = GroupUtil.extractLinkName(url);
            }
        }

        // The order is fixed: a positive uuid wins over a group code, and a group code wins over a
        // link name. Text matching none of these opens the URL dialog if AppUtils.isUrl accepts
        // it, and the text dialog otherwise.
        if (uuid > 0) {
            jumpToNameCard(uuid, result);
        }
        else if (!TextUtils.isEmpty(groupCode)){
            handleGroupInvite(groupCode);
        } else if (!TextUtils.isEmpty(linkName)){
            handleGroupRequest(linkName);
        }
        else {
            if (AppUtils.isUrl(url)) {
                showUrlDialog(url);
            } else {
                showTextDialog(url);
            }
        }
    }

    @Override
    public void a() {
        FriendiumLog.error("【CaptureActivity】onScanQRCodeOpenCameraError");

        // 打开相机失败, 可能是正在通话中
        showVoipBusyDialog();
    }

    @Override
    public void a(boolean toplevelScannerRunning) {

    }

    /**
     * Shared by the URL and text dialogs, so at most one result dialog is open at a time.
     */
    private Dialog resultDialog;

    private void showUrlDialog(final String url) {
        if (isFinishing()){
            return;
        }

        // While a result dialog is showing, a new result is dropped rather than queued.
        if (resultDialog != null && resultDialog.isShowing()){
            return;
        }

        resultDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.open_url_dialog_title)
                .setMessage(getString(R.string.open_url_dialog_content, url))
                .setPositiveButton(R.string.open_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open hands the URL to any app that handles ACTION_VIEW and then finishes
                        // this screen.
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browser);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel_button,null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs for every way the dialog closes, including the
                        // Open and Cancel buttons, and calls e() each time.
                        zbarView.e();
                    }
                })
                .show();

        // The phone vibrates only after the dialog has been shown, not on the early returns.
        vibrate();
    }

    private void showTextDialog(final String body) {
        if (isFinishing()){
            return;
        }

        if (resultDialog != null && resultDialog.isShowing()){
            return;
        }

        // Same guards and dismiss behavior as showUrlDialog, but the positive button copies the
        // text through AppUtils.copyToClipboard and then finishes.
        resultDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.open_text_dialog_title)
                .setMessage(getString(R.string.open_text_dialog_content, body))
                .setPositiveButton(R.string.copy_message_body, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(body);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        zbarView.e();
                    }
                })
                .show();

        vibrate();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A single 100 ms vibration marks an accepted result; it is shared by the dialogs, group
        // success and openUserChat.
        vibrator.vibrate(100);
    }

}
