/*
 * Holds typed references to the 29 required child views of R.layout.activity_settings, whose root
 * is a ScrollView. The views are buttons, two switches, status and count text views, an editable
 * message field, and linear containers for targets, times and logs. Both inflate overloads end in
 * bind, which looks up every child once, in field-name order, and either returns a fully populated
 * binding or throws for the first ID it cannot find. The fields are public and final, so callers
 * read views directly and the references stay fixed after construction.
 */
package com.lanvitia.spark.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvitia.spark.R;

public final class ActivitySettingsBinding implements ViewBinding {

    /**
     * Private and typed ScrollView to match the cast in bind; getRoot is the only way callers
     * obtain it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnAddTarget;

    @NonNull
    public final Button btnAddTime;

    @NonNull
    public final Button btnAutoStart;

    @NonNull
    public final Button btnBgRun;

    /**
     * Declared TextView though named like a button, so the layout may use a TextView or any
     * subclass of it, such as Button, under btn_clear_logs.
     */
    @NonNull
    public final TextView btnClearLogs;

    @NonNull
    public final Button btnClearTarget;

    @NonNull
    public final Button btnClearTime;

    @NonNull
    public final Button btnOpenWeb;

    @NonNull
    public final Button btnSaveMessage;

    @NonNull
    public final Button btnStop;

    @NonNull
    public final Button btnTestSend;

    /**
     * Also a TextView, so the same layout rule applies as for btnClearLogs: any TextView subclass
     * passes the cast in bind.
     */
    @NonNull
    public final TextView btnUpdateLog;

    /**
     * cardTime is looked up on its own, separately from containerTimes below, so both IDs must be
     * present even if one sits inside the other.
     */
    @NonNull
    public final LinearLayout cardTime;

    /**
     * Each of the three container fields is typed LinearLayout, so the layout must declare those
     * IDs as LinearLayout or a subclass, or the cast in bind throws ClassCastException.
     */
    @NonNull
    public final LinearLayout containerLogs;

    @NonNull
    public final LinearLayout containerTargets;

    @NonNull
    public final LinearLayout containerTimes;

    /**
     * Typed EditText, so the view under et_message must be an EditText or subclass for the cast in
     * bind to pass.
     */
    @NonNull
    public final EditText etMessage;

    /**
     * Typed as the AppCompat SwitchCompat rather than the platform Switch. The two are separate
     * CompoundButton subclasses, so a platform Switch under sw_enabled or sw_keep_alive fails the
     * cast in bind.
     */
    @NonNull
    public final SwitchCompat swEnabled;

    @NonNull
    public final SwitchCompat swKeepAlive;

    @NonNull
    public final TextView tvAuthorDouyin;

    @NonNull
    public final TextView tvLastResult;

    @NonNull
    public final TextView tvLogsEmpty;

    @NonNull
    public final TextView tvNextRun;

    @NonNull
    public final TextView tvQqGroup;

    @NonNull
    public final TextView tvRelease;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTargetCount;

    @NonNull
    public final TextView tvTargetEmpty;

    @NonNull
    public final TextView tvVersion;

