/*
 * Decorates a RequestBody. Type, length and content come from the wrapped body, but the bytes pass
 * through a counting sink on the way out. The listener receives the cumulative bytes written at
 * most once per sIntervalMs. The byte count lives on the body itself, not on the sink, so it
 * carries over if writeTo runs more than once.
 */
package com.lorvelix.network.box;

import com.lorvelix.log.CommonLogger;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
	private static final String TAG = "ProgressRequestBody";
	//实际RequestBody
	private RequestBody mRequestBody;
	private OnProgressUpdateListener mProgressListener;

	/**
	 * Shared by every CountingSink this body creates. It is never reset.
	 */
	private long bytesWritten = 0;
	private CountingSink mCountingSink;

	public ProgressRequestBody(RequestBody requestBody,
			OnProgressUpdateListener progressListener) {
		super();
		this.mRequestBody = requestBody;
		this.mProgressListener = progressListener;
		CommonLogger.d(TAG, "ProgressRequestBody()");
	}

	/**
	 * A swapped listener takes effect from the next chunk written.
	 */
	public void setOnUpdataProgressListener(OnProgressUpdateListener progressListener) {
		this.mProgressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return mRequestBody.contentType();
	}

	/**
	 * If the delegate throws, this reports -1, which OkHttp treats as an unknown length.
	 */
	@Override
	public long contentLength() {
		try {
			return mRequestBody.contentLength();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		CommonLogger.d(TAG, "writeTo >>>> ");
		if (sink == null) {
			CommonLogger.d(TAG, "sink is null >>>> ");
		} else {
			CommonLogger.d(TAG, "sink is not null >>>> ");
		}
		// 包装完成的BufferedSink
		mCountingSink = new CountingSink(sink);
		BufferedSink bufferedSink = Okio.buffer(mCountingSink);
		// 写入
		try {
			mRequestBody.writeTo(bufferedSink);
			// 必须调用flush，否则最后一部分数据可能不会被写入
			bufferedSink.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private final class CountingSink extends ForwardingSink {
    	// 监听回调频率
		private long lastListened = 0;

		public CountingSink(Sink delegate) {
			super(delegate);
		}

		@Override
		public void write(Buffer source, long byteCount) throws IOException {
			// Once the count reaches contentLength(), later chunks are forwarded without counting
			// or callbacks.
			if (bytesWritten == contentLength()) { //finish
				super.write(source, byteCount);
				return;
			}
			bytesWritten += byteCount;
			if (mProgressListener != null) {
				// 间隔一定时间回调进度，否则进度回调过于频繁
				long currentTime = System.currentTimeMillis();
				// Requires strictly more than sIntervalMs since the last report. The first chunk
				// always reports, because lastListened starts at 0. With chunks at 0, 50 and 120
				// ms, reports fire at 0 and 120. A final chunk arriving inside the window is not
				// reported.
				if (currentTime - lastListened > ProgressHelper.sIntervalMs){
					lastListened = currentTime;
					mProgressListener.onProgressUpdate(contentLength(), (int) bytesWritten);
				}
			}
			super.write(source, byteCount);
		}
	}
}
