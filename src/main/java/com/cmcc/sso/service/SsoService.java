/*
 * Android service whose binder passes every incoming command bundle and its IPC callback to one
 * BusinessThread, created and started in onCreate, so the commands from all bound clients share a
 * single worker queue.
 */
package com.cmcc.sso.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * The SDK's service: one worker thread runs the commands that the SDK hands over.
 */
public class SsoService extends Service {

	private SsoServiceDao dao;

	private final ISsoService.Stub binder = new ISsoService.Stub() {
		@Override
		public void callback(Bundle bundle, IPCCallback callback) {
			dao.addPacket(bundle, callback);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		dao = new BusinessThread();
		dao.start(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
