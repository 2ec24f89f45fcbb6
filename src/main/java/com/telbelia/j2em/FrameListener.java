/*
 * Engine callbacks: onTick after each painted frame, onPause when paused.
 */
package com.telbelia.j2em;

public interface FrameListener {
    void onTick();
    void onPause();
}
