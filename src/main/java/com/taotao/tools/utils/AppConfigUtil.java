/*
 * Declares key names for reward video settings and a switch that reports whether that feature is
 * on.
 */
package com.taotao.tools.utils;

/**
 * @Description AppConfigUtil
 */
public class AppConfigUtil {

    public interface Key {
        /**
         * <p>激励视频开关</p>
         */
        String reward_video = "reward_video";
        String reward_video_background = "reward_video_background";
    }

    public static boolean isRewardVideoOpen() {
        // Hard-coded false, so every caller sees reward video as off.
        return false;
    }
}
