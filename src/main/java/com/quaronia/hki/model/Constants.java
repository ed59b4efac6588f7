package com.quaronia.hki.model;

/**
 * Marker interface of the plug-in's protocol classes; it declares no members.
 */
public interface Constants {
}
