/*
 * Places tables and chairs at a location and returns their furniture ID, seats and stands players,
 * and removes furniture by ID.
 */
package io.github.drarevex.gamecraft.api;

import java.util.UUID;

/**
 * Host furniture for game tables and seats.
 */
public interface FurnitureService {

    UUID placeChair(GameLocation location);

    UUID placeGameChair(String gameId, GameLocation location);

    UUID placeTable(GameLocation location, int width, int depth);

    UUID placeGameTable(String gameId, GameLocation location);

    boolean sit(UUID playerId, UUID furnitureId);

    boolean stand(UUID playerId);

    boolean remove(UUID furnitureId);
}
