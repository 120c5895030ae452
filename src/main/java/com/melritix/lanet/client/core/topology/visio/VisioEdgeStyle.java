package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

/**
 * Transformation du style d'un edge du graphe.
 * @param <E> Edge de graphe
 */
public interface VisioEdgeStyle<E> {

    /**
     * Retourne la couleur de l'edge
     *
     * @param context Context
     * @return la couleur de l'edge
     */
    Color getDrawColor(final VisioStyleContext<? extends E> context);

    /**
     * Retourne la couleur du fond de l'edge
     *
     * @param context Context
     * @return la couleur du fond de l'edge
     */
    Color getFillColor(final VisioStyleContext<? extends E> context);

    /**
     * Retourne le formatage du label de l'edge
     * @param context Context
     * @return le formatage du label de l'edge
     */
    Collection<Char> getLabelFormat(final VisioStyleContext<? extends E> context);

    /**
     * Retourne le master de l'edge
     *
     * @param context Context
     * @return le master de l'edge
     */
    String getVisioMaster(final VisioStyleContext<? extends E> context);

    /**
     * Retourne la forme à utiliser pour l'edge
     *
     * @param context Context
     * @return la forme à utiliser pour l'edge
     */
    Shape getVisioShape(final VisioStyleContext<? extends E> context);

    /**
     * Retourne le BasicStroke à utiliser pour tracer la ligne de l'edge
     *
     * @param context Context
     * @return Le BasicStroke à utiliser pour tracer la ligne de l'edge
     */
    BasicStroke getStroke(final VisioStyleContext<? extends E> context);

    /**
     * Retourne le label à afficher
     * @param context Context
     * @return le label à afficher
     */
    Collection<FormatTxt> getLabelText(final VisioStyleContext<? extends E> context);

    /**
     * Retourne la distance du label
     * @param context Context
     * @return la distance du label
     */
    Number getLabelCloseness(final VisioStyleContext<? extends E> context);

    /**
     * Retourne le type de flèche à utiliser
     * @param context Context
     * @return le type de flèche à utiliser
     */
    Integer getArrowShape(final VisioStyleContext<? extends E> context);

    /**
     * Retourne la taille de la flèche à utiliser
     * @param context Context
     * @return la taille de la flèche à utiliser
     */
    Integer getArrowSize(final VisioStyleContext<? extends E> context);
}
