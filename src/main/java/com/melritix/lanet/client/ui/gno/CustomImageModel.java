/*
 * Holds the file name of the chosen custom image; the dialog writes it on OK and sets it to null
 * when that file is deleted.
 */
package com.melritix.lanet.client.ui.gno;

public class CustomImageModel {

    private String customImage;

    public CustomImageModel(String customImage) {
        this.customImage = customImage;
    }

    public String getCustomImage() {
        return customImage;
    }

    public void setCustomImage(String customImage) {
        this.customImage = customImage;
    }

}
