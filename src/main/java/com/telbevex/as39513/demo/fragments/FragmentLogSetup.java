package com.telbevex.as39513.demo.fragments;

import android.os.Bundle;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BasePreferenceFragment;
import com.telbevex.as39513.demo.custom.ReadWritePreference;

import java.util.Calendar;

/**
 * Fragment for setting up the data logging.
 */
public class FragmentLogSetup extends BasePreferenceFragment {

    // Action identifier for updating the operating mode pref
    public static final int PENDING_READ_MODE = 0;
    // Action identifier for writing the operating mode
    public static final int PENDING_WRITE_MODE = 1;
    // Action identifier for updating the settings pref
    public static final int PENDING_READ_SETTINGS = 2;
    // Action identifier for writing the log settings
    public static final int PENDING_WRITE_SETTINGS = 3;

    /**
     * Each click only queues an action by id; the tag work itself happens later in
     * doPendingAction, when MainActivity runs the queued action.
     */
    ReadWritePreference.ReadWriteListener readWriteModeListener = new ReadWritePreference.ReadWriteListener() {
        @Override
        public void onReadClick() {
            // The cast assumes this fragment is always hosted by MainActivity; another host throws
            // ClassCastException.
            mainActivity().enqueueAction(getString(R.string.reading_mode),
                    FragmentLogSetup.this, PENDING_READ_MODE);
        }

        @Override
        public void onWriteClick() {
            mainActivity().enqueueAction(getString(R.string.writing_mode),
                    FragmentLogSetup.this, PENDING_WRITE_MODE);
        }
    };

    ReadWritePreference.ReadWriteListener readWriteSettingsListener = new ReadWritePreference.ReadWriteListener() {
        @Override
        public void onReadClick() {
            mainActivity().enqueueAction(getString(R.string.reading_settings),
                    FragmentLogSetup.this, PENDING_READ_SETTINGS);
        }

        @Override
        public void onWriteClick() {
            mainActivity().enqueueAction(getString(R.string.writing_settings),
                    FragmentLogSetup.this, PENDING_WRITE_SETTINGS);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences have to be added from the resource first, or findPreference returns null
        // and setListener throws.
        addPreferencesFromResource(R.xml.log_setup);

        // Set read/write listeners
        ReadWritePreference pref;
        pref = (ReadWritePreference) findPreference(getString(R.string.pref_mode_read_write));
        pref.setListener(readWriteModeListener);
        pref = (ReadWritePreference) findPreference(getString(R.string.pref_log_read_write));
        pref.setListener(readWriteSettingsListener);
    }


    @Override
    public void update(AS39513 as39513, boolean newTag) { }


    /**
     * Runs a queued action identified by one of the PENDING_ constants; an unknown id returns
     * false.
     */
    @Override
    public boolean doPendingAction(NfcVHelper nfcv, AS39513 as39513, int id) {
        boolean result = false;
        switch(id) {

            // Read actions return true even when as39513 is null and no preference is changed.
            case PENDING_READ_MODE:
                if(as39513 != null) {
                    // The mode preference is set to 2 when ACTIVE is set and 0 otherwise; mode 1
                    // is never produced by a read.
                    setPreferenceInteger(R.string.pref_mode, as39513.systemMemory.ACTIVE.getBoolean() ? Constants.MODE_ACTIVE : Constants.MODE_IDLE);
                }
                result = true;
                break;

            case PENDING_WRITE_MODE:
                result = writeMode(nfcv, as39513);
                break;

            case PENDING_READ_SETTINGS:
                if(as39513 != null) {
                    setPreferenceBoolean(R.string.pref_log_parameter_temperature, as39513.systemMemory.TSMEAS.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_parameter_battery, as39513.systemMemory.BVMEAS.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_parameter_external_sensor, as39513.systemMemory.EXMEAS.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_parameter_battery_check, as39513.systemMemory.BATCHK.getBoolean());
                    setPreferenceInteger(R.string.pref_log_interval, as39513.systemMemory.LOGINT.get());
                    setPreferenceInteger(R.string.pref_log_delay, as39513.systemMemory.LOGDEL.get());
                    setPreferenceInteger(R.string.pref_log_logmode, as39513.systemMemory.LOGMD.get());
                    setPreferenceInteger(R.string.pref_log_storage_mode, as39513.systemMemory.STRMD.get());
                }
                result = true;
                break;

            case PENDING_WRITE_SETTINGS:
                result = writeSettings(nfcv, as39513);
                break;
        }
        return result;
    }


    /**
     * Write the operating mode.
     *
     * @return true if writing the operating mode was successful, otherwise false
     */
    private boolean writeMode(NfcVHelper nfcv, AS39513 as39513) {
        boolean result = false;

        Integer mode = getPreferenceInteger(R.string.pref_mode);
        if (mode != null && nfcv.customCmdSetMode(mode)) {

            // For modes 1 and 2, set start time to current time
            if (mode == Constants.MODE_ACTIVE || mode == Constants.MODE_WAIT) {
                // The start time is written as whole seconds since the epoch, narrowed to int; for
                // example 1,700,000,000,500 ms becomes 1,700,000,000.
                long time = Calendar.getInstance().getTimeInMillis() / 1000;
                result = nfcv.setStartTime((int) time);
            } else
                result = true;

            // Read new register values
            if (result) {
                // Re-reading the registers keeps memory in step with the tag after the mode
                // change. Here as39513 must not be null, unlike the read cases.
                result = as39513.systemMemory.readAll(nfcv);
            }
        }

        return result;
    }


    /**
     * Write the logging settings to the tag.
     *
     * @return true if writing was successful
     */
    private boolean writeSettings(NfcVHelper nfcv, AS39513 as39513) {
        boolean result = true;

        // An empty interval or delay field gives no value, so nothing is written
        if (getPreferenceInteger(R.string.pref_log_interval) == null || getPreferenceInteger(R.string.pref_log_delay) == null) {
            return false;
        }

        // Update values
        as39513.systemMemory.TSMEAS.setBoolean(getPreferenceBoolean(R.string.pref_log_parameter_temperature));
        as39513.systemMemory.BVMEAS.setBoolean(getPreferenceBoolean(R.string.pref_log_parameter_battery));
        as39513.systemMemory.EXMEAS.setBoolean(getPreferenceBoolean(R.string.pref_log_parameter_external_sensor));
        as39513.systemMemory.BATCHK.setBoolean(getPreferenceBoolean(R.string.pref_log_parameter_battery_check));
        as39513.systemMemory.LOGINT.set(getPreferenceInteger(R.string.pref_log_interval));
        as39513.systemMemory.LOGDEL.set(getPreferenceInteger(R.string.pref_log_delay));
        as39513.systemMemory.LOGMD.set(getPreferenceInteger(R.string.pref_log_logmode));
        as39513.systemMemory.STRMD.set(getPreferenceInteger(R.string.pref_log_storage_mode));
        // Always enable these parameters
        as39513.systemMemory.OSCEN.setBoolean(true);
        as39513.systemMemory.TMIEN.setBoolean(true);

        // Write to tag
        for(int i = 0; i < as39513.systemMemory.numBlocks(); i++) {
            if(!as39513.systemMemory.write(nfcv, i)) {
                result = false;
                break;
            }
        }
        return result;
    }
}
