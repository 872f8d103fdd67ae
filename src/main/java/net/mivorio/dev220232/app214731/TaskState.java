/*
 * Lists the stages of one load, save or expansion run.
 */
package net.mivorio.dev220232.app214731;

/** The state of a playlist store or expander run. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
