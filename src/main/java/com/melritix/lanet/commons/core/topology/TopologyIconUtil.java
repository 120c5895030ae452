/*
 * Loads an SVG resource from the classpath, resolved relative to this class, and wraps it in a
 * Swing Icon that scales to fit its painted size with anti-aliasing. A missing resource, or a URL
 * that cannot be turned into a URI, yields null rather than an exception.
 */
package com.melritix.lanet.commons.core.topology;

import com.kitfox.svg.app.beans.SVGIcon;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyIconUtil {
    private static final Logger LOGGER = LogManager.getLogger();

    private TopologyIconUtil() {
    }

    public static Icon createTopologyNodeIcon(String path) {
        try {
            URL url = TopologyIconUtil.class.getResource(path);
            if (url == null) {
                return null;
            }
            URI uri = url.toURI();
            if (uri == null) {
                return null;
            }
            SVGIcon svgIcon = new SVGIcon();
            svgIcon.setSvgURI(uri);
            svgIcon.setScaleToFit(true);
            svgIcon.setAntiAlias(true);
            Icon icon = svgIcon;
            return icon;
        } catch (URISyntaxException e) {
            LOGGER.error("", e);
            return null;
        }
    }
}
