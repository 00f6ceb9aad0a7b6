/*
 * Wraps the login screen's inflated layout in one object holding typed references to its nine
 * required child views: a WebView, a progress bar, a header layout, a subtitle text view, a bottom
 * bar and four button-like views. Either inflate overload inflates R.layout.activity_login and
 * passes the root to bind. Callers that already hold the view tree call bind directly. bind
 * resolves every child up front and throws for the first absent ID, so a returned binding never
 * holds a missing view.
 */
package com.lanvitia.spark.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvitia.spark.R;

public final class ActivityLoginBinding implements ViewBinding {

    /**
     * Kept private and typed as LinearLayout to match the cast in bind; callers reach it only
     * through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final Button btnGoSettings;

    /**
     * Typed TextView rather than Button, so the layout may declare btn_refresh as any TextView,
     * Button included since it extends TextView; any other view class under that ID makes bind
     * throw ClassCastException.
     */
    @NonNull
    public final TextView btnRefresh;

    @NonNull
    public final Button btnSaveSession;

    @NonNull
    public final Button btnSendNow;

    @NonNull
    public final LinearLayout header;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView tvHeaderSub;

    @NonNull
    public final WebView webView;

    private ActivityLoginBinding(@NonNull LinearLayout rootView,
                                 @NonNull LinearLayout bottomBar,
                                 @NonNull Button btnGoSettings,
                                 @NonNull TextView btnRefresh,
                                 @NonNull Button btnSaveSession,
                                 @NonNull Button btnSendNow,
                                 @NonNull LinearLayout header,
                                 @NonNull ProgressBar progress,
                                 @NonNull TextView tvHeaderSub,
                                 @NonNull WebView webView) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.btnGoSettings = btnGoSettings;
        this.btnRefresh = btnRefresh;
        this.btnSaveSession = btnSaveSession;
        this.btnSendNow = btnSendNow;
        this.header = header;
        this.progress = progress;
        this.tvHeaderSub = tvHeaderSub;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent gives the inflater no container to build layout params from, so the root's
        // parent-dependent layout attributes are not applied at inflation time.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The parent is passed so the inflater can build matching layout params, but attach is
        // always false here and the add happens below instead. A true attachToParent with a null
        // parent reaches parent.addView and throws, so callers must supply a parent in that case.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the add, so a layout with a missing view is already attached to parent
        // when the exception is thrown.
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // The labeled block lets each failed lookup record its ID and jump past the return
        // straight to the shared error path below.
        int id;
        missingId:
        {
            // findChildViewById searches the descendants of rootView and returns null when
            // rootView is not a ViewGroup, so the root itself never matches an ID. Checks run in
            // field-name order. If both btn_refresh and header were absent, the exception names
            // btn_refresh, because that check is third and header's is sixth.
            LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.bottom_bar);
            if (bottomBar == null) {
                id = R.id.bottom_bar;
                break missingId;
            }
            Button btnGoSettings = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_go_settings);
            if (btnGoSettings == null) {
                id = R.id.btn_go_settings;
                break missingId;
            }
            TextView btnRefresh = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_refresh);
            if (btnRefresh == null) {
                id = R.id.btn_refresh;
                break missingId;
            }
            Button btnSaveSession = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_save_session);
            if (btnSaveSession == null) {
                id = R.id.btn_save_session;
                break missingId;
            }
            Button btnSendNow = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_send_now);
            if (btnSendNow == null) {
                id = R.id.btn_send_now;
                break missingId;
            }
            LinearLayout header = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.header);
            if (header == null) {
                id = R.id.header;
                break missingId;
            }
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progress);
            if (progress == null) {
                id = R.id.progress;
                break missingId;
            }
            TextView tvHeaderSub = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_header_sub);
            if (tvHeaderSub == null) {
                id = R.id.tv_header_sub;
                break missingId;
            }
            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, R.id.web_view);
            if (webView == null) {
                id = R.id.web_view;
                break missingId;
            }
            // Reached only when all nine lookups succeeded; the cast requires the layout's root
            // element to be a LinearLayout.
            return new ActivityLoginBinding((LinearLayout) rootView, bottomBar, btnGoSettings, btnRefresh,
                    btnSaveSession, btnSendNow, header, progress, tvHeaderSub, webView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name of the first missing ID, so the failure
        // points at the exact layout entry to restore.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
