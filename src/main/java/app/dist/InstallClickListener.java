/*
 * Forwards a tap on a row's install button to the adapter's install handler, passing the release
 * that row was bound with.
 */
package app.dist;

import android.view.View;

public final class InstallClickListener implements View.OnClickListener {
    public final ReleaseAdapter adapter;
    public final Release release;

    public InstallClickListener(final ReleaseAdapter adapter, final Release release) {
        this.adapter = adapter;
        this.release = release;
    }

    @Override
    public final void onClick(final View view) {
        this.adapter.installHandler.invoke(this.release);
    }
}
