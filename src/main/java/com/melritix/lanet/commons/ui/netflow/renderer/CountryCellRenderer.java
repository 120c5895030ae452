/*
 * Renders country table cells as a flag icon plus "code/name" text, accepting either country
 * objects or flow-field wrappers that hold a country, a country code or a country name. Each
 * branch resolves the value to a country, gets its flag through CountryFlagUtil, and substitutes
 * "-" or "Unknown" when the code is "--" or nothing resolves. Because one renderer component is
 * reused for every cell, every path sets both icon and text, so no earlier cell's state carries
 * over.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDestinationCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFNullDelimStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSourceCountry;
import com.melritix.lanet.commons.ui.netflow.country.CountryFlagUtil;
import com.maxmind.geoip.Country;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CountryCellRenderer extends DefaultTableCellRenderer {
  /**
   * Mixed-case text shown for unknown countries; its upper-cased form is compared with the
   * country's name to recognise the unknown entry.
   */
  private static final String UKNOWN_COUNTRY = "Unknown";

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Selection colours go through super.setBackground because DefaultTableCellRenderer's own
    // setBackground also stores the colour as the unselected background, which would carry into
    // later unselected cells.
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      super.setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }

    if (null != value) {
      if (value instanceof LiveActionCountry) {
        LiveActionCountry country = (LiveActionCountry) value;
        setIcon(CountryFlagUtil.getFlag(country.getCode()));
        setText(country.getCode() + "/" + country.getName());
        // For the "--" code the text is replaced: a name of "UNKNOWN" shows "Unknown" and any
        // other name shows "-". The icon set above is kept.
        if ("--".equals(country.getCode())) {
          if (country.getName().equals(UKNOWN_COUNTRY.toUpperCase()))
            setText(UKNOWN_COUNTRY);
          else
            setText("-");
        }

        return this;
      } else if (value instanceof FFCountry) {
        LiveActionCountry country = ((FFCountry) value).getObjectValue();

        if (country != null) {
          setIcon(CountryFlagUtil.getFlag(country.getCode()));
          setText(country.getCode() + "/" + country.getName());
          if ("--".equals(country.getCode())) {
            // Same "--" handling as above, except that a value that is also a source or
            // destination country field shows "-" even for the UNKNOWN name.
            if (country.getName().equals(UKNOWN_COUNTRY.toUpperCase()))
              if (value instanceof FFSourceCountry || value instanceof FFDestinationCountry)
                setText("-");
              else
                setText(UKNOWN_COUNTRY);
            else
              setText("-");
          }
        } else {
          setIcon(null);
          setText("-");
        }

        return this;
      } else if (value instanceof FFDefaultStringValue) {
        String code = ((FFDefaultStringValue) value).getObjectValue();
        // The string is treated only as a country code; a "--" result and a failed lookup both
        // show "-" without a flag.
        Country country = CountryParser.getCountryFromCode(code);
        if (country != null) {
          LiveActionCountry laCountry = new LiveActionCountry(country.getCode(), country.getName());

          if (laCountry.getCode().equals("--")) {
            setIcon(null);
            setText("-");
          } else {
            setText(laCountry.getCode() + "/" + StringUtils.capitalize(laCountry.getName()));
            setIcon(CountryFlagUtil.getFlag(laCountry.getCode()));
          }


        } else {
          setIcon(null);
          setText("-");
        }

        return this;
      } else if (value instanceof FFNullDelimStringValue) {
        String countryString = ((FFNullDelimStringValue) value).getObjectValue();
        Country country = CountryParser.getCountryFromCode(countryString);
        // Falls back to a name lookup after stripping double quotes and upper-casing, so a quoted
        // France becomes FRANCE.
        if (country == null)
          country = CountryParser.getCountryFromName(countryString.replaceAll("\"", "").toUpperCase());

        if (country != null) {
          LiveActionCountry laCountry = new LiveActionCountry(country.getCode(), country.getName());

          if (laCountry.getCode().equals("--")) {
            setIcon(null);
            setText("-");
          } else {
            setText(laCountry.getCode() + "/" + StringUtils.capitalize(laCountry.getName()));
            setIcon(CountryFlagUtil.getFlag(laCountry.getCode()));
          }

        } else {
          setIcon(null);
          setText("-");
        }

        return this;
      } else if (value instanceof FFLiveActionMappedField) {
        // Unlike the other branches, an unresolvable mapped field shows "Unknown" rather than "-".
        Country country = FlexEntryUtil.getCountry((FFLiveActionMappedField) value);
        if (country != null) {
          LiveActionCountry laCountry = new LiveActionCountry(country.getCode(), country.getName());

          if ("--".equals(laCountry.getCode())) {
            setIcon(null);
            setText("-");
          } else {
            setText(laCountry.getCode() + "/" + StringUtils.capitalize(laCountry.getName()));
            setIcon(CountryFlagUtil.getFlag(laCountry.getCode()));
          }
        } else {
          setIcon(null);
          setText("Unknown");
        }

        return this;
      }
    }

    // Reached for null and for any type not handled above.
    setIcon(null);
    setText("-");

    return this;
  }
}
