/*
 * Declares the file API that AFileMImpl implements: a remembered work directory under the app's
 * storage root, file operations by name inside it, and encryption of data or whole files through
 * CryptoInterface. Name-based methods resolve against the current work directory. The two-path
 * encryFile and decryptFile and copyFileItemToPath take full paths instead.
 */
package com.welmerex.mobileark.crpto.api;

import java.io.File;

public interface FileMInterface {
	/**
	 * 创建文件夹路径，如果文件夹已存在，直接创建下次操作的路径
	 * demo： /Home/MacroCloud/
	 * @param dir
	 * @return
	 */
	boolean createDirectoryPath(String dir);
	
	/**
	 * 获取之前设置的加密文件夹路径，结束App结束之前，获取到的路径都是前一次的路径
	 * @return
	 */
	String getDirectoryPath();
	
	/**
	 * 获取当前管理目录下的文件列表
	 * @return
	 */
	File[] getFileList();
	
	/**
	 * 创建一个加密文件
	 * @param fileName
	 * @return
	 */
	boolean createFile(String fileName);
	
	/**
	 * AFileMImpl resolves the name in the work directory and returns true when the file is already
	 * absent.
	 */
	boolean deleteFileAtPath(String fileName); 
	
	/**
	 * Both names are resolved in the current work directory; false when the source file is
	 * missing.
	 */
	boolean renameFile(String fileName, String newFileName);
	
	/**
	 * Both arguments are full paths; the work directory is not applied.
	 */
	boolean copyFileItemToPath(String oriAbsolutePath, String destAbsolutePath);
	
	/**
	 * 将数据加密后写入管理目录下的新文件
	 * @param fileName
	 * @param data
	 * @return
	 */
	boolean encryptDataWriteToFile(String fileName, byte[] data);
	
	/**
	 *  获取加密文件内容的明文
	 * @param fileName 加密文件的文件名
	 * @return
	 */
	byte[] dataFromEncryptedFile(String fileName);
	
	/**
	 * 直接加密本地的文件
	 * @param oldfilePath 原文件的路径和文件名
	 * @param newFilePath 加密后文件的路径和文件名
	 * @return 是否成功
	 */
	boolean encryFile(String oldfilePath, String newFilePath);
	
	/**
	 * 直接解密本地的加密文件
	 * @param oldfilePath 加密文件的路径和文件名
	 * @param newFilePath 解密后文件的路径和文件名
	 * @return 是否成功
	 */
	boolean decryptFile(String oldfilePath, String newFilePath);
	
	/**
	 * 直接加密本地的文件
	 * @param filePath
	 * @return 是否成功
	 */
	boolean encryFile(String filePath);
	
	/**
	 * 直接解密本地加密管理器目录下文件
	 * @param filePath 明文文件的路径和文件名
	 * @return 解密后的文件存放路径，解密失败时为null
	 */
	String decryptFile(String filePath);
	
	/**
	 * 复制文件到加密管理目录下
	 * @param filePath 文件的路径，包括文件名
	 * @return 被复制到加密管理目录下的文件名
	 */
	String copyFile(String filePath);
	
	/**
	 * 打开加密管理目录下的文件
	 * @param filePath 要打开的文件名
	 * @return
	 */
	byte[] readFile(String filePath);
	

}
