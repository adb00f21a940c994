/*
 * Checks that the Log Setup screen and the Advanced Log Setup screen read their preferences from
 * the tag's system blocks and write them back. Each test first packs known bit fields into the
 * system memory of a TagStandIn and taps it. It then presses Read and compares the preferences,
 * changes some of them, presses Write and decodes the blocks again. An empty text field makes a
 * write fail with a "Failed" toast and leaves the tag unchanged. The list, check and edit helpers
 * at the end are shared with MemoryTest.
 */
package com.telbevex.as39513.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.telbevex.as39513.R;
import com.telbevex.as39513.demo.fragments.FragmentLogSetup;
import com.telbevex.as39513.demo.fragments.FragmentLogSetupAdvanced;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LogSetupTest {

    @Test
    public void modeAndSettingsAreReadFromAndWrittenToTag() {
        App app = new App(true);
        FragmentLogSetup screen = app.screen(R.id.tab_log_setup);
        TagStandIn tag = App.tag();
        // Block 2 holds the log interval in its upper 16 bits and the delay in its lower ones: (60
        // << 16) | 5 is 0x003C0005.
        tag.setSystemBlock(2, (60 << 16) | 5);                      // LOGINT 60, LOGDEL 5
        tag.setSystemBlock(3, 1 << 22);                             // STRMD rolling
        // LOGMD sits in bits 28 and 29, which is why the write below reads it back as (block >>
        // 28) & 3.
        tag.setSystemBlock(14, (1 << 24) | (1 << 16) | (2 << 28));  // TSMEAS, BATCHK, LOGMD 2
        tag.setSystemBlock(15, 1 << 15);                            // ACTIVE
        app.tap(tag);

        // The Read and Write buttons live inside a read/write preference, so a click names both
        // the preference key and the button id.
        app.click(screen, R.string.pref_mode_read_write, R.id.buttonRead);
        assertEquals("2", list(screen, R.string.pref_mode).getValue());
        app.click(screen, R.string.pref_log_read_write, R.id.buttonRead);
        assertTrue(check(screen, R.string.pref_log_parameter_temperature).isChecked());
        assertTrue(check(screen, R.string.pref_log_parameter_battery_check).isChecked());
        assertEquals("60", edit(screen, R.string.pref_log_interval).getText());
        assertEquals("5", edit(screen, R.string.pref_log_delay).getText());
        assertEquals("2", list(screen, R.string.pref_log_logmode).getValue());
        assertEquals("1", list(screen, R.string.pref_log_storage_mode).getValue());

        // Mode "0" must clear ACTIVE (bit 15 of block 15), and mode "2" must set it again.
        list(screen, R.string.pref_mode).setValue("0");
        app.click(screen, R.string.pref_mode_read_write, R.id.buttonWrite);
        assertEquals(0, tag.systemBlock(15) & (1 << 15));
        list(screen, R.string.pref_mode).setValue("2");
        // The time is taken before the write, so the 5 second allowance covers the whole write.
        long now = System.currentTimeMillis() / 1000;
        app.click(screen, R.string.pref_mode_read_write, R.id.buttonWrite);
        assertEquals(1 << 15, tag.systemBlock(15) & (1 << 15));
        // Starting the logger also writes the current Unix time in seconds into system block 0.
        assertTrue(Math.abs(tag.systemBlock(0) - now) < 5);

        check(screen, R.string.pref_log_parameter_battery).setChecked(true);
        edit(screen, R.string.pref_log_interval).setText("300");
        list(screen, R.string.pref_log_logmode).setValue("1");
        app.click(screen, R.string.pref_log_read_write, R.id.buttonWrite);
        // Reading with >>> keeps a high interval from being sign-extended.
        assertEquals(300, tag.systemBlock(2) >>> 16);
        assertEquals(1, (tag.systemBlock(14) >> 28) & 3);
        // All four masked bits must be set: the ones already on the tag are kept, and the battery
        // parameter just checked is added.
        assertEquals((1 << 25) | (1 << 24) | (1 << 3) | (1 << 1), tag.systemBlock(14) & ((1 << 25) | (1 << 24) | (1 << 3) | (1 << 1)));

        // An empty interval cannot be parsed, so the write fails and block 2 keeps the 300 written
        // above.
        edit(screen, R.string.pref_log_interval).setText("");
        app.click(screen, R.string.pref_log_read_write, R.id.buttonWrite);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(300, tag.systemBlock(2) >>> 16);
    }

    @Test
    public void advancedSettingsAreReadFromAndWrittenToTag() {
        App app = new App(true);
        TagStandIn tag = App.tag();
        tag.setSystemBlock(3, 1 << 23);                                       // SKIP16
        // The threshold field holds the top 8 bits of a 10-bit code: 0x80 in bits 16 to 23 stands
        // for code 0x80 << 2 = 0x200, which the screen shows as 18.48.
        tag.setSystemBlock(4, 0x80 << 16);                                    // THILIM code 0x200
        tag.setSystemBlock(12, (2 << 5) | (3 << 13));                         // TV1SET 2, TV2SET 3
        tag.setSystemBlock(14, (1 << 30) | (1 << 10) | (1 << 5));             // LOGFMT, DLOG, ADJUST
        app.tap(tag);
        app.menu(R.id.action_log_setup_advanced);
        FragmentLogSetupAdvanced screen = app.front();

        app.click(screen, R.string.pref_log_read_write, R.id.buttonRead);
        assertEquals("1", list(screen, R.string.pref_log_logfmt).getValue());
        assertTrue(check(screen, R.string.pref_log_dlog).isChecked());
        assertTrue(check(screen, R.string.pref_log_adjust).isChecked());
        assertTrue(check(screen, R.string.pref_log_skip16).isChecked());
        assertEquals("18.48", edit(screen, R.string.pref_log_limits_thi).getText());

        edit(screen, R.string.pref_log_limits_txhi).setText("29.76");
        list(screen, R.string.pref_log_logfmt).setValue("0");
        app.click(screen, R.string.pref_log_read_write, R.id.buttonWrite);
        // 29.76 is stored in the low byte of block 4 as 0xA0, that is code 0xA0 << 2 = 0x280.
        // Clearing the format list also clears bit 30 of block 14.
        assertEquals(0xA0, tag.systemBlock(4) & 0xFF);
        assertEquals(0, tag.systemBlock(14) & (1 << 30));

        // With one threshold empty the whole write fails, and the byte written before stays 0xA0.
        edit(screen, R.string.pref_log_limits_txhi).setText("");
        app.click(screen, R.string.pref_log_read_write, R.id.buttonWrite);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0xA0, tag.systemBlock(4) & 0xFF);
    }

    /**
     * Looks up a preference by the string behind a key resource. A key with no preference gives
     * null, and a preference of another type makes the cast throw.
     */
    static ListPreference list(PreferenceFragment screen, int key) {
        return (ListPreference) screen.findPreference(screen.getString(key));
    }

    static CheckBoxPreference check(PreferenceFragment screen, int key) {
        return (CheckBoxPreference) screen.findPreference(screen.getString(key));
    }

    static EditTextPreference edit(PreferenceFragment screen, int key) {
        return (EditTextPreference) screen.findPreference(screen.getString(key));
    }
}
