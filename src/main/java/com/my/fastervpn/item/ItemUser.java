/*
 * Holds a user's fields as strings set once through the constructor. LoadProfile builds a new one
 * to change anything, carrying over the auth id, login type and background image from the old one.
 */
package com.my.fastervpn.item;

public class ItemUser {

    private final String id, name, email, mobile, authID, loginType, images, imagesBg, verified;

    /**
     * All nine arguments are strings, so swapping two, such as email and mobile, compiles without
     * error; the order matters.
     */
    public ItemUser(String id, String name, String email, String mobile, String authID, String loginType,
                    String images, String imagesBg, String verified) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.authID = authID;
        this.loginType = loginType;
        this.images = images;
        this.imagesBg = imagesBg;
        this.verified = verified;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAuthID() {
        return authID;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getImages() {
        return images;
    }

    public String getImagesBg() {
        return imagesBg;
    }

    public String getVerified() {
        return verified;
    }
}
