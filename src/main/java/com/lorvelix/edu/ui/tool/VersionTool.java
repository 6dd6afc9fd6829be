/*
 * Checks for a newer app version, asks the user whether to update, then downloads the new APK and
 * opens it for installation. checkVersion passes a subscriber to the app-info source and returns
 * that subscriber. showUpdateDialog stores the activity and shows a dialog whose update button
 * starts a VersionDownLoadTask on JobManager. The task shows a progress dialog and posts progress
 * to it on the UI thread. When finished, it makes the file readable by all and launches the
 * package installer. On error it shows a toast and, for a forced update, finishes the activity.
 * The singleton keeps the last activity and dialog in fields that these steps share.
 */
package com.lorvelix.edu.ui.tool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.AppInfo;
import com.lorvelix.edu.repository.impl.AppInfoDataSourceImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.download.DownloadState;
import com.lorvelix.network.box.download.DownloadStateCallback;
import com.lorvelix.network.box.download.DownloadTask;
import com.lorvelix.pool.JobManager;
import com.lorvelix.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import rx.Subscriber;

public class VersionTool {
	/**
	 * Dialog currently shown by showUpdateDialog. Both of its buttons dismiss it and set this
	 * field back to null.
	 */
	private Dialog mDialog;
	/**
	 * Activity from the last showUpdateDialog call. It backs the progress dialog, the toast and
	 * the install intent, so a download must start after showUpdateDialog has run.
	 */
	private Activity context;

	public static VersionTool getInstance(){
		return VersionToolHelper.versionTool;
	}

	private static class VersionToolHelper{
		private static VersionTool versionTool = new VersionTool();
	}

	public Subscriber checkVersion(SubscriberOnNextListener onNextListener){
		SimpleSubscriber<AppInfo> simpleSubscriber = new SimpleSubscriber<>(onNextListener);
		new AppInfoDataSourceImpl().getAppInfo(simpleSubscriber);
		return simpleSubscriber;
	}

	/**
	 * 显示升级对话框
	 * @param changelog 升级日志
	 * @param downloadUrl 下载最新版本的地址
	 * @param forceUpdate 是否强制升级  true强制升级，false非强制升级
	 * @param serverVer 最新版本名
	 */
	public void showUpdateDialog(Activity activity, String changelog, final String downloadUrl, final boolean forceUpdate, final String serverVer){
		this.context = activity;
		AlertDialog.Builder update_dialog = new AlertDialog.Builder(context);
		// The dialog is not cancellable, so it only closes through its buttons. When forceUpdate
		// is true, the update button is the only one.
		update_dialog.setIcon(R.mipmap.ic_launcher).setTitle(R.string.pa_find_new_version).setCancelable(false).setMessage(changelog);
		update_dialog.setPositiveButton(R.string.pa_update_immediately, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(mDialog!=null){
						mDialog.dismiss();
						mDialog=null;
					}
					// The update dialog is already dismissed by this point, and any exception,
					// including one thrown while building the progress dialog, is swallowed.
					beginDownload(downloadUrl, serverVer, forceUpdate);
				}catch (Exception e){

				}
			}
		});
		if(!forceUpdate) {
			update_dialog.setNegativeButton(R.string.pa_next_time, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if(mDialog!=null){
							mDialog.dismiss();
							mDialog=null;
						}
					}catch (Exception e){

					}
				}
			});
		}
		mDialog = update_dialog.show();
	}


	/**
	 * Download task for one APK version. It acts as its own progress listener and as its own state
	 * callback.
	 */
	class VersionDownLoadTask extends DownloadTask implements OnProgressUpdateListener,DownloadStateCallback {
		private ProgressDialog progressDialog;
		private boolean forceUpdate;

		public VersionDownLoadTask(String downloadLocation, String serverVer, boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			progressDialog = getProgressDialog(serverVer);
			progressDialog.show();
			// The file is saved as apk/pa_<serverVer>.apk under the app root; for example, version
			// 2.1 gives pa_2.1.apk.
			mDownloadFileName = FileUtils.getAppRootPath("StarEnglish") +"apk/pa_"+serverVer+".apk";
			this.mDownloadLocation = downloadLocation;
			this.mIsSupport302Location = false;
			setDownloadStateCallback(this);
			setProgressListener(this);
			// The constructor runs before the task is submitted, so the whole apk folder,
			// including files from earlier updates, is deleted before the new download begins.
			String apkPath = FileUtils.getAppRootPath("StarEnglish") +"apk/";
			if(FileUtils.isFileExist(apkPath)){
				FileUtils.deleteDir(new File(apkPath));
			}
		}

		@Override
		public void onProgressUpdate(long totalSize, int progress) {
			// Converts bytes received into a percentage for the 0 to 100 dialog. progress is
			// widened to long by 100l before multiplying; for example, 5,000,000 of 20,000,000
			// gives 25.
			final int p = (int)(progress * 100l / totalSize);
			UiThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(p);
				}
			});
		}

		@Override
		public void onDownloadStateChanged(DownloadState downloadState) {
			switch (downloadState) {
				case COMPLETE_DOWNLOAD_TASK:
					// Makes the file readable by all users (mode 644) before the install intent is
					// sent.
					setPermission(mDownloadFileName);
					UiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if(context==null)return;
							progressDialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri data;
							// 判断版本大于等于7.0
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								// 参数1 上下文, 参数2 Provider主机地址, 和配置文件中保持一致,参数3 共享的文件
								File file = new File(mDownloadFileName);
								// 将普通文件转为内容URI
								data = FileProvider.getUriForFile(context, "com.lorvelix.edu.fileprovider", file);
							} else {
								data = Uri.fromFile(new File(mDownloadFileName));
							}
							// This is the MIME type of an Android package, which lets the
							// ACTION_VIEW intent reach the installer.
							intent.setDataAndType(data, "application/vnd.android.package-archive");
							context.startActivity(intent);
						}
					});
					break;
				case ERRO_DOWNLOAD_TASK:
					UiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if(context==null)return;
							progressDialog.dismiss();
							Toast.makeText(context, R.string.pa_download_failed, Toast.LENGTH_SHORT).show();
							// For a forced update, the activity is closed after the failure toast.
							if(forceUpdate)context.finish();
						}
					});
					break;
				default:
					break;
			}

		}

	}

	private void beginDownload(String downloadLoadUrl, String serverVer, final boolean forceUpdate) {
		final VersionDownLoadTask task = new VersionDownLoadTask(downloadLoadUrl, serverVer, forceUpdate);
		JobManager.getInstance().submitRunnable(task);
	}
	/**
	 * Horizontal bar from 0 to 100, matching the percentage from onProgressUpdate. It cannot be
	 * cancelled, so it stays until the task completes or fails.
	 */
	private ProgressDialog getProgressDialog(String serverVer) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.pa_is_downloading)+serverVer);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	public void setPermission(String filePath){
		// Runs chmod as a separate process without waiting for it. A failure to start the process
		// is only logged.
		String[] command = {"chmod", "644", filePath};
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
