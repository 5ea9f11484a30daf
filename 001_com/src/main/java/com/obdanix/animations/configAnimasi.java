/*
 * Lets a subclass supply keyframes and a cycle duration, while this Transition moves the timeline
 * frame by frame to the matching moment.
 */
package com.obdanix.animations;

import javafx.animation.Interpolator;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.scene.Node;

/**
 * Base of the animations: a Transition that drives the given Timeline, so each step of the
 * transition shows the timeline at the same fraction of its total duration.
 */
public class configAnimasi extends Transition {

    protected static final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);
    protected final Node node;
    protected final Timeline timeline;

    public configAnimasi(final Node node, final Timeline timeline) {
        this.node = node;
        this.timeline = timeline;
    }

    @Override
    protected void interpolate(double d) {
        // Seeks to d times the total length (d = 0.25 of a one-second timeline is 250 ms), then
        // stops it so that only the transition advances it.
        timeline.playFrom(timeline.getTotalDuration().multiply(d));
        timeline.stop();
    }
}
