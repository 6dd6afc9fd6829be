package com.lorvelix.edu.ui.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected View findViewById(int id) {
        // The fragment has no view yet (or it has already been destroyed)
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(id);
    }
}
