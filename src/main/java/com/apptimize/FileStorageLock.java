/*
 * lock opens the file read-write and takes an exclusive lock on its channel. unlock releases the
 * lock and closes the file.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * An exclusive lock on a file, held between lock and unlock.
 */
class FileStorageLock implements StorageLock {
    private final File file;
    private RandomAccessFile handle;
    private FileLock fileLock;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public synchronized void lock() throws IOException {
        handle = new RandomAccessFile(file, "rw");
        // The lock call blocks until no other holder has the file locked.
        fileLock = handle.getChannel().lock();
    }

    @Override
    public synchronized void unlock() throws IOException {
        // The lock is released before its channel's file is closed. Both fields are then nulled,
        // so calling unlock again, or before any lock, does nothing.
        if (fileLock != null) {
            fileLock.release();
            fileLock = null;
        }
        if (handle != null) {
            handle.close();
            handle = null;
        }
    }
}
