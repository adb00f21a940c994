/*
 * Checks the Memory screen's block list and the Settings parts that reach the tag's memory. The
 * readMemory helper builds a tag with a known byte in block 0 and block 1 locked, taps it and
 * presses Read. The tests then edit hex fields in the RecyclerView and press Write, and decode
 * TagStandIn's user and system blocks. They cover edits kept across recreation and process death,
 * app level password access, the confirmed clear, and the battery type.
 */
package com.telbevex.as39513.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.telbevex.as39513.R;
import com.telbevex.as39513.demo.fragments.FragmentMemory;
import com.telbevex.as39513.demo.fragments.FragmentSettings;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MemoryTest {

    /**
     * The app, tag and screen fields are set by readMemory, and the other helpers rely on them.
     */
    private App app;
    private TagStandIn tag;
    private FragmentMemory screen;

    /** Taps a tag whose block 1 is locked and reads its memory on the Memory screen. */
    private void readMemory() {
        app = new App(true);
        tag = App.tag();
        // user[0] is the lowest byte of block 0, because blocks are assembled little-endian: byte
        // i is shifted left by 8 × i.
        tag.user[0] = 0x11;
        // A nonzero security byte locks block 1, so TagStandIn rejects writes to it with error
        // 0x12.
        tag.security[1] = 1;
        screen = app.screen(R.id.tab_memory);
        assertFalse(screen.getView().findViewById(R.id.btn_read).isEnabled());
        app.tap(tag);
        // Write stays disabled after the tap until a Read has filled the list.
        assertFalse(screen.getView().findViewById(R.id.btn_write).isEnabled());
        app.click(screen.getView().findViewById(R.id.btn_read));
    }

    /**
     * Scrolling makes the RecyclerView bind the row, and idling lets layout run. Without this,
     * findViewHolderForAdapterPosition returns null for a row that is off screen.
     */
    private EditText byteField(int block, int field) {
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.rcv_data_area_list);
        list.scrollToPosition(block);
        app.idle();
        return (EditText) list.findViewHolderForAdapterPosition(block).itemView.findViewById(field);
    }

    @Test
    public void readListsBlocksAndWriteSendsHexEdits() {
        readMemory();
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.rcv_data_area_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // 64 user blocks plus 16 system blocks, one row each.
        assertEquals(64 + 16, list.getAdapter().getItemCount());
        assertEquals("11", byteField(0, R.id.et_byte_0).getText().toString());
        assertTrue(byteField(0, R.id.et_byte_0).isEnabled());
        assertFalse(byteField(1, R.id.et_byte_0).isEnabled());
        // Row 64, the first system block, is shown but cannot be edited.
        assertFalse(byteField(64, R.id.et_byte_0).isEnabled());

        // Non-hex characters are dropped and the rest is upper-cased, so "x7f" becomes "7F".
        byteField(0, R.id.et_byte_1).setText("x7f");
        assertEquals("7F", byteField(0, R.id.et_byte_1).getText().toString());
        app.click(screen.getView().findViewById(R.id.btn_write));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // Byte 1 = 0x7F and byte 0 = 0x11 give 0x7F11 in little-endian order.
        assertEquals(0x7F11, tag.userBlock(0));
    }

    @Test
    public void unsavedEditsSurviveRecreation() {
        readMemory();
        byteField(0, R.id.et_byte_2).setText("5a");
        app.recreate();
        screen = app.screen(R.id.tab_memory);
        assertEquals("5A", byteField(0, R.id.et_byte_2).getText().toString());
        app.click(screen.getView().findViewById(R.id.btn_write));
        // The edit kept across recreation lands in byte 2: 0x5A0011.
        assertEquals(0x5A0011, tag.userBlock(0));

        byteField(0, R.id.et_byte_3).setText("6b");
        app.restoreAfterProcessDeath();
        app.tap(tag);
        screen = app.screen(R.id.tab_memory);
        // block security status is not kept in the parcel, so the list comes back with a read
        app.click(screen.getView().findViewById(R.id.btn_read));
        assertEquals("6B", byteField(0, R.id.et_byte_3).getText().toString());
        app.click(screen.getView().findViewById(R.id.btn_write));
        // 0x6B5A0011: byte 3 from the edit made before process death, on top of the earlier bytes.
        assertEquals(0x6B5A0011, tag.userBlock(0));
    }

    @Test
    public void wrongPasswordMakesWriteFailAndLeavesBlock() {
        readMemory();
        app.menu(R.id.action_settings);
        FragmentSettings settings = app.front();
        LogSetupTest.check(settings, R.string.pref_settings_app_level_access).setChecked(true);
        EditText password = LogSetupTest.edit(settings, R.string.pref_settings_app_level_password).getEditText();
        // The field keeps only hex digits, up to 8 of them: "12g3456789ab" becomes "12345678".
        password.setText("12g3456789ab");
        assertEquals("12345678", password.getText().toString());
        app.menu(android.R.id.home);

        // Level 2 still has the tag's all-zero password, so Set Access fails and block 0 keeps
        // 0x11.
        writeWithPassword(password.getText().toString(), "22");
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0x11, tag.userBlock(0));

        // The password "12345678" reaches the tag least significant byte first, as 78 56 34 12, so
        // this setting makes the next write pass.
        tag.passwords[2] = new byte[] {0x78, 0x56, 0x34, 0x12};
        byteField(0, R.id.et_byte_0).setText("22");
        app.click(screen.getView().findViewById(R.id.btn_write));
        assertEquals(0x22, tag.userBlock(0));

        // an emptied password field fails the write too
        writeWithPassword("", "33");
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0x22, tag.userBlock(0));
    }

    /** Enters the app level password in Settings, then reads and writes byte 0 of block 0. */
    private void writeWithPassword(String password, String value) {
        app.menu(R.id.action_settings);
        LogSetupTest.edit((FragmentSettings) app.front(), R.string.pref_settings_app_level_password).setText(password);
        app.menu(android.R.id.home);
        screen = app.screen(R.id.tab_memory);
        // The screen is read again before editing, so the write uses fresh block data.
        app.click(screen.getView().findViewById(R.id.btn_read));
        byteField(0, R.id.et_byte_0).setText(value);
        app.click(screen.getView().findViewById(R.id.btn_write));
    }

    @Test
    public void clearAfterConfirmResetsSystemAndZeroesUserMemory() {
        readMemory();
        // Block 1 is unlocked, so the clear can zero all user blocks. user[200] is byte 0 of block
        // 50.
        tag.security[1] = 0;
        tag.user[200] = 0x33;
        app.click(screen.getView().findViewById(R.id.btn_clear));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing changes until the confirm dialog is accepted.
        assertEquals(0x11, tag.userBlock(0));
        app.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tag.userBlock(0));
        assertEquals(0, tag.userBlock(50));
        assertEquals(0, tag.systemBlock(1));
        // The clear resets block 12 to TV1SET 2 and TV2SET 3, in the layout used by LogSetupTest,
        // and block 14 to bit 17 alone.
        assertEquals((2 << 5) | (3 << 13) , tag.systemBlock(12));
        assertEquals(1 << 17, tag.systemBlock(14));
    }

    @Test
    public void batteryTypeIsReadFromAndWrittenToTag() {
        App app = new App(true);
        TagStandIn tag = App.tag();
        // Bit 17 of block 14 is the bit the battery type list shows as "1".
        tag.setSystemBlock(14, 1 << 17);
        app.tap(tag);
        app.menu(R.id.action_settings);
        FragmentSettings settings = app.front();
        // The list is set to "0" first, so the Read must change it.
        LogSetupTest.list(settings, R.string.pref_settings_battery_type).setValue("0");
        app.click(settings, R.string.pref_settings_read_write, R.id.buttonRead);
        assertEquals("1", LogSetupTest.list(settings, R.string.pref_settings_battery_type).getValue());

        LogSetupTest.list(settings, R.string.pref_settings_battery_type).setValue("0");
        app.click(settings, R.string.pref_settings_read_write, R.id.buttonWrite);
        assertEquals(0, tag.systemBlock(14));
        // Writing the battery type also writes this value into system block 1.
        assertEquals(0x03A55A, tag.systemBlock(1));
    }
}
