/*
 * Stand-in for LuckPerms' tristate: granted, denied or not set.
 */
package net.luckperms.api.util;

public enum Tristate { TRUE, FALSE, UNDEFINED }
