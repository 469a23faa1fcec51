/*
 * Lists one folder for music browsing. The parent comes first when one exists, then sorted
 * sub-folders, then files that SongLoader accepts. updateDataSetAsync saves the folder as the last
 * one, lists it on a background thread, then swaps the data in on the main thread. mRoot, mFiles
 * and mSongs always describe the same folder, because setFiles replaces all three together.
 */
package com.quanofen.Folders;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders for local music: the parent (".."), the sub-folders, then the songs of the
 * current folder. Tapping a folder opens it and saves it as the last folder.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ItemHolder> {

    private final FolderActivity mActivity;
    private File mRoot;
    private List<File> mFiles;
    /**
     * Songs of the current folder: files the local playlist accepts (SongLoader finds them).
     */
    List<File> mSongs;

    /**
     * Lists the folder on the calling thread (FolderActivity builds it in the background).
     */
    public FolderAdapter(FolderActivity activity, File root) {
        mActivity = activity;
        setFiles(root, listFiles(root));
    }

    private List<File> listFiles(File dir) {
        List<File> folders = new ArrayList<>();
        List<File> songs = new ArrayList<>();
        // The filesystem root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            folders.add(dir.getParentFile());
        }
        File[] files = dir.listFiles();
        // listFiles() returns null for an unreadable folder. In that case the list holds only the
        // parent entry, if any.
        if (files != null) {
            // File sorts by pathname, so entries appear in name order within each group.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (SongLoader.getSongFromPathJson(file.getAbsolutePath(), mActivity) != null) {
                    songs.add(file);
                }
            }
        }
        // Songs are appended after all folders, so folder rows always come first.
        folders.addAll(songs);
        return folders;
    }

    private void setFiles(File dir, List<File> files) {
        mRoot = dir;
        mFiles = files;
        // Rebuilt from the new list's files. The parent entry is a folder, so it is never counted
        // as a song.
        mSongs = new ArrayList<>();
        for (File file : files) {
            if (!file.isDirectory()) {
                mSongs.add(file);
            }
        }
    }

    void updateDataSetAsync(File dir) {
        // The folder is stored before listing starts, so it is saved even if the listing turns out
        // empty.
        new SharedPreferencesHelper(mActivity).storeLastFolder(dir.getPath());
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... voids) {
                return listFiles(dir);
            }

            @Override
            protected void onPostExecute(List<File> files) {
                // The old list stays on screen until this swap.
                setFiles(dir, files);
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            // Example: inside /sdcard/Music, the /sdcard entry shows as "..", while a sub-folder
            // Rock shows as "Rock/".
            holder.title.setText(file.equals(mRoot.getParentFile()) ? ".." : file.getName() + "/");
            holder.itemView.setOnClickListener(view -> mActivity.onDirSelected(file));
        } else {
            holder.title.setText(file.getName());
            // Holders are recycled, so a song row must drop any click listener left over from a
            // folder row.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_folder_title);
        }
    }
}