    /**
     * Private, so bind is the only way to build an instance, and it passes arguments only after
     * checking each one is non-null. Many parameters share the types Button or TextView, so
     * swapping two in the call in bind would still compile while wiring fields to the wrong views.
     * Keep the parameter order and the call order identical.
     */
    private ActivitySettingsBinding(@NonNull ScrollView rootView,
                                    @NonNull Button btnAddTarget,
                                    @NonNull Button btnAddTime,
                                    @NonNull Button btnAutoStart,
                                    @NonNull Button btnBgRun,
                                    @NonNull TextView btnClearLogs,
                                    @NonNull Button btnClearTarget,
                                    @NonNull Button btnClearTime,
                                    @NonNull Button btnOpenWeb,
                                    @NonNull Button btnSaveMessage,
                                    @NonNull Button btnStop,
                                    @NonNull Button btnTestSend,
                                    @NonNull TextView btnUpdateLog,
                                    @NonNull LinearLayout cardTime,
                                    @NonNull LinearLayout containerLogs,
                                    @NonNull LinearLayout containerTargets,
                                    @NonNull LinearLayout containerTimes,
                                    @NonNull EditText etMessage,
                                    @NonNull SwitchCompat swEnabled,
                                    @NonNull SwitchCompat swKeepAlive,
                                    @NonNull TextView tvAuthorDouyin,
                                    @NonNull TextView tvLastResult,
                                    @NonNull TextView tvLogsEmpty,
                                    @NonNull TextView tvNextRun,
                                    @NonNull TextView tvQqGroup,
                                    @NonNull TextView tvRelease,
                                    @NonNull TextView tvStatus,
                                    @NonNull TextView tvTargetCount,
                                    @NonNull TextView tvTargetEmpty,
                                    @NonNull TextView tvVersion) {
        // Plain field assignments; no view is validated or copied here, as bind has already done
        // the checks.
        this.rootView = rootView;
        this.btnAddTarget = btnAddTarget;
        this.btnAddTime = btnAddTime;
        this.btnAutoStart = btnAutoStart;
        this.btnBgRun = btnBgRun;
        this.btnClearLogs = btnClearLogs;
        this.btnClearTarget = btnClearTarget;
        this.btnClearTime = btnClearTime;
        this.btnOpenWeb = btnOpenWeb;
        this.btnSaveMessage = btnSaveMessage;
        this.btnStop = btnStop;
        this.btnTestSend = btnTestSend;
        this.btnUpdateLog = btnUpdateLog;
        this.cardTime = cardTime;
        this.containerLogs = containerLogs;
        this.containerTargets = containerTargets;
        this.containerTimes = containerTimes;
        this.etMessage = etMessage;
        this.swEnabled = swEnabled;
        this.swKeepAlive = swKeepAlive;
        this.tvAuthorDouyin = tvAuthorDouyin;
        this.tvLastResult = tvLastResult;
        this.tvLogsEmpty = tvLogsEmpty;
        this.tvNextRun = tvNextRun;
        this.tvQqGroup = tvQqGroup;
        this.tvRelease = tvRelease;
        this.tvStatus = tvStatus;
        this.tvTargetCount = tvTargetCount;
        this.tvTargetEmpty = tvTargetEmpty;
        this.tvVersion = tvVersion;
    }

