/*
 * Decorates a ResponseBody. As the caller reads, each chunk is also appended to the file
 * mFileName. Progress is reported with mRange added to both the total and the bytes read. Reading
 * to end of stream flushes and closes the file and closes this source. So the file is complete
 * only if the caller consumes the whole body.
 */
package com.lorvelix.network.box;

import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.FileUtils;
import com.lorvelix.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
	private static final String TAG = "ProgressResponseBody";

	private final ResponseBody mResponseBody;
	private final OnProgressUpdateListener mOnUpdateProgressListener;

	private BufferedSource bufferedSource;
	private String mFileName;
	//断点续传的起始位置，进度计算时加上该偏移
	private long mRange;

	public ProgressResponseBody(ResponseBody responseBody, String fileName, long range,
                                OnProgressUpdateListener progressListener) {
		this.mResponseBody = responseBody;
		this.mFileName = fileName;
		this.mOnUpdateProgressListener = progressListener;
		this.mRange = range;
	}

	@Override
	public MediaType contentType() {
		return mResponseBody.contentType();
	}

	@Override
	public long contentLength() {
		return mResponseBody.contentLength();
	}

	@Override
	public BufferedSource source() {
		CommonLogger.d(TAG, "source >>> ");
		// Built once and reused, so repeated source() calls share one set of counters and one file
		// sink. A second wrapper would append the same bytes again.
		if (bufferedSource == null) {
			bufferedSource = Okio.buffer(source(mResponseBody.source()));
		}
		return bufferedSource;
	}

	private Source source(final Source source) {
		return new ForwardingSource(source) {
			long totalBytesRead = 0;

			// 监听回调频率
			private long lastListened = 0;
			BufferedSink mBufferedSink = null;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				long byteRead = super.read(sink, byteCount);
				if(mBufferedSink == null){
					// Opened lazily on the first read, in append mode, so new bytes follow those
					// already on disk. This matches the mRange offset. The file is created even
					// when the body is empty.
					mBufferedSink = Okio.buffer(Okio.appendingSink(new File(mFileName)));
				}
				// End of stream: flushes, closes the file, closes the source, and passes -1 on to
				// the caller.
				if (byteRead == -1) { //finish
					mBufferedSink.flush();
					IOUtils.close(mBufferedSink);
					close();
					return byteRead;
				}
				FileUtils.saveSourceToFile(mBufferedSink, sink, byteRead);

				// byteRead is never -1 here, because of the early return, so this always adds
				// byteRead.
				totalBytesRead += byteRead != -1 ? byteRead : 0;
				CommonLogger.d(TAG, "totalLength >>>"+ (contentLength() + mRange) +"; hasReadBytes >>> "+(totalBytesRead + mRange));

				if (mOnUpdateProgressListener != null) {
					// 间隔一定时间回调进度，否则进度回调过于频繁
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastListened > ProgressHelper.sIntervalMs){
						lastListened = currentTime;
						// Example: with mRange 1000 and a contentLength() of 9000, reading 4000
						// bytes reports (10000, 5000). An unknown length of -1 makes the reported
						// total mRange - 1.
						mOnUpdateProgressListener.onProgressUpdate(contentLength() + mRange
								, (int) (totalBytesRead + mRange));
					}
				}
				return byteRead;
			}
		};
	}
}
