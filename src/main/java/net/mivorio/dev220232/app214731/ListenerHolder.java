/*
 * Holds one runnable reference, fixed at construction, for whoever keeps the holder.
 */
package net.mivorio.dev220232.app214731;

/** Keeps a board's listener runnable for as long as the board lives. */
final class ListenerHolder {
    final Runnable listener;

    ListenerHolder(Runnable listener) {
        this.listener = listener;
    }
}
