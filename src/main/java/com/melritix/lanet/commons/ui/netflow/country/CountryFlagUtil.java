/*
 * Loads country flag images from PNG resources beside this class and caches them by lower-cased
 * country code, returning null for the unknown-country code or for any flag that cannot be loaded.
 */
package com.melritix.lanet.commons.ui.netflow.country;

import com.melritix.lanet.commons.core.country.CountryLookup;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CountryFlagUtil {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final Map<String, ImageIcon> flagMapCache = new ConcurrentHashMap<>();

  /**
   * The code must be non-null. Only successful loads are cached, so a code with no image repeats
   * the resource lookup on every call. Read failures are logged and yield null.
   */
  public static ImageIcon getFlag(String countryCode) {
    ImageIcon img = null;
    if (!CountryLookup.UNKNOWN_COUNTRY.getCode().equals(countryCode)) {
      String lcCountryCode = countryCode.toLowerCase();
      img = flagMapCache.get(lcCountryCode);
      if (img == null) {
        String imageName = "country_flags/" + lcCountryCode + ".png";
        try (InputStream in = CountryFlagUtil.class.getResourceAsStream(imageName)) {
          if (in != null) {
            img = new ImageIcon(ImageIO.read(in));
            flagMapCache.put(lcCountryCode, img);
          }
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
    }

    return img;
  }
}
