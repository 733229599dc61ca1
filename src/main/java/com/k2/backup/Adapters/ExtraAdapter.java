/*
 * Backs a two-page fragment pager. Position 0 yields a new ExtraBackupFragment and position 1 a
 * new ExtraRestoreFragment, each given position + 1 as an argument. Page titles come from
 * MainActivity's tab1 and tab2 strings.
 */
package com.k2.backup.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.k2.backup.MainActivity;
import com.k2.backup.fragments.ExtraBackupFragment;
import com.k2.backup.fragments.ExtraRestoreFragment;

public class ExtraAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    /**
     * Captured at construction; each index matches the page position.
     */
    private String[] titles = {MainActivity.tab1, MainActivity.tab2};
    ExtraBackupFragment fragmenttab1;
    ExtraRestoreFragment fragmenttab2;

    public ExtraAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        switch (position) {

            case 0:
                // A fresh fragment is made on every call and kept in the field, which then points
                // at the latest instance for that page.
                this.fragmenttab1 = new ExtraBackupFragment();
                args.putInt("", position + 1);
                this.fragmenttab1.setArguments(args);
                return this.fragmenttab1;

            case 1:
                fragmenttab2 = new ExtraRestoreFragment();
                args.putInt("", position + 1);
                fragmenttab2.setArguments(args);
                return fragmenttab2;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the getItem cases and the two titles.
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
