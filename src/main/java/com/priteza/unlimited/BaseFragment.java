package com.priteza.unlimited;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

    public Activity parentActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity. Any other context throws ClassCastException
        // here.
        parentActivity = (Activity) context;
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
