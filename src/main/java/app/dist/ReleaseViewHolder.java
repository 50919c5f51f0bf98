/*
 * Keeps a row's view binding so binds reach child views without new lookups, with the binding root
 * as the item view.
 */
package app.dist;

import androidx.recyclerview.widget.RecyclerView;

import databinding.ReleaseItemBinding;

public final class ReleaseViewHolder extends RecyclerView.ViewHolder {
    public final ReleaseItemBinding binding;

    public ReleaseViewHolder(final ReleaseItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
