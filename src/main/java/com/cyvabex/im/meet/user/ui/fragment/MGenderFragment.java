/*
 * Lets the user choose a gender by tapping one of two avatar images, storing 1 for male or 2 for
 * female. The tapped image is highlighted and the other is dimmed. Each tap tells the hosting
 * MUserCreateActivity to enable its next button, so this step needs a choice before the user can
 * move on. getGender returns 0 until the first tap.
 */
package com.cyvabex.im.meet.user.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;

public class MGenderFragment extends BaseFragment {

    // 0 = not chosen, 1 = male, 2 = female
    private int gender = 0;
    private ImageView femaleImg;
    private ImageView maleImg;

    @Override
    public void initViews() {
        inflateLayout(R.layout.m_fragment_gender);
    }

    @Override
    public void initData() {
        femaleImg = (ImageView) findViewInRoot(R.id.female_img);
        maleImg = (ImageView) findViewInRoot(R.id.male_img);

        // The two handlers mirror each other. The tapped image gets the selected background and
        // active picture, and the other gets the plain background and inactive picture, so after
        // any tap exactly one looks chosen.
        femaleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 2;
                femaleImg.setBackgroundResource(R.drawable.m_user_avatar_bg);
                femaleImg.setImageResource(R.drawable.m_avatar_female);

                maleImg.setBackgroundResource(R.drawable.m_avatar_bg);
                maleImg.setImageResource(R.drawable.m_avatar_male_inactive);
                MUserCreateActivity activity = getHostActivity();
                if (activity != null) {
                    activity.updateNextButton(true);
                }
            }
        });

        maleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 1;
                maleImg.setBackgroundResource(R.drawable.m_user_avatar_bg);
                maleImg.setImageResource(R.drawable.m_avatar_male);

                femaleImg.setBackgroundResource(R.drawable.m_avatar_bg);
                femaleImg.setImageResource(R.drawable.m_avatar_female_inactive);
                MUserCreateActivity activity = getHostActivity();
                if (activity != null) {
                    activity.updateNextButton(true);
                }
            }
        });
    }

    @Override
    public void initListeners() {

    }

    /**
     * The host must be MUserCreateActivity or the cast throws. Null means the fragment has no
     * activity, and both click handlers check for it.
     */
    public MUserCreateActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return (MUserCreateActivity) activity;
        }
        return null;
    }

    public int getGender(){
        return gender;
    }
}