    /**
     * Returns the same ScrollView that bind received, never a new view.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the caller decides where the returned
        // root goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // attach is always false here even when a parent is given; the parent only supplies layout
        // params, and the add happens manually below.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent, since addView is called on it
            // directly.
            parent.addView(root);
        }
        // Runs after the add, so a failed bind leaves the inflated root already inside parent.
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Declared without a value; every path that reaches the error code after the block assigns
        // it just before its break.
        int id;
        // Each failed lookup breaks out of this labeled block and skips the return, so exactly one
        // shared error path handles all 29 checks.
        missingId:
        {
            // findChildViewById searches the descendants of rootView and returns null when
            // rootView is not a ViewGroup, which sends the very first check to the error path.
            Button btnAddTarget = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_add_target);
            if (btnAddTarget == null) {
                id = R.id.btn_add_target;
                break missingId;
            }
            Button btnAddTime = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_add_time);
            if (btnAddTime == null) {
                id = R.id.btn_add_time;
                break missingId;
            }
            Button btnAutoStart = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_auto_start);
            if (btnAutoStart == null) {
                id = R.id.btn_auto_start;
                break missingId;
            }
            Button btnBgRun = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_bg_run);
            if (btnBgRun == null) {
                id = R.id.btn_bg_run;
                break missingId;
            }
            // Cast to TextView, matching the field type, so a Button under btn_clear_logs also
            // passes.
            TextView btnClearLogs = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_clear_logs);
            if (btnClearLogs == null) {
                id = R.id.btn_clear_logs;
                break missingId;
            }
            Button btnClearTarget = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_clear_target);
            if (btnClearTarget == null) {
                id = R.id.btn_clear_target;
                break missingId;
            }
            Button btnClearTime = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_clear_time);
            if (btnClearTime == null) {
                id = R.id.btn_clear_time;
                break missingId;
            }
            Button btnOpenWeb = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_open_web);
            if (btnOpenWeb == null) {
                id = R.id.btn_open_web;
                break missingId;
            }
            Button btnSaveMessage = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_save_message);
            if (btnSaveMessage == null) {
                id = R.id.btn_save_message;
                break missingId;
            }
            Button btnStop = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_stop);
            if (btnStop == null) {
                id = R.id.btn_stop;
                break missingId;
            }
            Button btnTestSend = (Button) ViewBindings.findChildViewById(rootView, R.id.btn_test_send);
            if (btnTestSend == null) {
                id = R.id.btn_test_send;
                break missingId;
            }
            TextView btnUpdateLog = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_update_log);
            if (btnUpdateLog == null) {
                id = R.id.btn_update_log;
                break missingId;
            }
            // Checks stop at the first miss. If card_time is absent, the twelve lookups before it
            // have succeeded, and none of the sixteen after it run.
            LinearLayout cardTime = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.card_time);
            if (cardTime == null) {
                id = R.id.card_time;
                break missingId;
            }
            LinearLayout containerLogs = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container_logs);
            if (containerLogs == null) {
                id = R.id.container_logs;
                break missingId;
            }
            LinearLayout containerTargets = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container_targets);
            if (containerTargets == null) {
                id = R.id.container_targets;
                break missingId;
            }
            LinearLayout containerTimes = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container_times);
            if (containerTimes == null) {
                id = R.id.container_times;
                break missingId;
            }
            // Worked example: with et_message absent, lookups 1 to 16 succeed, the 17th fails and
            // stores R.id.et_message in id, and the remaining 12 lookups are skipped.
            EditText etMessage = (EditText) ViewBindings.findChildViewById(rootView, R.id.et_message);
            if (etMessage == null) {
                id = R.id.et_message;
                break missingId;
            }
            // A view found under sw_enabled that is not a SwitchCompat throws ClassCastException
            // here, not the missing-view NullPointerException.
            SwitchCompat swEnabled = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.sw_enabled);
            if (swEnabled == null) {
                id = R.id.sw_enabled;
                break missingId;
            }
            SwitchCompat swKeepAlive = (SwitchCompat) ViewBindings.findChildViewById(rootView, R.id.sw_keep_alive);
            if (swKeepAlive == null) {
                id = R.id.sw_keep_alive;
                break missingId;
            }
            TextView tvAuthorDouyin = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_author_douyin);
            if (tvAuthorDouyin == null) {
                id = R.id.tv_author_douyin;
                break missingId;
            }
            TextView tvLastResult = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_last_result);
            if (tvLastResult == null) {
                id = R.id.tv_last_result;
                break missingId;
            }
            TextView tvLogsEmpty = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_logs_empty);
            if (tvLogsEmpty == null) {
                id = R.id.tv_logs_empty;
                break missingId;
            }
            TextView tvNextRun = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_next_run);
            if (tvNextRun == null) {
                id = R.id.tv_next_run;
                break missingId;
            }
            TextView tvQqGroup = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_qq_group);
            if (tvQqGroup == null) {
                id = R.id.tv_qq_group;
                break missingId;
            }
            TextView tvRelease = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_release);
            if (tvRelease == null) {
                id = R.id.tv_release;
                break missingId;
            }
            TextView tvStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_status);
            if (tvStatus == null) {
                id = R.id.tv_status;
                break missingId;
            }
            TextView tvTargetCount = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_target_count);
            if (tvTargetCount == null) {
                id = R.id.tv_target_count;
                break missingId;
            }
            TextView tvTargetEmpty = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_target_empty);
            if (tvTargetEmpty == null) {
                id = R.id.tv_target_empty;
                break missingId;
            }
            // The last of the 29 checks; only when it passes does control reach the return below.
            TextView tvVersion = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_version);
            if (tvVersion == null) {
                id = R.id.tv_version;
                break missingId;
            }
            // The ScrollView cast on rootView happens only after all 29 children were found, so a
            // wrong root type surfaces here as ClassCastException.
            return new ActivitySettingsBinding((ScrollView) rootView, btnAddTarget, btnAddTime, btnAutoStart,
                    btnBgRun, btnClearLogs, btnClearTarget, btnClearTime, btnOpenWeb, btnSaveMessage, btnStop,
                    btnTestSend, btnUpdateLog, cardTime, containerLogs, containerTargets, containerTimes,
                    etMessage, swEnabled, swKeepAlive, tvAuthorDouyin, tvLastResult, tvLogsEmpty, tvNextRun,
                    tvQqGroup, tvRelease, tvStatus, tvTargetCount, tvTargetEmpty, tvVersion);
        }
        // getResourceName yields the full "package:type/entry" form, for example
        // "com.lanvitia.spark:id/tv_status", so the message names the layout ID that is absent.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown rather than returning null, which keeps bind's @NonNull contract; both inflate
        // overloads pass it straight to their callers.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
