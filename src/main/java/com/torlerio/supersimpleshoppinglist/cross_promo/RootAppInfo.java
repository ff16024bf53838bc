package com.torlerio.supersimpleshoppinglist.cross_promo;

/**
 * One app of the "more apps" screen: its name, tag line and icon, and the package its store page
 * is opened for.
 */
public class RootAppInfo {
    private final String name;
    private final String description;
    private final String iconUrl;
    private final String packageName;

    public RootAppInfo(String name, String description, String iconUrl, String packageName) {
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }
}
