/*
 * Lifecycle stages of a session, from waiting through finish or cancellation.
 */
package io.github.drarevex.gamecraft.api;

public enum GameSessionState {
    WAITING,
    IN_PROGRESS,
    PAUSED,
    FINISHED,
    CANCELLED
}
