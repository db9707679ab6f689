package com.welmerex.mobiark.mcm.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * 断点上传：从文件的start位置起发送，发送中报告进度，可取消
 */
public class MCMFileByPointEntity extends AbstractHttpEntity {

	public interface ProgressListener {
		/**
		 * @param num 文件已发送到的位置（含断点前服务器已有的部分）
		 */
		void transferred(long num);
	}

	private static final int BUFFER_SIZE = 4096;

	private final File file;
	private final long start;
	private final ProgressListener listener;
	private volatile boolean canceled = false;

	public MCMFileByPointEntity(File file, long start, String contentType, ProgressListener listener) {
		this.file = file;
		this.start = start;
		this.listener = listener;
		setContentType(contentType);
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return file.length() - start;
	}

	@Override
	public InputStream getContent() throws IOException {
		FileInputStream in = new FileInputStream(file);
		in.getChannel().position(start);
		return in;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(start);
			byte[] buffer = new byte[BUFFER_SIZE];
			long position = start;
			int len;
			while ((len = raf.read(buffer)) != -1) {
				if (canceled) {
					throw new InterruptedIOException("upload canceled");
				}
				outstream.write(buffer, 0, len);
				position += len;
				if (listener != null) {
					listener.transferred(position);
				}
			}
			outstream.flush();
		} finally {
			raf.close();
		}
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
