/*
 * Static helpers for inflating gzip bytes, storing and reading strings in a private
 * SharedPreferences file named after the app's package, and lenient string-to-int parsing. The
 * methods share no state. The two preference methods see the same data because both build the file
 * name from the Context's application package.
 */
package com.welmerex.mobileark.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class EUtils {

   /**
    * Inflates the whole stream into memory in 1024-byte reads. It returns null if the input is not
    * valid gzip or any read fails, because the IOException is swallowed and decodeBytes keeps its
    * initial null.
    */
   public static byte[] gzipDecode(byte[] encryptedByte) {
       byte[] decodeBytes = null;
       GZIPInputStream gzis = null;
       ByteArrayInputStream bis = null;
       ByteArrayOutputStream baos = null;
       try {
           bis = new ByteArrayInputStream(encryptedByte);
           gzis = new GZIPInputStream(bis);
           baos = new ByteArrayOutputStream();

           byte[] buf = new byte[1024];
           int num = -1;
           while ((num = gzis.read(buf, 0, buf.length)) != -1) {
               baos.write(buf, 0, num);
           }
           decodeBytes = baos.toByteArray();

       } catch (IOException e) {
       }

       try {
           if (bis != null) {
               bis.close();
           }
           if (gzis != null) {
               gzis.close();
           }
           if (baos != null) {
               baos.close();
           }
       } catch (IOException e) {
       }
       return decodeBytes;
   }

   public static final void savePreference(final Context context, final String key,
           final String value) {
       final String PREFS_NAME = context.getApplicationInfo().packageName;
       SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString(key, value);
       // commit writes synchronously on the calling thread, and its boolean result is not checked.
       editor.commit();
   }

   public static final String getPreference(final Context context, final String key,
           final String value) {
       final String PREFS_NAME = context.getApplicationInfo().packageName;
       SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       // value is the fallback returned when key has no stored entry.
       return settings.getString(key, value);
   }
   
   public static final int parseToInt(final String s, final  int def) {
       try {
           if (null == s || s.length() == 0) {
               return def;
           }

           int num = 0;
           // A dot sends the text through float parsing with truncation toward zero, so "3.7"
           // gives 3, "-2.9" gives -2, and "1.5e10" saturates to Integer.MAX_VALUE in the cast.
           // Dot-free text that is not a plain integer, such as "1e5" or "abc", throws, and the
           // method falls through to def.
           if (s.indexOf(".") != -1) {
               num = (int) Float.parseFloat(s);
           } else {
               num = Integer.parseInt(s);
           }

           return num;
       } catch (Exception e) {
           Log.e("Utils.parseToInt(): ", e.getMessage());
       }

       return def;
   }
}
