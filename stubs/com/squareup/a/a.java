// Stand-in for the event bus library class com.squareup.a.a (an event bus, under its shrunk name).
// The app only takes its shared instance, a.a.
package com.squareup.a;

public class a {
    /** The shared bus instance. */
    public static final a a = new a();
}
