/*
 * Reads a text file on a new background thread and reports the result to the given Handler as one
 * Message whose what is AAuthenticationImplV2.READFILE. arg1 is 0 with the joined content in obj,
 * -1 when the file is missing or reading fails, and -2 when the file stays busy too long. Lines
 * are appended without separators, so line breaks are dropped.
 */
package com.welmerex.mobileark.crpto.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmerex.mobileark.crpto.api.AAuthenticationImplV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CryptoFileUtil {
	public static void read(final String path, final Handler callbackHandler) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				
				int timeout = 1000;
				int timewaited = 0;
				// The thread waits in 1000 ms steps up to 15000 ms. timewaited goes 0, 1000, …
				// 15000, so after 15 sleeps the next failed rename reports -2.
				int maxWaitTime = 3 * 5 * timeout;
				Message msg = new Message();
				msg.what = AAuthenticationImplV2.READFILE;
				
				File f = new File(path);
				BufferedReader reader = null;
				String result = "";
				
				try {
					if (!f.exists()) {
						msg.arg1 = -1;
						callbackHandler.sendMessage(msg);
						Log.d("SSOFileUtil", "READ: file not exist");
						return;
					}

					// renaming the file onto itself fails while it is still in use
					while (true) {
						if (!f.renameTo(f)) {
							if (timewaited < maxWaitTime) {
								timewaited += timeout;
								sleep(timeout);
								continue;
							} else {
								msg.arg1 = -2;
								callbackHandler.sendMessage(msg);
								Log.d("SSOFileUtil", "READ: time out");
								return;
							}
						} else
							break;
					}

					reader = new BufferedReader(new FileReader(f));
					String tempString = null;
					while ((tempString = reader.readLine()) != null) { 
						result += tempString;
					}
					reader.close();

					msg.arg1 = 0;
					msg.obj = result;
					callbackHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e("SSOFileUtil", "READ: failed", e);
					msg.arg1 = -1;
					callbackHandler.sendMessage(msg);
				} finally {
					// This close runs on every path, including after the read loop's own close;
					// errors from it are ignored.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e1) {
						}
					}
				}
			}
		}.start();
	}
	
}
