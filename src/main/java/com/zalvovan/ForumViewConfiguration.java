/*
 * Holds four display flags for the forum screen, copied once from a Builder into final fields so a
 * built configuration never changes. The getters expose those fields, and toString prints them all
 * for logs.
 */
package com.zalvovan;

/**
 * How the forum's screen is shown: rotation with the device, the page from local data instead of
 * the server, a dimmed background, immersive full screen. Made with a Builder; the defaults are a
 * server page, dimmed, without rotation or immersive mode.
 */
public class ForumViewConfiguration {
    public enum ImmersiveMode {
        NONE,
        USE
    }

    private final boolean useRotation;
    private final boolean useLocalData;
    private final boolean useDim;
    private final ImmersiveMode useImmersiveSticky;

    /**
     * Private, so Builder.build is the only way to create one.
     */
    private ForumViewConfiguration(Builder builder) {
        this.useRotation = builder.useRotation;
        this.useLocalData = builder.useLocalData;
        this.useDim = builder.useDim;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    @Override
    public String toString() {
        return "useRotation : " + useRotation + ", useLocalData : " + useLocalData + ", useDim : " + useDim
                + ", useImmersiveSticky : " + useImmersiveSticky;
    }

    public static class Builder {
        private boolean useRotation = false;
        private boolean useLocalData = false;
        private boolean useDim = true;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        /**
         * Each build makes a new configuration from the builder's values at that moment; later
         * builder changes do not reach it.
         */
        public ForumViewConfiguration build() {
            return new ForumViewConfiguration(this);
        }
    }
}
