/*
 * Single-method contract for anything that can report whether it is ready.
 */
package net.mivorio.dev220232.app214731;

public interface ReadyCheck {
    boolean isReady();
}
