// Stand-in for the commercial JP licence-protection library (com.jp.protection), which no Maven
// repository serves. This stand-in validates nothing and never grants a licence: no licence is ever
// read, and every check answers "not licensed".
// Facts about the protected product shown in licence dialogs.
package com.jp.protection.pub;

public class ProductInfo {

    private final String product;
    private final String copyright;

    public ProductInfo(String product, String copyright) {
        this.product = product;
        this.copyright = copyright;
    }

    public String getProduct() {
        return product;
    }

    public String getCopyright() {
        return copyright;
    }
}
