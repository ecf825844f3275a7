/*
 * Plain holder of the car's settings with one getter and setter per field and no checks or derived
 * values; AppLauncher shows the round trip, reading it with Tools.readConfig, changing the IP and
 * writing it back with Tools.saveConfig.
 */
package com.zenrilin.config;

/**
 * The car's connection, speed and folder settings, kept in the "config_data" preferences by Tools.
 */
public class ConfigInfo {
    /**
     * Stored as given; nothing here checks its form, and an unset value stays null.
     */
    private String ip;
    /**
     * Ports default to 0 until set; no range is enforced here.
     */
    private int videoPort;
    private int controlPort;
    /**
     * Held apart from ip and videoPort; setting either of those does not change this string, so
     * they can disagree.
     */
    private String videoUrl;
    private int speedLeft;
    private int speedRight;
    private int basicSpeed;
    private int offsetSpeed;
    /**
     * Held apart from offsetSpeed; neither setter derives one from the other, so callers must keep
     * them in step themselves.
     */
    private int offsetSpeedProgress;
    /**
     * Folder paths are held as plain strings; this class does not check that they exist.
     */
    private String videoPath;
    private String imagePath;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getSpeedLeft() {
        return speedLeft;
    }

    public void setSpeedLeft(int speedLeft) {
        this.speedLeft = speedLeft;
    }

    public int getSpeedRight() {
        return speedRight;
    }

    public void setSpeedRight(int speedRight) {
        this.speedRight = speedRight;
    }

    public int getBasicSpeed() {
        return basicSpeed;
    }

    public void setBasicSpeed(int basicSpeed) {
        this.basicSpeed = basicSpeed;
    }

    public int getOffsetSpeed() {
        return offsetSpeed;
    }

    public void setOffsetSpeed(int offsetSpeed) {
        this.offsetSpeed = offsetSpeed;
    }

    public int getOffsetSpeedProgress() {
        return offsetSpeedProgress;
    }

    public void setOffsetSpeedProgress(int offsetSpeedProgress) {
        this.offsetSpeedProgress = offsetSpeedProgress;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
