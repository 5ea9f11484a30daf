/*
 * Makes a node appear by fading it from transparent to opaque while it rises 20 pixels into its
 * layout position over one second, with the shared spline easing on every key value.
 */
package com.obdanix.animations;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Basic animation for showing a node by fading it in and sliding it
 * up from below to its Y position, giving a soft appearing result.
 */
public class FadeInUpTransition extends configAnimasi {

    public FadeInUpTransition(final Node node) {
        super(node, new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(node.opacityProperty(), 0, WEB_EASE),
                        new KeyValue(node.translateYProperty(), 20, WEB_EASE)
                ),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                        new KeyValue(node.translateYProperty(), 0, WEB_EASE)
                )
        ));
        // The cycle matches the 1000 ms of the last keyframe, so each fraction of the transition
        // lands on the same moment of the timeline.
        setCycleDuration(Duration.seconds(1));
        setDelay(Duration.seconds(0));
    }
}
