/*
 * A fragment with an invisible placeholder view that forwards the host's lifecycle,
 * activity-result and permission-result callbacks to a LifecycleListener. That listener is a
 * WeakActivityHandler bound to the host activity. The handler is created only in onViewCreated, so
 * callbacks arriving earlier are dropped. Each override calls the handler before super. Results
 * started through this fragment by RequestLauncher's non-plugged path arrive here and end up on
 * the EventBus. Its onDestroy stops the SDK for the host activity.
 */
package com.naver.glink.android.sdk.ui.parent.plugfragment.lifecycle;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lifecycle을 공유하기 위한 프래그먼트
 */
public class LifecycleFragment extends Fragment {

    /**
     * Null until onViewCreated, which is why every forwarding method checks it.
     */
    private LifecycleListener handler;

    public LifecycleFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle.
     */
    public static LifecycleFragment newInstance() {
        Bundle args = new Bundle();
        LifecycleFragment fragment = new LifecycleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A GONE view takes up no layout space. Returning it still lets onViewCreated run, which
        // is where the handler gets created.
        View view = new View(getActivity());
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (handler != null) {
            handler.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        if (handler != null) {
            handler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (handler != null) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        if (handler != null) {
            handler.onResume();
        }
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        if (handler != null) {
            handler.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the host activity only weakly. Each new view creation replaces the handler.
        handler = new WeakActivityHandler(getActivity());

    }

}
