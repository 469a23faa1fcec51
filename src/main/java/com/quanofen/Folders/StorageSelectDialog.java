package com.quanofen.Folders;

import java.io.File;

/**
 * Holds the folder-choice callback; FolderActivity implements it and FolderAdapter calls it when a
 * folder row is tapped.
 */
public class StorageSelectDialog {

    /**
     * Called from a folder row's click, on the main thread, with that folder.
     */
    public interface OnDirSelectListener {
        void onDirSelected(File dir);
    }
}
