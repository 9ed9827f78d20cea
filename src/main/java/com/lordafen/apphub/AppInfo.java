/*
 * Serializable record of one installed app: display name, package name, icon as an encoded string
 * and a numeric category. Lists of it are saved to preferences as JSON with Gson and read back at
 * startup.
 */
package com.lordafen.apphub;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private String name;
    private String packageName;
    private String iconEncoded;
    private int category;

    public String getName() {
        return name;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getCategory() {
        return category;
    }

    public void setIconEncoded(String iconEncoded) {
        this.iconEncoded = iconEncoded;
    }

    public String getIconEncoded() {
        return iconEncoded;
    }
}
