package com.melritix.lanet.client.ui.topology.animation.view.listener;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.AnimationCommands;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Stops a running start animation when the user presses the mouse on the topology, so the user
 * takes over panning and zooming at once. Cancelling the start animation also stops its pan and
 * zoom parts and shares the topology views again.
 */
public class CancelAnimationListener extends MouseAdapter {

    private final AnimationController animationController;

    public CancelAnimationListener(AnimationController animationController) {
        ValidationUtils.checkNull(animationController);
        this.animationController = animationController;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        animationController.cancelAnimation(AnimationCommands.START);
    }
}
