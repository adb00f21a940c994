/*
 * Builds the about screen in code with no layout: one padded TextView showing the app name and the
 * installed version name. If the package lookup fails, the n_a string is shown as the version.
 */
package com.telbevex.as39513.demo.fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbevex.as39513.R;

/**
 * About screen: the app's name and version.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = getString(R.string.n_a);
        }
        TextView view = new TextView(getActivity());
        // Converts 16 density-independent pixels to pixels; at density 2.0 this gives 32 px, and
        // the int cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        return view;
    }
}
