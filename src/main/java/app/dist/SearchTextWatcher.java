/*
 * Restarts the main screen's search after each edit to the text it watches. The previous search
 * job is cancelled, and a new coroutine runs a SearchTask over the edited text in the activity's
 * lifecycle scope. Its reference is stored in activity.searchJob.
 */
package app.dist;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import sh.ant.dist.MainActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SearchTextWatcher(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * This callback and onTextChanged do nothing, so each edit starts exactly one search.
     */
    @Override
    public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        final MainActivity activity = this.activity;
        final Job searchJob = activity.searchJob;
        // cancel the previous search before starting a new one
        if (searchJob != null) {
            searchJob.cancel(null);
        }
        final SearchTask task = new SearchTask(activity, editable);
        // The new job replaces the stored reference, so the next edit cancels this one.
        activity.searchJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> task.run(continuation));
    }
}
