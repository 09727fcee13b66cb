/*
 * Image type codes, 1 for merchant images and 2 for product images.
 */
package com.callatra.scala.enums;

public enum ImgTypeEnum {
    商户图片(1),
    商品图片(2);

    private int imgType;

    ImgTypeEnum(int imgType) {
        this.imgType = imgType;
    }

    public int getImgType() {
        return imgType;
    }
}
