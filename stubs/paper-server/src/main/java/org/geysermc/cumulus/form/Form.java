/*
 * Stand-in for Cumulus' form (Geyser's Bedrock forms): what every form has.
 */
package org.geysermc.cumulus.form;

public interface Form {
    String title();
}
