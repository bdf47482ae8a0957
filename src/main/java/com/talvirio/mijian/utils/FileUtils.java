/*
 * Static helpers read text from a filesystem path or from the app's assets, decode an image from
 * the assets' appicon folder, delete a file, and copy an asset into the app's databases folder. An
 * instance reports an external storage directory path, which its constructor computes once. Most
 * methods catch exceptions, print the stack trace and return a fallback result instead of
 * throwing. Each method opens and closes its own streams within the call.
 */
package com.talvirio.mijian.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * @description: 存储卡操作
 */
public class FileUtils {

  /**
   * Stays null when external storage is not mounted, so callers of getSdPath must handle null.
   */
  private String sdPath = null;

  public FileUtils() {

    // A read-only mount reports a different state from MEDIA_MOUNTED, so it leaves sdPath null.
    boolean sdCardExist = Environment.getExternalStorageState()
        .equals(android.os.Environment.MEDIA_MOUNTED);

    if (sdCardExist) {
      // Ends with "/", so callers can append a file name directly.
      sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jielan/";
    }
  }

  /**
   * @description: 获取sd路径
   */
  public String getSdPath() {
    return sdPath;
  }

  /**
   * 从SD卡读取txt文件
   * @param sdPath 文件路径
   */
  public static String readerTxtFromStorage(String sdPath) {
    // A null path returns null, while a missing or unreadable file is caught as an IOException and
    // yields an empty string.
    if(sdPath != null) {
      StringBuilder data = new StringBuilder();
      BufferedReader buffReader = null;
      File file = new File(sdPath);
      try {
        buffReader = new BufferedReader(new FileReader(file));
        String rowLine = null;
        while ((rowLine = buffReader.readLine()) != null) {
          // readLine strips line terminators and none are added back, so "a\nb" comes back as
          // "ab".
          data.append(rowLine);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }finally{
        if(buffReader != null){
          try {
            buffReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // After a read error this returns the lines read before the error.
      return data.toString();

    }else {
      return null;
    }
  }

  /**
   * @description: 删除文件
   */
  public static boolean deleteFile(File file) {
    // Starts true, so a null or nonexistent file counts as success; only a failed delete or an
    // exception gives false.
    boolean result = true;
    try {
      if (file != null) {
        if (file.exists()) {
          result = file.delete();
        }
      }
    } catch (Exception e) {
      result = false;
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 从Assets的appicon目录获取应用图标，名称为空时取默认图标
   * @param packname
   */
  public static Bitmap getAppIconFromAssets(Context context,String packname){
    Bitmap icon = null;
    InputStream is = null;
    AssetManager am = null;
    try{
      // A null or whitespace-only name loads default_icon.png instead.
      if(packname == null || packname.trim().equals("")){
        am = context.getResources().getAssets();
        is = am.open("appicon" + File.separator + "default_icon.png");
        icon = BitmapFactory.decodeStream(is);
        // The finally block still closes the stream after this early return.
        return icon;
      }
      am = context.getResources().getAssets();
      is = am.open("appicon" + File.separator + packname);
      // A missing asset throws and leaves icon null; undecodable data also gives null.
      icon = BitmapFactory.decodeStream(is);
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      if(is != null){
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return icon;
  }

  /**
   * 从Assets目录获取txt本文文件
   * @param txtName
   */
  public static String getTxtFromAssets(Context context,String txtName){
    StringBuilder builder = new StringBuilder();
    InputStream is = null;
    BufferedReader rd = null;
    try{
      // A null name skips reading and returns an empty string, the same as a blank name.
      if(txtName != null){
        if(txtName.trim().equals("")){
          return builder.toString();
        }else{
          is = context.getResources().getAssets().open(txtName);
          rd = new BufferedReader(new InputStreamReader(is));
          String temp = "";
          while((temp = rd.readLine()) != null){
            builder.append(temp);
          }
        }
      }
    }catch(Exception e){
      // Discards any partial content, so every failure yields an empty string.
      builder = new StringBuilder();
      e.printStackTrace();
    }finally{
      // Closing the reader also closes the wrapped asset stream.
      if(rd != null){
        try {
          rd.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return builder.toString();
  }
  /**
   * 将资源目录中的数据库拷贝到data/data目录下
   * @param name
   */
  public static void copyDatabase(Context context, String name) {
    String databasesPath = "/data/data/" + context.getPackageName() + "/databases";
    File filePath = new File(databasesPath);
    if (!filePath.exists()) {
      filePath.mkdirs();
    }
    File file = new File(databasesPath + "/" + name);
    // Copies only when the target is absent, so an existing database file is never overwritten by
    // the asset. A failed copy removes the file, so the next call copies again.
    if (!file.exists()) {
      InputStream is = null;
      OutputStream os = null;
      try {
        file.createNewFile();
        is = context.getResources().getAssets().open(name);
        os = new FileOutputStream(file);
        int len = 0;
        // Copies in 1024-byte chunks and writes only len bytes each time, so a 2500-byte asset
        // goes out as 1024, 1024 and 452 bytes.
        byte buffer[] = new byte[1024];
        while((len = is.read(buffer)) != -1)  {
          os.write(buffer, 0, len);
        }
        os.flush();
      }
      catch (IOException e) {
        file.delete();
        e.printStackTrace();
      }finally{
        if(is != null){
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        // Each close has its own try, so a failure closing the input still lets the output close.
        if(os != null){
          try {
            os.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

      }
    }

  }
}
