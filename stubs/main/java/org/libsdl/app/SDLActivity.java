/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity). The real class drives SDL's native
 * library through JNI, and no registry serves it. This one keeps only what GameActivity uses: it
 * loads each library that getLibraries() names, marks the libraries broken when one fails, and
 * sets a plain view as the game's render surface, under GameActivity's overlays.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {
    /** Set by onCreate when one of getLibraries() could not be loaded. */
    protected boolean mBrokenLibraries;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException error) {
                mBrokenLibraries = true;
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(0xff000000);
        setContentView(surface);
    }
}
