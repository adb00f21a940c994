/*
 * Checks the main activity: its start screen, toolbar and menu, the NFC-off dialog, menu
 * navigation with the up arrow, and how a tag tap fills the screens. The App helper starts the
 * activity with NFC on or off, delivers taps of a TagStandIn and recreates the activity. The tests
 * then inspect fragments, toasts, dialogs and the action bar subtitle. State that must outlive
 * recreation, meaning the open screen, the tag and the model, is checked after app.recreate().
 */
package com.telbevex.as39513.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.Menu;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.demo.fragments.FragmentAbout;
import com.telbevex.as39513.demo.fragments.FragmentInfo;
import com.telbevex.as39513.demo.fragments.FragmentLogDisplay;
import com.telbevex.as39513.demo.fragments.FragmentLogSetup;
import com.telbevex.as39513.demo.fragments.FragmentLogSetupAdvanced;
import com.telbevex.as39513.demo.fragments.FragmentMain;
import com.telbevex.as39513.demo.fragments.FragmentMemory;
import com.telbevex.as39513.demo.fragments.FragmentSettings;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMainScreenWithItsFourScreensToolbarAndMenu() {
        App app = new App(true);
        assertTrue(app.front() instanceof FragmentMain);
        assertNotNull(app.activity.toolbar.getLogo());
        Menu menu = app.activity.toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_log_setup_advanced));
        assertNotNull(menu.findItem(R.id.action_about));
        // With NFC on, no dialog is shown. Compare the NFC-off test below.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The tab ids and fragment classes are paired by index.
        int[] tabs = {R.id.tab_info, R.id.tab_log_setup, R.id.tab_log_display, R.id.tab_memory};
        Class<?>[] screens = {FragmentInfo.class, FragmentLogSetup.class, FragmentLogDisplay.class, FragmentMemory.class};
        for (int i = 0; i < tabs.length; i++) {
            Fragment screen = app.screen(tabs[i]);
            assertTrue(screens[i].isInstance(screen));
            assertTrue(screen.isVisible());
        }
        Fragment info = app.screen(R.id.tab_info);
        // After the Info screen is asked for again, the Memory fragment, which is registered under
        // its tab id as a string tag, is hidden.
        assertTrue(info.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_memory)).isHidden());
    }

    @Test
    public void nfcOffShowsDialogWhoseOkOpensNfcSettings() {
        // Starting with NFC off must raise a dialog whose positive button opens the system NFC
        // settings.
        App app = new App(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.nfc_disabled), shadowOf(dialog).getTitle().toString());
        app.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuOpensScreensAndUpReturns() {
        App app = new App(true);
        app.menu(R.id.action_settings);
        assertTrue(app.front() instanceof FragmentSettings);
        assertEquals(app.activity.getString(R.string.settings), app.activity.getSupportActionBar().getSubtitle());
        // android.R.id.home is the up arrow. Going back to the main screen clears the subtitle to
        // an empty string.
        app.menu(android.R.id.home);
        assertTrue(app.front() instanceof FragmentMain);
        assertEquals("", app.activity.getSupportActionBar().getSubtitle());

        app.menu(R.id.action_log_setup_advanced);
        assertTrue(app.front() instanceof FragmentLogSetupAdvanced);
        assertEquals(app.activity.getString(R.string.advanced_log_setup), app.activity.getSupportActionBar().getSubtitle());
        // Robolectric's Activity.onBackPressed only finishes, so the up arrow stands for both
        app.menu(android.R.id.home);
        assertTrue(app.front() instanceof FragmentMain);

        app.menu(R.id.action_settings);
        // Recreation must keep the Settings screen open together with its subtitle.
        app.recreate();
        assertTrue(app.front() instanceof FragmentSettings);
        assertEquals(app.activity.getString(R.string.settings), app.activity.getSupportActionBar().getSubtitle());
        app.menu(android.R.id.home);
        assertTrue(app.front() instanceof FragmentMain);

        app.menu(R.id.action_about);
        FragmentAbout about = app.front();
        // The About screen's view is a single TextView holding the app name and version on two
        // lines.
        assertEquals("AS39513 Logger\nVersion 1.0", ((android.widget.TextView) about.getView()).getText().toString());
        assertEquals(app.activity.getString(R.string.about), app.activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void tapReadsTagAndUpdatesScreensWithToastForNewIdOnly() {
        App app = new App(true);
        FragmentInfo info = app.screen(R.id.tab_info);
        FragmentLogDisplay logDisplay = app.screen(R.id.tab_log_display);
        assertEquals("n/a", App.text(info, R.id.textView_TagID));
        // Before any tag is known, the Log Display Read button stays disabled.
        assertFalse(logDisplay.getView().findViewById(R.id.buttonRead).isEnabled());

        TagStandIn tag = App.tag();
        app.tap(tag);
        assertEquals("New tag detected", ShadowToast.getTextOfLatestToast());
        // Each ID byte is shown as two hex digits followed by a space, including a trailing space.
        assertEquals("E0 36 06 05 04 03 02 01 ", App.text(info, R.id.textView_TagID));
        assertEquals("21", App.text(info, R.id.textView_IcVersion));
        // The system information reply gives the block count and the block size, each minus one:
        // 63 and 3 make (63 + 1) × (3 + 1) = 256 bytes.
        assertEquals("256 bytes", App.text(info, R.id.textView_MemSize));
        // TagStandIn answers Get System Information with DSFID and AFI from system bytes 4 and 5.
        assertEquals("5A", App.text(info, R.id.textView_DSFID));
        assertEquals("A5", App.text(info, R.id.textView_AFI));
        assertTrue(logDisplay.getView().findViewById(R.id.buttonRead).isEnabled());
        assertEquals("Idle", App.text(logDisplay, R.id.textView_ACTIVE));

        AS39513 model = app.activity.getAS39513();
        // A second tap of the same tag shows no new toast, so the count stays 1, and it keeps the
        // same model object.
        app.tap(tag);
        assertEquals(1, ShadowToast.shownToastCount());
        assertSame(model, app.activity.getAS39513());
    }

    @Test
    public void recreationKeepsTagAndModelAndRedrawsScreens() {
        App app = new App(true);
        app.tap(App.tag());
        AS39513 model = app.activity.getAS39513();
        app.recreate();
        // Only the ID length is compared, because the model after recreation need not be the same
        // instance.
        assertEquals(model.tagID.length, app.activity.getAS39513().tagID.length);
        FragmentInfo info = app.screen(R.id.tab_info);
        assertEquals("E0 36 06 05 04 03 02 01 ", App.text(info, R.id.textView_TagID));
        assertEquals("5A", App.text(info, R.id.textView_DSFID));
        FragmentLogDisplay logDisplay = app.screen(R.id.tab_log_display);
        assertTrue(logDisplay.getView().findViewById(R.id.buttonRead).isEnabled());
    }
}
