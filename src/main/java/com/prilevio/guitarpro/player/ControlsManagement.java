package com.prilevio.guitarpro.player;

/**
 * Showing, hiding and toggling of the player controls and fretboard, and the idle timer that hides
 * them.
 */
public interface ControlsManagement {
	void showControls();
	void hideControls();
    void toggleControls();
	void showControlsAnimated(boolean shouldResetIdleTimer, boolean forceShow);
    void showFretboard();
	void hideFretboard();
    void hideControlsAnimated(boolean shouldAutoShow);
    void restartIdleTimer();
    void stopIdleTimer();
}
