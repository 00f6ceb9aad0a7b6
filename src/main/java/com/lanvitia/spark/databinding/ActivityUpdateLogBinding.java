/*
 * Binds the update-log screen, R.layout.activity_update_log, whose ScrollView root must hold three
 * text views: current version, group link and log text. Both inflate overloads build the view tree
 * and hand it to bind. bind looks the three up in turn and returns a binding only when all of them
 * exist, otherwise throwing for the first one missing.
 */
package com.lanvitia.spark.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvitia.spark.R;

public final class ActivityUpdateLogBinding implements ViewBinding {

    /**
     * Private and typed ScrollView to match the cast in bind; exposed through getRoot.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView tvCurrentVersion;

    @NonNull
    public final TextView tvGroupLink;

    @NonNull
    public final TextView tvLogText;

    private ActivityUpdateLogBinding(@NonNull ScrollView rootView,
                                     @NonNull TextView tvCurrentVersion,
                                     @NonNull TextView tvGroupLink,
                                     @NonNull TextView tvLogText) {
        this.rootView = rootView;
        this.tvCurrentVersion = tvCurrentVersion;
        this.tvGroupLink = tvGroupLink;
        this.tvLogText = tvLogText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpdateLogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpdateLogBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // The parent only supplies layout params here; any attach is done by the addView below.
        View root = inflater.inflate(R.layout.activity_update_log, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent, as addView is called on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUpdateLogBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Checks run in the order tv_current_version, tv_group_link, tv_log_text. If the last
            // two are both absent, the exception names tv_group_link, since its check comes first.
            TextView tvCurrentVersion = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_current_version);
            if (tvCurrentVersion == null) {
                id = R.id.tv_current_version;
                break missingId;
            }
            TextView tvGroupLink = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_group_link);
            if (tvGroupLink == null) {
                id = R.id.tv_group_link;
                break missingId;
            }
            TextView tvLogText = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_log_text);
            if (tvLogText == null) {
                id = R.id.tv_log_text;
                break missingId;
            }
            // Requires the layout root to be a ScrollView; this cast runs only after all three
            // lookups succeed.
            return new ActivityUpdateLogBinding((ScrollView) rootView, tvCurrentVersion, tvGroupLink, tvLogText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reports the full resource name of the one ID that stopped the lookups, so only the first
        // missing view appears even when several are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
