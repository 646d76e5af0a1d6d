/*
 * addImg queues image requests and loadImage starts them all, each as a GET with its own
 * parameters. A result that does not decode as a bitmap counts as a failure and is fetched again
 * until the fail count reaches maxReload, and then the listener is told. The byte cache is only
 * read and written through its own methods; fetch neither checks nor fills it. clearCache also
 * drops queued jobs and cancels requests in flight.
 */
package com.almera.common;

import android.graphics.Bitmap;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads images from the media service, each with its request parameters, and reports each
 * on the main thread. A failed download is tried again up to the given number of times.
 */
public class ImageLoad {
	public interface ImageLoadCompleteListener {
		public void onLoadImageSuccess(String fetchUrl, Bitmap bitmap, byte[] bitmapBinary, View view);

		public void onLoadImageFail(String fetchUrl, int failCount, View view);
	}

	/**
	 * One request: its URL, its parameters, the view the result belongs to and how many attempts
	 * have failed so far.
	 */
	private static class Job {
		String url;
		RequestParams params = new RequestParams();
		View view;
		int failCount;
	}

	private final int _maxReload;
	private final AsyncHttpClient _client = new AsyncHttpClient();
	private final ConcurrentHashMap<String, byte[]> _cache = new ConcurrentHashMap<String, byte[]>();
	private final ArrayList<Job> _queue = new ArrayList<Job>();
	private ImageLoadCompleteListener _listener;

	public ImageLoad(int maxReload) {
		_maxReload = maxReload;
	}

	public void setListener(ImageLoadCompleteListener listener) {
		_listener = listener;
	}

	public byte[] getImageFormCache(String fetchUrl) {
		return _cache.get(fetchUrl);
	}

	public void putImageToCache(String fetchUrl, byte[] data) {
		_cache.put(fetchUrl, data);
	}

	public void clearCache() {
		_cache.clear();
		// The queue is guarded by its own lock, which addImg and loadImage share.
		synchronized (_queue) {
			_queue.clear();
		}
		_client.cancelAllRequests(true);
	}

	public void addImg(String fetchUrl, Hashtable<String, String> httpParams, View view) {
		Job job = new Job();
		job.url = fetchUrl;
		job.view = view;
		for (String key : httpParams.keySet()) {
			job.params.put(key, httpParams.get(key));
		}
		synchronized (_queue) {
			_queue.add(job);
		}
	}

	public void loadImage() {
		synchronized (_queue) {
			// Every queued job is started and the queue emptied under the same lock, so a job
			// added meanwhile waits for the next call.
			for (Job job : _queue) {
				fetch(job);
			}
			_queue.clear();
		}
	}

	private void fetch(final Job job) {
		_client.get(job.url, job.params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// An empty body, or bytes that do not decode, go through the failure path.
				Bitmap bitmap = body == null ? null : Util.binaryToBitmap(body);
				if (bitmap == null) {
					onFailure(statusCode, headers, body, null);
				} else if (_listener != null) {
					_listener.onLoadImageSuccess(job.url, bitmap, body, job.view);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				job.failCount++;
				// With maxReload 3, failures bring failCount to 1 and then 2 with a retry each,
				// and the third failure reports with count 3: three attempts in all. A maxReload
				// of 0 or 1 gives a single attempt.
				if (job.failCount < _maxReload) {
					fetch(job);
				} else if (_listener != null) {
					_listener.onLoadImageFail(job.url, job.failCount, job.view);
				}
			}
		});
	}
}
