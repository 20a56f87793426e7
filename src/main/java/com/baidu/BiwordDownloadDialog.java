/*
 * Drives a two-stage update of the biword dictionary under download slot 68. The constructor
 * starts a BiwordCheckTask. When the check returns "T", onStatusChanged swaps in a
 * BiwordDownloadTask that reuses the same notification. A successful download goes to
 * FileImportThread, whose toUI callback records the outcome, deletes the file and calls
 * stopDownload. The task field holds whichever stage is current, and stopDownload clears the
 * ImeState.isEmojiMode flag the constructor set.
 */
package com.baidu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.input.noti.NotificationHelper;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.R;

import java.io.File;

public class BiwordDownloadDialog extends BaseDialog
		implements DialogInterface.OnClickListener,DownloadListener,UiMessageReceiver {
	private String savePath;
	private int mode;
	private String title;
	private DownloadTask task;
	public BiwordDownloadDialog(Context context,int mode) {
		super(context);
		DeviceUtil.initDirectories(context);
		this.mode = mode;
		// Nothing new is started while slot 68 or 51 is active.
		if(!DownloadTask.isTaskActive(68)&&!DownloadTask.isTaskActive(51))
		{
		title = context.getString(R.string.ciku_biword);
		savePath = ImeState.logDir + ResourceStrings.fileNames[13];
		ImeState.isEmojiMode = true;
        int version = 0;
        synchronized (ImeState.engine) {
			// The engine is read under its own lock, and its gram version goes into the
			// BiwordUpdateTask request.
			version = ImeState.engine.PlGetGramVersion();
		}
        task = new BiwordCheckTask(context,this);
        task.bindNotification(68,null);
		((BiwordCheckTask)task).setRequest(new BiwordUpdateTask(task,(byte)67,version,mode),title);
		DownloadTask.startTask(68,task);
		}
		if(context instanceof ImeUpdateActivity)
			finish();  
	}
	private boolean isUpdateOnly() {
		// Modes 4 and 5 make onStatusChanged return false for intermediate and failed statuses,
		// and keep toUI from setting status 3 after a failed import.
		return mode == 5 || mode == 4;
	}
	
	public void stopDownload() {
		DownloadTask.removeTask(68);
		ImeState.isEmojiMode = false;
	}

	@Override
	public void onPrepareDialog(DownloadTask t,DialogMessage msg) {
		if (t == task)
			msg.setMessage(context.getString(R.string.ciku_biword_tell)
					+ "\n" + context.getString(R.string.installer_cancel_downloading),
					this);
	}	

	@Override
	public boolean onStatusChanged(DownloadTask t,int status) {
		// Statuses other than 3 count as intermediate here; isSuccessful is consulted only at 3.
		if (status != 3)
			return !isUpdateOnly();
		if (!t.isSuccessful()) {
			stopDownload();
			return !isUpdateOnly();
		}else {
			if(t instanceof BiwordCheckTask){
				String[] infos = ((BiwordCheckTask) t).getResult();
				// Result layout: [0] is "T" when a download follows, [1] is the URL, [2] the hash
				// and [3] the length. Integer.valueOf throws NumberFormatException if [3] is not
				// numeric.
				if(infos[0].equals("T")){
					BiwordInfo info = new BiwordInfo();
					info.downloadUrl = infos[1];
					info.hash = infos[2];
					info.length = Integer.valueOf(infos[3]);
					info.filePath =savePath;
					// Replacing task makes later onClick and toUI calls act on the download stage.
					task = new BiwordDownloadTask(context,this);
					((BiwordDownloadTask)task).setup(info,title);
					task.bindNotification(68,t.getNotification());
					DownloadTask.startTask(68,task);
				}else{
					int version = 0;
                    synchronized (ImeState.engine) {
						version = ImeState.engine.PlGetGramVersion();
					}
					// Nothing to download, so the message depends on whether the engine already
					// reports a version above 0.
					boolean bestVersion = version>0;
					String content = bestVersion?context.getString(R.string.ciku_biword_exist):context.getString(R.string.ciku_biword_noupdate);
					task.setMessage(content);
					stopDownload();
				}
			}
			if(t instanceof BiwordDownloadTask){
				// Install runs on FileImportThread and reports back through toUI type 2.
				new FileImportThread(this, 2, 8, savePath, context).start();
				// Returning false leaves the final status to toUI once the import reports back.
				return false;
			}else
				return !isUpdateOnly();
		}
	}
	@Override
	public Intent getStatusIntent(DownloadTask t,int status)
	{
		if (status != 3 ||t.isSuccessful())
			return null;
		return ActionDispatcher.createIntent(context, mode, -1, true);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			task.cancel();
			stopDownload();
		}
	}

	@Override
	public void toUI(int type,int status) {
		if(type == 2){
			if(status==1){
				if (ImeState.notificationManager == null) {
					ImeState.notificationManager = new NotificationHelper(
							context.getApplicationContext());
					ImeState.notificationManager.initialize();
				}
				ImeState.notificationManager.showNotification(
						11, 0, null);
				task.setResult(true);
				task.setMessage(context.getString(R.string.ciku_biword_success));
				ImeState.prefs.setBoolean(2438,true);
			}else
				task.setResult(false);
			// In update-only modes a failed import leaves the status as it was.
			if((status==1)||!isUpdateOnly())
				task.setStatus(3);
			// The downloaded file is removed whether or not the import succeeded.
			File f = new File(savePath);
			if (f.exists()){
				f.delete();
			}
			stopDownload();
		}
			
	}
}
