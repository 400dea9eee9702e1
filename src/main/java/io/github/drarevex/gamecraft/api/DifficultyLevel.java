/*
 * Four ordered difficulty tiers, from EASY to EXPERT, for computer opponents.
 */
package io.github.drarevex.gamecraft.api;

/**
 * A small, host-independent difficulty scale shared by modules that expose an
 * automated opponent.
 */
public enum DifficultyLevel {
    EASY,
    MEDIUM,
    HARD,
    EXPERT
}
