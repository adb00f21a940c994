/*
 * Base for plain screens that stay tag listeners of the hosting MainActivity from creation to
 * destruction and draw its current AS39513 once their view exists.
 */
package com.telbevex.as39513.demo;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class BaseFragment extends Fragment implements MainActivity.TagListener {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isNewTag is false here, and the value is null if no tag has been read yet.
        update(mainActivity().getAS39513(), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity().tagListeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity().tagListeners.remove(this);
    }

    protected MainActivity mainActivity() {
        return (MainActivity) getActivity();
    }
}
