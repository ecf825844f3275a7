/*
 * Steers a car from two seek bars and a switch by sending text commands through the PrintWriter
 * taken from Ctr. The seek bar listeners only write speeds into Global. A one-thread scheduler
 * polls those fields every 500 ms and sends an "SZ_K…T…" command only when one of them has changed
 * since the last send. The switch sends "MD_Qian" or "MD_Ting", and every command ends with temp.
 */
package com.zenrilin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrilin.R;
import com.zenrilin.config.Global;

import java.io.PrintWriter;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DialogActivity extends AppCompatActivity {

    /**
     * Single thread that runs task; it is shut down in onDestroy.
     */
    private ScheduledExecutorService pool;
    private SeekBar seekBar1 = null,seekBar2 = null;
    private TextView textView1 = null,textView2 = null,text_left =null,text_right = null;
    private Switch aSwitch = null;
    private PrintWriter printWriter = null;     //向小车发送命令
    String temp = "\r\n\n";     //命令结束符
    /**
     * Copies both speeds into locals so the check, the command and the stored last-sent values all
     * use one pair, even if the UI thread changes Global in between. Example: seek1 -100 and seek2
     * 60 against last-sent -100 and 40 sends SZ_K-100T60 plus temp and records 60; an unchanged
     * next tick sends nothing.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            int seek1 = Global.seek1, seek2 = Global.seek2;
            if((seek1 !=Global.seek1_temp) || (seek2 != Global.seek2_temp)) {
                sendOrder("SZ_K"+seek1+"T"+seek2+temp);
                Global.seek1_temp = seek1;   //更新这一轮比较的值
                Global.seek2_temp = seek2;   //更新这一轮比较的值
            }
        }
    };

    /**
     * 发送命令到小车端
     * @param orderStr  命令字符串
     *                  没有返回值
     */
    public void sendOrder(String orderStr)
    {
        // Does nothing without a writer. The print and flush run on a fresh thread, so callers on
        // the UI thread never block on the write.
        if(printWriter != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    printWriter.print(orderStr);
                    printWriter.flush();
                }
            });
            thread.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        init();
        printWriter = Ctr.getPrintWriter();
        pool = Executors.newScheduledThreadPool(1);
        // The first poll runs 100 ms after start, then every 500 ms.
        pool.scheduleAtFixedRate(task, 100, 500, TimeUnit.MILLISECONDS);
    }
    private void init()
    {
        seekBar1 = findViewById(R.id.seekBar);
        seekBar2 = findViewById(R.id.seekBar2);
        textView1 = findViewById(R.id.textView);
        textView2 = findViewById(R.id.textView3);
        // A negative seek1 is shown as left speed by its magnitude, a positive one as right speed,
        // and zero as both sides 0.
        if(Global.seek1 <0){
            textView1.setText("Left Speed:+"+Math.abs(Global.seek1));
        }
        else if(Global.seek1>0){
            textView1.setText("Right Speed:+"+Global.seek1);
        }
        else{
            textView1.setText("Left Speed:+0"+"  "+"Right Speed:+0");
        }
        // Restored from the raw progress kept in progress_test, since seek1 is derived from it.
        seekBar1.setProgress(Global.progress_test);
        seekBar2.setProgress(Global.seek2);
        textView2.setText("Base Speed:"+Global.seek2);
        aSwitch = findViewById(R.id.switch2);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    sendOrder("MD_Qian"+temp);
                else
                    sendOrder("MD_Ting"+temp);
            }
        });
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //速率对应百分比
                if(progress<50) {
                    // Both branches give 4 * progress - 200. Progress 25 gives 100, then 200 - 100
                    // = 100, negated to -100; 50 gives 0; 75 gives 300 - 200 = 100.
                    Global.seek1 = progress * 400 / 100;
                    Global.seek1 = 200 - Global.seek1;
                    Global.seek1 = -Global.seek1;
                }
                else {
                    Global.seek1 = progress * 400 / 100;
                    Global.seek1 = Global.seek1 - 200;
                }
                Global.progress_test = progress;
                if(Global.seek1 <0){
                    textView1.setText("Left Speed:+"+Math.abs(Global.seek1));
                }
                else if(Global.seek1>0){
                    textView1.setText("Right Speed:+"+Global.seek1);
                }
                else{
                    textView1.setText("Left Speed:+0"+"  "+"Right Speed:+0");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The poll picks up the new base speed on its next tick.
                Global.seek2 = progress;
                textView2.setText("Base Speed:"+Global.seek2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops first. Unchecking the switch fires its listener, which sends MD_Ting only
        // if the switch was on; the explicit send covers the case where it was already off.
        pool.shutdownNow();
        aSwitch.setChecked(false);
        sendOrder("MD_Ting"+temp);
    }

}
