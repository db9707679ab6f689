/*
 * Reads text files and keeps a per-package timestamp file beside a register.xml path. The
 * synchronous read returns a file's content directly. The Handler variant reads on a new thread,
 * waits until the file can be renamed onto itself, and reports the outcome in a single Message.
 * writeTime and readTime derive the same timestamp path, so what one writes the other reads. The
 * stored value is milliseconds since the epoch in decimal, or an empty string after a clean.
 */
package com.welmerex.mobiark.mam.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmerex.mobiark.mam._ArkMAMAgent;
import com.welmerex.mobileark.common.util.FileUtil;
import com.welmerex.mobileark.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

public class MAMFileUtil {
	public static String read(String path) {
		if (path == null || path.length() < 1) {
			return null;
		}

		File f = new File(path);

		BufferedReader reader = null;
		try {
			if (!f.exists()) {
				Log.d("MAMFileUtil", "READ: file not exist");
				return null;
			}

			String tempString = null;
			reader = new BufferedReader(new FileReader(f));

			String result = "";

			// Lines are joined with no separator, so a file holding a, a line break and b yields
			// "ab"; an empty file yields "".
			while ((tempString = reader.readLine()) != null) {
				result += tempString;
			}

			reader.close();

			return result;
		} catch (Exception e) {
			Log.e("MAMFileUtil", "READ: failed", e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Replies once on callbackHandler with what READFILE and arg2 set to type. arg1 is 0 on success
	 * with the text in obj, -1 when the file is missing or an error occurs, and -2 on timeout.
	 */
	public static void read(final String path, final Handler callbackHandler, final int type) {
		// Bad arguments return before any thread starts, so in these cases no reply message is
		// sent.
		if (path == null || path.length() < 1) {
			return;
		}

		if (callbackHandler == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				super.run();

				Message msg = new Message();
				msg.what = _ArkMAMAgent.READFILE;
				msg.arg2 = type;

				File f = new File(path);

				BufferedReader reader = null;
				String result = "";
				try {
					if (!f.exists()) {
						msg.arg1 = -1;
						callbackHandler.sendMessage(msg);
						Log.d("MAMFileUtil", "READ: file not exist");
						return;
					}

					String tempString = null;

					int timeWaited = 0;
					// renaming the file to itself only succeeds once no one else holds it
					while (true) {
						if (f.renameTo(f)) {
							reader = new BufferedReader(new FileReader(f));

							while ((tempString = reader.readLine()) != null) {
								result += tempString;
							}

							reader.close();

							msg.arg1 = 0;
							msg.obj = result;

							callbackHandler.sendMessage(msg);

							return;
						} else {
							// Retries once per second. After 15 failed waits timeWaited reaches
							// 15000, and the next failed attempt reports -2, which gives 16
							// attempts over about 15 seconds.
							if (timeWaited < 15000) {
								timeWaited += 1000;
								sleep(1000);
							} else {
								msg.arg1 = -2;
								callbackHandler.sendMessage(msg);
								Log.d("MAMFileUtil", "READ: time out");
								return;
							}
						}
					}
				} catch (Exception e) {
					Log.e("MAMFileUtil", "READ: failed", e);
					msg.arg1 = -1;
					callbackHandler.sendMessage(msg);
					return;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e1) {
						}
					}
				}
			};
		}.start();
	}

	public static void writeTime(Context context, String registerPath, boolean clean) {
		if (context == null || registerPath == null || registerPath.length() < 1) {
			return;
		}

		// Replaces the register.xml part of the path with a folder named by the Base64 of the
		// package name, followed by gtemp.ti. So dir/register.xml gives dir/<encoded
		// package>/gtemp.ti. A path without register.xml is used unchanged.
		String path = registerPath.replace("register.xml", Utils.base64Encode(context.getPackageName()) + "/gtemp.ti");

		File f = new File(path);

		FileOutputStream stream = null;
		try {
			// FileUtil.createFile is asked to create the file when it is missing; opening the
			// stream then truncates any old content.
			if (!f.exists()) {
				FileUtil.createFile(path, context);
			}
			stream = new FileOutputStream(f);

			String time = "";
			// A clean writes an empty file, which readTime then reports as -1 because
			// Long.valueOf("") throws.
			if (clean)
				time = "";
			else
				time = String.valueOf(new Date().getTime());

			stream.write(time.getBytes());
			stream.flush();
			stream.close();
		} catch (Exception e) {
			Log.e("MAMFileUtil", "WRITE: failed", e);
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Returns the stored epoch milliseconds, or -1 when the file is missing, empty, not a number
	 * or unreadable.
	 */
	public static Long readTime(Context context, String registerPath) {
		String path = registerPath.replace("register.xml", Utils.base64Encode(context.getPackageName()) + "/gtemp.ti");
		File f = new File(path);

		BufferedReader reader = null;
		try {
			if (!f.exists()) {
				Log.d("MAMFileUtil", "READ: file not exist");
				return -1L;
			}

			String tempString = null;
			reader = new BufferedReader(new FileReader(f));

			String result = "";

			while ((tempString = reader.readLine()) != null) {
				result += tempString;
			}

			reader.close();

			return Long.valueOf(result);
		} catch (Exception e) {
			Log.e("MAMFileUtil", "READ: failed");
			return -1L;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}
}
