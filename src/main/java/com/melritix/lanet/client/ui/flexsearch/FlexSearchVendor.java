/*
 * Contract for an object whose flex search string can be read and replaced.
 */
package com.melritix.lanet.client.ui.flexsearch;

public interface FlexSearchVendor {
    String getSearchString();

    void setSearchString(String s);
}
