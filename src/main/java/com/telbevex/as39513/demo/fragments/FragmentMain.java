/*
 * Hosts four screens as child fragments in the screen container and switches between them with tab
 * buttons. Switching shows one screen and hides the rest, so none is ever removed. Each child's
 * tag is the string form of its tab button's id. onCreate registers the children under these tags
 * and showScreen finds them by tag, so both rely on TABS and the screens array listing the same
 * screens in the same order.
 */
package com.telbevex.as39513.demo.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbevex.as39513.R;

/**
 * Main screen: holds the Info, Log setup, Log display and Memory screens as child fragments, so
 * all of them stay registered for tag updates, and shows the one whose tab was pressed last.
 */
public class FragmentMain extends Fragment {

    private static final int[] TABS = {R.id.tab_info, R.id.tab_log_setup, R.id.tab_log_display, R.id.tab_memory};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the child fragments are restored by the framework
        if (savedInstanceState == null) {
            // The index in this array must match the tab id at the same index in TABS, or a tab
            // would show the wrong screen.
            Fragment[] screens = {new FragmentInfo(), new FragmentLogSetup(), new FragmentLogDisplay(), new FragmentMemory()};
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < screens.length; i++) {
                transaction.add(R.id.screen, screens[i], String.valueOf(TABS[i]));
                // On a fresh start only the first screen, Info, stays visible.
                if (i > 0) {
                    transaction.hide(screens[i]);
                }
            }
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        for (int tab : TABS) {
            view.findViewById(tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    showScreen(button.getId());
                }
            });
        }
        return view;
    }

    private void showScreen(int tab) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every tab is visited, not just the pressed one, so whichever screen was showing gets
        // hidden in the same commit that shows the new one.
        for (int other : TABS) {
            Fragment screen = fragmentManager.findFragmentByTag(String.valueOf(other));
            if (other == tab) {
                transaction.show(screen);
            } else {
                transaction.hide(screen);
            }
        }
        transaction.commit();
    }
}
