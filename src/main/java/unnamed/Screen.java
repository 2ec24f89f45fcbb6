/*
 * Base class for the screens that GameLoop drives. The loop calls tick each frame and endFrame
 * when needsFrame is set, render runs on paint, and setScreen reads entered to decide whether to
 * call enter and exit.
 */
package unnamed;

import javax.screen.Painter;

public abstract class Screen {

    public boolean entered;
    public boolean needsFrame;

    public Screen() {
        this.entered = false;
        this.needsFrame = false;
    }

    public abstract boolean isReady();

    public void onDetach() {
    }

    public void enter() {
        this.entered = true;
    }

    public void exit() {
        this.entered = false;
    }

    public void onPauseChange(boolean isPaused) {
    }

    public void onKeyDown(int key) {
    }

    public void onKeyUp(int key) {
    }

    public abstract void tick();

    public abstract void render(Painter painter);

    public void endFrame() {
    }

}
