package app.dist;

import a0.o0_2;

import databinding.ReleaseItemBinding;

/**
 * Keeps the row binding, whose root becomes the item view.
 */
public final class ReleaseViewHolder extends o0_2 {
    public final ReleaseItemBinding binding;

    public ReleaseViewHolder(final ReleaseItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
