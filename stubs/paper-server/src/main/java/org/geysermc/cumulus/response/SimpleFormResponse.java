/*
 * Stand-in for Cumulus' simple form response: the index of the button clicked.
 */
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}
