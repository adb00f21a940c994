/*
 * Base for settings screens that, like the plain fragment base, stay tag listeners of the hosting
 * MainActivity and also watch their SharedPreferences so that list and text entries show their
 * current value as summary. Loading a preference XML registers the change listener, gives each
 * text entry a cursor handler and fills all summaries; onDestroy unregisters the listener. Typed
 * getters and setters read and write the displayed preferences by string-resource key, parsing
 * list and text values as numbers.
 */
package com.telbevex.as39513.demo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.XmlRes;
import android.view.View;

public abstract class BasePreferenceFragment extends PreferenceFragment implements MainActivity.TagListener, SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the current AS39513, possibly null, once the view exists, with the new-tag flag
        // false.
        update(mainActivity().getAS39513(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with the removal in onDestroy, or the activity would keep calling
        // update on a destroyed fragment.
        mainActivity().tagListeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceScreen screen = getPreferenceScreen();
        // The screen is null if no preference XML was loaded, and then no listener was registered
        // either.
        if (screen != null) {
            screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        mainActivity().tagListeners.remove(this);
    }

    @Override
    public void addPreferencesFromResource(@XmlRes int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);

        // The screen only exists after the superclass has inflated the XML, so registration, the
        // cursor handlers and the summaries must come after that call.
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            fixEditTextPreference(screen);
            updateSummary(screen);
        }
    }

    protected MainActivity mainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The key is a string resource id, resolved to its text before lookup. A null value gives 0,
     * text that is not an integer, such as "3.5" or "12a", gives null, and a key that is absent or
     * not a list or text entry also gives null.
     */
    protected Integer getPreferenceInteger(@StringRes int key) {
        try {
            Preference preference = getPreferenceScreen().findPreference(getString(key));
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                String value = listPref.getValue();
                return (value != null) ? Integer.valueOf(value) : 0;
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference;
                String value = editTextPref.getText();
                return (value != null) ? Integer.valueOf(value) : 0;
            } else {
                return null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Writes the decimal text, so 42 is stored as "42"; absent keys and other preference types are
     * left untouched.
     */
    protected void setPreferenceInteger(@StringRes int key, int value) {
        Preference preference = getPreferenceScreen().findPreference(getString(key));
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(String.valueOf(value));
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            editTextPref.setText(String.valueOf(value));
        }
    }

    /**
     * Same rules as getPreferenceInteger, but parsed with Double.valueOf, so "3.5" gives 3.5 and a
     * null value gives 0.0.
     */
    protected Double getPreferenceDouble(@StringRes int key) {
        try {
            Preference preference = getPreferenceScreen().findPreference(getString(key));
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                String value = listPref.getValue();
                return (value != null) ? Double.valueOf(value) : 0.0;
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) preference;
                String value = editTextPref.getText();
                return (value != null) ? Double.valueOf(value) : 0.0;
            } else {
                return null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * String.valueOf on a double always includes a decimal point, so 2 is written as "2.0", which
     * a list whose values are stored as "2" will not match when its entry label is looked up.
     */
    protected void setPreferenceDouble(@StringRes int key, double value) {
        Preference preference = getPreferenceScreen().findPreference(getString(key));
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(String.valueOf(value));
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            editTextPref.setText(String.valueOf(value));
        }
    }

    /**
     * Returns false both for an unchecked box and for a key that is absent or not a checkbox, so
     * callers cannot tell these apart.
     */
    protected boolean getPreferenceBoolean(@StringRes int key) {
        Preference preference = getPreferenceScreen().findPreference(getString(key));
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
            return checkBoxPref.isChecked();
        } else {
            return false;
        }
    }

    protected void setPreferenceBoolean(@StringRes int key, boolean value) {
        Preference preference = getPreferenceScreen().findPreference(getString(key));
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
            checkBoxPref.setChecked(value);
        }
    }

    /**
     * Recurses through groups so nested categories are covered; list entries show their visible
     * label rather than the stored value, text entries show their raw text, and checkboxes keep
     * their summary.
     */
    protected void updateSummary(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup prefGroup = (PreferenceGroup) preference;
            for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                updateSummary(prefGroup.getPreference(i));
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }
    }

    /**
     * Recursively gives every text entry a click handler that moves the cursor to the end of the
     * current text, so editing continues after the existing value.
     */
    protected void fixEditTextPreference(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup prefGroup = (PreferenceGroup) preference;
            for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                fixEditTextPreference(prefGroup.getPreference(i));
            }
        } else if (preference instanceof EditTextPreference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    EditTextPreference editTextPref = (EditTextPreference) preference;
                    String value = editTextPref.getText();
                    if (value != null) {
                        editTextPref.getEditText().setSelection(value.length());
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes only the changed key; findPreference gives null for a key not on this screen,
        // and null matches none of the instanceof checks in updateSummary.
        updateSummary(findPreference(key));
    }
}
