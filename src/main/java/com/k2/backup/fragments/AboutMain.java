/*
 * Builds the about screen: it inflates the layout, shows the version string from
 * Util.getAppVersion and wires three rows. Taps on the about box step tapCount through a
 * hidden-label sequence. The rating row and the translation row each start an ACTION_VIEW intent
 * for a fixed web address from the hosting activity.
 */
package com.k2.backup.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k2.backup.R;
import com.k2.backup.util.Util;

public class AboutMain extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */

    public static final String ARG_SECTION_NUMBER = null;
    Context context;
    LinearLayout about, rate, translate;
    TextView version, egg;
    /**
     * Counts about-box taps since the label was last shown. As an instance field it survives a
     * rebuilt view of the same fragment, but a new fragment instance starts it at 0.
     */
    int tapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_about_main, container, false);
        // The click listeners below start activities through this stored activity, so it must be
        // set before any click can arrive.
        context = getActivity();
        version = (TextView) rootView.findViewById(R.id.about_version);
        version.setText(Util.getAppVersion(context));
        egg = (TextView) rootView.findViewById(R.id.egg);
        // The label starts hidden, and only the about-box tap sequence makes it visible.
        egg.setVisibility(View.INVISIBLE);
        about = (LinearLayout) rootView.findViewById(R.id.about_box);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap of a round hides egg if it is showing. The tap when tapCount is 7 (the
                // eighth in a row) shows it and resets the counter. So a ninth tap hides it again.
                if (tapCount == 0) {
                    if (egg.getVisibility() == View.VISIBLE) {
                        egg.setVisibility(View.INVISIBLE);
                    }
                    tapCount++;
                } else if (tapCount > 6) {
                    egg.setVisibility(View.VISIBLE);
                    tapCount = 0;
                } else tapCount++;
            }

        });
        rate = (LinearLayout) rootView.findViewById(R.id.play_rating_about);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.k2.backup"));
                // Nothing checks that some app handles the intent, and startActivity throws
                // ActivityNotFoundException when none does.
                context.startActivity(browserIntent);
            }
        });
        translate = (LinearLayout) rootView.findViewById(R.id.translation_thing);
        translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.getlocalization.com/backup_plus/"));
                context.startActivity(browserIntent);
            }
        });
        return rootView;
    }
}
