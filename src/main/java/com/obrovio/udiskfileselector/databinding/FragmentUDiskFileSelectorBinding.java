/*
 * Inflates the fragment_u_disk_file_selector layout and keeps typed references to its six required
 * child views plus the ConstraintLayout root. Both inflate overloads end in bind, which looks up
 * each ID in a fixed order and throws as soon as one view is absent. The message names that view's
 * resource.
 */
package com.obrovio.udiskfileselector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovio.udiskfileselector.R;
import com.obrovio.udiskfileselector.widget.StateView;

public final class FragmentUDiskFileSelectorBinding implements ViewBinding {
    public final Button btReturn;
    public final Button btSure;
    public final ImageView ivArrowRight;
    private final ConstraintLayout rootView;
    public final RecyclerView rvFiles;
    public final StateView stateView;
    public final TextView toolbarFragment;

    private FragmentUDiskFileSelectorBinding(ConstraintLayout rootView, Button btReturn, Button btSure, ImageView ivArrowRight, RecyclerView rvFiles, StateView stateView, TextView toolbarFragment) {
        this.rootView = rootView;
        this.btReturn = btReturn;
        this.btSure = btSure;
        this.ivArrowRight = ivArrowRight;
        this.rvFiles = rvFiles;
        this.stateView = stateView;
        this.toolbarFragment = toolbarFragment;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static FragmentUDiskFileSelectorBinding inflate(LayoutInflater inflater) {
        // With no parent, layout parameters declared on the root element have nothing to resolve
        // against.
        return inflate(inflater, null, false);
    }

    public static FragmentUDiskFileSelectorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the inflated root itself rather than the
        // parent, which bind needs. Attaching is then done by hand, so passing true with a null
        // parent throws.
        View root = inflater.inflate(R.layout.fragment_u_disk_file_selector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentUDiskFileSelectorBinding bind(View rootView) {
        // id is reassigned before every lookup, so after a failure it still holds the ID that was
        // missing: if btSure is absent, the message names btSure.
        int id = R.id.btReturn;
        Button btReturn = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btReturn != null) {
            id = R.id.btSure;
            Button btSure = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btSure != null) {
                id = R.id.ivArrowRight;
                ImageView ivArrowRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (ivArrowRight != null) {
                    id = R.id.rvFiles;
                    RecyclerView rvFiles = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (rvFiles != null) {
                        id = R.id.stateView;
                        StateView stateView = (StateView) ViewBindings.findChildViewById(rootView, id);
                        if (stateView != null) {
                            id = R.id.toolbarFragment;
                            TextView toolbarFragment = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (toolbarFragment != null) {
                                // The root is cast to ConstraintLayout, so a root of any other
                                // type throws ClassCastException.
                                return new FragmentUDiskFileSelectorBinding((ConstraintLayout) rootView, btReturn, btSure, ivArrowRight, rvFiles, stateView, toolbarFragment);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full package:type/entry name, which makes the exception
        // message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
