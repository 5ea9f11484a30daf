/*
 * Builds a fade-only entrance that takes a node's opacity from 0 to 1 over a 1000 ms key frame,
 * using the inherited WEB_EASE interpolator.
 */
package com.obdanix.animations;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Basic animation for showing a node by fading it in,
 * giving a soft appearing result.
 */
public class FadeInTransition extends configAnimasi{
       
    public FadeInTransition(final Node node) {
        super(node, new Timeline(
                new KeyFrame(Duration.millis(0),
                                        new KeyValue(node.opacityProperty(), 0, WEB_EASE)
                ),
                new KeyFrame(Duration.millis(1000),
                             new KeyValue(node.opacityProperty(), 1, WEB_EASE)
                )
        ));
        setCycleDuration(Duration.seconds(2));
        // Starts 0.2 s after play is requested, with the cycle duration set to two seconds.
        setDelay(Duration.seconds(0.2));
    }
    
    
    
}
