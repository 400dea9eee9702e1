/*
 * Asynchronous byte store addressed by namespace plus key; get, put and remove each complete
 * through a CompletionStage.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Namespaced asynchronous byte storage.
 */
public interface StorageService {

    CompletionStage<Optional<byte[]>> get(String namespace, String key);

    CompletionStage<Void> put(String namespace, String key, byte[] value);

    CompletionStage<Void> remove(String namespace, String key);
}
