/*
 * Stores app files under one root folder on external storage, named by the MD5 digest of the
 * package name, with an optional work subfolder remembered through Utils. Almost every method
 * builds its path the same way: rootPath, then the work directory and a slash when one is set,
 * then the given name. All encryption and decryption go through the CryptoInterface from
 * CryptoSDKManager. The one-argument encryFile, decryptFile and copyFile turn an outside path into
 * a stored name by hashing the part before the last dot. The same work directory must be in effect
 * when a file is stored and when it is read back.
 */
package com.welmerex.mobileark.crpto.api;

import android.content.Context;
import android.os.Environment;

import com.welmerex.mobileark.crpto.util.CryptoUtil;
import com.welmerex.mobileark.crpto.util.FUtil;
import com.welmerex.mobileark.crpto.util.MD5Util;
import com.welmerex.mobileark.crpto.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class AFileMImpl implements FileMInterface{
	private static final String MOBIARK = "";
	/**
	 * Absolute root that always ends in a slash, so names and work directories are appended to it
	 * directly.
	 */
	private String rootPath;
	private Context context;
	
	/**
	 * Computes and creates the root at once, so every later method can rely on rootPath being set.
	 */
	public AFileMImpl(Context context){
    	this.context=context;
    	init();
    }
	
	private void init(){
		// <external storage>/<MOBIARK>/<md5 of packageName>/
		String packageName=context.getPackageName();
		String packageNameMd5=MD5Util.createDigestStr(packageName.getBytes());
		rootPath=Environment.getExternalStorageDirectory().getPath()+"/"+ MOBIARK+"/"+packageNameMd5+"/";
		// A failure to create the folder is only logged; later file operations then fail on their
		// own.
		try{
		   File f=new File(rootPath);
		   if(!f.exists()){
				//建立FoLdeR
				f.mkdirs();
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public boolean createDirectoryPath(String dir) {
		if(CryptoUtil.isNotEmpty(dir)){
			String path=rootPath+dir;
			try{
			   File f=new File(path);
			   if(!f.exists()){
					//建立FILE
					f.mkdirs();
			   }
			   }catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
		
		Utils.saveWorkDirectory(context, dir);
		return true;
	}

	@Override
	public String getDirectoryPath() {
		// Returns what createDirectoryPath last saved through Utils; when it is empty, files live
		// directly in rootPath.
		return Utils.getWorkDirectory(context);
	}
	
	/**
	 * Lists the work directory, or rootPath when none is set; returns null when the folder is
	 * missing, and listFiles itself may also return null.
	 */
	public File[] getFileList(){
		String dir=getDirectoryPath();
		File[] list=null;
		if(CryptoUtil.isNotEmpty(dir)){
			String path=rootPath+dir;
			File f=new File(path);
			if(f.exists()){
				//是FILE
				list=f.listFiles();
			}
		}else{
			String path=rootPath;
			File f=new File(path);
			if(f.exists()){
				//是FILE
				list=f.listFiles();
			}
		}
		return list;
	}

	@Override
	public boolean createFile(String fileName) {
		String dir=getDirectoryPath();
		String filePath="";
		if(CryptoUtil.isNotEmpty(dir)){		
			filePath=rootPath+dir+"/"+fileName;
		}else{
			filePath=rootPath+fileName;
		}
		
		File file=new File(filePath);
		if(file.isDirectory()){
			return false;
		}
		
		try {		
			if(file.exists()){
				return true;
			}else{
				return file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		
	}
	
	/**
	 * A missing file counts as already deleted and returns true; false only when delete fails or
	 * throws.
	 */
	public boolean deleteFileAtPath(String fileName){
		String dir=getDirectoryPath();
		String filePath="";
		if(CryptoUtil.isNotEmpty(dir)){		
			filePath=rootPath+dir+"/"+fileName;
		}else{
			filePath=rootPath+fileName;
		}
		
		File file=new File(filePath);
		if(file.exists()){
			try{
			  return file.delete();
			}catch(Exception e ){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean renameFile(String fileName, String newFileName) {	
		String dir=getDirectoryPath();
		// Both names are resolved against the same folder; false when the source file is missing.
		String path=CryptoUtil.isNotEmpty(dir) ? rootPath+dir+"/" : rootPath;
		File file=new File(path+fileName);
		return file.exists() && file.renameTo(new File(path+newFileName));
	}

	@Override
	public boolean copyFileItemToPath(String oriAbsolutePath, String destAbsolutePath) {
		// Both arguments are absolute paths; rootPath and the work directory are not applied.
		return FUtil.Copy(new File(oriAbsolutePath), destAbsolutePath);
	}

	@Override
	public boolean encryptDataWriteToFile(String fileName, byte[] data) {
		String dir=getDirectoryPath();
		String filePath="";
		if(CryptoUtil.isNotEmpty(dir)){		
			filePath=rootPath+dir+"/"+fileName;
		}else{
			filePath=rootPath+fileName;
		}
		
		File file=new File(filePath);
		if(file.isDirectory()){
			return false;
		}
		
		if(!file.exists()){
			//file不存在
			try {
				boolean isSuccess=file.createNewFile();
				if(isSuccess){
					try {
						//加密
						byte[] encryptData=CryptoSDKManager.getInstance().getCryptoInterface().encryptData(data);
						//写入文件
						FUtil.writeByteArrayToFile(file, encryptData);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}else{
			//文件已存在，不需要写
			return false;
		}
	}

	@Override
	public byte[] dataFromEncryptedFile(String fileName) {
		String dir=getDirectoryPath();
		String filePath="";
		if(CryptoUtil.isNotEmpty(dir)){		
			filePath=rootPath+dir+"/"+fileName;
		}else{
			filePath=rootPath+fileName;
		}
		
		File file=new File(filePath);
		if(file.exists()){
			//文件已存在，读取
			try {
				//读取文件
				byte[] encryptData=FUtil.readFileToByteArray(file);
				//解密
				return CryptoSDKManager.getInstance().getCryptoInterface().decryptData(encryptData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
     * 将文件内容分块加密并写入新文件
     * @param oldFilePath 明文文件路径
     * @param newFilePath 加密后文件路径
     * @return 是否成功
     */
    public boolean encryFile(String oldFilePath, String newFilePath) {
    	// Creates the output and its parent folders first, so the FileOutputStream below can open
    	// it; an empty path throws IllegalArgumentException before any stream is opened.
    	createFileWithParents(newFilePath);
    	// Each 1 MiB read is encrypted on its own and written straight out, so the output is a
    	// sequence of separately encrypted blocks; decryptFile reads 16 bytes more per block to
    	// match this size.
    	int ENCRYPT_BUFFER_SIZE = 1024 * 1024;
        
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        
        try {

            bis = new BufferedInputStream(new FileInputStream(oldFilePath));
            bos = new BufferedOutputStream(new FileOutputStream(newFilePath));

            byte[] readBuffer = new byte[ENCRYPT_BUFFER_SIZE];
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(ENCRYPT_BUFFER_SIZE);

            int bytesRead = 0;
            // The buffer is cleared after every chunk, so each encryptData call sees only the
            // bytes of the current read.
            while ((bytesRead = bis.read(readBuffer)) != -1) {
                //填装进buffer
            	byteBuffer.append(readBuffer, 0, bytesRead);
                //加密
            	byte[] eb = CryptoSDKManager.getInstance().getCryptoInterface().encryptData(byteBuffer.toByteArray());
                //写出
                bos.write(eb, 0, eb.length);
                bos.flush();
                //清空buffer
                byteBuffer.clear();
            }
            // An empty input skips the loop and still returns true, leaving an empty output file.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally{
        	// Streams are closed even after a failure; a close error is only logged and does not
        	// change the value already returned.
        	try {
				if (bis != null){
					bis.close();
				}
				if(bos != null){
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * 创建文件，必要时创建父目录
     * @param newFilePath
     */
    private void createFileWithParents(String newFilePath){
    	if(!CryptoUtil.isNotEmpty(newFilePath)){
    		throw new IllegalArgumentException("Your filepath is null or not exists, please check it。");
    	}
    	
        // An existing file is left as it is here and is truncated later by the FileOutputStream
        // that opens it.
        File file = new File(newFilePath);
        if (!file.exists()) {// 如果文件不存在
        	File parentFile = file.getParentFile();
        	if(!parentFile.exists()){
        		//创建目录
        		parentFile.mkdirs();
        	}
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 将文件内容分块解密并写入新文件
     * @param oldFilePath 加密文件路径
     * @param newFilePath 解密后文件路径
     * @return 是否成功
     */
    public boolean decryptFile(String oldFilePath, String newFilePath) {
    	// DECRYPT_BUFFER_SIZE is the encrypt chunk plus 16, so that each read takes exactly one
    	// block written by encryFile; changing either size alone misaligns the blocks.
    	createFileWithParents(newFilePath);
    	// 加密块大小加16字节
    	int DECRYPT_BUFFER_SIZE = 1024 * 1024 + 16;
    	
        // ret is cleared by a processing failure or by a close failure, unlike encryFile, which
        // ignores close errors.
        boolean ret=true;
        
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        
        try {
        	
            bis = new BufferedInputStream(new FileInputStream(oldFilePath));
            bos = new BufferedOutputStream(new FileOutputStream(newFilePath));

            byte[] readBuffer = new byte[DECRYPT_BUFFER_SIZE];
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(DECRYPT_BUFFER_SIZE);

            int bytesRead = 0;
            while ((bytesRead = bis.read(readBuffer)) != -1) {
                //填装进buffer
            	byteBuffer.append(readBuffer, 0, bytesRead);
                //解密
            	byte[] data = CryptoSDKManager.getInstance().getCryptoInterface().decryptData(byteBuffer.toByteArray());
                //写出
                bos.write(data, 0, data.length);
                bos.flush();
                //清空buffer
                byteBuffer.clear();
            }
            
        } catch (Exception e) {
        	ret=false;
            e.printStackTrace();
        }finally{
        	try {
				if (bis != null){
					bis.close();
				}
				if(bos != null){
					bos.close();
				}
			} catch (IOException e) {
				ret=false;
				e.printStackTrace();
			}
        }
        
        return ret;
    }
    
    /**
     * 加密文件，将加密后的文件存放到管理目录
     * @param filePath 明文文件的完整路径包括文件名
     * @return 是否成功
     */
    public boolean encryFile(String filePath) {
    	
    	// Builds the hashed name from the full path. For /sdcard/doc/a.txt the prefix is
    	// /sdcard/doc/a and the suffix is .txt, so the stored name is the MD5 string of the prefix
    	// followed by .txt. When the only dot is at index 0, or there is none, the whole path is
    	// used unchanged.
    	if(!CryptoUtil.isNotEmpty(filePath)){
    		throw new IllegalArgumentException("Your filepath is null or not exists, please check it。");
    	}
    	
    	//将本地的文件名通过单向摘要形成新的文件名
    	int index = filePath.lastIndexOf(".");
    	String fileName = "";
    	if(index > 0){
    		String prefix = filePath.substring(0, index);
    		String suffix = filePath.substring(index);
        	fileName = MD5Util.createDigestStr(prefix.getBytes()) + suffix;
    	} else {
    		fileName = filePath;
    	}
    	
    	String dir=getDirectoryPath();
		String fileFullName="";
		if(CryptoUtil.isNotEmpty(dir)){		
			fileFullName=rootPath+dir+"/"+fileName;
		}else{
			fileFullName=rootPath+fileName;
		}
		
		// 先删掉已经加密的文件
		File encryptedFile = new File(fileFullName);
		// Removes an earlier encrypted copy so that the new one starts from an empty file.
		if(encryptedFile.exists()){
			encryptedFile.delete();
		}
		
		// 创建
    	createFile(fileName);
    	
    	// 加密
        return encryFile(filePath, fileFullName);
    }
    
    /**
     * 解密文件，将解密后的文件存放到本应用的私有缓存目录
     * @param filePath 明文文件的全路径包括文件名
     * @return 文件的明文路径，解密失败时为null
     */
    public String decryptFile(String filePath) {

    	// This name mapping must match encryFile(String) exactly, so that the same outside path
    	// finds the stored copy.
    	if(!CryptoUtil.isNotEmpty(filePath)){
    		throw new IllegalArgumentException("Your filepath is empty, please check it。");
    	}
    	
    	//将本地的文件名通过单向摘要形成新的文件名
    	int index = filePath.lastIndexOf(".");
    	String fileName = "";
    	String orifileName = "";
    	if(index > 0){
    		String prefix = filePath.substring(0, index);
    		String suffix = filePath.substring(index);
    		fileName = MD5Util.createDigestStr(prefix.getBytes()) + suffix;
    	} else {
    		fileName = filePath;
    	}
    	
    	// filePath must contain a slash, because lastIndexOf returns -1 otherwise and substring
    	// throws; the kept part starts at that slash.
    	int lastIndex = filePath.lastIndexOf("/");
    	orifileName = filePath.substring(lastIndex);
    	
    	String dir=getDirectoryPath();
		String fileFullName="";
		if(CryptoUtil.isNotEmpty(dir)){		
			fileFullName=rootPath+dir+"/"+fileName;
		}else{
			fileFullName=rootPath+fileName;
		}
		
		// The plaintext goes to the app cache folder under the original file name, not the hashed
		// one, and any earlier copy there is deleted first.
		String oriFilePath = context.getCacheDir().getPath() + "/" + orifileName;
    	
    	File f = new File(oriFilePath);
    	if(f.exists()){
    		f.delete();
    	}
    	
    	oriFilePath = f.getAbsolutePath();
    	
        // Returns the absolute cache path only when decryption and closing both succeeded;
        // otherwise returns null.
        return decryptFile(fileFullName, oriFilePath) ? oriFilePath : null;
    }
    
    /**
     * 复制文件到加密管理目录下
     * @param srcFilePath 文件的路径，包括文件名
     * @return 复制到加密管理目录下的文件名
     */
    public String copyFile(String srcFilePath) {
    	
    	if(!CryptoUtil.isNotEmpty(srcFilePath)){
    		throw new IllegalArgumentException("Your filepath is null or not exists, please check it。");
    	}
    	
    	File f = new File(srcFilePath);
    	// A missing source throws here, whereas encryFile(String) would only fail when opening the
    	// stream.
    	if(!f.exists()){
    		throw new IllegalArgumentException("Your file does not exist。");
    	}
    	
    	//将本地的文件名通过单向摘要形成新的文件名
    	int index = srcFilePath.lastIndexOf(".");
    	String fileName = "";
    	if(index > 0){
    		String prefix = srcFilePath.substring(0, index);
    		String suffix = srcFilePath.substring(index);
    		fileName = MD5Util.createDigestStr(prefix.getBytes()) + suffix;
    	} else {
    		fileName = srcFilePath;
    	}
    	
    	String dir=getDirectoryPath();
		String fileFullName="";
		if(CryptoUtil.isNotEmpty(dir)){		
			fileFullName=rootPath+dir+"/"+fileName;
		}else{
			fileFullName=rootPath+fileName;
		}
		
		File file = new File(fileFullName);
		if(file.exists()){
			file.delete();
		}
		
		FUtil.Copy(f, fileFullName);
    	
        // The returned hashed name is what readFile and the other name-based methods accept to
        // reach the copy.
        return fileName;
    	
    }
    
    /**
     * 打开加密管理目录下的文件
     * @param fileName 要打开的文件名
     * @return 文件内容，文件不存在或读取失败时为null
     */
    public byte[] readFile(String fileName) {
    	
    	// Returns the stored bytes without decrypting them, so an encrypted file comes back as
    	// ciphertext; whole-file decryption is done by dataFromEncryptedFile.
    	String dir=getDirectoryPath();
		String fileFullName="";
		if(CryptoUtil.isNotEmpty(dir)){		
			fileFullName=rootPath+dir+"/"+fileName;
		}else{
			fileFullName=rootPath+fileName;
		}
		File file = new File(fileFullName);
		if(file.exists()){
			try {
				return FUtil.readFileToByteArray(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return null;
        
    }
}
