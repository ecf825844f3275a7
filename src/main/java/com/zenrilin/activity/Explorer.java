/*
 * Shows a DirectoryFragment for browsing folders. A picked video or image opens in a viewer app,
 * and the confirm button returns the folder being shown. The start folder comes from the "path"
 * extra or, after recreation, from the last folder name the fragment reported. That name is kept
 * in currentPath and saved as "oldPath". The confirm button returns the folder as the "videoPath"
 * extra with result code 1. Back and the second button let the fragment step back first and finish
 * only when it says so.
 */
package com.zenrilin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrilin.R;
import com.velraria.DirectoryFragment;
import com.velraria.MyIntent;

import java.io.File;
import java.util.ArrayList;

public class Explorer extends AppCompatActivity {

    private Button button;
    private Button button2;
    private TextView textView;
    private DirectoryFragment mDirectoryFragment;
    private String currentPath =null;

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment's onBackPressed_ returns true; otherwise the
        // press stays with the fragment.
        if (mDirectoryFragment.onBackPressed_()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the saved path and clears the bundle before super.onCreate, so the framework
        // restores no earlier fragment and only the one added below is shown.
        if(savedInstanceState != null && savedInstanceState.size() != 0){
            currentPath = savedInstanceState.getString("oldPath");
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);

        textView = findViewById(R.id.text_path);
        button = findViewById(R.id.button_1);
        button2 = findViewById(R.id.button_2);

        mDirectoryFragment = new DirectoryFragment();
        String tempPath = getIntent().getStringExtra("path");
        // A saved path overrides the extra, but only when a non-empty extra is present. With no
        // extra, the fragment keeps its own start folder and history setting.
        if(tempPath != null && !tempPath.equals("")) {
            if(currentPath!= null && !currentPath.equals("")){
                mDirectoryFragment.setCurrentDir(new File(currentPath));
            }
            else{
                mDirectoryFragment.setCurrentDir(new File(tempPath));
            }
            mDirectoryFragment.setUseHistory(false);
        }

        mDirectoryFragment.setDelegate(new DirectoryFragment.DocumentSelectActivityDelegate() {
            @Override
            public void startDocumentSelectActivity() {

            }

            @Override
            public void didSelectFiles(DirectoryFragment activity, ArrayList<String> files) {
                // Only the first selected entry is used. Matching is done on a lower-cased copy,
                // so "CLIP.MP4" counts as video; other extensions do nothing.
                String path = files.get(0);
                // lower-cased copy is only used to check the extension
                String fname = path.toLowerCase();
                if(fname.endsWith(".avi") || fname.endsWith(".mp4")){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        startActivity(MyIntent.getVideoFileIntent(path));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = FileProvider.getUriForFile(Explorer.this, "urctronics.fileprovider", new File(path));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkUri, "video/*");
                        startActivity(intent);
                    }
                }
                else if(fname.endsWith(".jpg") || fname.endsWith(".png") || fname.endsWith(".gif") || fname.endsWith(".jpeg")){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        startActivity(MyIntent.getImageFileIntent(path));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = FileProvider.getUriForFile(Explorer.this, "urctronics.fileprovider", new File(path));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkUri, "image/*");
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void updateToolBarName(String name) {
                textView.setText(name);
                // The reported name is kept as currentPath so onSaveInstanceState can store it
                // under "oldPath".
                currentPath = name;
            }

            @Override
            public void isDir(boolean isDir) {
                // The return button is enabled only while the fragment reports a directory.
                button.setEnabled(isDir);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentR = new Intent();
                intentR.putExtra("videoPath",mDirectoryFragment.getCurrentDir().getAbsolutePath());
                // Result code 1 and the "videoPath" key are what SettingFragment1 checks in
                // onActivityResult.
                Explorer.this.setResult(1,intentR);
                Explorer.this.finish();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDirectoryFragment.onBackPressed_())
                    Explorer.this.finish();
            }
        });
        final FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment, mDirectoryFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the value is in the bundle that onCreate reads on recreation.
        outState.putString("oldPath",currentPath);
        super.onSaveInstanceState(outState);
    }
}
