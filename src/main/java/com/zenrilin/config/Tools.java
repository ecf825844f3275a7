/*
 * Static helpers for the app's settings screen. saveConfig and readConfig store a ConfigInfo in
 * the "config_data" SharedPreferences file, and both copy the server IP, control port and video
 * port into Global. showDialog opens a numeric input dialog for one setting. A valid entry updates
 * the setting, the shown text and the saved config. There are also a toast helper, an IPv4 pattern
 * check, an hh:mm:ss formatter and a byte-to-hex converter.
 */
package com.zenrilin.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrilin.R;

import java.lang.reflect.Field;

public class Tools {
    public static void tips(Context mContext, String content) {
        // Appending "" turns a null content into the text "null" instead of passing null to
        // makeText.
        Toast t = Toast.makeText(mContext, (content + ""), Toast.LENGTH_SHORT);
        t.show();
    }

    public static void saveConfig(Context context, ConfigInfo config) {

        SharedPreferences.Editor editor = context.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit();
        // The IP is stored under the empty key, and readConfig reads the same key, so the two must
        // be changed together.
        editor.putString("", config.getIp());
        editor.putInt("videoPort", config.getVideoPort());
        editor.putInt("controlPort", config.getControlPort());
        editor.putString("videoUrl", config.getVideoUrl());
        editor.putInt("speedLeft", config.getSpeedLeft());
        editor.putInt("speedRight", config.getSpeedRight());
        editor.putInt("basicSpeed", config.getBasicSpeed());
        editor.putInt("offsetSpeed", config.getOffsetSpeed());
        editor.putInt("offsetSpeedProgress", config.getOffsetSpeedProgress());
        editor.putString("videoPath", config.getVideoPath());
        editor.putString("imagePath", config.getImagePath());
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values for the next readConfig.
        editor.apply();
        Global.SERVER_IP = config.getIp();
        Global.CONTROL_PORT = config.getControlPort();
        Global.VIDEO_PORT = config.getVideoPort();
    }

    public static ConfigInfo readConfig(Context context) {
        ConfigInfo configInfo = new ConfigInfo();
        SharedPreferences preferences = context.getSharedPreferences("config_data", Context.MODE_PRIVATE);

        // Defaults apply when a key is absent: no IP, control port 2001, video port 8080, the
        // string "null" for the URL, and SD-card based paths.
        configInfo.setIp(preferences.getString("", ""));
        configInfo.setControlPort(preferences.getInt("controlPort", 2001));
        configInfo.setVideoPort(preferences.getInt("videoPort", 8080));
        configInfo.setVideoUrl(preferences.getString("videoUrl", "null"));
        configInfo.setSpeedLeft(preferences.getInt("speedLeft", 250));
        configInfo.setSpeedRight(preferences.getInt("speedRight", 200));
        configInfo.setBasicSpeed(preferences.getInt("basicSpeed", 150));
        configInfo.setOffsetSpeed(preferences.getInt("offsetSpeed", 0));
        configInfo.setOffsetSpeedProgress(preferences.getInt("offsetSpeedProgress", 50));
        configInfo.setImagePath(preferences.getString("imagePath", Global.SDCARD_PATH + Global.IMAGEPATH));
        configInfo.setVideoPath(preferences.getString("videoPath", Global.SDCARD_PATH + Global.VIDEOPATH));

        Global.SERVER_IP = configInfo.getIp();
        Global.CONTROL_PORT = configInfo.getControlPort();
        Global.VIDEO_PORT = configInfo.getVideoPort();

        return configInfo;
    }

    public static boolean matchRegex(String str) {
        String regex = "^((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)$";
        return str.matches(regex);
    }

    public static String getTimeStr(long time) {
        // time is in seconds; 3725 gives 1 hour, remainder 125, 2 minutes and 5 seconds, so
        // "01:02:05".
        int hour = (int) (time / 3600);
        int sec_div = (int) (time % 3600);
        int min = sec_div / 60;
        int sec = sec_div % 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    public static void showDialog(final Context context, View v, final SettingInfo settingInfo) {
        final TextView temp = (TextView) v;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.inputStr));
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTextColor(Color.BLACK);
        editText.setText(temp.getText());
        // An optional listener from settingInfo can limit which characters the field accepts
        // beyond the number input type.
        if (settingInfo.getKeyListener() != null)
            editText.setKeyListener(settingInfo.getKeyListener());
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        builder.setView(editText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String t = editText.getText().toString();
                // Empty input does nothing, so the dialog closes and the setting is left
                // unchanged.
                if (t != null && (!t.equals(""))) {
                    if ((settingInfo.getMatchRegex() != null) && (!t.matches(settingInfo.getMatchRegex()))) {
                        Tools.tips(context, settingInfo.getTitle() + context.getResources().getString(R.string.illegalStr));
                        try {
                            // Sets the private mShowing flag two superclasses up; set to false,
                            // the button's automatic dismiss treats the dialog as already hidden,
                            // keeping it open for another try.
                            Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");

                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The callback runs before saveConfig, so whatever it changes in
                        // Global.configInfo is included in the save.
                        settingInfo.setValue(t);
                        if (settingInfo.getSettingCallBack() != null)
                            settingInfo.getSettingCallBack().setConfigInfo();
                        temp.setText(t);
                        Tools.saveConfig(context, Global.configInfo);
                        Global.check.check();
                        try {
                            // Restores mShowing to true, because an earlier rejected entry may
                            // have set it false; this lets the dialog dismiss normally.
                            Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Same restore as on success, so Cancel still closes the dialog after a
                    // rejected entry.
                    Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The back key cannot dismiss it, but a touch outside can, since setCanceledOnTouchOutside
        // re-enables cancelling for that case.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Puts the cursor after the existing text and toggles the soft keyboard once the
                // dialog is visible.
                editText.setSelection(editText.getText().length());
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    public static String printHEX(final byte n) {
        String str = "";

        int num = 0;
        int testBit = 0x01;
        int i;
        // Copies bits 0 to 3 of n into num; values 10 to 15 become 'A' to 'F' through 65.
        for (i = 0; i < 4; i++) {
            num = num | (n & testBit);
            testBit <<= 1;
        }
        if (num > 9)
            str += (char) (num - 10 + 65);
        else str += num;

        // num still holds the low nibble while bits 4 to 7 are added, and shifting right by 4 then
        // leaves only the high nibble.
        for (i = 0; i < 4; i++) {
            num = num | (n & testBit);
            testBit <<= 1;
        }
        // For 0x3A, the low nibble 10 gives "A", then num becomes 0x3A and shifts to 3, so the
        // result is "3A"; (byte)0xF0 gives "F0".
        num >>= 4;
        if (num > 9)
            str = (char) (num - 10 + 65) + str;
        else str = num + str;

        return str;
    }
}
