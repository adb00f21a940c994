package com.telbevex.as39513.demo.fragments;

import android.os.Bundle;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BasePreferenceFragment;
import com.telbevex.as39513.demo.MainActivity;
import com.telbevex.as39513.demo.custom.ReadWritePreference;

/**
 * Fragment for setting up advanced details of the logging setup.
 */
public class FragmentLogSetupAdvanced extends BasePreferenceFragment {

    // Action identifier for updating the settings pref
    public static final int PENDING_READ_SETTINGS = 0;
    // Action identifier for writing the log settings
    public static final int PENDING_WRITE_SETTINGS = 1;

    /**
     * Works the same way as FragmentLogSetup, but these ids are 0 and 1, so the id only has
     * meaning together with the fragment passed in.
     */
    ReadWritePreference.ReadWriteListener readWriteSettingsListener = new ReadWritePreference.ReadWriteListener() {
        @Override
        public void onReadClick() {
            MainActivity activity = (MainActivity) getActivity();
            activity.enqueueAction(getString(R.string.reading_settings), FragmentLogSetupAdvanced.this, PENDING_READ_SETTINGS);
        }

        @Override
        public void onWriteClick() {
            MainActivity activity = (MainActivity) getActivity();
            activity.enqueueAction(getString(R.string.writing_settings), FragmentLogSetupAdvanced.this, PENDING_WRITE_SETTINGS);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.log_setup_advanced);

        // Set read/write listeners
        ReadWritePreference pref;
        pref = (ReadWritePreference) findPreference(getString(R.string.pref_log_read_write));
        pref.setListener(readWriteSettingsListener);
    }


    @Override
    public void update(AS39513 memory, boolean newTag) {
    }


    @Override
    public boolean doPendingAction(NfcVHelper nfcv, AS39513 memory, int id) {
        boolean result = false;
        switch (id) {

            case PENDING_READ_SETTINGS:
                if (memory != null) {
                    // The read-back values are rounded so the preferences show short decimals
                    // rather than the full converted double.
                    setPreferenceInteger(R.string.pref_log_logfmt, memory.systemMemory.LOGFMT.get());
                    setPreferenceBoolean(R.string.pref_log_dlog, memory.systemMemory.DLOG.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_adjust, memory.systemMemory.ADJUST.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_skip16, memory.systemMemory.SKIP16.getBoolean());
                    // Round temperature limits to two decimals
                    setPreferenceDouble(R.string.pref_log_limits_txhi, trimDecimals(memory.systemMemory.TXHILIM.getCelsius(), 2));
                    setPreferenceDouble(R.string.pref_log_limits_thi, trimDecimals(memory.systemMemory.THILIM.getCelsius(), 2));
                    setPreferenceDouble(R.string.pref_log_limits_tlo, trimDecimals(memory.systemMemory.TLOLIM.getCelsius(), 2));
                    setPreferenceDouble(R.string.pref_log_limits_txlo, trimDecimals(memory.systemMemory.TXLOLIM.getCelsius(), 2));
                    // Round external sensor limits to 3 decimals
                    setPreferenceDouble(R.string.pref_log_limits_exhi, trimDecimals(memory.systemMemory.EXHILIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_ehi, trimDecimals(memory.systemMemory.EHILIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_elo, trimDecimals(memory.systemMemory.ELOLIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_exlo, trimDecimals(memory.systemMemory.EXLOLIM.getExternalSensor(), 3));
                }
                result = true;
                break;

            case PENDING_WRITE_SETTINGS:
                result = writeSettings(nfcv, memory);
                break;
        }
        return result;
    }


    /**
     * Write the logging settings to the tag.
     *
     * @return true if writing was successful
     */
    private boolean writeSettings(NfcVHelper nfcv, AS39513 memory) {
        boolean result = true;

        // An empty limit field gives no value, so nothing is written
        for (int key : new int[] {R.string.pref_log_limits_txhi, R.string.pref_log_limits_thi, R.string.pref_log_limits_tlo, R.string.pref_log_limits_txlo,
                R.string.pref_log_limits_exhi, R.string.pref_log_limits_ehi, R.string.pref_log_limits_elo, R.string.pref_log_limits_exlo}) {
            if (getPreferenceDouble(key) == null) {
                return false;
            }
        }

        // Update values
        memory.systemMemory.LOGFMT.set(getPreferenceInteger(R.string.pref_log_logfmt));
        memory.systemMemory.DLOG.setBoolean(getPreferenceBoolean(R.string.pref_log_dlog));
        memory.systemMemory.ADJUST.setBoolean(getPreferenceBoolean(R.string.pref_log_adjust));
        memory.systemMemory.SKIP16.setBoolean(getPreferenceBoolean(R.string.pref_log_skip16));
        memory.systemMemory.TXHILIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_txhi));
        memory.systemMemory.THILIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_thi));
        memory.systemMemory.TLOLIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_tlo));
        memory.systemMemory.TXLOLIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_txlo));
        memory.systemMemory.EXHILIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_exhi));
        memory.systemMemory.EHILIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_ehi));
        memory.systemMemory.ELOLIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_elo));
        memory.systemMemory.EXLOLIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_exlo));

        // Write to tag
        for (int i = 0; i < memory.systemMemory.numBlocks(); i++) {
            if (!memory.systemMemory.write(nfcv, i)) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * Rounds a given double to a number of decimals.
     *
     * @param value The double to round
     * @param numDecimals How many decimals the outcome should consist of
     * @return Rounded double
     */
    private double trimDecimals(double value, int numDecimals) {
        Double trimMask = Math.pow(10, numDecimals);
        return Math.rint(trimMask * value) / trimMask;
    }
}
