package com.k2.backup.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.k2.backup.R;

/**
 * Credits tab of the About screen: the libraries the app uses.
 */
public class AboutCredits extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * attachToRoot stays false because the fragment manager attaches the returned view itself.
     * Attaching it here as well would fail, since the view would already have a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_credits, container, false);
    }
}
