/*
 * Shows a live-management menu with four rows: two open the same income screen with a different
 * income type, one opens a signing-group screen, and one opens a contract web page. A
 * ContractPresenter is created in the constructor, asked for the contract URL in initData and
 * disposed in onDestroy. Its reply comes back through the GroupListCallback methods, and only
 * onError acts on it by storing a non-empty message in the static contractUrl. The host row then
 * opens that URL, or a fixed fallback address while nothing has been stored. Colours change only
 * when the current theme is the night theme.
 */
package com.cyvabex.im.main.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.contract.ContractPresenter;
import com.cyvabex.im.main.callback.GroupListCallbacks;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.util.ThemeUtils;

import java.util.List;

/**
 * @see BaseActivity
 * @see GroupListCallbacks.GroupListCallback
 */

@Route(path = "/cyvabex_frienduim/set_live_manage")
public class PersionalLiveActivity extends BaseActivity implements View.OnClickListener, GroupListCallbacks.GroupListCallback {

    @BindView(R.id.title_bar)
    FTitleBar fTitleBar;

    /**
     * Built in the constructor with this activity passed in, so it exists before any lifecycle
     * method runs; it is used again only in initData and onDestroy.
     */
    private ContractPresenter mPresenter;

    @BindView(R.id.toolkit_text)
    TextView mToolKitTxt;

    @BindView(R.id.tip_text)
    TextView mTipTxt;

    /**
     * Bound to the space_view id rather than a line id, yet it is tinted like the other dividers
     * in the night theme.
     */
    @BindView(R.id.space_view)
    View mLine5;

    @BindView(R.id.line4)
    View mLine4;

    @BindView(R.id.line3)
    View mLine3;

    @BindView(R.id.line2)
    View mLine2;

    @BindView(R.id.line1)
    View mLine1;

    @BindView(R.id.income_group_coin)
    TextView mIncomeGroupCoin;

    @BindView(R.id.income_host_coin)
    TextView mIncomeHostCoin;

    @BindView(R.id.income_sign)
    TextView mIncomeSign;

    @BindView(R.id.income_host)
    TextView mIncomeHost;

    @BindView(R.id.title_group_coin)
    TextView mTitleGroupCoin;

    @BindView(R.id.title_host_coin)
    TextView mTitleHostCoin;

    @BindView(R.id.title_sign)
    TextView mTitleSign;

    @BindView(R.id.title_host)
    TextView mTitleHost;

    @BindView(R.id.icon_sign)
    ImageView mIconSign;

    @BindView(R.id.icon_host)
    ImageView mIconHost;

    @BindView(R.id.root_view)
    View mRootView;

    @BindView(R.id.host_layout_coin)
    View mHostLayoutCoin;

    @BindView(R.id.group_layout_coin)
    View mGroupLayoutCoin;

    @BindView(R.id.host_layout)
    View mHostLayout;

    @BindView(R.id.group_layout)
    View mGroupLayout;

    /**
     * Static, so one value is shared by every instance of this screen and survives after an
     * instance is destroyed. It is written only by onError and read only by the host row click;
     * while it is null or empty, that click uses the fallback URL instead.
     */
    public static String contractUrl;

    public PersionalLiveActivity() {
        mPresenter = new ContractPresenter(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_persional_live);
    }

    @Override
    protected void initListeners() {
        fTitleBar.setTitle(R.string.live_item);
        // The back button only finishes this activity and passes nothing back to the caller.
        fTitleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersionalLiveActivity.this.finish();
            }
        });
        // All four rows share the onClick below, which tells them apart by view id.
        mGroupLayout.setOnClickListener(this);
        mHostLayout.setOnClickListener(this);
        mHostLayoutCoin.setOnClickListener(this);
        mGroupLayoutCoin.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Runs after ButterKnife has bound the views. Only the night theme changes any
        // colours here.
        applyNightTheme();
        // Until the presenter answers, contractUrl may still be unset, and a host row tap
        // meanwhile opens the fallback page.
        mPresenter.loadContractUrl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.dispose();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_layout:
                // Only this route is navigated with the activity as context; the two coin routes
                // call navigation() without one.
                ARouter.getInstance().build("/cyvabex_frienduim/signing_group").navigation(PersionalLiveActivity.this);
                break;
            case R.id.group_layout_coin:
                // Both coin rows use the same route and differ only in income_type: 1 from the
                // group coin row and 2 from the host coin row.
                ARouter.getInstance().build("/cyvabex_frienduim/live_income").withInt("income_type", 1).navigation();
                break;
            case R.id.host_layout:
                // A stored URL is opened as returned after appendUserInfo; only the fallback also
                // gets "&contactId=0" added.
                if (!TextUtils.isEmpty(contractUrl)){
                    MLWebViewActivity.startUrl(PersionalLiveActivity.this, MLWebViewActivity.appendUserInfo(contractUrl));
                }else {
                    String url = "http://act.liveapp.example/contract";
                    MLWebViewActivity.startUrl(PersionalLiveActivity.this, MLWebViewActivity.appendUserInfo(url)+"&contactId=0");
                }
                break;
            case R.id.host_layout_coin:
                ARouter.getInstance().build("/cyvabex_frienduim/live_income").withInt("income_type", 2).navigation();
                break;
            default:
                break;
        }
    }

    public void applyNightTheme(){
        // The root background is applied in every theme, while the text and divider colours below
        // change only in the night theme.
        applyViewBackground(mRootView);
        int theme = ThemeUtils.getCurrentTheme();
        // 5 is the night theme
        if(theme == ThemeUtils.THEME_NIGHT){
            mTitleHost.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            mTitleSign.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            mTitleHostCoin.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            mTitleGroupCoin.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            mTipTxt.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mToolKitTxt.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mIncomeHost.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mIncomeSign.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mIncomeHostCoin.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mIncomeGroupCoin.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mLine1.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
            mLine2.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
            mLine3.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
            mLine4.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
            mLine5.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
        }
    }

    /**
     * Both list callbacks are left empty because this screen reads only onError.
     */
    @Override
    public void onGroupsLoaded(List<SimpleGroupInfo> data, List<SimpleGroupInfo.Member> members) {

    }

    @Override
    public void onFriendGroupsLoaded(boolean success, List<LiveStatistics> data) {

    }

    @Override
    public void onError(String message){
        // A null or empty message leaves any earlier contractUrl as it was.
        if(!TextUtils.isEmpty(message)){
            contractUrl = message;
        }
    }
}
