/*
 * Groups the release list screen's views as final fields for MainActivity and the classes it hands
 * itself to. RefreshListener reads searchInput, IndexedRunnable scrolls releaseList, and the
 * launcher and tests click the filter buttons and read the toolbar, emptyView and each button's
 * alpha.
 */
package home;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/**
 * Views of the release list layout, looked up once by MainActivity. emptyView is the text shown
 * when no release matches.
 */
public final class MainBinding {
    public final LinearLayout root;
    public final TextView emptyView;
    /**
     * allButton, androidButton and iosButton are the buttons that the launcher's filter:all,
     * filter:android and filter:ios steps click.
     */
    public final MaterialButton allButton;
    public final MaterialButton androidButton;
    public final MaterialButton iosButton;
    public final RecyclerView releaseList;
    /**
     * Pull-to-refresh reloads with this field's text, and the launcher's search step types into
     * it.
     */
    public final EditText searchInput;
    public final SwipeRefreshLayout swipeRefresh;
    public final MaterialToolbar toolbar;

    /**
     * Views must be passed in field order; the three MaterialButton arguments can be swapped
     * without a compile error.
     */
    public MainBinding(final LinearLayout root, final TextView emptyView, final MaterialButton allButton, final MaterialButton androidButton, final MaterialButton iosButton, final RecyclerView releaseList, final EditText searchInput, final SwipeRefreshLayout swipeRefresh, final MaterialToolbar toolbar) {
        this.root = root;
        this.emptyView = emptyView;
        this.allButton = allButton;
        this.androidButton = androidButton;
        this.iosButton = iosButton;
        this.releaseList = releaseList;
        this.searchInput = searchInput;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
    }
}
