package com.cyvabex.im.library.pay.ui.gift.bean;

/**
 * A type 1 gift, played from the animation config at configPath.
 */
public class AnimatedGift extends Gift {
    private String configPath;

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
}
