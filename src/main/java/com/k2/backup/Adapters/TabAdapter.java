/*
 * Supplies the two pages of a ViewPager: a Backup fragment and a Restore fragment. The pages are
 * titled from MainActivity's tab1 and tab2 strings and given a section number of position plus
 * one. Each created fragment is also stored in a field, and the public Restore field is how other
 * code reaches the restore tab.
 */
package com.k2.backup.Adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.k2.backup.MainActivity;
import com.k2.backup.fragments.Backup;
import com.k2.backup.fragments.Restore;

public class TabAdapter extends FragmentPagerAdapter {
 final int PAGE_COUNT = 2;
 private String titles[]={MainActivity.tab1,MainActivity.tab2};
 Backup fragmenttab1;
 public Restore fragmenttab2;
 public TabAdapter(FragmentManager fm) {
  super(fm);
 }
 @Override
 public int getCount() {
  return PAGE_COUNT;
 }
 
 @Override
 public CharSequence getPageTitle(int position) {
  return titles[position];
 }
 
 @Override
 public Fragment getItem(int position) {
  Bundle bundle= new Bundle();
  switch (position) {
 
  case 0 :
  fragmenttab1 = new Backup();
  bundle.putInt(Backup.ARG_SECTION_NUMBER, position + 1);
  fragmenttab1.setArguments(bundle);
  return fragmenttab1;

  case 1 :
   fragmenttab2 = new Restore();
   bundle.putInt(Restore.ARG_SECTION_NUMBER, position + 1);
   fragmenttab2.setArguments(bundle);
   return fragmenttab2;

  }
  // Any position other than 0 or 1 yields null.
  return null;
 }
}
