/*
 * A settings-screen Preference whose row view holds a read button and a write button. When the row
 * is bound, ButterKnife ties those buttons to onRead and onWrite, and these forward the click to
 * whatever ReadWriteListener was last set.
 */
package com.telbevex.as39513.demo.custom;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as39513.R;

public class ReadWritePreference extends Preference {
    /**
     * Stays null until setListener is called, and a click made before then does nothing.
     */
    private ReadWriteListener listener;

    public ReadWritePreference(Context context) {
        super(context);
    }

    public ReadWritePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadWritePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This four-argument form matches a Preference constructor that exists only from API 21
     * (Lollipop) on.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ReadWritePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Runs on every bind, so each new row view gets its buttons wired to this preference;
        // without it onRead and onWrite never fire.
        ButterKnife.bind(this, view);
    }

    public void setListener(ReadWriteListener l) {
        listener = l;

    }

    public interface ReadWriteListener  {
        void onReadClick();
        void onWriteClick();
    }

    @OnClick(R.id.buttonRead)
    public void onRead() {
        // Passing null to setListener is allowed and simply turns clicks into no-ops.
        if (listener != null) {
            listener.onReadClick();
        }
    }

    @OnClick(R.id.buttonWrite)
    public void onWrite() {
        if (listener != null) {
            listener.onWriteClick();
        }
    }
}
