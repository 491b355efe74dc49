/*
 * Feeds a view pager with fragments and titles held in two lists that addPage fills side by side.
 * Pages are never torn down: instantiateItem lets the base adapter find or add the fragment and
 * then shows it, and destroyItem only hides the fragment at that position.
 */
package com.cyvabex.im.main.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {
    FragmentManager fragmentManager;
    /**
     * When filled through addPage, fragments and pageTitles line up by index; the list constructor
     * adds fragments without titles, so those positions get no title.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> pageTitles = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments.addAll(fragments);
    }

    public void addPage(Fragment fragment, String title) {
        fragments.add(fragment);
        pageTitles.add(title);
    }

    public void clearPages() {
        fragments.clear();
        pageTitles.clear();
    }

    @Override
    public Fragment getItem(int position) {
        return (this.fragments != null) ? this.fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For example, three fragments passed to the constructor and no addPage calls give
        // pageTitles.size() of 0, so position 1 returns "".
        return (position < pageTitles.size()) ? pageTitles.get(position) : "";
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // commitAllowingStateLoss lets the show run even after the manager has saved its state,
        // where a plain commit would throw.
        fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = fragments.get(position);
        // super.destroyItem is not called, so the fragment stays added and hidden, and the next
        // instantiateItem finds it again and shows it.
        fragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }
}
