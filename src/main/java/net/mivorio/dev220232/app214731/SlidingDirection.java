package net.mivorio.dev220232.app214731;

/**
 * Direction argument passed to AdNetwork.show.
 */
public enum SlidingDirection {
    NONE,
    DOWN,
    UP
}
