/*
 * Stand-in for the push SDK's notification builder (the SDK is served by no package registry).
 * It only keeps the settings the app gives it; with no push delivered, no notification is built.
 */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {

    private final int layoutId, iconId, titleId, textId;
    private int flags, defaults, statusbarIcon, layoutDrawable;
    private String sound;

    public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.titleId = titleId;
        this.textId = textId;
    }

    public void setNotificationFlags(int flags) {
        this.flags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        this.defaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        this.statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        this.layoutDrawable = drawable;
    }

    public void setNotificationSound(String sound) {
        this.sound = sound;
    }
}
