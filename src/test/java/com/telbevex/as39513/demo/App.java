package com.telbevex.as39513.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbevex.as39513.R;
import com.telbevex.as39513.stub.TagStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Runs MainActivity as a user would: starts it, taps tags, presses tabs, buttons and menu items.
 */
class App {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    App(boolean nfcOn) {
        // NFC hardware and the NFC feature are both declared, so MainActivity finds an adapter;
        // nfcOn sets only whether it is enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work posted to the main thread, such as fragment commits.
        idle();
    }

    /** A tag with 64 user blocks, DSFID 0x5A, AFI 0xA5 and 4 application blocks. */
    static TagStandIn tag() {
        TagStandIn tag = new TagStandIn(new byte[] {1, 2, 3, 4, 5, 6, 0x36, (byte) 0xE0}, 64);
        tag.setSystemBlock(1, 0x03A55A);
        return tag;
    }

    void tap(TagStandIn tag) {
        // The tag reaches the activity through onNewIntent.
        controller.newIntent(tag.discovered());
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** Starts anew from the state that the system kept, through a parcel, when it ended the process. */
    void restoreAfterProcessDeath() {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // The parcel round trip drops live objects, so only state that can be parcelled survives.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Without the app class loader, the app's own Parcelables in the bundle could not be read
        // back.
        restored.setClassLoader(MainActivity.class.getClassLoader());
        controller = Robolectric.buildActivity(MainActivity.class).setup(restored);
        activity = controller.get();
        idle();
    }

    void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    /** Presses the tab of a main screen and returns that screen. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T screen(int tab) {
        Fragment main = activity.getFragmentManager().findFragmentById(R.id.content);
        // The tab is pressed first, so the screen is shown; its tag is the tab id, as FragmentMain
        // sets it.
        click(main.getView().findViewById(tab));
        return (T) main.getChildFragmentManager().findFragmentByTag(String.valueOf(tab));
    }

    /** The screen that a menu item or the back stack put in front. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T front() {
        return (T) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** Presses a button in the row of a preference, as laid out by the preference list. */
    void click(PreferenceFragment screen, int key, int button) {
        Preference preference = screen.findPreference(screen.getString(key));
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                // The ListView only has children for visible rows, so the index is taken relative
                // to the first visible one.
                click(list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(button));
                return;
            }
        }
        // The preference has no visible row in the list.
        throw new AssertionError("no row for " + preference);
    }
}
