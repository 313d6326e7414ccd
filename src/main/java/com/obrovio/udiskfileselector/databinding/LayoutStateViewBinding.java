/*
 * Inflates layout_state_view, a LinearLayout holding a status image, a ContentLoadingProgressBar
 * and a status text. bind resolves those three IDs in order and throws with the first missing
 * resource name.
 */
package com.obrovio.udiskfileselector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovio.udiskfileselector.R;

public final class LayoutStateViewBinding implements ViewBinding {
    public final ImageView ivState;
    public final ContentLoadingProgressBar progressBar;
    private final LinearLayout rootView;
    public final TextView tvState;

    private LayoutStateViewBinding(LinearLayout rootView, ImageView ivState, ContentLoadingProgressBar progressBar, TextView tvState) {
        this.rootView = rootView;
        this.ivState = ivState;
        this.progressBar = progressBar;
        this.tvState = tvState;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static LayoutStateViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutStateViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating detached and adding the view afterwards keeps the return value the state
        // view's own root, as bind requires.
        View root = inflater.inflate(R.layout.layout_state_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LayoutStateViewBinding bind(View rootView) {
        // id tracks the view currently being resolved, so the error names the first view absent,
        // here checked in the order ivState, progressBar, tvState.
        int id = R.id.ivState;
        ImageView ivState = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivState != null) {
            id = R.id.progressBar;
            ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar != null) {
                id = R.id.tvState;
                TextView tvState = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (tvState != null) {
                    // The cast requires the layout's root to be a LinearLayout.
                    return new LayoutStateViewBinding((LinearLayout) rootView, ivState, progressBar, tvState);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
