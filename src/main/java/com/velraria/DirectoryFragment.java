/*
 * Lists one folder's entries in a ListView, folders first and then by name ignoring case, and lets
 * the user walk the folder tree. onCreateView builds the list and its click handler; listFiles
 * refills the entry list and the adapter together and reports the new path and whether the listing
 * worked to the delegate. Tapping a folder pushes the current folder onto history when useHistory
 * is set, and onBackPressed_ pops it again. Tapping a file hands its absolute path to the delegate
 * as a one-element list.
 */
package com.velraria;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * Lists a folder, folders first. A tapped folder is entered, a tapped file is handed to the
 * delegate.
 */
public class DirectoryFragment extends Fragment {

    public interface DocumentSelectActivityDelegate {
        void startDocumentSelectActivity();

        void didSelectFiles(DirectoryFragment activity, ArrayList<String> files);

        void updateToolBarName(String name);

        /**
         * Gets true when the folder could be listed and false when File.listFiles returned null,
         * as it does for an unreadable path or one that is not a folder.
         */
        void isDir(boolean isDir);
    }

    private DocumentSelectActivityDelegate delegate;
    /**
     * Before onCreateView, setCurrentDir only stores the folder here; the listing waits until the
     * view is built.
     */
    private File currentDir = Environment.getExternalStorageDirectory();
    /**
     * When false, entering a folder records nothing, so onBackPressed_ keeps returning true at
     * once.
     */
    private boolean useHistory = true;
    /** The folders that back steps out to, the latest first. */
    private final Deque<File> history = new ArrayDeque<>();
    /**
     * Parallel to the adapter's strings: index i in both stands for the same file, and the click
     * handler looks up the tapped row by its position here.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setDelegate(DocumentSelectActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public File getCurrentDir() {
        return currentDir;
    }

    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
        // A null adapter means the view is not built yet; listing then would fail on
        // adapter.clear().
        if (adapter != null) {
            listFiles(currentDir);
        }
    }

    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    if (useHistory) {
                        // Pushed before listFiles, because listFiles overwrites currentDir with
                        // the folder being entered.
                        history.push(currentDir);
                    }
                    listFiles(file);
                } else if (delegate != null) {
                    ArrayList<String> files = new ArrayList<>();
                    files.add(file.getAbsolutePath());
                    delegate.didSelectFiles(DirectoryFragment.this, files);
                }
            }
        });
        listFiles(currentDir);
        return listView;
    }

    private void listFiles(File dir) {
        // Set even when the listing fails, so the toolbar still shows the path that was asked for.
        currentDir = dir;
        File[] files = dir.listFiles();
        entries.clear();
        // Both lists are cleared together so their positions stay aligned; after a failed listing
        // both stay empty.
        adapter.clear();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files; for example a file "b.txt" and folders "c" and
                    // "A" come out as A/, c/, b.txt.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                entries.add(file);
                // The trailing slash is only in the shown text; the File in entries keeps its
                // plain name.
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        if (delegate != null) {
            delegate.updateToolBarName(dir.getAbsolutePath());
            delegate.isDir(files != null);
        }
    }

    /**
     * Steps back to the folder shown before. Returns true when there is nothing to step back to.
     */
    public boolean onBackPressed_() {
        // True tells the caller there is no earlier folder here, so it can handle the back press
        // itself.
        if (history.isEmpty()) {
            return true;
        }
        // listFiles pushes nothing, so stepping back is not recorded and repeated presses walk
        // further back.
        listFiles(history.pop());
        return false;
    }

    /**
     * The OK button has no listener and only closes the dialog.
     */
    public void showErrorBox(String error) {
        new AlertDialog.Builder(getActivity())
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
