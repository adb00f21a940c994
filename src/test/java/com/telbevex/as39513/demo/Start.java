package com.telbevex.as39513.demo;

import com.telbevex.as39513.R;
import com.telbevex.as39513.demo.fragments.FragmentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README, not a test: starts the app in its host with NFC on, taps the
 * stand-in tag and prints what the Info screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        App app = new App(true);
        // The tap must come before the Info screen is read; before it the fields show "n/a".
        app.tap(App.tag());
        FragmentInfo info = app.screen(R.id.tab_info);
        System.out.println("Tag ID:      " + App.text(info, R.id.textView_TagID));
        System.out.println("IC version:  " + App.text(info, R.id.textView_IcVersion));
        System.out.println("Memory size: " + App.text(info, R.id.textView_MemSize));
        System.out.println("DSFID:       " + App.text(info, R.id.textView_DSFID));
        System.out.println("AFI:         " + App.text(info, R.id.textView_AFI));
    }
}
