/*
 * Kinds of animation command; AnimationCommandFactory maps each constant to one command class.
 */
package com.melritix.lanet.client.core.topology.groups.animation.controller.command;

public enum AnimationCommands
{
    START,
    PAN,
    ZOOM_IN,
    ZOOM_OUT;
}
