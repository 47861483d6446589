package com.zenvaria.bll.cache;

/**
 * File store named by a directory name (FileModule passes an md5 of the user token).
 */
public class FileStoreImpl implements FileStore {

    private final String dirName;

    public FileStoreImpl(String dirName) {
        this.dirName = dirName;
    }
}
