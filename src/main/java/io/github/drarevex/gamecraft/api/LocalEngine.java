/*
 * Identified engine that turns a serialized request string into an asynchronous serialized
 * response, tagged with an operation ID.
 */
package io.github.drarevex.gamecraft.api;

import java.util.concurrent.CompletionStage;

/**
 * Local computation boundary for external engines.
 */
public interface LocalEngine {

    String id();

    /**
     * Computes a module response from a serialized request.
     */
    CompletionStage<String> compute(String request, String operationId);
}
