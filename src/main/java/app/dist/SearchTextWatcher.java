package app.dist;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.lifecycle.H_2;

import d1.N_2;
import d1.T_2;
import d1.t_2;

import sh.ant.dist.MainActivity;

/**
 * Restarts the search after every edit. The two other callbacks do nothing.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        final MainActivity activity = this.activity;
        final T_2 searchJob = activity.searchJob;
        // cancel the previous search before starting a new one
        if (searchJob != null) {
            searchJob.l(new N_2(searchJob.n(), null, searchJob));
        }
        // The job is kept so the next edit can cancel it. The task receives the live Editable
        // rather than a String snapshot.
        activity.searchJob = t_2.i(H_2.b(activity), null, new SearchTask(activity, editable, null), 3);
    }
}
