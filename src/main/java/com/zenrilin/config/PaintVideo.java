/*
 * Shows an MJPEG camera stream from the configured server on a SurfaceView, and can record it. A
 * thread started by startThread reads each JPEG frame and decodes it. Depending on
 * Global.VIDEOMODE it either scales the frame to the screen or fits it to the surface. It draws a
 * blinking recording timer and an fps figure onto the bitmap, then posts it to the surface. While
 * a recording started by startMakeVideo is active, the raw frame bytes also go to a MakeVideo
 * writer, and two scheduled tasks drive the timer and the blink. A socket failure stops the loop
 * and asks the hosting Ctr activity to check the connection.
 */
package com.zenrilin.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenrilin.activity.Ctr;
import com.zenrilin.activity.LogUtil;
import com.example.human.makevideo.MakeVideo;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PaintVideo extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {
	/**
	 * Static, so all instances share it. The constructor fills it from the display metrics, and
	 * destRect and scaleBitmap use it.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private volatile Thread thread;
	/**
	 * Cleared by stopThread, by surfaceDestroyed or by a socket failure. The drawing loop checks
	 * it before each frame.
	 */
	private volatile boolean runFlag = false;
	/**
	 * Static, so each new instance replaces it, and run locks and posts on whichever holder was
	 * set last.
	 */
	private static SurfaceHolder holder;

	/**
	 * Surface size taken from surfaceChanged, used only by destRect2.
	 */
	private int dispWidth;
	private int dispHeight;
	// 录像相关
	private int videoMode = 1;
	/**
	 * Seconds recorded so far. task advances it and Tools.getTimeStr formats it for the overlay.
	 */
	private long video_t = 0;
	private MakeVideo makeVideo = null;
	/**
	 * While true, each frame's raw bytes go to makeVideo and the timer is drawn.
	 */
	private Boolean mVideo = false;
	private String videoName = null;
	private ScheduledExecutorService pool; // 在一定时间后执行线程
	private String icon = "●";
	// 录像显示
	private final TimerTask task = new TimerTask() {

		@Override
		public void run() {
			video_t++;
		}
	};
	// 录像闪烁
	private final TimerTask task2 = new TimerTask() {

		@Override
		public void run() {
			// Toggles every 500 ms, so the dot blinks beside the timer.
			if (!icon.equals("")) {
				icon = "";
			} else {
				icon = "●";
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler is bound to the looper of the thread that built the view, so
			// stopMakeVideo can run on the drawing thread and the notice still appears on that
			// looper's thread.
			Tools.tips(getContext(), "视频已保存到：" + Global.configInfo.getVideoPath() + videoName);
		}
	};

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;

	private int displayMode;

	public int getVideoMode() {
		return videoMode;
	}

	public void setVideoMode(int videoMode) {
		this.videoMode = videoMode;
	}

	public static final int VIDEO_MODE1 = 1;
	public static final int VIDEO_MODE2 = 2;

	public void startMakeVideo() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The name is the start time to the millisecond with an .avi suffix.
		videoName = s.format(new Date()) + ".avi";
		File file = new File(Global.configInfo.getVideoPath());
		if(!file.exists()){
			file.mkdirs();
		}
		makeVideo = new MakeVideo(Global.configInfo.getVideoPath(), videoName,15);
		
		makeVideo.startMakeVideo();
		mVideo = true;
		// A fresh pool is made per recording because stopMakeVideo shuts the previous one down.
		// task runs every second and task2 every half second, each starting after one period.
		pool = Executors.newScheduledThreadPool(2);
		pool.scheduleAtFixedRate(task, 1000, 1000, TimeUnit.MILLISECONDS);
		pool.scheduleAtFixedRate(task2, 500, 500, TimeUnit.MILLISECONDS);
	}

	public void stopMakeVideo() {
		mVideo = false;
		if (pool != null) {
			pool.shutdownNow();
		}
		// Reset after the tasks are stopped, so the next recording's timer starts at zero.
		video_t = 0;
		if (makeVideo != null) {
			makeVideo.finish();
		}
		// Posts the save notice whether or not a recording was actually running.
		handler.sendMessage(new Message());

	}

	public void startThread() {
		runFlag = true;		//进程不停运行
		// A new thread is made each time. run compares thread with the current thread, so an
		// earlier thread still running exits after its current frame.
		thread=new Thread(this);
		thread.start(); 	//开启进程
	}
	public void stopThread(){
		runFlag = false;	//进程停止运行
		if(thread!=null&&thread.isAlive()){
			// The interrupt only wakes a blocked thread; the loop itself ends through runFlag.
			thread.interrupt();
		}
	}

	/* 获取屏幕像素尺寸 */
	private void screenValue() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public PaintVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenValue();	//更新屏幕像素值
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);	//设置颜色格式RGBA_8888
		holder.addCallback(this);				//添加回调
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Kept for destRect2. The placement rect is computed once per run, so a later size change
		// does not move it.
		this.dispWidth = width;
		this.dispHeight = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the drawing loop after its current frame; the thread is not joined.
		runFlag = false;
		if (mVideo) {
			stopMakeVideo();
		}
		mVideo = false;
	}
	/*根据屏幕比例显示整个画面*/
	private Rect destRect2(int bmw, int bmh) {
		Rect rect = null;
		// displayMode is forced to best fit here, so of the three branches only the best-fit one
		// runs.
		displayMode = SIZE_BEST_FIT;
		if (displayMode == SIZE_STANDARD) {
			int tempx = dispWidth / 2 - bmw / 2;
			int tempy = dispHeight / 2 - bmh / 2;
			rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		} else if (displayMode == SIZE_BEST_FIT) {
			// Keeps the aspect ratio. Width fills the surface first; if that makes the image too
			// tall, height fills instead. Example: a 640x480 frame on a 1920x1080 surface gives
			// bmasp 1.333 and bmh 1440 > 1080, so the image becomes 1440x1080 placed at x 240, y
			// 0.
			float bmasp = (float) bmw / (float) bmh;
			bmw = dispWidth;
			bmh = (int) (dispWidth / bmasp);
			if (bmh > dispHeight) {
				bmh = dispHeight;
				bmw = (int) (dispHeight * bmasp);
			}
			int tempx = dispWidth / 2 - bmw / 2;
			int tempy = dispHeight / 2 - bmh / 2;
			rect = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		} else if (displayMode == SIZE_FULLSCREEN) {
			rect = new Rect(0, 0, dispWidth, dispHeight);
		}
		return rect;
	}

	/* 以屏幕中心居中显示图片 */
	private Rect destRect(int bmw, int bmh) {
		// Centres on the full screen rather than the surface: with a 1920x1080 screen, a 1440x1080
		// bitmap lands at (240, 0).
		int tempx = screenWidth / 2 - bmw / 2;
		int tempy = screenHeight / 2 - bmh / 2;
		return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
	}

	Matrix matrix = null;

	/* 放大图片 */
	private Bitmap scaleBitmap(Bitmap origin) {
		if (origin == null) {
			return null;
		}
		int height = origin.getHeight();
		int width = origin.getWidth();
		// The scale fits the frame height to the screen height. A 1080 screen and a 480 frame give
		// 2.25, so 640x480 becomes 1440x1080.
		float scale = (float) screenHeight / (float) height;
		// The matrix is built once, from the first frame's height, and every later frame reuses
		// that scale.
		if (matrix == null) {
			matrix = new Matrix();
			matrix.postScale(scale, scale);
		}
		long startTime = System.currentTimeMillis();
		Bitmap newBM=Bitmap.createBitmap(origin, 0, 0, width, height,matrix,false);
		/*
		 * 第一个参数bitmap 第2，3个参数就是起始坐标，第4，5个参数就是位图的宽和高
		 * 第6个参数为缩放矩阵 第7个参数filter为false表示不使用双线性过滤
		 */
		// At a scale of one the platform hands back the immutable source itself, so a mutable copy
		// is drawn on instead.
		if (newBM == origin) {
			newBM = origin.copy(Bitmap.Config.ARGB_8888, true);
		}
		long endTime = System.currentTimeMillis();
		LogUtil.d("Bitmap", "" + (endTime - startTime));
		// The decoded source is recycled here, so callers must use only the returned bitmap.
		if (!origin.isRecycled()) {
			origin.recycle();
		}

		return newBM;
	}

	@Override
	public void run() {
		// -20 is the most favourable Linux nice value, giving this thread the highest scheduling
		// priority.
		Process.setThreadPriority(-20);
		Bitmap bmp = null;
		Rect rect = null;
		String videoURL = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT
				+ "/?action=stream";
		// A null stream is turned into a SocketException inside the loop, so a failed open takes
		// the same path as a dropped connection.
		MjpegInputStream mjpegInputStream = MjpegInputStream.read(videoURL);
		int frameCounter = 0;
		String fps = null;
		Paint paint = new Paint();
		paint.setTextSize(40);
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		Paint paint_fps = new Paint();
		paint_fps.setTextSize(20);
		paint_fps.setColor(Color.WHITE);
		paint_fps.setAntiAlias(true);
		long fps_t=System.currentTimeMillis();
		// Only the thread that startThread started last keeps drawing: an older one that wakes up
		// after a restart ends here.
		while (runFlag && thread == Thread.currentThread()) {
			Canvas c = null;
			try {
				long begin,stop,decodeStart,decodeEnd,start,end,start1,end1;
				begin=System.currentTimeMillis();
				if (mjpegInputStream == null) {
					throw new SocketException("video stream not opened");
				}
				byte[] frameData=mjpegInputStream.readMjpegFrame();
				// An empty frame makes this index negative, and the error falls to the generic
				// Exception handler.
				Log.d("TestJPEG",Tools.printHEX(frameData[frameData.length-2])+Tools.printHEX(frameData[frameData.length-1]));
				stop=System.currentTimeMillis();
				decodeStart=System.currentTimeMillis();
				// Canvas needs a mutable bitmap. Mode 1 decodes an immutable one and gets a
				// mutable result from scaleBitmap; mode 2 copies straight into a mutable ARGB_8888
				// bitmap.
				if(Global.VIDEOMODE==VIDEO_MODE1){
					bmp = BitmapFactory.decodeByteArray(
							frameData, 0, frameData.length);
				}else{
					bmp = BitmapFactory.decodeByteArray(
							frameData, 0, frameData.length).copy(Bitmap.Config.ARGB_8888, true);
				}
				decodeEnd=System.currentTimeMillis();
				if (mVideo) {
					// Raw JPEG bytes are recorded before the overlays are drawn, so the saved
					// video has no timer or fps text.
					makeVideo.addImageArrays(frameData);
				}
				start=System.currentTimeMillis();
				if(Global.VIDEOMODE==VIDEO_MODE1){
					bmp = scaleBitmap(bmp);
				}
				end=System.currentTimeMillis();

				// Placement comes from the first frame only and is reused, so the code assumes
				// every frame has the same size.
				if (rect == null) {
					if (Global.VIDEOMODE == VIDEO_MODE1) {
						rect = destRect(bmp.getWidth(), bmp.getHeight());
						
					}else{
						rect=destRect2(bmp.getWidth(), bmp.getHeight());
					}
				}
				start1=System.currentTimeMillis();
				long text_t=System.currentTimeMillis();
				// Overlays are painted into the frame bitmap itself, so they scale along with it
				// when drawn into rect.
				Canvas canvas = new Canvas(bmp);
				if (mVideo) {
					// Right-aligned at the top: x is the width minus the text width, and y =
					// -ascent puts the top of the text at row 0.
					canvas.drawText(
							icon
									+ Tools.getTimeStr(video_t),
							bmp.getWidth()
									- paint.measureText(icon
											+ Tools.getTimeStr(video_t)),
							-paint.ascent(), paint);
					
					
				}
				if(fps!=null){
					// Right-aligned at the bottom with the baseline raised by the descent. It
					// shows the count from the previous one-second window.
					canvas.drawText(fps,bmp.getWidth()-paint_fps.measureText(fps),bmp.getHeight()-paint_fps.descent(),paint_fps);
				}
				LogUtil.d("Text", ""+(System.currentTimeMillis()-text_t));
				c = holder.lockCanvas();

				synchronized (holder) {
					c.drawBitmap(bmp, null, rect, null);
				}
				end1=System.currentTimeMillis();
				LogUtil.d("CtrActivity", (stop-begin)+"\t"+(decodeEnd-decodeStart)+"\t "+(end-start)+"\t"+(end1-start1));
			}catch (SocketException e) {
				// This cast only works when the view is hosted in a Ctr activity.
				Ctr ctr=(Ctr)getContext();
				if(mVideo){
					stopMakeVideo();
				}
				runFlag = false;
				mVideo = false;
				// Runs on this drawing thread, after runFlag has already ended the loop.
				ctr.checkConnection();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Posts only if lockCanvas succeeded, so a failure before locking leaves the
				// surface untouched.
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
				// Counts every pass, failed ones included. Once a second or more has passed, the
				// count becomes the fps text and the window restarts.
				frameCounter++;
				if (System.currentTimeMillis() - fps_t >= 1000) {
					fps=String.valueOf(frameCounter)+"fps";
					frameCounter = 0;
					fps_t=System.currentTimeMillis();
					LogUtil.d("FPS", ""+fps);
				}
			}
		}
		try {
			// The stream is closed once the loop ends, whatever ended it.
			if (mjpegInputStream != null) {
				mjpegInputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
