/*
 * Stand-in for Cumulus' form image: a button image given by a resource path or a URL.
 */
package org.geysermc.cumulus.util;

public record FormImage(Type type, String data) {
    public enum Type { PATH, URL }
}
