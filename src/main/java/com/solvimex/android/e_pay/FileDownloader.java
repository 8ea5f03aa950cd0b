/*
 * Copies the body of a URL into a local file over HttpURLConnection, reading through a 1 MiB
 * buffer until the stream ends. There is one stateless static method.
 */
package com.solvimex.android.e_pay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
  /**
   * 1048576 is 1024 × 1024 bytes, the size of one read buffer.
   */
  private static final int  MEGABYTE = 1048576;

  /**
   * "directory" is the output file itself, opened for overwrite. Errors are printed, and false tells
   * the caller that the file is missing or partial.
   */
  public static boolean downloadFile(String fileUrl, File directory){
    try {

      URL url = new URL(fileUrl);
      HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
      urlConnection.connect();

      // Try-with-resources closes both streams even when a read or write fails, so an interrupted
      // copy leaves the partly written file behind.
      try (InputStream inputStream = urlConnection.getInputStream();
           FileOutputStream fileOutputStream = new FileOutputStream(directory)) {
        byte[] buffer = new byte[MEGABYTE];
        int bufferLength = 0;
        // read returns -1 at end of stream, which ends the loop; each chunk writes only the bytes
        // actually read.
        while((bufferLength = inputStream.read(buffer))>0 ){
          fileOutputStream.write(buffer, 0, bufferLength);
        }
      }
      // Reached only after the whole body has been copied and both streams have closed without
      // error.
      return true;

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
}
