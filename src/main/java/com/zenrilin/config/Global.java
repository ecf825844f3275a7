/*
 * Holds app-wide static settings that other classes share: storage paths, the server address and
 * ports, the filter slider values, and a network-check callback.
 */
package com.zenrilin.config;

import android.os.Environment;

public class Global {

	public static interface Check{		//接口
		public abstract void check();
	}
	
	public static ConfigInfo configInfo;	//属性结构体
	public static final String SDCARD_PATH=Environment.getExternalStorageDirectory().getPath();	//SD卡路径
	public static final String IMAGEPATH = "/uctronics/image/";
	public static final String VIDEOPATH = "/uctronics/video/";
	
	/*IP地址、端口、VIDEOMODE*/
	public static String SERVER_IP="192.168.1.1";
	public static int CONTROL_PORT=2001;
	public static int VIDEO_PORT=8080;
	/**
	 * PaintVideo compares this with its VIDEO_MODE constants to choose between screen scaling and
	 * aspect-fit display.
	 */
	public static int VIDEOMODE=1;
	
	/*最近一次设置滤波值*/
	public static int seek1=0;
	public static int seek2=150;//当前网络端口的值
	public static int seek1_temp=0;
	public static int seek2_temp=150;//本地临时值
	public static int progress_test=50;
	
	public static Check check=null;/*检测网络*/
}
