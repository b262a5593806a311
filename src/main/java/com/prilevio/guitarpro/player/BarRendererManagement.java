/*
 * Declares what a score renderer offers for its bar renderers: refreshing which bars are visible,
 * placing them for an orientation, mapping between bar indexes, cursor positions, points and
 * ticks, and building the tuning view in horizontal or vertical form. It is only a contract.
 * ScoreViewLayout calls methods with these names, such as placeBarRenderersForOrientation and
 * buildTuningView, on its ScoreRenderer.
 */
package com.prilevio.guitarpro.player;

import android.graphics.PointF;
import android.graphics.RectF;

public interface BarRendererManagement {
    void updateVisibleBarRenderer();
    void updateVisibleBarRendererForVisibleRect(RectF visibleRect);
    PointF placeBarRenderersForOrientation(int orientation);
    int barIndexOfCursorPosition();
    void putCursorAtPoint(PointF pointF);
    float absolutePositionOfBar(int barIndex);
    float absolutePositionOfBar(int barIndex, int iPosition, boolean useZeroIfIndexNotPresent);
	RectF absoluteRectOfBar(int barIndex);
    void buildTuningView();
    void buildHorizontalTuningView();
    void buildVerticalTuningView();
    int nearestSoundingTickOfCursorInBar(int iBarIndex);
    int nearestSoundingTickOfPointInBar(PointF point, int iBarIndex);
    int barIndexOfPoint(PointF point);
    void updateVisibleBarRendererAllowingAddAndALlowingRemove(boolean iShouldAdd, boolean iShouldRemove);
    void updateVisibleBarRendererAllowingAddAndAllowingRemove(boolean iShouldAdd, boolean iShouldRemove, RectF iBarsRendersView);
    void updateVisibleBarRendererAddingBetweenRenderers();
}
