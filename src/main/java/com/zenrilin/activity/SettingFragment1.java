/*
 * Lists editable settings in a RecyclerView: image and video folders, IP address, control and
 * video ports, and display mode. Each row is seeded from Global.configInfo and written back into
 * it by callbacks. A click on a folder row stores the clicked view in tempTextView and asks for
 * storage write permission with a request code from 0 to 3. Once permission is granted, Explorer
 * opens for a result. onActivityResult then writes the chosen folder into the row view, its
 * SettingInfo and the config, with Explorer request code 1 meaning video and 2 meaning image.
 */
package com.zenrilin.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilin.R;
import com.zenrilin.config.ConfigInfo;
import com.zenrilin.config.Global;
import com.zenrilin.config.PaintVideo;
import com.zenrilin.config.SettingInfo;
import com.zenrilin.config.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingFragment1 extends Fragment implements EasyPermissions.PermissionCallbacks{

    private View mView = null;
    private List<SettingInfo> content = null;
    private TextView  tempTextView ;
    private SettingInfo videoPath ,imagePath;
    private ConfigInfo configInfo_t;
    private Context context = null;
    private static final String TAG = "SettingFragment1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is reused when the fragment view is recreated, but the list is rebuilt
        // each time so rows show current config values.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_setting, container, false);
        }
        context = getContext();
        configInfo_t = Global.configInfo;
        RecyclerView recyclerView = mView.findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        initContent();
        MyAdapter myAdapter = new MyAdapter(content);
        recyclerView.setAdapter(myAdapter);
        return mView;
    }

    /**
     * Requires Global.configInfo to be set, since the path, address and port rows read it
     * directly.
     */
    public void initContent(){
        content = new ArrayList<>();
        LogUtil.d(TAG, "initContent: "+(Global.configInfo == null));
        imagePath = new SettingInfo("Image Path",Global.configInfo.getImagePath());
        // Permission request codes are 2 for a short click and 3 for a long click on images, and 0
        // and 1 for videos. The odd codes pass the row's current text to Explorer as its start
        // folder.
        imagePath.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                tempTextView = (TextView) v;
                getPermissions(2);
            }
        });
        imagePath.setOnItemLongClickListener(new SettingInfo.OnItemLongClickListener() {
            @Override
            public void onLongClick(View v) {
                tempTextView = (TextView) v;
                getPermissions(3);
            }
        });
        content.add(imagePath);

        videoPath = new SettingInfo("Video Path", Global.configInfo.getVideoPath());
        videoPath.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                tempTextView = (TextView) v;
                getPermissions(0);
            }
        });
        videoPath.setOnItemLongClickListener(new SettingInfo.OnItemLongClickListener() {
            @Override
            public void onLongClick(View v) {
                tempTextView = (TextView) v;
                getPermissions(1);
            }
        });
        content.add(videoPath);


        final SettingInfo settingInfo = new SettingInfo("IP Address", Global.configInfo.getIp());
        // Only digits and dots can be typed into the address field.
        settingInfo.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789.".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        settingInfo.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                Global.configInfo.setIp(settingInfo.getValue());
            }
        });
        settingInfo.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showDialog(context, v, settingInfo);
            }
        });
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        //TODO 对该正则进行测试
        settingInfo.setMatchRegex(regex);
        content.add(settingInfo);

        final SettingInfo controlSet = new SettingInfo("Control Port", Global.configInfo.getControlPort() +"");
        controlSet.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                // The stored value is parsed as an int; the port pattern set below allows only 1
                // to 65535.
                Global.configInfo.setControlPort(Integer.parseInt(controlSet.getValue()));
            }
        });
        controlSet.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showDialog(context, v, controlSet);
            }
        });
        // Matches 1 to 65535 without leading zeros: "8080" and "65535" pass, "0" and "65536" fail.
        controlSet.setMatchRegex("^(([1-9][0-9]{0,3})|([1-5]\\d{4})|(6[0-4]\\d{3})|(65[0-4]\\d{2})|(655[0-2]\\d)|(6553[0-5]))$");
        content.add(controlSet);


        final SettingInfo videoSet = new SettingInfo("Video Port", Global.configInfo.getVideoPort() +"");
        videoSet.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                Global.configInfo.setVideoPort(Integer.parseInt(videoSet.getValue()));
            }
        });
        videoSet.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showDialog(context, v, videoSet);
            }
        });
        videoSet.setMatchRegex("^(([1-9][0-9]{0,3})|([1-5]\\d{4})|(6[0-4]\\d{3})|(65[0-4]\\d{2})|(655[0-2]\\d)|(6553[0-5]))$");
        content.add(videoSet);

        final SettingInfo video_mode = new SettingInfo("DISPLAY_MODE", Global.VIDEOMODE+"");
        video_mode.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two PaintVideo modes, so any value other than VIDEO_MODE1
                // becomes VIDEO_MODE1. This changes Global.VIDEOMODE at once and leaves the config
                // untouched.
                if(Global.VIDEOMODE == PaintVideo.VIDEO_MODE1){
                    Global.VIDEOMODE = PaintVideo.VIDEO_MODE2;
                }
                else {
                    Global.VIDEOMODE = PaintVideo.VIDEO_MODE1;
                }
                ((TextView) v).setText(Global.VIDEOMODE+"");
            }
        });
        content.add(video_mode);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Explorer sets result code 1 only from its confirm button; leaving it any other way gives
        // RESULT_CANCELED and nothing changes. A trailing slash is appended, so folder /sdcard/v
        // is stored as /sdcard/v/.
        if(requestCode ==1 && resultCode==1) {
            String temp = data.getStringExtra("videoPath")+"/";
            if(tempTextView!= null)
                tempTextView.setText(temp);
            videoPath.setValue(temp);
            Global.configInfo.setVideoPath(temp);
        }
        else if(requestCode == 2 && resultCode == 1){
            String temp = data.getStringExtra("videoPath")+"/";
            if(tempTextView!= null)
                tempTextView.setText(temp);
            imagePath.setValue(temp);
            Global.configInfo.setImagePath(temp);
        }
    }

    public void getPermissions(int type){
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The row type becomes the permission request code so onPermissionsGranted can tell which
        // row and mode asked.
        EasyPermissions.requestPermissions(this,getResources().getString(R.string.requestPerStr),
                R.string.yes,R.string.no,type, perms);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Creates the folder named by the clicked row if it is missing, before Explorer opens.
        // tempTextView must already have been set by a row click.
        final File file = new File(tempTextView.getText().toString());
        if(!file.exists()){
            file.mkdirs();
        }

        switch (requestCode){
            case 0:{
                Intent intent = new Intent(getContext(),Explorer.class);
                // Codes 0 and 2 open Explorer at its default folder, while 1 and 3 start at the
                // row's path. Explorer request 1 means video and 2 means image.
                startActivityForResult(intent,1);
            }break;
            case 1:{
                Intent intent = new Intent(getContext(),Explorer.class);
                intent.putExtra("path",tempTextView.getText().toString());
                startActivityForResult(intent,1);
            }break;
            case 2:{
                Intent intent = new Intent(getContext(),Explorer.class);
                startActivityForResult(intent,2);
            }break;
            case 3:{
                Intent intent = new Intent(getContext(),Explorer.class);
                intent.putExtra("path",tempTextView.getText().toString());
                startActivityForResult(intent,2);
            }break;
            default:break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Joins the denied permissions with newlines and drops the last one, so ["A", "B"] becomes
        // A, a newline, B.
        StringBuffer sb = new StringBuffer();
        for(String str:perms){
            sb.append(str);
            sb.append("\n");
        }
        sb.replace(sb.length()-1,sb.length(),"");
        // The settings dialog is shown only for a permanent denial; a plain denial does nothing,
        // and the row can be clicked again.
        if(EasyPermissions.somePermissionPermanentlyDenied(this,perms)){
            new AppSettingsDialog.Builder(this)
                    .setRationale(getResources().getString(R.string.needStr)
                            +sb
                            +getResources().getString(R.string.permissionStr))
                    .setPositiveButton(getResources().getString(R.string.yes))
                    .setNegativeButton(getResources().getString(R.string.no))
                    .build()
                    .show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lifecycle logging appears only while LogUtil debug is on.
        LogUtil.d(TAG, "onStop: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy: ");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
