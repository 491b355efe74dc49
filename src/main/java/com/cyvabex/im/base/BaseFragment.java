/*
 * Base for fragments that works with BaseActivity. onCreateView stores the inflater and container,
 * calls initViews, initData and initListeners, and returns the rootView that inflateLayout set.
 * startActivityWithResult launches an activity with a token built from this fragment's class name
 * and hash code, and registers the fragment on EventBus. The launched BaseActivity posts its
 * result with that token, and the subscriber passes a matching event to onActivityResult. The bus
 * registration and the ButterKnife binding are released in onDestroy.
 */
package com.cyvabex.im.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.FriendiumApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

    protected String simpleClassName = getClass().getSimpleName();
    protected String canonicalClassName = getClass().getCanonicalName();

    /**
     * Cast in onCreate, so the host activity must extend BaseActivity or a ClassCastException is
     * thrown.
     */
    public BaseActivity parentActivity;
    protected View rootView;
    protected LayoutInflater inflater;
    protected ViewGroup container;
    protected Bundle savedState;
    /**
     * True between onResume and onPause.
     */
    protected boolean resumed = false;

    private Unbinder unbinder; // 用于 butterKnife 使用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on simpleClassName holds the canonical name, the same value as
        // canonicalClassName.
        simpleClassName = getClass().getCanonicalName();
        parentActivity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Stores the activity's inflater rather than the parameter; inflateLayout reads it.
        this.inflater = getActivity().getLayoutInflater();
        this.container = container;
        this.savedState = savedInstanceState;

        // initViews must call inflateLayout; otherwise rootView stays null and the fragment has no
        // view.
        initViews();
        initData();
        initListeners();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void inflateLayout(int resId) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The bindings target rootView.
        rootView = inflater.inflate(resId, container, false);
        unbinder = ButterKnife.bind(this, rootView);
    }

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();

    public View findViewInRoot(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Uses startActivity, not startActivityForResult, so the result only arrives through the
     * EventBus event. The token is the canonical class name followed by hashCode():
     * "com.a.ChatFragment" and 12345 give "com.a.ChatFragment12345". The subscriber below rebuilds
     * the same string. Registration lasts until onDestroy.
     */
    public void startActivityWithResult(Intent intent, int requestCode) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //pass data
        String ret = canonicalClassName + hashCode();
        intent.putExtra("activity_token", ret);
        intent.putExtra("activity_request_code", requestCode);
        intent.putExtra("is_from_fragment", true);

        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBackgroundThread(EventParams.ActivityResultEvent event) {
        if (event == null) {
            return;
        }

        String combined = event.token;
        int requestCode = event.requestCode;
        int resultCode = event.resultCode;
        Intent data = event.intent;
        String ret = canonicalClassName + hashCode();

        if (ret.equals(combined) == true) {
            onActivityResult(requestCode, resultCode, data);
        }
    }

    public void applyFontRecursive(@NonNull View view) {

        // Same walk as BaseActivity.replaceFont. It keeps each TextView's style, applies Zawgyi or
        // FontTextView.refresh when myanmarMode is 1 or more, restores the default face otherwise,
        // and recurses into ViewGroups.
        if (view == null) return;

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            int style = (tv.getTypeface() == null ? 0 : tv.getTypeface().getStyle());

            if (FriendiumApplication.myanmarMode >= 1) {
                if (tv instanceof FontTextView) {
                    ((FontTextView) tv).refresh();
                } else {
                    tv.setTypeface(FriendiumApplication.getZawgyiTypeface(), style);
                }
            } else {
                tv.setTypeface(null, style);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFontRecursive(vg.getChildAt(i));
            }
        }
    }
}
