/*
 * Hosts the app's screens and handles NFC tag intents. While resumed it takes NFC foreground
 * dispatch; each tag intent, the launch intent included, opens the tag, reads it into the shared
 * AS39513 model, runs any action a screen queued through enqueueAction, then calls update on every
 * registered TagListener. The model is rebuilt only when the tag ID changes, and the tag and model
 * survive recreation through the saved state bundle.
 */
package com.telbevex.as39513.demo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.fragments.FragmentAbout;
import com.telbevex.as39513.demo.fragments.FragmentLogSetupAdvanced;
import com.telbevex.as39513.demo.fragments.FragmentMain;
import com.telbevex.as39513.demo.fragments.FragmentSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.toolbar) Toolbar toolbar;

    NfcAdapter nfcAdapter;
    Tag currentTag = null;
    AS39513 as39513 = null;
    /**
     * The fragment bases add themselves in onCreate and remove themselves in onDestroy;
     * onTagConnected calls update on each entry in list order.
     */
    public ArrayList<TagListener> tagListeners = new ArrayList<>();
    /**
     * Listener and action code to run on the next connected tag; null when nothing is queued, and
     * cleared once run or when the wait dialog is cancelled.
     */
    protected Pair<TagListener, Integer> pendingAction = null;
    private AlertDialog alertDialog = null;

    /**
     * The boolean from doPendingAction picks the done or failed toast; update gets isNewTag true
     * only when the tag ID differs from the previous tag.
     */
    interface TagListener {
        boolean doPendingAction(NfcVHelper nfc, AS39513 as39513Instance, int action);
        void update(AS39513 as39513Instance, boolean isNewTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // After rotation the framework restores the screens, with their unsaved edits.
        if (savedInstanceState == null) {
            replaceFragment(new FragmentMain());
        }

        // Setup the toolbar
        setSupportActionBar(toolbar);
        // A pushed screen restored after rotation keeps its up arrow and subtitle
        int pushed = getFragmentManager().getBackStackEntryCount();
        // With one pushed screen the count is 1, and entry 0's name, the subtitle given to
        // pushFragment, becomes the subtitle again.
        updateActionBar(pushed > 0, pushed > 0 ? getFragmentManager().getBackStackEntryAt(pushed - 1).getName() : null);

        // Restored before the launch intent is handled below, so the same tag seen again after
        // rotation keeps the existing model instead of a new one.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getParcelable("currentTag");
            as39513 = savedInstanceState.getParcelable("AS39513");
        }

        // Check for available NFC Adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A device without NFC has a null adapter and gets no dialog; only NFC that is present but
        // off prompts the user.
        if ((nfcAdapter != null) && !nfcAdapter.isEnabled()) {
            showNfcDialog();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An app started by scanning a tag reads it at once through the same path as later tag
            // intents.
            onNewIntent(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("currentTag", currentTag);
        savedInstanceState.putParcelable("AS39513", as39513);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                popFragment();
                break;
            case R.id.action_settings:
                pushFragment(new FragmentSettings(), getString(R.string.settings));
                break;
            case R.id.action_log_setup_advanced:
                pushFragment(new FragmentLogSetupAdvanced(), getString(R.string.advanced_log_setup));
                break;
            case R.id.action_about:
                pushFragment(new FragmentAbout(), getString(R.string.about));
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP delivers scanned tags to this instance through onNewIntent;
            // null filters and tech lists send every tag here while resumed.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
                boolean isNewTag = true;
                // Tags are compared by ID bytes: a new ID replaces the model, while the same ID
                // keeps it and only refreshes the Tag handle used to open it.
                if ((currentTag == null) || !Arrays.equals(currentTag.getId(), tag.getId())) {
                    currentTag = tag;
                    Toast.makeText(this, R.string.new_tag_detected, Toast.LENGTH_SHORT).show();
                    as39513 = new AS39513(currentTag);
                } else {
                    isNewTag = false;
                    currentTag = tag;
                }

                NfcVHelper nfc = new NfcVHelper();
                // If the tag cannot be opened, nothing is read and neither the pending action nor
                // the listeners run.
                if (nfc.open(currentTag)) {
                    onTagConnected(nfc, isNewTag);

                    nfc.close();
                }
            }
        }
    }

    private void onTagConnected(NfcVHelper nfc, boolean isNewTag) {
        // readAll runs first, so the pending action and the listeners both get the model after the
        // read.
        as39513.readAll(nfc);

        if (pendingAction != null) {
            boolean result = pendingAction.first.doPendingAction(nfc, as39513, pendingAction.second);
            if (result) {
                Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
            }
            // dismissWaitDialog also clears pendingAction, so each queued action runs at most
            // once, whether it succeeded or failed.
            dismissWaitDialog();
        }

        // Update all the Fragments
        for (TagListener fragment : tagListeners) {
            fragment.update(as39513, isNewTag);
        }
    }

    /**
     * A previous queued action and its dialog are discarded first, so only the latest request is
     * pending. If a tag was already seen, the action is tried at once on that tag with isNewTag
     * false; if it cannot be opened, the dialog waits for the next tag intent or a cancel.
     */
    public void enqueueAction(String title, TagListener fragment, int action) {
        dismissWaitDialog();

        pendingAction = Pair.create(fragment, action);
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.waiting_for_tag_)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // After a cancel, the next scanned tag is only read and passed to the
                        // listeners.
                        pendingAction = null;
                    }
                })
                .show();

        if (currentTag != null) {
            NfcVHelper nfc = new NfcVHelper();
            if (nfc.open(currentTag)) {
                onTagConnected(nfc, false);
                nfc.close();
            }
        }
    }

    private void dismissWaitDialog() {
        pendingAction = null;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Each tap picks one item: the listener gets the tapped index and the dialog closes.
     */
    public void showMultiChoiceDialog(String title, CharSequence[] items, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, listener);
        builder.show();
    }

    public void showNfcDialog() {
        // Kept in alertDialog, so a later dismissWaitDialog also closes this prompt.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.nfc_disabled)
                .setMessage(R.string.please_enable_nfc_to_use_this_application)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                    }
                })
                .show();
    }

    public AS39513 getAS39513() {
        return as39513;
    }

    /**
     * Used for the root screen, with no back stack entry, so the toolbar shows the logo and no
     * subtitle.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
        updateActionBar(false, "");
    }

    private void pushFragment(Fragment fragment, String subTitle) {
        FragmentManager fragmentManager = getFragmentManager();
        // The subtitle doubles as the back stack entry name, which onCreate reads back to restore
        // the toolbar after rotation.
        fragmentManager.beginTransaction().replace(R.id.content, fragment).addToBackStack(subTitle).commit();
        updateActionBar(true, subTitle);
    }

    private void popFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // With an empty back stack the up action does nothing.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            updateActionBar(false, "");
            fragmentManager.popBackStack();
        }
    }

    private void updateActionBar(boolean homeAsUp, String subTitle) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setElevation(0);

            // Pushed screens show an up arrow in place of the logo; the root screen shows the
            // logo.
            if (homeAsUp) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayUseLogoEnabled(false);
            } else {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayUseLogoEnabled(true);
                ab.setLogo(R.drawable.ams_ag_logo_white_small);
            }

            ab.setSubtitle(subTitle);
        }
    }

    public void onBackPressed() {
        // The superclass handles the key first, then the toolbar returns to the root look with no
        // subtitle.
        super.onBackPressed();
        updateActionBar(false, "");
    }
}
