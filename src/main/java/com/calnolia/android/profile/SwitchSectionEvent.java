/*
 * Event carrying a section id and an optional Bundle; the id-only constructor leaves bundle null.
 */
package com.calnolia.android.profile;

import android.os.Bundle;

public class SwitchSectionEvent {
    public int id;
    public Bundle bundle;
    public SwitchSectionEvent(int id, Bundle bundle)
    {
        this.bundle = bundle;
        this.id = id;
    }
    public SwitchSectionEvent(int id)
    {
        this.id = id;
    }
}
