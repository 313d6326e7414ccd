/*
 * Inflates the item_file layout, one row of the file list, and keeps typed references to its icon,
 * arrow, radio button and file-name views. inflate delegates to bind, which resolves the four IDs
 * in order and stops at the first one it cannot find.
 */
package com.obrovio.udiskfileselector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovio.udiskfileselector.R;

public final class ItemFileBinding implements ViewBinding {
    public final ImageView ivArrowRight;
    public final ImageView ivIcon;
    public final RadioButton radioButton;
    private final ConstraintLayout rootView;
    public final TextView tvFileName;

    private ItemFileBinding(ConstraintLayout rootView, ImageView ivArrowRight, ImageView ivIcon, RadioButton radioButton, TextView tvFileName) {
        this.rootView = rootView;
        this.ivArrowRight = ivArrowRight;
        this.ivIcon = ivIcon;
        this.radioButton = radioButton;
        this.tvFileName = tvFileName;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ItemFileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is never attached during inflation, so bind always receives the row view
        // itself. A true attach flag adds the row to the parent afterwards.
        View root = inflater.inflate(R.layout.item_file, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFileBinding bind(View rootView) {
        // Lookup order decides which ID is reported: if both ivIcon and tvFileName are missing,
        // the exception names ivIcon.
        int id = R.id.ivArrowRight;
        ImageView ivArrowRight = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (ivArrowRight != null) {
            id = R.id.ivIcon;
            ImageView ivIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivIcon != null) {
                id = R.id.radioButton;
                RadioButton radioButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
                if (radioButton != null) {
                    id = R.id.tvFileName;
                    TextView tvFileName = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (tvFileName != null) {
                        // A root that is not a ConstraintLayout fails this cast.
                        return new ItemFileBinding((ConstraintLayout) rootView, ivArrowRight, ivIcon, radioButton, tvFileName);
                    }
                }
            }
        }
        // Reached whenever any lookup returns null, with id left on the failing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
