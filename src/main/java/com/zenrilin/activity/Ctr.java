/*
 * Drives a remote car and camera from a full-screen landscape screen: joysticks, buttons and
 * drawer items become text commands written over a TCP control socket, and a video view starts
 * once an HTTP snapshot URL answers 200. checkConnection closes the writer, socket and video
 * thread, clears the flags, then runs two polling runnables on the cached pool, one per port, each
 * looping until its flag turns true and reporting through handler. Commands pass through ctrOrder,
 * which drops them unless a writer exists and controlConnect is set, and queues the write on a
 * single-thread executor. onStart and Global.check start the checks; onStop and onDestroy close
 * the writer and socket, and onDestroy shuts both executors down. Snapshots and recordings first
 * request storage permission, and the grant callback picks the action by request code 0 or 1.
 */
package com.zenrilin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.zenrilin.R;
import com.zenrilin.config.Global;
import com.zenrilin.config.PaintVideo;
import com.zenrilin.config.RockerView;
import com.zenrilin.config.Tools;
import com.velraria.ApplicationLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class Ctr extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks{

    /**
     * Car joystick; its listener sends one car order per reported direction, eight directions plus
     * center.
     */
    private RockerView rockerView = null;
    /**
     * Camera joystick in four directions; a held direction is resent by the camera_thread loop
     * every 200 ms.
     */
    private RockerView rockerView2 = null;
    private TextView conn_text;
    private ProgressBar progressBar;
    private PaintVideo paintVideo;
    /**
     * Control-port TCP connection; CheckControlRunnable creates a new one on each attempt, and
     * checkConnection, onStop and onDestroy close it.
     */
    private Socket socket = null;
    private CircleButton saveImage;
    private CircleButton btnSetting;

    private DrawerLayout drawerLayout;
    private CircleButton btnBeep;

    /**
     * Writer over the control socket, built with autoflush. Static, so it is shared by every
     * instance of this activity; null means there is no usable control channel, and ctrOrder tests
     * for that.
     */
    private static PrintWriter printWriter = null;

    /**
     * Takes the value of printWriter when the class is initialized; it is a separate field, so
     * later assignments to printWriter leave it unchanged.
     */
    public static PrintWriter out = getPrintWriter();

    private NavigationView navigationView;
    private CircleButton btnMakeVideo;

    /**
     * Set while the drawer is opening, so setConfigText runs once per opening instead of on every
     * slide event.
     */
    boolean drawerLayoutShow = false;
    /**
     * True while the camera repeat loop should keep running; the camera listener sets it on a
     * direction and clears it on center.
     */
    private boolean runFlag = false;

    /**
     * Whether tracking was started from the track_s menu item; any car joystick report first sends
     * the tracking stop order and clears it.
     */
    private boolean trackFlag = false;
    /**
     * Makes the video "not connected" tip appear once per checkConnection call instead of once per
     * retry.
     */
    private boolean messFlag = false;
    /**
     * Same one-shot role for the control-port tip; a successful connect resets it so the success
     * tip is also posted once.
     */
    private boolean messFlag2 = false;
    /**
     * Set by CheckVideoRunnable when the snapshot URL returns 200; it ends that loop and gates the
     * snapshot and record buttons.
     */
    private boolean isConnect = false;
    /**
     * Set once the control socket connects; it ends CheckControlRunnable's loop and must be true
     * for ctrOrder to queue anything.
     */
    private boolean controlConnect = false;
    /**
     * True while recording, so the record button toggles between requesting permission to start
     * and stopping.
     */
    private Boolean mVideo = false;
    /**
     * Order the camera loop keeps resending; null after the camera joystick reports center.
     */
    private String cameraOrder = null;
    private Thread camera_thread = null;
    /**
     * Maps action keys to the text written to the control port; filled in initArgs before any
     * listener can fire.
     */
    private Map<String, String> command = null;
    private ExecutorService executorService = null;
    private ExecutorService orderExecutor = null;
    /**
     * Created while the activity is constructed on the main thread, so worker threads post here to
     * reach the views; each message carries its text under the key "value".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Compared by text: a message equal to the connectStr resource, which
            // CheckVideoRunnable posts on success, hides the spinner and status label; every
            // message is then shown as a tip.
            if (data.getString("value").equals(getResources().getString(R.string.connectStr))) {
//                重新连接成功后关闭加载动画和提示字符
                progressBar.setVisibility(View.INVISIBLE);
                conn_text.setVisibility(View.INVISIBLE);
            }
            Tools.tips(Ctr.this, data.getString("value"));
        }
    };

    /**
     * 刷新后，加载圈圈圈显示
     */
    Handler handler_visible = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // checkConnection sends this so the spinner and status text reappear while both ports
            // are retried.
            progressBar.setVisibility(View.VISIBLE);
            conn_text.setVisibility(View.VISIBLE);
        }
    };

    /**
     * 检测控制端口连接
     */
    Runnable controlCheck = new CheckControlRunnable();

    /**
     * 检测视频端口连接
     */
    Runnable networkTask = new CheckVideoRunnable();
    /**
     * 保存图片
     */

    Runnable runnable_image = new GetImageRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is added before setContentView, and orientation is fixed to
        // landscape to suit the two-joystick layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ctr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The config is read and written straight back; initArgs then fills command and creates
        // the executors that the listeners wired in setBtnAffairs call into.
        Global.configInfo = Tools.readConfig(this);

        Tools.saveConfig(this, Global.configInfo);
        initArgs();
        setBtnAffairs();

        // Logs what Tools.matchRegex returns for a fixed address; no state here depends on it.
        LogUtil.d("REGEX", Tools.matchRegex("192.168.1.1") + "");

        // Lets code holding Global restart this activity's connection check by calling
        // Global.check.check().
        Global.check = new Global.Check() {
            @Override
            public void check() {
                checkConnection();
            }
        };
    }

    private void initArgs() {
        command = new HashMap<>();
        // temp is the line terminator appended to most orders; the two speed entries are stored
        // without it.
        String temp = "\r\n\n";
        command.put("car_forward", "MD_up" + temp);
        command.put("car_back", "MD_down" + temp);
        command.put("car_left", "MD_left" + temp);
        command.put("car_right", "MD_right" + temp);
        command.put("car_stop", "MD_stop" + temp);
        command.put("car_forward_left", "MD_up_left" + temp);
        command.put("car_forward_right", "MD_up_right" + temp);
        command.put("car_back_left", "MD_down_left" + temp);
        command.put("car_back_right", "MD_down_right" + temp);
        command.put("camera_up", "DJ_up" + temp);
        command.put("camera_down", "DJ_down" + temp);
        command.put("camera_left", "DJ_left" + temp);
        command.put("camera_right", "DJ_right" + temp);
        command.put("camera_stop", "DJ_middle" + temp);
        command.put("car_speed_left", "SZ_Qian*L");
        command.put("car_speed_right", "R");
        command.put("car_track", "track" + temp);
        command.put("car_track_stop", "stop" + temp);
        command.put("beep", "beep" + temp);
        command.put("beep_stop", "beep_stop" + temp);
        command.put("avoidance", "avoidance" + temp);
        // The checkers and the camera loop share the cached pool; ctrOrder's orders go through one
        // single thread, so they reach the socket in the order ctrOrder is called.
        executorService = Executors.newCachedThreadPool();
        orderExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Opens the left drawer, the same action as the btnSetting button.
        if (id == R.id.action_settings) {
            drawerLayout.openDrawer(Gravity.LEFT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns the current shared writer: null until CheckControlRunnable connects and again after
     * any teardown.
     */
    public static PrintWriter getPrintWriter() {
        return printWriter;
    }

    /**
     * Every flag is reset first because each polling runnable loops only while its flag is false;
     * without the reset a repeated call would start loops that exit at once.
     */
    public void checkConnection() {
        isConnect = false;
        controlConnect = false;
        messFlag = false;
        messFlag2 = false;
        // Stops the video drawing thread so CheckVideoRunnable can restart it after a new
        // successful probe.
        if (paintVideo != null) {
            paintVideo.stopThread();
        }
        try {
            // Nulling the writer makes ctrOrder drop orders until the control port reconnects; the
            // socket is closed after its writer.
            if (printWriter != null) {
                printWriter.close();
                printWriter = null;
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the spinner from the main thread, because the runnables below post to handlers
        // rather than touching views.
        handler_visible.sendEmptyMessage(0);
        LogUtil.d("NETWORK", "run once");
        // Both checks run side by side on the cached pool; each reports its result through handler
        // and sets its own flag.
        executorService.execute(networkTask);
        executorService.execute(controlCheck);
    }

    /**
     * 摇杆设置及其他button设置
     */
    private void setBtnAffairs() {

        // Beep sounds while pressed: ACTION_DOWN sends beep and ACTION_UP sends beep_stop;
        // returning false leaves the touch for the view to handle as well.
        btnBeep = findViewById(R.id.refresh);
        btnBeep.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ctrOrder(command.get("beep"), "");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ctrOrder(command.get("beep_stop"), "");
                }
                return false;
            }
        });

        rockerView2 = findViewById(R.id.rocker_cam);
        rockerView2.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);

        // Though built as a Thread, it is handed to the pool as a Runnable, so its run executes on
        // a pool thread and the loop ends when runFlag is cleared.
        camera_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runFlag) {
                    if (!Thread.currentThread().isInterrupted()) {
                        try {
                            // An interrupt of the running thread makes sleep throw; the exception
                            // is printed and the while condition is tested again.
                            ctrOrder(cameraOrder, "");
                            //                            sleep for 200ms
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
        });
        rockerView2.setRockerDirectionChangeListener(new RockerView.RockerDirectionChangeListener() {
            @Override
            public void report(RockerView.Direction direction) {
                // Directions not matched, including center, leave order null, which clears
                // cameraOrder. Example: moving from up to left swaps cameraOrder while the loop
                // keeps running, and since runFlag is already true no second loop starts.
                String order = null;
                switch (direction) {
                    case DIRECTION_UP:
                        order = command.get("camera_up");
                        break;
                    case DIRECTION_DOWN:
                        order = command.get("camera_down");
                        break;
                    case DIRECTION_LEFT:
                        order = command.get("camera_left");
                        break;
                    case DIRECTION_RIGHT:
                        order = command.get("camera_right");
                        break;
                    case DIRECTION_CENTER:
                        if (camera_thread != null) {
                            camera_thread.interrupt();
                        }
                        runFlag = false;
                        break;
                }
                cameraOrder = order;
                // A new loop starts only when a real order is set and none is running.
                if (cameraOrder != null && !cameraOrder.equals("")) {
                    if (!runFlag) {
                        runFlag = true;
                        executorService.execute(camera_thread);
                    }
                }
            }
        }, RockerView.DirectionMode.DIRECTION_4_ROTATE_45);

        rockerView = findViewById(R.id.rocker_car);

        rockerView.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);

        rockerView.setRockerDirectionChangeListener(new RockerView.RockerDirectionChangeListener() {
            @Override
            public void report(RockerView.Direction direction) {

                // Tracking is stopped before the manual order; both go through the single-thread
                // executor, so the stop is written first.
                if (trackFlag) {
                    /*先发送终止跟踪*/
                    ctrOrder(command.get("car_track_stop"), "");
                    trackFlag = false;
                }
                String order;

                // Each reported direction, including center which sends car_stop, is sent once per
                // report; there is no repeat loop for the car.
                switch (direction) {
                    case DIRECTION_UP:
                        order = "car_forward";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_DOWN:
                        order = "car_back";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_LEFT:
                        order = "car_left";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_RIGHT:
                        order = "car_right";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_UP_LEFT:
                        order = "car_forward_left";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_UP_RIGHT:
                        order = "car_forward_right";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_DOWN_LEFT:
                        order = "car_back_left";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_DOWN_RIGHT:
                        order = "car_back_right";
                        ctrOrder(command.get(order), "");
                        break;
                    case DIRECTION_CENTER:
                        order = "car_stop";
                        ctrOrder(command.get(order), "");
                        break;
                }

            }
        }, RockerView.DirectionMode.DIRECTION_8);

        conn_text = findViewById(R.id.connection);
        progressBar = findViewById(R.id.progressBar);
        paintVideo = findViewById(R.id.paintVedio);
        saveImage = findViewById(R.id.saveImage);
        drawerLayout = findViewById(R.id.drawer_layout);
        btnSetting = findViewById(R.id.setting);
        btnMakeVideo = findViewById(R.id.btnMakeVideo);

        btnMakeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not recording, permission is requested with code 1 and onPermissionsGranted
                // starts recording; when recording, stopMakeVideo runs on the pool and the icon
                // and flag are reset at once.
                if (isConnect) {//判断是否已连接
//                    检测权限
                    if (!mVideo) {
                        EasyPermissions.requestPermissions(Ctr.this,
                                getResources().getString(R.string.requestPerStr), R.string.yes, R.string.no, 1,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    } else {
                        btnMakeVideo.setImageResource(R.drawable.ic_video_2);
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                paintVideo.stopMakeVideo();
                            }
                        });
                        mVideo = false;
                    }
                } else {
                    Tools.tips(Ctr.this, "Not Connection!");
                }
            }
        });
        /***********
         *
         * 记住这个点，左菜单滑动到最后时，参数是 1.0f
         */
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Last slide offset seen; 0 marks the start of a new slide.
            float temp = 0;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                LogUtil.d("Drawer", "onDrawerSlide" + slideOffset);
                // A rising offset means the drawer is opening. Example: offsets 0.1, 0.3, 0.5
                // store 0.1, then 0.3 > 0.1 calls setConfigText and sets drawerLayoutShow, and 0.5
                // only resets rockerView2 again. Closing gives falling offsets, which do nothing
                // until 0 resets temp.
                if (slideOffset == 0) {
                    drawerLayoutShow = false;
                    temp = 0;
                }
                if (temp == 0) {
                    temp = slideOffset;
                } else if (temp < slideOffset) {
                    if (!drawerLayoutShow) {
//                        设置服务器地址和端口号
                        setConfigText();
                    }
                    rockerView2.reset();
                    temp = slideOffset;
                    drawerLayoutShow = true;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                LogUtil.d("Drawer", "onDrawerOpened: ");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                LogUtil.d("Drawer", "onDrawerClosed: ");
                drawerLayoutShow = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                LogUtil.d("Drawer", "onDrawerStateChanged: " + newState);
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots use request code 0; onPermissionsGranted then calls saveImage.
                if (isConnect) {
                    EasyPermissions.requestPermissions(Ctr.this,
                            getResources().getString(R.string.requestPerStr), R.string.yes, R.string.no, 0,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else Tools.tips(Ctr.this, getResources().getString(R.string.noconnectStr2));
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // selected returns true only for exit_item and unmatched items; NavigationView
                // marks an item selected when true is returned.
                return selected(item);
            }
        });
    }

    //    设置配置信息。
    public void setConfigText() {
        // Copies ip, control port and video port from Global.configInfo into menu item titles, so
        // the drawer shows the current config each time it opens.
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.ip_address);
        item.setTitle(Global.configInfo.getIp());

        item = menu.findItem(R.id.control_port);
        item.setTitle(Global.configInfo.getControlPort() + "");
        item = menu.findItem(R.id.video_port);
        item.setTitle(Global.configInfo.getVideoPort() + "");

        // The track_s title follows trackFlag, matching the toggle done in selected.
        if (!trackFlag) {//未跟踪
            item = menu.findItem(R.id.track_s);
            item.setTitle(getResources().getString(R.string.track_start));
        } else {
            item = menu.findItem(R.id.track_s);
            item.setTitle(getResources().getString(R.string.track_stop));
        }

    }

    public boolean selected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
            case R.id.Wifi:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                flag = false;
                break;
            case R.id.exit_item:
                finish();
                break;
            case R.id.refresh_item:
                checkConnection();
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                flag = false;
                break;
            case R.id.camera_reset:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                ctrOrder(command.get("camera_stop"), "");
                flag = false;
                break;

            case R.id.avoidance:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                ctrOrder(command.get("avoidance"), "");
                flag = false;
                break;

            case R.id.track:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                // Sends the tracking stop order without changing trackFlag or the track_s title.
                ctrOrder(command.get("car_track_stop"), "");
                flag = false;
                break;

            case R.id.track_s:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                // Tracking toggles only while the control port is connected; otherwise a tip is
                // shown and trackFlag stays as it was.
                if (controlConnect) {
//                    初始为false，切换时
                    if (!trackFlag) {
                        item.setTitle(getResources().getString(R.string.track_stop));
                        ctrOrder(command.get("car_track"), "");
                        trackFlag = true;
                    } else {
                        item.setTitle(getResources().getString(R.string.track_start));
                        ctrOrder(command.get("car_track_stop"), "");
                        trackFlag = false;
                    }
                } else {
                    Tools.tips(this, getResources().getString(R.string.noconnectStr2));
                }
                flag = false;
                break;

            case R.id.explore:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                startActivity(new Intent(this, Explorer.class));
                flag = false;
                break;
            case R.id.set_dialog:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                Intent intent = new Intent(this, DialogActivity.class);
                startActivity(intent);
                flag = false;
                break;

            case R.id.set_dialog_test:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                // ApplicationLoader.applicationContext is set before TabActivity starts.
                ApplicationLoader.applicationContext = getApplication();
                intent = new Intent(this, TabActivity.class);
                startActivity(intent);
                flag = false;
                break;

            case R.id.test_mjpegview:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                intent = new Intent(this, TestMjpegviewActivity.class);
                startActivity(intent);
                // Last case; it has no break and simply leaves the switch.
                flag = false;

        }
        /***
         * 这里决定是否切换界面
         */
        return flag;
    }

    /**
     * 通过控制端口发送指令
     *
     * @param orderStr 指令
     */
    private void ctrOrder(String orderStr, String tips) {
        // An order is dropped with no message when there is no writer or controlConnect is false.
        LogUtil.d("CtrOrder", "ctrOrder");
        // The task keeps the writer of this call, as a reconnect or onStop may null the field first.
        PrintWriter writer = printWriter;
        if (writer != null && controlConnect) {
            LogUtil.d("CtrOrder", "ctrOrder: ");
            // The write runs on orderExecutor, off the UI thread, since socket writes can block;
            // flush is still needed because PrintWriter's autoflush applies only to println,
            // printf and format, not print.
            orderExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    writer.print(orderStr);
                    writer.flush();
                }
            });
        }
    }

    // ****************************************************
    //                      生命周期
    // ****************************************************
    @Override
    protected void onStart() {
        // Each return to the foreground restarts both connection checks, pairing with the teardown
        // in onStop.
        super.onStart();
        checkConnection();
        LogUtil.d("ActivityLife", "onStart once");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the config if Global.configInfo was cleared while the activity was away.
        if (Global.configInfo == null) {
            Global.configInfo = Tools.readConfig(this);
        }
        LogUtil.d("ActivityLife", "onResume");

    }


    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("ActivityLife", "onPause");
    }


    @Override
    public void onStop() {
        // Clears the flags so ctrOrder stops queuing and the buttons report no connection, stops
        // the video thread, then closes the writer before the socket.
        super.onStop();
        trackFlag = false;
        controlConnect = false;
        isConnect = false;
        messFlag = false;

        if (paintVideo != null) {
            paintVideo.stopThread();
        }

        if (printWriter != null) {
            printWriter.close();
            printWriter = null;
        }
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("ActivityLife", "onStop");
    }

    @Override
    public void onDestroy() {
        // Closes the writer and socket as in onStop, but here the socket field is also nulled.
        super.onDestroy();
        isConnect = false;

        try {
            if (printWriter != null) {
                printWriter.close();
            }
            printWriter = null;

            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
//        显示终结正在执行的任务
        executorService.shutdownNow();
        orderExecutor.shutdownNow();
    }

    // ***********************************************************
    //                      返回事件及收尾
    // ***********************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the drawer first, otherwise goes through exit(); super is skipped for back,
        // so the default handling does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /**
             * 判断侧滑是否关闭，关闭则退出程序
             */
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long exitTime = 0;

    public void exit() {

        // Two back presses within 2000 ms exit. Example: presses at 10000 and 11500 ms; the first
        // shows the toast and stores 10000, and for the second 1500 is not over 2000, so finish
        // and System.exit run.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    // ***************************************************
    //                  获取权限
    // ***************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions checks the results and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 0 comes from the snapshot button, code 1 from the record button.
        switch (requestCode) {
            case 0:
                saveImage();
                break;
            case 1:
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Recording starts on the pool while mVideo, the icon and the tip update
                        // on the calling thread.
                        paintVideo.startMakeVideo();
                    }
                });
                mVideo = true;
                btnMakeVideo.setImageResource(R.drawable.ic_video_3);
                Tools.tips(this, getResources().getString(R.string.makeVideoStr));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Joins the denied permission names, one per line, for the rationale text.
        StringBuffer sb = new StringBuffer();
        for (String str : perms) {
            sb.append(str);
            sb.append("\n");
        }
        // 去掉末尾的换行符
        sb.replace(sb.length() - 1, sb.length(), "");
        // Only a permanent denial shows the settings dialog; a plain denial does nothing more.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(getResources().getString(R.string.needStr) + sb + getResources().getString(R.string.permissionStr))
                    .setPositiveButton(getResources().getString(R.string.yes))
                    .setNegativeButton(getResources().getString(R.string.no))
                    .build()
                    .show();
        }
    }

    // ****************************************************************
    //                      定义监听函数及辅助函数
    // ****************************************************************
    public void openWIFI(View view) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    public void saveImage() {

        // The download and save run on the pool, off the UI thread.
        executorService.execute(runnable_image);
    }

    /**
     * 储存位图
     *
     * @param bmp 位图
     */
    public void saveBitmap(Bitmap bmp) {

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The file name is the current time down to milliseconds plus ".png", so two saves in the
        // same millisecond share a name.
        String name = s.format(new Date());
        name += ".png";
        File f = new File(Global.configInfo.getImagePath(), name);
        // An existing file of that name is deleted first, and missing parent directories are
        // created.
        if (f.exists()) {
            f.delete();
        }
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so Android ignores the quality value 90 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            Message msg = new Message();
            Bundle data = new Bundle();
            // The tip joins getImagePath() and name with no separator added, unlike new
            // File(parent, name) above.
            data.putString("value", getResources().getString(R.string.savaImageStr)
                    + Global.configInfo.getImagePath() + name);
            msg.setData(data);
            handler.sendMessage(msg);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveJpeg(byte[] b, int length) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Same naming and directory rules as saveBitmap, but the bytes are written unchanged, so
        // they must already be a JPEG image.
        String name = s.format(new Date());
        name += ".jpg";
        File f = new File(Global.configInfo.getImagePath(), name);
        if (f.exists()) {
            f.delete();
        }
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b, 0, length);
            out.flush();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", getResources().getString(R.string.savaImageStr)
                    + Global.configInfo.getImagePath() + name);
            msg.setData(data);
            handler.sendMessage(msg);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //  保存网站图片
    class GetImageRunnable implements Runnable {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            URL videoURL = null;
            // Built from Global.SERVER_IP and Global.VIDEO_PORT, not from Global.configInfo.
            String imageURL = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=snapshot";
            try {
                videoURL = new URL(imageURL);
            } catch (Exception e) {
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                conn = (HttpURLConnection) videoURL
                        .openConnection();

                conn.setConnectTimeout(2000);
                InputStream is = conn.getInputStream();
                // The whole response is read into a 1,048,576-byte buffer, each chunk copied at
                // totalLen. Example: reads of 1024, 1024 and 500 bytes leave totalLen at 2548, the
                // count passed to saveJpeg; the snapshot must fit in the buffer.
                byte[] frameData = new byte[1024 * 1024];
                byte[] buff = new byte[1024];
                int len;
                int totalLen = 0;
                while (-1 != (len = is.read(buff))) {
                    System.arraycopy(buff, 0, frameData, totalLen, len);
                    totalLen += len;
                }
                is.close();
                saveJpeg(frameData, totalLen);
            } catch (Exception e) {
                // Any exception in connecting, reading or saving posts the tips_image text through
                // handler.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", getResources().getString(R.string.tips_image));
                msg.setData(data);
                handler.sendMessage(msg);
                e.printStackTrace();

            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * 尝试连接网络
     */
    class CheckVideoRunnable implements Runnable {

        @Override
        public void run() {
            // flag is declared outside the loop, so a success on one attempt is still seen by the
            // finally block of that attempt.
            boolean flag = false;
            // The URL is built once per run, so a changed address takes effect on the next
            // checkConnection call.
            String imageURL = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=snapshot";
            while (!isConnect) {
                URL videoURL = null;
                HttpURLConnection conn;
                String mess;
                try {
                    videoURL = new URL(imageURL);
                } catch (Exception e) {
                }
                try {
                    conn = (HttpURLConnection) videoURL.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    conn.connect();
                    // Only HTTP 200 counts as connected; a failed attempt skips the sleep in this
                    // block.
                    flag = HttpURLConnection.HTTP_OK == conn.getResponseCode();
                    conn.disconnect();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.e("networkTask", getResources().getString(R.string.noconnectStr2));
                } finally {
                    // Success also needs the pool still running, so after onDestroy the video
                    // thread is not started.
                    if (flag && executorService != null && !executorService.isShutdown()) {
                        paintVideo.startThread();
                        isConnect = true;
                        mess = getResources().getString(R.string.connectStr);

                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("value", mess);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else if (!messFlag) {
                        messFlag = true;

                        mess = getResources().getString(R.string.noconnectStr);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("value", mess);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                    try {
                        // Waits 1 s between attempts; with 5 s connect and read timeouts, one
                        // failing attempt can take up to about 11 s.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 检测是否连接上控制端口的线程
     */
    class CheckControlRunnable implements Runnable {

        @Override
        public void run() {
            while (!controlConnect) {
                try {

                    // A new Socket is made on each attempt, with a 1000 ms connect timeout.
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(Global.SERVER_IP, Global.CONTROL_PORT), 1000);
                    OutputStream os = socket.getOutputStream();
                    // Created with autoflush, and assigned before controlConnect is set, so
                    // ctrOrder always finds a writer once the flag is true.
                    printWriter = new PrintWriter(os, true);
                    controlConnect = true;
                    // Clearing messFlag2 makes the finally block post the success tip even if a
                    // failure tip was already shown.
                    messFlag2 = false;
                } catch (Exception e) {
                    controlConnect = false;
                } finally {
                    // Only the first result is posted: a failure shows controlPortStr once, and a
                    // success shows controlPortStr2 and sends the speed settings.
                    if (!messFlag2) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        if (controlConnect) {
                            data.putString("value", getResources().getString(R.string.controlPortStr2));
                            String temp = "\r\n\n";
                            // Example: offset speed 5 and basic speed 40 give "SZ_K5T40" plus the
                            // terminator; controlConnect is already true here, so ctrOrder queues
                            // it.
                            ctrOrder("SZ_K" + Global.configInfo.getOffsetSpeed() + "T" + Global.configInfo.getBasicSpeed() + temp, "");
                        } else data.putString("value", getResources().getString(R.string.controlPortStr));
                        msg.setData(data);
                        handler.sendMessage(msg);
                        messFlag2 = true;
                    }
                    try {
                        // Sleeps 1 s even after success, before the loop condition ends the
                        // runnable.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
