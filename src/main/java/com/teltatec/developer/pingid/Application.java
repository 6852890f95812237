/*
 * Carries an application name given at construction and a fixed service-provider alias "web";
 * nothing assigns the logo URL, so it reads null.
 */
package com.teltatec.developer.pingid;

public class Application {
    private String name;
    private String logoUrl;
    private String spAlias;

    public Application(String name) {
        this.name = name;
        this.spAlias = "web";
    }

    String getName() {
        return this.name;
    }

    String getLogoUrl() {
        return this.logoUrl;
    }

    String getSpAlias() {
        return this.spAlias;
    }
}
