/*
 * Holds one settings row: a fixed title, a value that can change, optional input rules and
 * optional callbacks. MyAdapter reads the title and value when it binds a row and calls the click
 * and long-click listeners when the value view is touched; the key listener, regex and settings
 * callback are only stored here for whatever code edits the entry.
 */
package com.zenrilin.config;

import android.text.method.KeyListener;
import android.view.View;

/**
 * One row of the settings list: a title and its value, with the input rules and the actions that
 * a click or long click on the value starts.
 */
public class SettingInfo {

    /**
     * Takes no arguments, so the callee must read whatever it needs from elsewhere.
     */
    public interface SettingCallBack {
        void setConfigInfo();
    }

    public interface OnItemClickListener {
        void onClick(View v);
    }

    /**
     * MyAdapter marks a long press as handled only when this listener is set.
     */
    public interface OnItemLongClickListener {
        void onLongClick(View v);
    }

    private String title;
    private String value;
    /**
     * Only stored; no method here applies it or the regex below to value, and both stay null until
     * set.
     */
    private KeyListener keyListener;
    private String matchRegex;
    private SettingCallBack settingCallBack;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * The title has no setter and stays fixed; only the value can change.
     */
    public SettingInfo(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes only this field; a row already shown keeps its old text until MyAdapter binds it
     * again.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public KeyListener getKeyListener() {
        return keyListener;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public String getMatchRegex() {
        return matchRegex;
    }

    public void setMatchRegex(String matchRegex) {
        this.matchRegex = matchRegex;
    }

    public SettingCallBack getSettingCallBack() {
        return settingCallBack;
    }

    public void setSettingCallBack(SettingCallBack settingCallBack) {
        this.settingCallBack = settingCallBack;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
}
