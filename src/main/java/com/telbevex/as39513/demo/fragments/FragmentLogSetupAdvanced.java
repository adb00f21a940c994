/*
 * Shows a preference screen for the advanced logging options: format flags plus high and low
 * limits for temperature and the external sensor. The Read and Write buttons do no tag I/O
 * themselves; they queue an action id through the main activity, which later calls doPendingAction
 * with the tag helper and the AS39513 model. A read copies the model's systemMemory registers into
 * the preferences, rounding the limits. A write first checks the limit preferences, then copies
 * the preferences into systemMemory and writes every block to the tag.
 */
package com.telbevex.as39513.demo.fragments;

import android.os.Bundle;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BasePreferenceFragment;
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
     * The id passed here comes back as the id argument of doPendingAction, which selects the read
     * or write branch.
     */
    ReadWritePreference.ReadWriteListener readWriteSettingsListener = new ReadWritePreference.ReadWriteListener() {
        @Override
        public void onReadClick() {
            mainActivity().enqueueAction(getString(R.string.reading_settings), FragmentLogSetupAdvanced.this, PENDING_READ_SETTINGS);
        }

        @Override
        public void onWriteClick() {
            mainActivity().enqueueAction(getString(R.string.writing_settings), FragmentLogSetupAdvanced.this, PENDING_WRITE_SETTINGS);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference; the cast below throws if the
        // read/write entry in this XML is not a ReadWritePreference.
        addPreferencesFromResource(R.xml.log_setup_advanced);

        // Set read/write listeners
        ReadWritePreference pref;
        pref = (ReadWritePreference) findPreference(getString(R.string.pref_log_read_write));
        pref.setListener(readWriteSettingsListener);
    }


    /**
     * Left empty: values reach the preferences only through an explicit read action.
     */
    @Override
    public void update(AS39513 as39513, boolean newTag) {
    }


    @Override
    public boolean doPendingAction(NfcVHelper nfcv, AS39513 as39513, int id) {
        // An id that matches neither case leaves this false, reporting failure.
        boolean result = false;
        switch (id) {

            case PENDING_READ_SETTINGS:
                // With no model nothing is copied, yet the action still reports success.
                if (as39513 != null) {
                    setPreferenceInteger(R.string.pref_log_logfmt, as39513.systemMemory.LOGFMT.get());
                    setPreferenceBoolean(R.string.pref_log_dlog, as39513.systemMemory.DLOG.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_adjust, as39513.systemMemory.ADJUST.getBoolean());
                    setPreferenceBoolean(R.string.pref_log_skip16, as39513.systemMemory.SKIP16.getBoolean());
                    // Round temperature limits to two decimals
                    setPreferenceDouble(R.string.pref_log_limits_txhi, trimDecimals(as39513.systemMemory.TXHILIM.getCelsius(), 2));
                    // Example for trimDecimals with 2 decimals: 23.456 °C becomes rint(2345.6) /
                    // 100 = 23.46.
                    setPreferenceDouble(R.string.pref_log_limits_thi, trimDecimals(as39513.systemMemory.THILIM.getCelsius(), 2));
                    setPreferenceDouble(R.string.pref_log_limits_tlo, trimDecimals(as39513.systemMemory.TLOLIM.getCelsius(), 2));
                    setPreferenceDouble(R.string.pref_log_limits_txlo, trimDecimals(as39513.systemMemory.TXLOLIM.getCelsius(), 2));
                    // Round external sensor limits to 3 decimals
                    setPreferenceDouble(R.string.pref_log_limits_exhi, trimDecimals(as39513.systemMemory.EXHILIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_ehi, trimDecimals(as39513.systemMemory.EHILIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_elo, trimDecimals(as39513.systemMemory.ELOLIM.getExternalSensor(), 3));
                    setPreferenceDouble(R.string.pref_log_limits_exlo, trimDecimals(as39513.systemMemory.EXLOLIM.getExternalSensor(), 3));
                }
                result = true;
                break;

            // The write validates the preferences before changing anything.
            case PENDING_WRITE_SETTINGS:
                result = writeSettings(nfcv, as39513);
                break;
        }
        return result;
    }


    /**
     * Write the logging settings to the tag.
     *
     * @return true if writing was successful
     */
    private boolean writeSettings(NfcVHelper nfcv, AS39513 as39513) {
        // Stays true only if every block below is written.
        boolean result = true;

        // An empty limit field gives no value, so nothing is written
        for (int key : new int[] {R.string.pref_log_limits_txhi, R.string.pref_log_limits_thi, R.string.pref_log_limits_tlo, R.string.pref_log_limits_txlo,
                R.string.pref_log_limits_exhi, R.string.pref_log_limits_ehi, R.string.pref_log_limits_elo, R.string.pref_log_limits_exlo}) {
            // Returns before systemMemory is changed, so the model keeps its previous values when
            // any limit is empty.
            if (getPreferenceDouble(key) == null) {
                return false;
            }
        }

        // Update values
        as39513.systemMemory.LOGFMT.set(getPreferenceInteger(R.string.pref_log_logfmt));
        // LOGFMT and these flags are set without a null check; only the eight limits are validated
        // above.
        as39513.systemMemory.DLOG.setBoolean(getPreferenceBoolean(R.string.pref_log_dlog));
        as39513.systemMemory.ADJUST.setBoolean(getPreferenceBoolean(R.string.pref_log_adjust));
        as39513.systemMemory.SKIP16.setBoolean(getPreferenceBoolean(R.string.pref_log_skip16));
        // Limits are entered in degrees Celsius and external-sensor units; the register setters
        // convert them to the tag's stored form.
        as39513.systemMemory.TXHILIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_txhi));
        as39513.systemMemory.THILIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_thi));
        as39513.systemMemory.TLOLIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_tlo));
        as39513.systemMemory.TXLOLIM.setCelsius(getPreferenceDouble(R.string.pref_log_limits_txlo));
        as39513.systemMemory.EXHILIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_exhi));
        as39513.systemMemory.EHILIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_ehi));
        as39513.systemMemory.ELOLIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_elo));
        as39513.systemMemory.EXLOLIM.setExternalSensor(getPreferenceDouble(R.string.pref_log_limits_exlo));

        // Write to tag
        for (int i = 0; i < as39513.systemMemory.numBlocks(); i++) {
            // Stops at the first failed block; earlier blocks are already on the tag and the model
            // keeps the new values, so tag and model may differ after a failure.
            if (!as39513.systemMemory.write(nfcv, i)) {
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
        // trimMask is 10 to the power numDecimals, for example 100 for two decimals.
        double trimMask = Math.pow(10, numDecimals);
        // Math.rint rounds ties to the even value, unlike Math.round: 0.125 with 2 decimals gives
        // rint(12.5) = 12, so 0.12.
        return Math.rint(trimMask * value) / trimMask;
    }
}
