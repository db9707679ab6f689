/*
 * Reads and rewrites a registration file on background threads. read waits until the file is free,
 * joins its lines and posts the outcome to a Handler. write waits the same way, copies the current
 * token and token timeout into the register DOM, encrypts its XML with KAesUtil using HEX and PWD,
 * and overwrites the file. Both treat a successful renameTo of the file onto its own path as a
 * sign that it is free. write sends no result back and only logs.
 */
package com.welmerex.mobiark.sso_v2.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmerex.mobiark.sso_v2.RegisterInfo;
import com.welmerex.mobiark.sso_v2._ArkSSOAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * SSO 对外文件交互类
 */
public class SSOFileUtil {
	/**
	 * 读取注册文件(文件被占用时等待，可能出现超时)
	 * 
	 * @param path 文件路径
	 * @param callbackHandler 回调处理
	 * @param type 回调类型
	 */
	public static void read(final String path, final Handler callbackHandler, final int type) {
		// Each call starts a new thread, so the result reaches callbackHandler later, on that
		// handler's thread.
		new Thread() {
			@Override
			public void run() {
				super.run();
				// arg1 is 0 with the content in obj, -1 for a missing file or read failure, and -2
				// when the file stays busy. arg2 echoes type, and what is always READFILE.
				Message msg = new Message();
				msg.what = _ArkSSOAgent.READFILE;
				msg.arg2 = type;
				File f = new File(path);
				BufferedReader reader = null;
				String result = "";
				String tempString = null;

				try {
					// 文件不存在
					if (!f.exists()) {
						msg.arg1 = -1;
						callbackHandler.sendMessage(msg);
						Log.d("SSOFileUtil", "READ: file not exist");
						return;
					} else {
						int timeWaited = 0;
						// 等待文件可用（可重命名视为未被占用）
						while (!f.renameTo(f)) {
							// Each failed check sleeps 1000 ms. After 15 sleeps timeWaited is
							// 15000, so the next failed check reports -2, roughly 15 seconds in.
							if (timeWaited < 15000) {
								timeWaited += 1000;
								sleep(1000);
							} else {
								msg.arg1 = -2;
								callbackHandler.sendMessage(msg);
								Log.d("SSOFileUtil", "READ: time out");

								return;
							}
						}
						// 读取文件内注册信息内容
						reader = new BufferedReader(new FileReader(f));
						while ((tempString = reader.readLine()) != null) {
							// Lines are joined without separators, so "ab\ncd" is delivered as
							// "abcd".
							result += tempString;
						}
						reader.close();
						msg.arg1 = 0;
						msg.obj = result;
						callbackHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// This also catches an interruption of sleep and reports it as -1.
					Log.e("SSOFileUtil", "READ: failed", e);
					msg.arg1 = -1;
					callbackHandler.sendMessage(msg);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e1) {}
					}
				}
			}
		}.start();

	}

	/**
	 * 写入注册文件(文件被占用时等待，可能出现超时)
	 * 
	 * @param path 文件路径
	 * @param registerInfo 注册信息
	 * @param HEX 密钥
	 * @param PWD 偏移
	 */
	public static void write(final String path, final RegisterInfo registerInfo, final String HEX, final String PWD) {
		new Thread() {
			@Override
			public void run() {
				super.run();

				File f = new File(path);
				String inText = "";
				FileOutputStream stream = null;

				try {
					// 文件不存在
					if (!f.exists()) {
						Log.e("SSOFileUtil", "WRITE: file not exist");

						return;
					} else {
						int timeWaited = 0;
						// 等待文件可用（可重命名视为未被占用）
						while (!f.renameTo(f)) {
							// Same wait as in read, but up to 30 seconds.
							if (timeWaited < 30000) {
								timeWaited += 1000;
								sleep(1000);
							} else {
								Log.e("SSOFileUtil", "WRITE: time out");

								return;
							}
						}
						// The register DOM is changed in place and must have token and
						// tokentimeout children, because selectChildNode returns null for a
						// missing one.
						DomElement dom = registerInfo.register;
						DomElement tokenEle = dom.selectChildNode("token");
						tokenEle.setText(registerInfo.token);
						DomElement tokenTimeoutEle = dom.selectChildNode("tokentimeout");
						tokenTimeoutEle.setText(registerInfo.tokentimeout);

						try {
							// 加密
							inText = KAesUtil.getInstance(HEX, PWD).encrypt(dom.toXml());
						} catch (Exception e) {
							e.printStackTrace();
							// 加密失败时不覆盖注册文件
							return;
						}
						// 写入注册信息内容
						stream = new FileOutputStream(f);
						stream.write(inText.getBytes());
						stream.flush();
						stream.close();
					}
				} catch (Exception e) {
					Log.e("SSOFileUtil", "WRITE: failed", e);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}.start();

	}
}
