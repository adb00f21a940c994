package com.telbevex.as39513.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbevex.as39513.R;
import com.telbevex.as39513.demo.fragments.FragmentInfo;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the info screen through App. Pressing the battery button before any tag shows a dialog, and
 * the tag tap then reads and converts the voltage. Once a tag is known, readings run at once, and
 * a failed reading leaves the last shown value in place.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void readingsWaitForTagAndShowConvertedVoltage() {
        App app = new App(true);
        FragmentInfo info = app.screen(R.id.tab_info);
        TagStandIn tag = App.tag();
        tag.setSystemBlock(14, 1 << 17); // BTYPE 3 V
        tag.readings.put(1, 600);
        tag.readings.put(2, 512);

        app.click(info.getView().findViewById(R.id.buttonBattery));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app.tap(tag);
        assertEquals("2.680 V", App.text(info, R.id.textView_BV));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // the tag is known now, so the reading runs at once
        app.click(info.getView().findViewById(R.id.buttonExternalSensor));
        assertEquals("0.310 V", App.text(info, R.id.textView_SV));

        // With no readings left, the immediate read fails, so the toast says Failed and 2.680 V
        // stays shown.
        tag.readings.clear();
        app.click(info.getView().findViewById(R.id.buttonBattery));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("2.680 V", App.text(info, R.id.textView_BV));
    }
}
