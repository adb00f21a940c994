/*
 * Shows an NFC tag's ID and system information and, on request, measures its battery voltage and
 * an external sensor. A button tap does not touch the tag itself: it queues a labelled action with
 * mainActivity(), passing this fragment and a PENDING_* code. doPendingAction is later called back
 * with the NfcVHelper and AS39513 model, picks the measurement by that code, and writes the
 * converted value to the matching label. update fills the info labels from the model, or resets
 * them when there is none.
 */
package com.telbevex.as39513.demo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as39513.R;
import com.telbevex.as39513.core.model.AS39513;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.demo.BaseFragment;

import java.util.Locale;

public class FragmentInfo extends BaseFragment {

    /**
     * These codes go out through enqueueAction and come back as doPendingAction's action, so they
     * must stay distinct.
     */
    public static final int PENDING_BATTERY = 0;
    public static final int PENDING_EXT_SENSOR = 1;

    @BindView(R.id.textView_TagID)
    TextView textViewTagID;

    @BindView(R.id.textView_IcVersion)
    TextView textViewIcVersion;

    @BindView(R.id.textView_MemSize)
    TextView textViewMemSize;

    @BindView(R.id.textView_DSFID)
    TextView textViewDSFID;

    @BindView(R.id.textView_AFI)
    TextView textViewAFI;

    @BindView(R.id.textView_BV)
    TextView textViewBV;

    @BindView(R.id.textView_SV)
    TextView textViewSV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public boolean doPendingAction(NfcVHelper nfcVHelper, AS39513 as39513, int action) {
        boolean result = false;
        // An action code that matches neither case leaves result false.
        switch (action) {
            case PENDING_BATTERY:
                result = measureBattery(nfcVHelper, as39513);
                break;

            case PENDING_EXT_SENSOR:
                result = measureExternalSensor(nfcVHelper, as39513);
                break;
        }
        return result;
    }

    @Override
    public void update(AS39513 as39513, boolean isNewTag) {
        if (as39513 != null) {
            // The tag ID is shown with its bytes in reverse of array order, and each byte is
            // followed by a space.
            textViewTagID.setText(hexToString(invertBytes(as39513.tagID)));
            textViewIcVersion.setText(hexToString(as39513.systemInformation.chipRevision));
            textViewDSFID.setText(hexToString(as39513.systemInformation.DSFID));
            textViewAFI.setText(hexToString(as39513.systemInformation.AFI));
            // With no Locale given, the default locale formats the number.
            textViewMemSize.setText(String.format("%d bytes", as39513.systemInformation.memorySize()));
        } else {
            textViewTagID.setText(R.string.n_a);
            textViewIcVersion.setText(R.string.n_a);
            textViewDSFID.setText(R.string.n_a);
            textViewAFI.setText(R.string.n_a);
            textViewMemSize.setText(R.string.n_a);
        }
    }

    @OnClick(R.id.buttonBattery)
    public void onButtonBattery() {
        mainActivity().enqueueAction(getString(R.string.read_battery), this, PENDING_BATTERY);
    }

    private boolean measureBattery(NfcVHelper nfcVHelper, AS39513 as39513) {
        boolean result = false;
        // A null reading means the read failed, so the label stays as it was and false is
        // returned.
        Short measurement = nfcVHelper.readBattery();
        if (measurement != null) {
            // Locale.US keeps number formatting, such as the decimal separator, the same whatever
            // the device locale.
            textViewBV.setText(String.format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.codeToVoltage(measurement)));
            result = true;
        }
        return result;
    }

    @OnClick(R.id.buttonExternalSensor)
    public void onButtonExternalSensor() {
        mainActivity().enqueueAction(getString(R.string.read_external_sensor), this, PENDING_EXT_SENSOR);
    }

    private boolean measureExternalSensor(NfcVHelper nfcVHelper, AS39513 as39513) {
        boolean result = false;
        Short measurement = nfcVHelper.readExternalSensor();
        if (measurement != null) {
            // The raw code goes through codeToExternalSensor but is shown with the same voltage
            // format as the battery.
            textViewSV.setText(String.format(Locale.US, getString(R.string.format_voltage), as39513.systemMemory.codeToExternalSensor(measurement)));
            result = true;
        }
        return result;
    }

    private String hexToString(byte b) {
        return String.format(getString(R.string.format_hex_2), b);
    }

    private String hexToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The resource format is applied per byte, and every byte gets a trailing space,
            // including the last.
            sb.append(String.format(getString(R.string.format_hex_2), b)).append(" ");
        }
        // Unlike the single-byte overload, this uppercases the whole result.
        return sb.toString().toUpperCase();
    }

    private byte[] invertBytes(byte[] byteArray) {
        byte[] invBytes = new byte[byteArray.length];
        // Fills a new array from the end of the input, so the input is unchanged. For example,
        // length 3 maps index 2 to 0 and index 0 to 2, and an empty array gives an empty array.
        for(int i = byteArray.length-1; i>=0; i--) {
            invBytes[byteArray.length-1-i] = byteArray[i];
        }
        return invBytes;
    }
}
