/*
 * Builds a fade-and-slide entrance for a node. Two key frames take opacity from 0 to 1 and
 * translateX from 20 to 0, so the node starts 20 pixels right of its layout position and settles
 * there fully visible. Both constructors pass the timeline, which uses the inherited WEB_EASE
 * interpolator, to the configAnimasi base and then set the cycle duration and delay.
 */
package com.obdanix.animations;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Basic animation for showing a node by fading it in and sliding it
 * from the right to its X position, giving a soft appearing result.
 */
public class FadeInRightTransition extends configAnimasi{
       
    public FadeInRightTransition(final Node node) {
        super(node, new Timeline(
                new KeyFrame(Duration.millis(0),
                                        new KeyValue(node.opacityProperty(), 0, WEB_EASE),
                                        new KeyValue(node.translateXProperty(), 20, WEB_EASE)
                ),
                new KeyFrame(Duration.millis(1000),
                             new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                             new KeyValue(node.translateXProperty(), 0, WEB_EASE)
                )
        ));
        setCycleDuration(Duration.seconds(1));
        setDelay(Duration.seconds(0));
        // Raises the node above its siblings so the sliding content is not drawn underneath them.
        node.toFront();
    }
    
    /**
     * Same animation, but the final key frame lands at 1500 ms instead of 1000 ms.
     */
    public FadeInRightTransition(final Node node, int segundos) {
        super(node, new Timeline(
                new KeyFrame(Duration.millis(0),
                                        new KeyValue(node.opacityProperty(), 0, WEB_EASE),
                                        new KeyValue(node.translateXProperty(), 20, WEB_EASE)
                ),
                new KeyFrame(Duration.millis(1500),
                             new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                             new KeyValue(node.translateXProperty(), 0, WEB_EASE)
                )
        ));
        setCycleDuration(Duration.seconds(1));
        setDelay(Duration.seconds(0));
        node.toFront();
    }
    
    
}
