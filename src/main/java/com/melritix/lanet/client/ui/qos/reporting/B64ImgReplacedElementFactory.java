package com.melritix.lanet.client.ui.qos.reporting;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.IOException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextImageElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Lets the PDF renderer draw the report's images, including charts embedded in the HTML as base64
 * data ("data:image/png;base64,..."). Other image sources are loaded through the renderer's user
 * agent. Elements other than img are left to the renderer.
 */
public class B64ImgReplacedElementFactory implements ReplacedElementFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DATA_URI_PREFIX = "data:image";
    private static final String BASE64_MARKER = "base64,";

    @Override
    public ReplacedElement createReplacedElement(LayoutContext context, BlockBox box, UserAgentCallback uac,
            int cssWidth, int cssHeight) {
        final Element element = box.getElement();
        if (element == null || !"img".equalsIgnoreCase(element.getNodeName())) {
            return null;
        }
        final String src = element.getAttribute("src");
        if (src == null || src.isEmpty()) {
            return null;
        }

        FSImage image = null;
        try {
            if (src.startsWith(DATA_URI_PREFIX)) {
                image = decodeDataUri(src, context.getSharedContext().getDotsPerPixel());
            } else {
                final ImageResource resource = uac.getImageResource(src);
                image = resource == null ? null : resource.getImage();
            }
        } catch (IOException | BadElementException | IllegalArgumentException e) {
            LOGGER.warn("cannot load report image " + abbreviate(src) + ": " + e.getMessage());
        }
        if (image == null) {
            return null;
        }
        // A size given in the CSS wins; -1 keeps the image's own size on that axis.
        if (cssWidth != -1 || cssHeight != -1) {
            image.scale(cssWidth, cssHeight);
        }
        return new ITextImageElement(image);
    }

    /** Decodes the image in a base64 data URI, sized in the renderer's dots. */
    static FSImage decodeDataUri(String src, int dotsPerPixel) throws IOException, BadElementException {
        final int marker = src.indexOf(BASE64_MARKER);
        if (marker < 0) {
            throw new IllegalArgumentException("not a base64 data URI");
        }
        final byte[] bytes = Base64.getMimeDecoder().decode(src.substring(marker + BASE64_MARKER.length()));
        final Image image = Image.getInstance(bytes);
        image.scaleAbsolute(image.getPlainWidth() * dotsPerPixel, image.getPlainHeight() * dotsPerPixel);
        return new ITextFSImage(image);
    }

    private static String abbreviate(String src) {
        return src.length() > 60 ? src.substring(0, 60) + "..." : src;
    }

    @Override
    public void reset() {
        // Nothing is cached between documents.
    }

    @Override
    public void remove(Element element) {
        // Nothing is kept per element.
    }

    @Override
    public void setFormSubmissionListener(FormSubmissionListener listener) {
        // Reports hold no forms.
    }
}
