/*
 * Value object for a network object drawn on a topology view, holding identity, kind, appearance
 * and addressing data in final fields. Each set method returns a new instance through the full
 * constructor, which rejects null for the required fields and copies subnets into an unmodifiable,
 * insertion-ordered set. Icons and bounding shapes are derived on demand. A non-empty custom image
 * name is resolved to a file in the gno-images folder under the app data directory and loaded as
 * SVG when the name contains .svg, otherwise as a raster ImageIcon; with no custom image, the
 * shape type's icon is used. The only mutable state is a transient cache of the loaded custom
 * icon, which starts empty in every new instance.
 */
package com.melritix.lanet.commons.core.topology;

import com.kitfox.svg.app.beans.SVGIcon;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.ui.ScaledIcon;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class GenericNetworkObject implements Serializable
{
    private static final String DEFAULT_LABEL = "Network Object";
    private static final String DEFAULT_TOOLTIP = "";
    private static final double DEFAULT_SCALE_FACTOR = 1.0;
    /**
     * The empty string means no custom image; the icon and shape methods then use shapeType's
     * icon.
     */
    public static final String DEFAULT_CUSTOM_IMAGE = "";

    private final GenericNetworkObjectId id;
    private final GenericNetworkObjectType type;
    private final GenericNetworkObjectShapeType shapeType;
    /**
     * May be null; the four-argument constructor derives type from whether this is null.
     */
    private final IpAddress address;
    /**
     * Never null after construction: a null argument becomes the shared empty set.
     */
    private final Set<Ipv4Subnet> subnets;
    /**
     * May be null; the constructor does not check it.
     */
    private final String externalResource;
    private final String label;
    private final String tooltip;
    /**
     * Multiplier for icon width and height in getIcon and getShape; no range check is applied, so
     * zero or negative values pass through.
     */
    private final double scaleFactor;
    private final String customImage;
    /**
     * Holds the unscaled custom icon after the first successful load and is left out of equals and
     * hashCode; being transient, it is null after deserialization until readObject calls getIcon.
     */
    private transient Icon cachedIcon;

    public GenericNetworkObject()
    {
        // Defaults: fresh id, ANNOTATION type, ROUTER shape, and no address, subnets or external
        // resource.
        this(new GenericNetworkObjectId(), GenericNetworkObjectType.ANNOTATION, GenericNetworkObjectShapeType.ROUTER, null, null, null, DEFAULT_LABEL, DEFAULT_TOOLTIP, DEFAULT_SCALE_FACTOR, DEFAULT_CUSTOM_IMAGE);
    }

    public GenericNetworkObject(GenericNetworkObjectShapeType shapeType)
    {
        this(new GenericNetworkObjectId(), GenericNetworkObjectType.ANNOTATION, shapeType, null, null, null, DEFAULT_LABEL, DEFAULT_TOOLTIP, DEFAULT_SCALE_FACTOR, DEFAULT_CUSTOM_IMAGE);
    }

    public GenericNetworkObject(GenericNetworkObjectShapeType shapeType, IpAddress address, String label, String tooltip)
    {
        // Type follows the address: null gives ANNOTATION, and any address gives IP_END_POINT.
        this(new GenericNetworkObjectId(), ((address == null) ? GenericNetworkObjectType.ANNOTATION : GenericNetworkObjectType.IP_END_POINT), shapeType, address, null, null, label, tooltip, DEFAULT_SCALE_FACTOR, DEFAULT_CUSTOM_IMAGE);
    }

    public GenericNetworkObject(GenericNetworkObjectId id, GenericNetworkObjectType type, GenericNetworkObjectShapeType shapeType, IpAddress address, Collection<Ipv4Subnet> subnets, String externalResource, String label, String tooltip, double scaleFactor, String customImage)
    {
        // Only address, subnets and externalResource may be null; every other reference argument
        // is checked here.
        if (id == null)
        {
            throw new IllegalArgumentException("id is null");
        }
        if (type == null)
        {
            throw new IllegalArgumentException("type is null");
        }
        if (shapeType == null)
        {
            throw new IllegalArgumentException("shapeType is null");
        }
        if (label == null)
        {
            throw new IllegalArgumentException("label is null");
        }
        if (tooltip == null)
        {
            throw new IllegalArgumentException("tooltip is null");
        }
        if (customImage == null)
        {
            throw new IllegalArgumentException("custom image is null");
        }

        this.id = id;
        this.type = type;
        this.shapeType = shapeType;
        this.address = address;
        // Copying into a LinkedHashSet keeps the caller's order, drops duplicates and is
        // unaffected by later changes to the caller's collection.
        this.subnets = subnets != null ? Collections.unmodifiableSet(new LinkedHashSet<>(subnets)) : Collections.EMPTY_SET;
        this.externalResource = externalResource;
        this.label = label;
        this.tooltip = tooltip;
        this.scaleFactor = scaleFactor;
        this.customImage = customImage;
    }

    public GenericNetworkObjectId getId()
    {
        return id;
    }

    public GenericNetworkObjectType getType()
    {
        return type;
    }

    /**
     * Returns a new object with the same id and only type replaced; this instance is unchanged, so
     * callers must keep the returned value, which starts with an empty icon cache.
     */
    public GenericNetworkObject setType(GenericNetworkObjectType type)
    {
        return new GenericNetworkObject(getId(), type, getShapeType(), getAddress(), getSubnets(), getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), getCustomImage());
    }

    public GenericNetworkObjectShapeType getShapeType()
    {
        return shapeType;
    }

    public GenericNetworkObject setShapeType(GenericNetworkObjectShapeType shapeType)
    {
        return new GenericNetworkObject(getId(), getType(), shapeType, getAddress(), getSubnets(), getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), getCustomImage());
    }

    public IpAddress getAddress()
    {
        return address;
    }

    public String getAddressString()
    {
        // Returns null when no address is set.
        return address != null ? address.format() : null;
    }

    public GenericNetworkObject setAddress(IpAddress address)
    {
        return new GenericNetworkObject(getId(), getType(), getShapeType(), address, getSubnets(), getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), getCustomImage());
    }

    public Set<Ipv4Subnet> getSubnets()
    {
        return subnets;
    }

    public GenericNetworkObject setSubnets(Collection<Ipv4Subnet> subnets)
    {
        // The collection is copied again by the constructor, so passing getSubnets() of another
        // object shares no set with it.
        return new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), subnets, getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), getCustomImage());
    }

    public String getLabel()
    {
        return label;
    }

    public GenericNetworkObject setLabel(String label)
    {
        return new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), getSubnets(), getExternalResource(), label, getTooltip(), getScaleFactor(), getCustomImage());
    }

    public String getTooltip()
    {
        return tooltip;
    }

    public GenericNetworkObject setTooltip(String tooltip)
    {
        return new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), getSubnets(), getExternalResource(), getLabel(), tooltip, getScaleFactor(), getCustomImage());
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public GenericNetworkObject setScaleFactor(double scaleFactor)
    {
        return new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), getSubnets(), getExternalResource(), getLabel(), getTooltip(), scaleFactor, getCustomImage());
    }

    public GenericNetworkObject setCustomImage(String customImage)
    {
        return new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), getSubnets(), getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), customImage);
    }

    public String getCustomImage()
    {
        return customImage;
    }

    /**
     * Unscaled form of getIcon, sharing the same cache. Unlike getIcon it does not check that the
     * file exists, and it builds the path from getAppDataDir() joined as a string rather than
     * through getAbsolutePath().
     */
    public Icon getDisplayIcon()
    {
        if (customImage != null && customImage.length() > 0)
        {
            // Whichever of this method and getIcon loads the image first fills the cache, and
            // later calls of either method return that icon.
            if (cachedIcon != null)
            {
                return cachedIcon;
            }

            File customFile = new File(FileManagement.getAppDataDir() + File.separator + "gno-images" + File.separator + customImage);
            // The test is a substring match on the file name, so a name such as a.svg.png also
            // takes the SVG branch.
            if (customFile.getName().contains(".svg"))
            {

                SVGIcon svgIcon = new SVGIcon();
                svgIcon.setSvgURI(customFile.toURI());
                svgIcon.setScaleToFit(true);
                svgIcon.setAntiAlias(true);
                Icon icon = svgIcon;
                // The cache is filled only when empty; without synchronization, concurrent first
                // calls may each load the file.
                if (cachedIcon == null)
                {
                    cachedIcon = icon;
                }
                return icon;
            }
            else
            {
                ImageIcon ic = new ImageIcon(customFile.getAbsolutePath());
                if (cachedIcon == null)
                {
                    cachedIcon = ic;
                }
                return ic;
            }
        }
        else
        {
            return shapeType.getIcon();
        }
    }

    /**
     * Returns an object with equal fields but an empty cache, so its next icon call reads the file
     * again; this instance keeps its own cache.
     */
    public GenericNetworkObject clearCachedIcon()
    {
        GenericNetworkObject gno = new GenericNetworkObject(getId(), getType(), getShapeType(), getAddress(), getSubnets(), getExternalResource(), getLabel(), getTooltip(), getScaleFactor(), getCustomImage());
        return gno;
    }

    /**
     * Every call wraps the result in a new ScaledIcon with scaleFactor, while the cache holds the
     * unscaled icon.
     */
    public Icon getIcon()
    {
        if (customImage != null && customImage.length() > 0)
        {
            if (cachedIcon != null)
            {
                return new ScaledIcon(cachedIcon, scaleFactor);
            }
            File customFile = new File(FileManagement.getAppDataDir().getAbsolutePath() + File.separator + "gno-images" + File.separator + customImage);
            // When the custom file is missing, the ROUTER icon is used instead of this object's
            // shapeType, and nothing is cached, so each later call checks the file again.
            if (customFile.exists())
            {
                if (customFile.getName().contains(".svg"))
                {
                    SVGIcon svgIcon = new SVGIcon();
                    svgIcon.setSvgURI(customFile.toURI());
                    svgIcon.setScaleToFit(true);
                    svgIcon.setAntiAlias(true);
                    Icon icon = svgIcon;
                    if (cachedIcon == null)
                    {
                        cachedIcon = icon;
                    }
                    return new ScaledIcon(icon, scaleFactor);
                }
                else
                {
                    ImageIcon ic = new ImageIcon(customFile.getAbsolutePath());
                    if (cachedIcon == null)
                    {
                        cachedIcon = ic;
                    }
                    return new ScaledIcon(ic, scaleFactor);
                }
            }
            else
            {
                return new ScaledIcon(GenericNetworkObjectShapeType.ROUTER.getIcon(), scaleFactor);
            }
        }
        else
        {
            return new ScaledIcon(shapeType.getIcon(), scaleFactor);
        }

    }

    /**
     * Returns a rectangle centred on the origin, sized by the icon's width and height times
     * scaleFactor; e.g. a 32 by 24 icon at scale 1.5 gives origin (-24, -18) and size 48 by 36. It
     * never reads or fills cachedIcon, so a custom image is loaded again on every call.
     */
    public Shape getShape()
    {
        if (customImage != null && customImage.length() > 0)
        {
            File customFile = new File(FileManagement.getAppDataDir().getAbsolutePath() + File.separator + "gno-images" + File.separator + customImage);
            // Here the .svg test is on customImage itself rather than on the resolved file name,
            // and this branch does not check that the file exists.
            if (customImage.contains(".svg"))
            {
                SVGIcon svgIcon = new SVGIcon();
                svgIcon.setSvgURI(customFile.toURI());
                svgIcon.setScaleToFit(true);
                svgIcon.setAntiAlias(true);
                // The SVG icon is turned into an Image by CustomIconUtils.iconToImage and wrapped
                // in ImageIcon to read its width and height.
                ImageIcon ic = new ImageIcon(CustomIconUtils.iconToImage(svgIcon));
                double width = scaleFactor * ic.getIconWidth();
                double height = scaleFactor * ic.getIconHeight();
                return new Rectangle2D.Double(-width / 2, -height / 2, width, height);
            }
            else
            {
                // A missing raster file falls back to the ROUTER icon's size, matching the
                // fallback in getIcon.
                Icon ic = customFile.exists() ? new ImageIcon(customFile.getAbsolutePath()) : GenericNetworkObjectShapeType.ROUTER.getIcon();
                double width = scaleFactor * ic.getIconWidth();
                double height = scaleFactor * ic.getIconHeight();
                return new Rectangle2D.Double(-width / 2, -height / 2, width, height);
            }
        }
        else
        {
            Icon icon = shapeType.getIcon();
            double width = scaleFactor * icon.getIconWidth();
            double height = scaleFactor * icon.getIconHeight();
            return new Rectangle2D.Double(-width / 2, -height / 2, width, height);
        }
    }

    public String getExternalResource()
    {
        return externalResource;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof GenericNetworkObject))
        {
            return false;
        }

        GenericNetworkObject gno = (GenericNetworkObject) o;

        // Compares all ten persistent fields and ignores cachedIcon; scaleFactor uses ==, so 0.0
        // equals -0.0, and two distinct objects with a NaN scale never compare equal.
        return Objects.equals(id, gno.id) && Objects.equals(type, gno.type) && Objects.equals(shapeType, gno.shapeType)
                && Objects.equals(address, gno.address) && Objects.equals(subnets, gno.subnets)
                && Objects.equals(externalResource, gno.externalResource) && Objects.equals(label, gno.label)
                && Objects.equals(tooltip, gno.tooltip) && Objects.equals(customImage, gno.customImage) && scaleFactor == gno.scaleFactor;

    }

    @Override
    public int hashCode()
    {
        // XOR of the field hashes with scaleFactor truncated to int, so scales 1.2 and 1.7 hash
        // alike; objects that are equal still get equal hashes.
        return (Objects.hashCode(id) ^ Objects.hashCode(type) ^ Objects.hashCode(shapeType) ^ Objects.hashCode(address)
                ^ Objects.hashCode(subnets) ^ Objects.hashCode(externalResource) ^ Objects.hashCode(label)
                ^ Objects.hashCode(tooltip) ^ Objects.hashCode(customImage) ^ (int) scaleFactor);
    }

    @Override
    public String toString()
    {
        return "GenericNetworkObject[id=" + id + ",type=" + type + ",shapeType=" + shapeType + ",address=" + address + ",subnet=" + subnets + ",externalResource =" + externalResource + ",label=" + label + ",tooltip=" + tooltip + ",scaleFactor=" + scaleFactor + ",customImage=" + customImage + "]";
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
    {
        // Restores the fields, then calls getIcon to refill the transient cache. This reads the
        // custom image file during deserialization; if no custom image is set or the file is
        // missing, the cache stays null.
        inputStream.defaultReadObject();
        getIcon();
    }

}
