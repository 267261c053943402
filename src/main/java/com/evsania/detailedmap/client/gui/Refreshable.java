package com.evsania.detailedmap.client.gui;

/** Screens that can refresh their contents. */
public interface Refreshable {
    /**
     * SettingsScreen implements this as a no-op.
     */
    void refresh();
}
