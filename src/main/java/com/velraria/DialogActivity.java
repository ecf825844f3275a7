/*
 * Hosts a DirectoryFragment file browser beneath a title text and two buttons. The fragment
 * reports back through a delegate, which sets the title, enables the first button by the directory
 * flag, and on a file pick shows the path and starts the intent that MyIntent builds. The back key
 * and the second button both call onBackPressed_, but only the back key can close the activity.
 */
package com.velraria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogActivity extends AppCompatActivity {
    private DirectoryFragment mDirectoryFragment;
    private TextView textView;
    private Button button;
    private Button button2;

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the default back behaviour runs only when
        // onBackPressed_ returns true.
        if (mDirectoryFragment.onBackPressed_()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        textView = findViewById(R.id.text);
        button = findViewById(R.id.button_1);
        button2 = findViewById(R.id.button_2);
        mDirectoryFragment = new DirectoryFragment();
        // The delegate is set before the fragment is added and committed at the end of onCreate.
        mDirectoryFragment.setDelegate(new DirectoryFragment.DocumentSelectActivityDelegate() {
            @Override
            public void startDocumentSelectActivity() {

            }

            @Override
            public void didSelectFiles(DirectoryFragment activity, ArrayList<String> files) {
                // Only the first selected path is used; an empty list would throw
                // IndexOutOfBoundsException here.
                mDirectoryFragment.showErrorBox(files.get(0));
                Intent intent = MyIntent.getTextFileIntent(files.get(0), false);
                DialogActivity.this.startActivity(intent);
            }

            @Override
            public void updateToolBarName(String name) {
                textView.setText(name);
            }

            @Override
            public void isDir(boolean isDir) {
                button.setEnabled(isDir);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return value is ignored, so this button never closes the activity.
                mDirectoryFragment.onBackPressed_();
            }
        });
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment, mDirectoryFragment);
        fragmentTransaction.commit();
    }
}
