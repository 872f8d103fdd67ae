package net.mivorio.dev220232.app214731;

/**
 * Concrete subclass of StaticAdBase with no behaviour of its own.
 */
public final class StaticAdNetwork extends StaticAdBase {
}
