/*
 * Lets the user pick a birth date on a DatePicker that cannot go past the present moment and
 * starts at 22 April 1993, then converts the chosen day to seconds since the epoch at local
 * midnight.
 */
package com.cyvabex.im.meet.user.ui.fragment;

import android.widget.DatePicker;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseFragment;

import java.util.Calendar;

public class MBirthFragment extends BaseFragment {

    private DatePicker datePicker;

    @Override
    public void initViews() {
        inflateLayout(R.layout.m_fragment_birth);
    }

    @Override
    public void initData() {
        datePicker = (DatePicker) findViewInRoot(R.id.birth_date_picker);
        datePicker.setMaxDate(System.currentTimeMillis());
        // DatePicker and Calendar count months from zero, so 3 is April.
        datePicker.updateDate(1993,3,22);
    }

    @Override
    public void initListeners() {

    }

    public long getBirthTimestamp(){
        Calendar birthCal = Calendar.getInstance();
        if (datePicker!=null){
            birthCal.set(datePicker.getYear(),datePicker.getMonth(),
                    datePicker.getDayOfMonth(),0,0,0);
        }else {
            birthCal.set(1993,3,22,0,0,0);
        }

        // Calendar.set keeps the current milliseconds, but integer division by 1000 drops them.
        // Before initData the same preset date is used.
        return birthCal.getTimeInMillis() / 1000;
    }
}
