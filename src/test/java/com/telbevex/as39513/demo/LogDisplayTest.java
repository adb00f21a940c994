package com.telbevex.as39513.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.telbevex.as39513.R;
import com.telbevex.as39513.demo.fragments.FragmentLogDisplay;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks the log display screen end to end. A tag tap loads the log settings, and Read decodes the
 * log into statistics, the end time and a line chart. Dialogs then switch the x axis and the data
 * source. loggedTag puts three one-byte temperature samples at bytes 16 to 18, after App.tag's
 * four application blocks, and MEASPTR at byte 19 ends the log there.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDisplayTest {

    /**
     * Seconds are converted to milliseconds for the date shown: the end time expected is START +
     * 30, three samples of 10 s each.
     */
    private static final int START = 1700000000;

    /** A dense 8-bit temperature log of three samples, 10 s apart, after 4 application blocks. */
    static TagStandIn loggedTag() {
        TagStandIn tag = App.tag();
        tag.setSystemBlock(0, START);
        tag.setSystemBlock(2, 10 << 16);                  // LOGINT 10 s
        tag.setSystemBlock(3, 3);                         // MEASCNT
        tag.setSystemBlock(12, (2 << 5) | (3 << 13));     // TV1SET 2, TV2SET 3
        tag.setSystemBlock(14, 1 << 24);                  // TSMEAS
        tag.setSystemBlock(15, (19 << 2) << 16);          // MEASPTR: end at byte 19
        tag.user[16] = (byte) 0x80;
        tag.user[17] = (byte) 0x90;
        tag.user[18] = (byte) 0xA0;
        return tag;
    }

    @Test
    public void readShowsStatisticsStatusAndChartOfChosenSource() {
        App app = new App(true);
        FragmentLogDisplay screen = app.screen(R.id.tab_log_display);
        app.tap(loggedTag());
        assertEquals("Dense", App.text(screen, R.id.textView_loggingForm_value));
        assertEquals("3", App.text(screen, R.id.textView_measCnt_value));
        assertEquals("10", App.text(screen, R.id.textView_interval_value));
        // The data source button stays disabled until a log has been read.
        assertFalse(screen.getView().findViewById(R.id.buttonDataSource).isEnabled());

        app.click(screen.getView().findViewById(R.id.buttonRead));
        // The lowest code, 0x80, gives 18.48 °C and the highest, 0xA0, gives 29.75 °C, with an
        // average of 24.12 °C. No battery field is logged, so the battery minimum shows n/a.
        assertEquals("18.48 °C", App.text(screen, R.id.textView_tmin));
        assertEquals("29.75 °C", App.text(screen, R.id.textView_tmax));
        assertEquals("24.12 °C", App.text(screen, R.id.textView_tavg));
        assertEquals("n/a", App.text(screen, R.id.textView_bmin));
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(new Date((START + 30) * 1000L)),
                App.text(screen, R.id.textView_endTimeValue));
        LineChart chart = (LineChart) screen.getView().findViewById(R.id.chart);
        assertEquals(3, chart.getData().getEntryCount());
        assertEquals(4, chart.getAxisLeft().getLimitLines().size());
        assertTrue(screen.getView().findViewById(R.id.buttonDataSource).isEnabled());

        // Item 1 of the x axis dialog switches to seconds, which puts the third sample at 20 s.
        choose(app, screen.getView().findViewById(R.id.buttonXAxis), 1);
        assertEquals(20f, chart.getData().getDataSets().get(0).getEntries().get(2).getX(), 0f);
        assertEquals("Time (s)", App.text(screen, R.id.chartAxis));

        // Item 1 of the source dialog is Battery, which this log lacks, so the chart is left with
        // no data.
        choose(app, screen.getView().findViewById(R.id.buttonDataSource), 1);
        assertEquals("Battery", App.text(screen, R.id.chartTitle));
        assertNull(chart.getData());
    }

    /**
     * Opens the dialog from the button, clicks a list item in it, then idles the main looper so
     * the choice takes effect.
     */
    private static void choose(App app, android.view.View button, int item) {
        app.click(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        app.idle();
    }
}
