/*
 * Takes Android share intents with one or several items, turns the payload into SystemShareBean
 * items (text, image, video, file or contact card) and hands them on. onCreate first makes sure a
 * user is logged in and the user database is open, then handleIntent picks a share method by
 * intent action and MIME type. Each share method builds a bean list and ends in the same step: if
 * a direct-share target with a known conversation was given, the beans go to
 * SystemShareSendActivity, otherwise to SplashActivity. Empty or unsupported payloads show a toast
 * and go back through returnToApp. The fields carry state across a single delayed relaunch of this
 * activity, used when a vCard cannot be read on the first try.
 */
package com.cyvabex.im.chat.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.SystemShareBean;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.main.ui.SplashActivity;

import ezvcard.VCard;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.io.text.VCardReader;
import ezvcard.util.TelUri;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SystemShareActivity extends BaseActivity {

    /**
     * Built from the "directShareType" and "directShareTarget" extras. When it is set, has a
     * nonzero uuid and ChatStore finds a matching conversation, the share skips the picker and
     * goes straight to SystemShareSendActivity.
     */
    private BuddyPair directSharePair;

    /**
     * Set by readContactCard when the vCard stream gives no card and no main activity is alive;
     * handleIntent checks it right after that call to decide on the delayed relaunch.
     */
    private boolean pendingLoginRedirect = false;
    /**
     * True only in an instance started by the delayed relaunch, which carries the
     * "isDelayToReadVcf" extra. It stops that instance from scheduling another relaunch, so the
     * retry happens at most once.
     */
    private boolean isDelayToReadVcf = false;

    /**
     * Kept so the delayed runnable can send the same intent again. onNewIntent does not replace
     * it.
     */
    private Intent shareIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The login check must run before any intent handling. When it fails, the activity is
        // already finishing and the splash screen has been started, so nothing else runs.
        super.onCreate(savedInstanceState);
        // 分享前如果未登录，先进入登录页
        if (!checkLoginOrRedirect()) return;

        shareIntent = getIntent();
        handleIntent(shareIntent);
    }

    @Override
    protected void initViews() {
        // The activity has no real UI. A full-screen ImageView with the "none" drawable fills the
        // window for the short time before handleIntent finishes the activity.
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageResource(R.drawable.none);
        setContentView(imageView);
    }

    /**
     * Left empty. All the work is started from onCreate and onNewIntent through handleIntent.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    /**
     * Called from onCreate and onNewIntent. ACTION_SEND branches on MIME type: "text/x-vcard" goes
     * to contact parsing, other text to text or stream, "image…" to a file path, and anything else
     * through shareFromIntent. ACTION_SEND_MULTIPLE gathers beans from one Uri or a list of them.
     * Any other action does nothing except finish.
     */
    private void handleIntent(Intent intent) {

        if(intent != null && Intent.ACTION_SEND.equals(intent.getAction())){

            isDelayToReadVcf = intent.getBooleanExtra("isDelayToReadVcf",false);

            Bundle bundle = intent.getExtras();
            // A missing "directShareTarget" reads as 0, and the routing code treats a uuid of 0 as
            // no direct target.
            if (bundle != null && bundle.containsKey("directShareType")){
                int directShareType = bundle.getInt("directShareType");
                long directShareTarget = bundle.getLong("directShareTarget");
                directSharePair = new BuddyPair(directShareType, directShareTarget);
            }

            // contains("text") matches "text/plain" as well as "text/x-vcard", so the vCard test
            // has to be nested inside this branch.
            if (intent.getType().contains("text")) {
                if(intent.getType().equals("text/x-vcard")){

                    if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        ExtContactCard contactCard = null;
                        if(uri != null){
                            // readContactCard can set pendingLoginRedirect as a side effect, so it
                            // must run before the check just below.
                            contactCard = readContactCard(uri);
                        }

                        // The first instance got no card and no main activity is active. After 500
                        // ms the same intent is sent again to this class with isDelayToReadVcf
                        // set, so the new instance skips this block. The return skips the finish
                        // at the end of handleIntent; the runnable calls finish itself.
                        if(!isDelayToReadVcf && pendingLoginRedirect){
                            isDelayToReadVcf = true;
                            AppEnv.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may have been closed during the 500 ms wait, so
                                    // no relaunch is started in that case.
                                    if (isFinishing()) {
                                        return;
                                    }

                                    if(shareIntent != null){
                                        shareIntent.setClass(SystemShareActivity.this,SystemShareActivity.class);
                                        shareIntent.putExtra("isDelayToReadVcf",true);
                                        startActivity(shareIntent);
                                        finish();
                                    }
                                }},500);

                            return;
                        }


                        // Fallback when the stream gave no usable card. For a content URI,
                        // ChatMessageUtils.getFilePathInfo with type 1 returns an array, and its
                        // element 0 is parsed as a contact id. The contact's data rows are then
                        // turned into labelled text lines.
                        if(contactCard == null){

                            String scheme = uri != null ? uri.getScheme() : null;
                            StringBuffer sb = new StringBuffer();
                            if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
                                String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 1,uri);

                                if(filePathInfo != null && filePathInfo.length > 1){
                                    try {
                                        String contact_id =  filePathInfo[0];
                                        // If element 0 is not numeric, Long.parseLong throws
                                        // NumberFormatException. That exception is logged and
                                        // leaves sb empty, so the share ends as unsupported.
                                        Uri result = Uri.parse("content://com.android.contacts/contacts/"
                                                + Long.parseLong(contact_id) + "/data");
                                        String[] projection = new String[] {
                                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                ContactsContract.CommonDataKinds.Phone.MIMETYPE };

                                        // In the contacts data table, Phone.NUMBER is the generic
                                        // DATA1 column, which holds the display name on a
                                        // StructuredName row. That is why a name row is read
                                        // through the phone column. For example, a name row with
                                        // value "X" appends the name label, then "X", then a
                                        // newline.
                                        Cursor cursor = getContentResolver().query(result, projection, null,
                                                null, null);
                                        while (cursor.moveToNext()) {
                                            String number = cursor.getString(cursor
                                                    .getColumnIndex(projection[0]));
                                            String type = cursor.getString(cursor
                                                    .getColumnIndex(projection[1]));
                                            if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                                                sb.append(getResources().getString(R.string.baseshareactivity_name)+number+"\n");
                                            } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                                sb.append(getResources().getString(R.string.baseshareactivity_phone)+number+"\n");
                                            }
                                        }
                                        if(cursor != null && !cursor.isClosed()){
                                            cursor.close();
                                        }
                                    } catch (NumberFormatException e) {
                                        FriendiumLog.logThrowable(e);
                                    }
                                }
                            }

                            // Text built from the contact rows is shared as a plain text message.
                            // If no name or phone row was found, the share is reported as
                            // unsupported.
                            if(!(sb.length() == 0)){
                                shareText(sb.toString());
                            } else {
                                ToastUtils.showShortText(getString(R.string.share_unsupport));
                                returnToApp();
                            }

                        } else {
                            // A parsed card still has to pass shareContact's phone check.
                            shareContact(contactCard);
                        }
                    } else {
                        ToastUtils.showShortText(getString(R.string.share_unsupport));
                        returnToApp();
                    }
                } else {
                    //分享文本
                    String shareText = null;
                    // Plain text uses EXTRA_TEXT only. When that extra is missing or empty, the
                    // payload is treated as an attached stream.
                    if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                        shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    }

                    if(!TextUtils.isEmpty(shareText)){
                        shareText(shareText);
                    } else {
                        shareStream(intent);
                    }
                }


            } else if (intent.getType().startsWith("image")) {

                // The image caption is read up front but only used when the intent carries no
                // stream at all.
                String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // Some senders put the stream as a String extra instead of a Uri, so it is
                    // parsed as a fallback.
                    if (fileUri == null) {
                        String stringUri = intent.getStringExtra(Intent.EXTRA_STREAM);
                        fileUri = Uri.parse(stringUri);
                    }

                    String filePath = null;
                    if(fileUri != null){
                        String scheme = fileUri.getScheme();
                        if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
                            // Type 2 is the image type. Element 0 of the returned array is used as
                            // the local file path.
                            String[] filePathInfo = ChatMessageUtils.getFilePathInfo(AppEnv.getAppContext(), 2,fileUri);
                            if(filePathInfo != null){
                                filePath = filePathInfo[0];
                            }
                        } else if(ContentResolver.SCHEME_FILE.equals(scheme)){
                            filePath = fileUri.getPath();
                        }
                    }

                    // A resolved "path" that starts with "http" is a link, not a local file, so it
                    // is shared as text.
                    if(filePath != null && filePath.startsWith("http")){
                        shareText(filePath);
                    } else {
                        // filePath may still be null here, for example with a scheme other than
                        // content or file. shareFile rejects that case with the unsupported toast.
                        shareFile(2,filePath);
                    }
                } else if(!TextUtils.isEmpty(shareText)){
                    shareText(shareText);
                } else {
                    // An image type with neither a stream nor text goes through the generic
                    // extractor, which checks title and subject too.
                    shareFromIntent(intent);
                }

            } else {

                // Any other MIME type, such as video or application, tries text extras first and
                // then the stream.
                shareFromIntent(intent);
            }
        }
        else if(intent != null && Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){

            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("directShareType")){
                int directShareType = bundle.getInt("directShareType");
                long directShareTarget = bundle.getLong("directShareTarget");
                directSharePair = new BuddyPair(directShareType, directShareTarget);
            }

            // Beans that cannot be built are skipped without notice. For example, three Uris with
            // one unresolvable give a list of two. When the extra holds a list, reading it as a
            // single Uri returns null, so the list read is used instead.
            ArrayList<SystemShareBean> shareBeans = new ArrayList<>();
            if(intent.hasExtra(Intent.EXTRA_STREAM)){
                String mimeType = intent.getType();
                Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri == null) {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(imageUris != null && !imageUris.isEmpty()){
                        for (Uri uri : imageUris) {
                            SystemShareBean shareBean = buildShareBean(mimeType,uri);
                            if(shareBean != null){
                                shareBeans.add(shareBean);
                            }
                        }
                    }
                } else {
                    SystemShareBean shareBean = buildShareBean(mimeType,fileUri);
                    if(shareBean != null){
                        shareBeans.add(shareBean);
                    }
                }
            }

            if(!shareBeans.isEmpty()){
                // Multiple items use the same routing as single ones, just with a longer list.
                shareBeanList(shareBeans);
            } else {
                ToastUtils.showShortText(getString(R.string.share_unsupport));
                returnToApp();
            }
        }
        // Reached on every path except the delayed vCard relaunch. Any activity started by the
        // share methods has already been launched before this finish.
        finish();
    }

    public SystemShareBean buildShareBean(String mimeType, Uri uri) {
        SystemShareBean shareBean = null;
        if(uri != null ){
            String filePath = null;
            // 暂时只支持File和Content；类型 2: 图片, 5: 视频, 10: 文件
            int shareType = TextUtils.isEmpty(mimeType) ? -1 : (mimeType.startsWith("image") ? 2 :
                    (mimeType.startsWith("video") ? 5 : 10));
            String scheme = uri.getScheme();
            // shareType > 1 only rules out -1, so a content URI with no declared MIME type
            // produces no bean.
            if(ContentResolver.SCHEME_CONTENT.equals(scheme) && shareType > 1){ //文件及图片类型
                //content://media/external/images/media/3121
                String[] filePathInfo = ChatMessageUtils.resolveFilePathInfo(AppEnv.getAppContext(), shareType,uri,true);
                if(filePathInfo != null){
                    filePath = filePathInfo[0];
                    String fileMimeType = filePathInfo[1];
                    // 根据文件的mimeType再判断一次类型
                    if(fileMimeType != null){
                        if(fileMimeType.startsWith("image")){
                            shareType = 2;
                        } else if(fileMimeType.startsWith("video")){
                            shareType = 5;
                        } else {
                            shareType = 10;
                        }
                    }
                }
            } else if(ContentResolver.SCHEME_FILE.equals(scheme)){
                //file:///storage/sdcard/DCIM/Camera/.nomedia
                filePath = uri.getPath();
                shareType = 10;
            }
            // Paths inside this app's own data directory are refused, so a share cannot point at
            // the app's private files.
            if(filePath != null && shareType != -1 && !isInsideAppDataDir(filePath)){
                shareBean = new SystemShareBean(null, shareType,filePath,true,null);
            }
        }
        return shareBean;
    }

    /**
     * Wraps the text in a single bean of type 1, then routes it to the direct-share conversation
     * if one exists, or to the splash screen otherwise.
     */
    public void shareText(String sharText) {

        FriendiumLog.warn("---shareText ="+sharText);

        if (TextUtils.isEmpty(sharText)){

            ToastUtils.showShortText(getString(R.string.share_unsupport));
            returnToApp();
            return;
        }

        SystemShareBean shareBean = new SystemShareBean(sharText, 1,null,false);
        ArrayList<SystemShareBean> shareBeans = new ArrayList<>();
        shareBeans.add(shareBean);


        ChatConversation 存在会话 = null;
        // The lookup only runs for a direct target with a nonzero uuid. If no such conversation
        // exists, the share falls back to the splash screen.
        if (directSharePair != null && directSharePair.getUuid() != 0) {
            存在会话 = ChatStore.getInstance().findConversation(directSharePair.getBuddyType(), directSharePair.getUuid());
        }

        if (存在会话 == null) {
            forwardToSplash(shareBeans);
        } else {
            sendToConversation(存在会话, shareBeans);
        }
    }

    /**
     * Normalizes the path, checks it, wraps it in a single bean and routes it the same way as
     * text.
     */
    public void shareFile(int shareType,String filePath) {

        FriendiumLog.warn("---msgType ="+shareType+",filePath="+filePath);

        //解决filePath不规范的情况
        if(filePath != null && filePath.contains("storage/emulated") && filePath.indexOf("storage/emulated") > 0){
            filePath = filePath.substring(filePath.indexOf("storage/emulated"));
        }

        // The existence and private-directory checks run on the normalized path. A missing file
        // gives the same toast as an empty path.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists() || isInsideAppDataDir(filePath)){
            ToastUtils.showShortText(getString(R.string.share_unsupport));
            returnToApp();
            return;
        }

        // A negative type comes from shareStream when the intent had no MIME type; such a file is
        // sent with the generic file type 10.
        if(shareType < 0){
            shareType = 10;
        }
        SystemShareBean shareBean = new SystemShareBean(null, shareType,filePath,true);
        ArrayList<SystemShareBean> shareBeans = new ArrayList<>();
        shareBeans.add(shareBean);

        ChatConversation 存在会话 = null;
        if (directSharePair != null && directSharePair.getUuid() != 0) {
            存在会话 = ChatStore.getInstance().findConversation(directSharePair.getBuddyType(), directSharePair.getUuid());
        }

        if (存在会话 == null) {
            forwardToSplash(shareBeans);
        } else {
            sendToConversation(存在会话, shareBeans);
        }
    }

    /**
     * Only routes a prepared list. Building and filtering the beans is done by the caller.
     */
    public void shareBeanList(ArrayList<SystemShareBean> shareBeans) {

        ChatConversation 存在会话 = null;
        if (directSharePair != null && directSharePair.getUuid() != 0) {
            存在会话 = ChatStore.getInstance().findConversation(directSharePair.getBuddyType(), directSharePair.getUuid());
        }

        if (存在会话 == null) {
            forwardToSplash(shareBeans);
        } else {
            sendToConversation(存在会话, shareBeans);
        }
    }

    /**
     * A card without a first phone is refused. Otherwise the card is carried by a single bean of
     * type 9, with no text or path.
     */
    public void shareContact(ExtContactCard contactCard) {

        FriendiumLog.warn("---shareContact ="+contactCard);

        if(TextUtils.isEmpty(contactCard.getFirstPhone())){
            ToastUtils.showShortText(getString(R.string.share_unsupport));
            returnToApp();
            return;
        }

        SystemShareBean shareBean = new SystemShareBean(null,9,null,false,contactCard);
        ArrayList<SystemShareBean> shareBeans = new ArrayList<>();
        shareBeans.add(shareBean);

        ChatConversation 存在会话 = null;
        if (directSharePair != null && directSharePair.getUuid() != 0) {
            存在会话 = ChatStore.getInstance().findConversation(directSharePair.getBuddyType(), directSharePair.getUuid());
        }

        if (存在会话 == null) {
            forwardToSplash(shareBeans);
        } else {
            sendToConversation(存在会话, shareBeans);
        }
    }

    /**
     * The beans go under the "system_share_select" key, the same key SystemShareSendActivity
     * receives them under.
     */
    public void forwardToSplash(ArrayList<SystemShareBean> shareBeans) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putParcelableArrayListExtra("system_share_select", shareBeans);
        startActivity(intent);
    }

    /**
     * The single target conversation is wrapped in a list under "select_user_cache". The cast
     * works because the list was created as an ArrayList.
     */
    public void sendToConversation(ChatConversation conversation, ArrayList<SystemShareBean> shareBeans) {

        List<ChatConversation> conversations = new ArrayList<>();
        conversations.add(conversation);

        Intent i = new Intent();
        i.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) conversations);
        i.putParcelableArrayListExtra("system_share_select", shareBeans);
        i.setClass(this, SystemShareSendActivity.class);
        startActivity(i);
    }

    /**
     * If a main activity is alive it is brought back with CLEAR_TOP; otherwise the splash screen
     * is started. This activity finishes either way.
     */
    public void returnToApp() {
        if (FriendiumApplication.getInstance().hasActiveMainActivity()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reads only the first vCard from the stream. It returns null when there is no card, when no
     * phone number can be found, or when any exception occurs. A card with a phone number becomes
     * an ExtContactCard.
     */
    public ExtContactCard readContactCard(Uri vcardUri) {

        VCardReader mCardReader = null;

        try {

            AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(vcardUri, "r");
            if (descriptor != null) {
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                if (fileDescriptor != null) {
                    mCardReader = new VCardReader(new FileInputStream(fileDescriptor));
                    VCard vcard = mCardReader.readNext();

                    FriendiumLog.warn("---x-vcard vcard != null"+(vcard != null)+",isDelayToReadVcf="+isDelayToReadVcf);
                    if(vcard != null){
                        // 通过vCard解析出联系人信息，作为联系人名和昵称显示
                        String phoneNumber = null;
                        // A card without a formatted name makes this throw; the catch below turns
                        // that into a null return.
                        String displayName = vcard.getFormattedName().getValue();
                        List<Telephone> numbers = vcard.getTelephoneNumbers();
                        if (numbers != null && numbers.size() > 0) {
                            // Takes the first entry that yields a number: an empty text falls back
                            // to the TelUri string, and an entry with neither is skipped.
                            for (Telephone phone : numbers) {
                                phoneNumber = phone.getText();
                                if (TextUtils.isEmpty(phoneNumber)) {
                                    TelUri uri = phone.getUri();
                                    if (uri == null) {
                                        continue;
                                    }
                                    phoneNumber = uri.toString();
                                }
                                if (phoneNumber != null) {
                                    break;
                                }
                            }
                        }
                        // No usable number means no card, so handleIntent falls back to reading
                        // the contacts provider.
                        if(TextUtils.isEmpty(phoneNumber)){
                            return null;
                        }

                        com.cyvabex.im.chat.extra.ExtContactCard contactCard = new com.cyvabex.im.chat.extra.ExtContactCard();

                        // If the number belongs to a known buddy, the card is marked as registered
                        // and takes that buddy's uuid and avatar.
                        UserBuddy 存在好友 = ContactManager2.getUserBuddyByPhone(phoneNumber);
                        if(存在好友 != null){
                            contactCard.isRegistered = true;
                            contactCard.uid = 存在好友.getUuid();
                            contactCard.avatar = 存在好友.getAvatar();
                        }
                        contactCard.name = displayName;

                        StructuredName structuredName = vcard.getStructuredName();
                        if(structuredName != null ){
                            // 纯中文的名字部分之间不加空格
                            List<String> nickName = structuredName.getAdditionalNames();
                            StringBuilder nameBuilde = new StringBuilder("");
                            boolean isFirst = true;
                            if(nickName != null){
                                for(String s: nickName){
                                    // The test strips spaces and then requires every character to
                                    // be in the CJK range. A space goes before each later part
                                    // unless that part is all Chinese, so ["Jean","Luc"] becomes
                                    // "Jean Luc", while two all-Chinese parts are joined with no
                                    // space.
                                    boolean isAllChinese = Pattern.matches("^[\u4E00-\u9FA5]+$", s.replace(" ",""));
                                    if(isFirst){
                                        isFirst = false;
                                    } else if(!isAllChinese){
                                        nameBuilde.append(" ");
                                    }
                                    nameBuilde.append(s);
                                }
                            }

                            // The joined parts are followed by the given name, with null
                            // treated as empty.
                            contactCard.firstName =  nameBuilde.toString() + StringUtils.emptyIfNull(structuredName.getGiven());
                            contactCard.lastName = structuredName.getFamily();
                        }
                        // If the card has neither a given nor a family name, the display name is
                        // used as the first name.
                        if (TextUtils.isEmpty(contactCard.firstName) && TextUtils.isEmpty(contactCard.lastName)) {
                            contactCard.firstName = contactCard.name;
                        }

                        // phones holds exactly the one number chosen above, even if the vCard
                        // listed several.
                        contactCard.phones = new String[] { StringUtils.emptyIfNull(phoneNumber) };

                        FriendiumLog.warn("---x-vcard contactCard="+contactCard);

                        return contactCard;

                    } else if (!FriendiumApplication.getInstance().hasActiveMainActivity()){
                        // 稍后重新读取vCard
                        pendingLoginRedirect = true;
                        // Returning null with the flag set makes handleIntent schedule the
                        // relaunch instead of trying the contacts fallback.
                        return null;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, such as an unreadable URI or a missing formatted name, is printed and
            // ends in the null return below.
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns. closeQuietly ignores a reader that
            // was never created.
            closeQuietly(mCardReader);
        }
        return null;
    }

    private void shareFromIntent(Intent intent) {
        // Text extras win over an attached stream. Only when every text source is empty is the
        // stream examined.
        String shareText = extractShareText(intent);
        if(!TextUtils.isEmpty(shareText)){
            shareText(shareText);
        } else {
            shareStream(intent);
        }
    }

    /**
     * First tries EXTRA_TEXT, EXTRA_TITLE and EXTRA_SUBJECT as Strings. getStringExtra returns
     * null when a value is a non-String CharSequence, so the Bundle pass below turns any non-null
     * value into text, checking title, then subject, then text. The result is "" only for a null
     * intent and may be null otherwise.
     */
    protected String extractShareText(Intent intent) {
        // 依次尝试EXTRA_TEXT、EXTRA_TITLE、EXTRA_SUBJECT
        String shareText = "";
        if (intent != null) {
            shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (TextUtils.isEmpty(shareText)) {
                shareText = intent.getStringExtra(Intent.EXTRA_TITLE);
            }
            if (TextUtils.isEmpty(shareText)) {
                shareText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            }

            if(TextUtils.isEmpty(shareText) && intent.getExtras() != null){
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey(Intent.EXTRA_TITLE) && bundle.get(Intent.EXTRA_TITLE) != null) {
                    shareText = String.valueOf(bundle.get(Intent.EXTRA_TITLE));
                } else if(bundle.containsKey(Intent.EXTRA_SUBJECT)&& bundle.get(Intent.EXTRA_SUBJECT) != null){
                    shareText = String.valueOf(bundle.get(Intent.EXTRA_SUBJECT));
                } else if(bundle.containsKey(Intent.EXTRA_TEXT) && bundle.get(Intent.EXTRA_TEXT) != null){
                    shareText = String.valueOf(bundle.get(Intent.EXTRA_TEXT));
                }
            }
        }
        return shareText;
    }

    protected void shareStream(Intent intent) {
        String mimeType = intent.getType();
        Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A missing stream only shows the toast here. handleIntent's final finish still closes the
        // activity.
        if (fileUri == null) {
            String stringUri = intent.getStringExtra(Intent.EXTRA_STREAM);
            if (!TextUtils.isEmpty(stringUri)) {
                fileUri = Uri.parse(stringUri);
            } else {
                ToastUtils.showShortText(getString(R.string.share_unsupport));
                return;
            }
        }
        // Unlike buildShareBean, an "image" MIME starts as 10 here. Only a resolved file MIME type
        // can move it to 2.
        int shareType = TextUtils.isEmpty(mimeType) ? -1 : (mimeType.startsWith("video") ? 5 :
                10);

        String filePath = null;
        if(fileUri != null){
            String scheme = fileUri.getScheme();
            // shareType > 1 is false only for -1, that is an empty MIME type. A content URI
            // without one gives no path.
            if(ContentResolver.SCHEME_CONTENT.equals(scheme) && shareType > 1){ //文件及图片、视频类型
                //content://media/external/images/media/3121
                String[] filePathInfo = ChatMessageUtils.resolveFilePathInfo(AppEnv.getAppContext(), shareType,fileUri,true);
                if(filePathInfo != null){
                    filePath = filePathInfo[0];
                    String fileMimeType = filePathInfo[1];
                    // 根据文件的mimeType再判断一次类型
                    if(fileMimeType != null){
                        if(fileMimeType.startsWith("image")){
                            shareType = 2;
                        } else if(fileMimeType.startsWith("video")){
                            shareType = 5;
                        } else {
                            shareType = 10;
                        }
                    }
                }
            } else if(ContentResolver.SCHEME_FILE.equals(scheme)){
                // A file URI is always sent as the generic file type, whatever the declared MIME
                // type.
                filePath = fileUri.getPath();
                shareType = 10;
            }
        }

        if(!TextUtils.isEmpty(filePath)){
            // shareFile repeats the empty, existence and private-directory checks and turns a -1
            // type into 10.
            shareFile(shareType,filePath);
        } else {
            ToastUtils.showShortText(getString(R.string.share_unsupport));
            returnToApp();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks, so a path that climbs into the data directory is
     * still caught. The separator suffix keeps a sibling directory whose name only starts with the
     * data directory's name from matching. An IOException counts as inside, so a path that cannot
     * be checked is refused.
     */
    private boolean isInsideAppDataDir(String filePath) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(filePath).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Close errors are only printed, so cleanup in a finally block cannot replace the method's
     * result with an exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (null == closeable) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share delivered to an existing instance is handled again without repeating the login
        // check, and shareIntent keeps the first intent.
        handleIntent(intent);
    }


    /**
     * When nobody is logged in, the activity finishes, opens the splash screen and returns false.
     * Otherwise, if no database is open, it opens the user database for the current account's uuid
     * before any conversation or buddy lookup runs.
     */
    private boolean checkLoginOrRedirect() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            finish();
            Intent intent = new Intent(SystemShareActivity.this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            return false;
        }

        if(DbManager.getInstance().getDatabaseName() == null){
            DbManager.getInstance().openUserDatabase(AccountManager3.getInstance().getUuid());
        }

        return true;
    }

}
