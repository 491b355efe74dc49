/*
 * Title bar with two modes. Mode 0 shows a title, a search button and an action button; mode 1
 * shows a search field with the keyboard raised. The back button, the search button and the
 * keyboard's search action switch modes through setMode and report to a SearchListener. In mode 0,
 * back finishes the Activity given by setActivity and does nothing until one is set.
 */
package com.cyvabex.im.base.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ThemeUtils;

public class FSearchTitleBar extends RelativeLayout {

    private Context context;

    private Activity activity;

    private ImageView backButton;

    private ImageView searchButton;

    private ImageView actionButton;

    private TextView titleText;

    private EditText editText;

    /**
     * 0 means title mode and setMode(1) selects search mode. The click handlers compare against 0,
     * so any other stored value behaves like search mode for the back and search buttons.
     */
    private int mode = 0;

    private SearchListener searchListener;

    public interface SearchListener{
        void onSearchStart();
        void onSearch(String content);
        void onBack();
    }

    public FSearchTitleBar(Context context) {
        super(context);
        initView(context);
    }

    public FSearchTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FSearchTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context con){

        this.context = con;
        View root = inflate(this.context, R.layout.base_search_title_bar, this);

        this.backButton = root.findViewById(R.id.base_search_bar_back_btn);
        this.titleText = root.findViewById(R.id.base_search_bar_title);
        this.editText = root.findViewById(R.id.base_search_bar_edit);
        this.searchButton = root.findViewById(R.id.base_search_bar_search_btn);
        this.actionButton = root.findViewById(R.id.base_search_bar_action_btn);
        View rootView = root.findViewById(R.id.base_search_bar_root);

        // On Lollipop and later the bar gets an elevation with a bounds outline, which gives it a
        // shadow; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(con.getResources().getDimension(R.dimen.title_bar_elevation));
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }

        // The background color comes from ThemeUtils's current nav color resource and is resolved
        // once here, so a later theme change does not repaint it.
        rootView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getNavColorRes()));

        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // In title mode, back finishes the activity unless none was set or it is already
                // finishing. In any other mode it returns to the title and then calls onBack.
                if (mode == 0) {
                    if(activity == null || activity.isFinishing()){
                        return;
                    }
                    activity.finish();
                } else {
                    setMode(0);
                    if (searchListener != null) {
                        searchListener.onBack();
                    }
                }
            }
        });

        searchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // From title mode this opens search; otherwise it submits the field's current text
                // and hides the keyboard.
                if (mode == 0) {
                    setMode(1);
                    if (searchListener != null) {
                        searchListener.onSearchStart();
                    }
                } else {
                    if (searchListener != null) {
                        searchListener.onSearch(editText.getText().toString());
                    }
                    KeyboardUtils.hideEditTextKeyboard(context, editText);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(searchListener != null){
                        searchListener.onSearch(editText.getText().toString());
                    }

                    KeyboardUtils.hideEditTextKeyboard(context, editText);
                    return true;
                }

                return false;
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(@StringRes int textRes){
        titleText.setText(textRes);
    }

    public void setOnSearchListener(SearchListener listener){
        this.searchListener = listener;
    }

    public void setActionListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    /**
     * Any value other than 1 shows title mode but is stored as given. For example, setMode(2)
     * shows the title, yet the back button still treats the bar as searching and calls setMode(0)
     * and onBack.
     */
    public void setMode(int m){
        if(m == 1){
            titleText.setVisibility(GONE);
            // Entering search mode always clears the previous query.
            editText.setText("");
            editText.setVisibility(VISIBLE);
            actionButton.setVisibility(GONE);
            searchButton.setVisibility(GONE);
            KeyboardUtils.focusAndShowKeyboard(context, editText);
        }else {
            titleText.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
            actionButton.setVisibility(VISIBLE);
            searchButton.setVisibility(VISIBLE);
            KeyboardUtils.hideEditTextKeyboard(context, editText);
        }

        mode = m;
    }

    public int getMode(){
        return mode;
    }

}
