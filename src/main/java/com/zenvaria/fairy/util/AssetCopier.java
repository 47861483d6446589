/*
 * Recursively copies an entry from the application's bundled assets into the file system. An asset
 * path with no listed children is streamed into a single file. A path with children becomes a
 * directory, and each child is copied into it by a recursive call.
 */
package com.zenvaria.fairy.util;

import com.zenvaria.fairy.application.FairyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopier {
    public static void copyAssets(String filePath,String targetDir){
        try{
            String[] list = FairyApplication.instance.getAssets().list(filePath);
            // A path whose listing is empty is treated as a plain file and copied in 1024-byte
            // chunks.
            if(list.length<=0){
                try (InputStream open = FairyApplication.instance.getAssets().open(filePath);
                     FileOutputStream fileOutputStream = new FileOutputStream(new File(targetDir))) {
                    byte[] bytes = new byte[1024];
                    int len = 0 ;
                    while ((len = open.read(bytes))!=-1){
                        fileOutputStream.write(bytes,0,len);
                    }
                    fileOutputStream.flush();
                }
            }else{
                File file = new File(targetDir);
                file.mkdirs();
                for (String fileName : list) {
                    // Example: filePath "a" with child "b.txt" recurses with "a/b.txt" and
                    // targetDir + "/b.txt", so the target tree mirrors the asset tree.
                    copyAssets(filePath+"/"+fileName,targetDir+"/"+fileName);
                }
            }
        }catch (Exception e){
            // Any failure, including one deep in the recursion, is only printed; callers get no
            // signal, and files copied before the failure stay in place.
            e.printStackTrace();
        }
    }
}
