/*
 * Supplies a two-page fragment pager. Position 0 gets a new AboutMain and position 1 a new
 * AboutCredits, each told its one-based section number. Page titles come from two MainActivity
 * strings.
 */
package com.k2.backup.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.k2.backup.MainActivity;
import com.k2.backup.fragments.AboutCredits;
import com.k2.backup.fragments.AboutMain;

public class AboutAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    /**
     * Built once with the adapter, so the array keeps the strings MainActivity held at that
     * moment; index 0 and 1 line up with the two pages.
     */
    private String[] titles = {MainActivity.aboutTab1, MainActivity.aboutTab2};
    AboutMain fragmenttab1;
    AboutCredits fragmenttab2;
    public AboutAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        switch (position) {

            case 0:
                this.fragmenttab1 = new AboutMain();
                // Section numbers are one-based: position 0 stores 1 and position 1 stores 2.
                args.putInt(AboutMain.ARG_SECTION_NUMBER, position + 1);
                this.fragmenttab1.setArguments(args);
                return this.fragmenttab1;

            case 1:
                fragmenttab2 = new AboutCredits();
                args.putInt(AboutCredits.ARG_SECTION_NUMBER, position + 1);
                fragmenttab2.setArguments(args);
                return fragmenttab2;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 or 1, as getCount allows; any other index throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
