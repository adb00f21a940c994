/*
 * Shows the settings preference screen and turns the read/write preference's two clicks into
 * queued actions. Its three password fields accept at most eight uppercase hex characters. When a
 * queued action runs, a read copies the tag's battery type into a preference. A write copies that
 * preference into the tag's system memory and writes every system block back.
 */
package com.telbevex.as39513.demo.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.widget.EditText;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BasePreferenceFragment;
import com.telbevex.as39513.demo.custom.HexInputFilter;
import com.telbevex.as39513.demo.custom.ReadWritePreference;

public class FragmentSettings extends BasePreferenceFragment {

    /**
     * Action codes queued from the read/write listener and matched in doPendingAction.
     */
    public static final int PENDING_READ_SETTINGS = 0;
    public static final int PENDING_WRITE_SETTINGS = 1;

    ReadWritePreference.ReadWriteListener readWriteSettingsListener = new ReadWritePreference.ReadWriteListener() {
        @Override
        public void onReadClick() {
            mainActivity().enqueueAction(getString(R.string.reading_settings), FragmentSettings.this, PENDING_READ_SETTINGS);
        }

        @Override
        public void onWriteClick() {
            mainActivity().enqueueAction(getString(R.string.writing_settings), FragmentSettings.this, PENDING_WRITE_SETTINGS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        setupEditText(R.string.pref_settings_app_level_password);
        setupEditText(R.string.pref_settings_meas_level_password);
        setupEditText(R.string.pref_settings_sys_level_password);
        // The preference under this key must be a ReadWritePreference, or the cast throws.
        ReadWritePreference readWriteSettingsPreference = (ReadWritePreference) findPreference(getString(R.string.pref_settings_read_write));
        readWriteSettingsPreference.setListener(readWriteSettingsListener);
    }

    @Override
    public void update(AS39513 tag, boolean isNewTag) {
        //Nothing to do here
    }

    @Override
    public boolean doPendingAction(NfcVHelper nfcVHelper, AS39513 tag, int action) {
        // An unknown action code leaves success false. A read with a null tag still reports
        // success without touching the preferences.
        boolean success = false;
        switch (action){
            case PENDING_READ_SETTINGS:
                if(tag != null) {
                    setPreferenceInteger(R.string.pref_settings_battery_type, tag.systemMemory.BTYPE.get());
                }
                success = true;
                break;
            case PENDING_WRITE_SETTINGS:
                success = writeSettings(nfcVHelper, tag);
                break;
        }
        return success;
    }

    private boolean writeSettings(NfcVHelper nfcVHelper, AS39513 tag){
        // Only the local system-memory copy changes here, so every system block is written
        // afterwards. The first failed block write returns false and leaves later blocks
        // unwritten.
        tag.systemMemory.BTYPE.set(getPreferenceInteger(R.string.pref_settings_battery_type));
        for (int i = 0; i < tag.systemMemory.numBlocks(); i++){
            if(!tag.systemMemory.write(nfcVHelper, i)){
                return false;
            }
        }
        return true;
    }

    private void setupEditText(int preferenceId){
        EditTextPreference editTextPreference = (EditTextPreference) findPreference(getString(preferenceId));
        if(editTextPreference != null){
            EditText editText = editTextPreference.getEditText();
            if(editText != null){
                // The hex filter runs first, then upper-casing, then a limit of eight characters,
                // which is the 32-bit width that the memory screen's authentication parses.
                editText.setFilters(new InputFilter[]{new HexInputFilter(), new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
            }
        }
    }
}
