package com.melritix.lanet.commons.core.site.regions;

/**
 * Listed from the largest area to the smallest, and ordinal order follows that.
 */
public enum RegionType {
    CONTINENT,         //A large continuous mass of land, such as EUROPE
    COUNTRY,           //country, such as FRANCE
    STATE,             //A state, territory, province, region or zone geographically or politically within a country
    CITY               //large city or metropolitan area, such as LONDON
}
