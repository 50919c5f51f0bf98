/*
 * Turns a click on a filter button into a platform filter on the main screen: mode 0 clears the
 * filter, mode 1 selects "android", and other modes select "ios".
 */
package app.dist;

import android.view.View;

import sh.ant.dist.MainActivity;

public final class FilterClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public FilterClickListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                this.activity.setPlatformFilter(null);
                return;
            }
            case 1: {
                this.activity.setPlatformFilter("android");
                return;
            }
            // Any mode other than 0 and 1 lands here, so an unexpected value filters to iOS rather
            // than failing.
            default: {
                this.activity.setPlatformFilter("ios");
                return;
            }
        }
    }
}
