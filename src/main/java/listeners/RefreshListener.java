/*
 * Connects the swipe-to-refresh gesture to MainActivity.loadApks.
 */
package listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sh.ant.dist.MainActivity;

/**
 * Pull-to-refresh reloads the list with the text that the search box holds.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        final CharSequence text = this.activity.binding.searchInput.getText();
        // EditText.getText can return null, so null is passed on to loadApks rather than calling
        // toString on it.
        this.activity.loadApks(text == null ? null : text.toString());
    }
}
