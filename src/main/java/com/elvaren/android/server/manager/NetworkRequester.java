package com.elvaren.android.server.manager;

import android.support.annotation.Nullable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvaren.base.helper.log.Logger;

import java.io.File;
import java.util.Map;

/**
 * Wraps AQuery requests with retry. Every failure ends in the callback's onFailure, and a null
 * callback makes a call a no-op.
 */
public class NetworkRequester {

	/**
	 * AQuery 객체를 참조해서 서버 통신을 할 수 있는 요청 객체를 생성합니다.
	 *
	 * @param aQuery 서버 통신을 위한 객체로써, AQuery 객체를 주입시켜주어야 합니다.
	 */
	public NetworkRequester(AQuery aQuery) {
		this.aQuery = aQuery;
	}

	private AQuery aQuery;

	/*
	 * --- Core Methods ---
	 */

	/**
	 * 지정한 url 을 string 으로 반환 요청합니다. 정상 수신시 onSuccess 를 반환하게 됩니다.
	 *
	 * @param url
	 * @param callback
	 */
	public void requestString(String url, final StringCallback callback) {
		// The default retryNum of 1 means one retry after a failed first attempt, so at most two
		// requests.
		this.requestString(url, null, callback, 1);
	}

	public void requestString(String url, Map<String, Object> params, final StringCallback callback) {
		this.requestString(url, params, callback, 1);
	}

	public void requestString(final String url, final Map<String, Object> params, final StringCallback callback, final int retryNum) {
		if (callback == null)
			return;

		// An empty URL fails at once with a null status and sends no request. A null URL is still
		// sent.
		if(url != null && url.isEmpty()) {
			callback.onFailure(url, null);
			return;
		}

		AjaxCallback<String> cb = new AjaxCallback<String>() {

			@Override
			public void callback(String url, String object, AjaxStatus status) {
				this.handleResponse(url, object, status);
			}

			public void handleResponse(String url, String html, AjaxStatus status) {
				// Lets AQuery's own callback handling run before the result is checked.
				super.callback(url, html, status);
				if (checkStatus(status, url)) {
					callback.onSuccess(url, html);
				} else {
					// Each retry is a fresh request with retryNum one lower, so retryNum n gives
					// up to n + 1 attempts. onFailure carries only the last status.
					if(retryNum > 0) {
						requestString(url, params, callback, retryNum - 1);
					} else {
						callback.onFailure(url, status);
					}
				}
			}
		};

		// Cache is off, so every attempt, retries included, reaches the network.
		cb.fileCache(false);
		cb.url(url);
		cb.type(String.class);
		cb.params(params);
		aQuery.ajax(cb);
	}

	/**
	 * 지정한 주소를 지정한 파일로 다운로드합니다. 캐시는 적용하지 않습니다.
	 *
	 * @param url    다운로드 시작할 주소
	 * @param target 다운로드 저장할 파일
	 */
	public void downloadFile(String url, final File target, final FileCallback callback) {
		this.downloadFileWithRetry(url, null, target, callback, 1);
	}

	/**
	 * 지정한 주소를 지정한 파일로 다운로드합니다. 캐시는 적용하지 않으며, 실패시 retryNum 만큼 재시도합니다.
	 *
	 * @param url    다운로드 시작할 주소
	 * @param target 다운로드 저장할 파일
	 */
	public void downloadFileWithRetry(final String url, final Map<String, Object> params, final File target, final FileCallback callback, final int retryNum) {
		if (callback == null)
			return;

		if(url != null && url.isEmpty()) {
			callback.onFailure(url, null);
			return;
		}

		AjaxCallback<File> cb = new AjaxCallback<File>() {

			@Override
			public void callback(String url, File file, AjaxStatus status) {
				this.handleResponse(url, file, status);
			}

			public void handleResponse(String url, File file, AjaxStatus status) {
				super.callback(url, file, status);
				if (checkStatus(status, url)) {
					callback.onSuccess(url, file);
				} else {
					if(retryNum > 0) {
						Logger.d("HJ", "retry : " + retryNum);
						downloadFileWithRetry(url, params, target, callback, retryNum - 1);
					} else {
						callback.onFailure(url, status);
					}
				}
			}
		};

		cb.targetFile(target);
		cb.type(File.class);
		cb.fileCache(false);
		cb.params(params);
		cb.url(url);
		aQuery.ajax(cb);
	}

	/**
	 * Success means only that the status message equals "OK", ignoring case. The HTTP code is not
	 * consulted.
	 */
	private boolean checkStatus(AjaxStatus status, String url) {
		boolean bResult = true;

		if (status == null || status.getMessage() == null || !status.getMessage().equalsIgnoreCase("OK")) {
			bResult = false;
			Logger.d("Jack", "\n -- ConnectFailed : " + url + "\nstatus : " + status + "\nMessage : " + status.getMessage() + "\nError : " + status.getError());
		}

		return bResult;
	}

	/*
	 * --- Callback Classes ---
	 */

	public interface StringCallback {

		public void onSuccess(String url, String result);

		public void onFailure(String url, @Nullable AjaxStatus status);
	}

	public interface FileCallback {

		public void onSuccess(String url, File result);

		public void onFailure(String url, @Nullable AjaxStatus status);
	}
}
