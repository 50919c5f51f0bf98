/*
 * Runs the action behind a confirmation dialog button on the main screen, picked by the mode fixed
 * at construction. Mode 0 signs the user out and restarts at the login screen. Mode 1 opens the
 * system screen that allows this app to install packages from unknown sources. Any other mode only
 * forgets the activity's pending install file.
 */
package app.dist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.session.ViewBindingUtils;

import sh.ant.dist.LoginActivity;
import sh.ant.dist.MainActivity;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ConfirmDialogListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // log out: drop the cached session and the stored password, then go back to login
                ViewBindingUtils.password = null;
                activity.getSharedPreferences("dist_ant", Context.MODE_PRIVATE).edit().remove("view_password").apply();
                final Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task's back stack, so Back from the login
                // screen cannot return to the signed-out main screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                return;
            }
            case 1: {
                // The "package:" data URI opens the settings page for this app alone rather than
                // the full list of apps.
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            default: {
                // Nothing else changes here; the dialog itself is dismissed by the framework.
                activity.pendingInstallFile = null;
                return;
            }
        }
    }
}
