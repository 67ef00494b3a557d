/*
 * Shows a modal dialog that downloads one APK update from a single URL and then starts its
 * install, tracking progress in the dialog and in a status-bar notification. onCreate sets up the
 * notification, the ServiceManager and a DAO-backed APK record through initData, wires four
 * buttons and registers DownloadReceiver, and dismissing the dialog undoes the service connection,
 * the receiver and notification 0. The button handlers branch on the integer status held in the
 * static targetApk and call addTask, continueTask, pauseTask, reAddTask or the install helper.
 * DownloadReceiver reacts to ServiceManager.ACTION broadcasts for the same URL by changing the
 * button text, the status and the notification. Most state is static and shared with the static
 * helpers, so those helpers depend on the constructor and onCreate having already run.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.service.ServiceManager;
import cc.solrelor.downloader.utils.APK;
import cc.solrelor.qinsmoon.coco.R;

import java.io.File;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

public class UpadateGame extends Dialog {

	private static final String TAG = "UpadateGame";
	/**
	 * Static, so each new dialog replaces the context that the static helpers and the receiver
	 * use.
	 */
	private static Context mContext;
	
	private TextView mUpadateContent;
	private View				mView;
	private Button				mConfirm;
	private Button				mCancel;
	/**
	 * One button serves as progress readout, pause and resume control, retry and install prompt,
	 * and its text is set by the receiver's events.
	 */
	private static Button		mUpadating;
	/**
	 * Stays hidden until a completion broadcast (type 1), then offers to delete the downloaded
	 * file and download it again.
	 */
	private static Button		mInstallFailRetry;
	private String				upadateContent = "";

	public static final String InstallType = "application/vnd.android.package-archive";
	public static final String Downloads = "downloads";
	public static final String FileName = "qsmy";
	/**
	 * Download URL, which is also the DAO lookup key and the input to the MD5-based local file
	 * name.
	 */
	private String				url = null;
	
	private static ServiceManager mServiceManager;
	private DownloadDao mDao;
	
	/**
	 * Registered at the end of onCreate and unregistered by the dismiss listener.
	 */
	private static DownloadReceiver mReceiver = null;
	/**
	 * Shared download record whose status every handler reads and writes, and whose URL the
	 * receiver uses to filter broadcasts.
	 */
	private static APK targetApk;
	
	/**
	 * One notification with id 0 is reused for progress, error and completion, and its contentView
	 * is built on the first broadcast.
	 */
	private static  NotificationManager manager;
	private static  Notification notification;
	private static  RemoteViews contentView;
	
	/**
	 * Only stores the inputs and the static context; views, the service and the notification are
	 * created in onCreate.
	 */
	public UpadateGame(Context context, int theme, String content,String downloadUrl) {
		super(context, theme);
		
		mContext = context;
		this.url = downloadUrl;
		this.upadateContent = content;
	}
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		
		manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Built before any broadcast can arrive, because the receiver changes this object in place
		// instead of creating a new one.
		notification = new Notification(R.drawable.icon, (String)mContext.getResources().getText(R.string.downloadConnecting), System.currentTimeMillis());
		
		mServiceManager = ServiceManager.getInstance(mContext);
		mDao = new DownloadDao(mContext);
		
		// initData must run before the buttons are wired, since every click handler reads
		// targetApk; a MalformedURLException is only logged and the dialog still opens.
		try {
			initData();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// Outside touches do not close the dialog, so it closes through the cancel button or the
		// key handling below.
		setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mView = inflater.inflate(R.layout.common_dialog, null);
		
		mUpadateContent = (TextView) mView.findViewById(R.id.upadategame_content_text);
		mUpadateContent.setText(upadateContent);
		
		mConfirm = (Button) mView.findViewById(R.id.upadategame_comfirm_btn);
		// Starting layout shows confirm and cancel with the progress and retry buttons gone;
		// confirmOnClick swaps them.
		mConfirm.setVisibility(View.VISIBLE);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOnClick();
			}
		});
		
		mCancel = (Button) mView.findViewById(R.id.upadategame_cancel_btn);
		mCancel.setVisibility(View.VISIBLE);
		mCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mUpadating = (Button) mView.findViewById(R.id.upadategame_upadating_btn);
		mUpadating.setEnabled(true);
		mUpadating.setVisibility(View.GONE);
		mUpadating.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				upadateOnClick();
			}
		});
		
		mInstallFailRetry = (Button) mView.findViewById(R.id.upadategame_installfailretry_btn);
		mInstallFailRetry.setEnabled(true);
		mInstallFailRetry.setVisibility(View.GONE);
		mInstallFailRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				installFailRetry();
			}
		});
		
		setContentView(mView);
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleanup on dismiss: disconnect the download service, stop listening for
				// broadcasts and remove notification 0.
				if(mServiceManager != null) {
					mServiceManager.disConnectService();
				}
				unregisterDownloadReceiver();
				manager.cancel(0);
			}
		});
		
		// Registered after the views exist, because onReceive writes to mUpadating and
		// mInstallFailRetry.
		registerDownloadReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		Log.d(TAG, "onKeyDown");
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(targetApk.getStatus() == 0) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Restores the status saved for this URL in the DAO, so an earlier download of the same URL
	 * picks up its recorded state rather than starting at 0.
	 */
	private void initData() throws MalformedURLException {
		Log.d(TAG, "initData");
		targetApk = new APK();
		targetApk.setIcon(0);
		targetApk.setName(FileName);
		targetApk.setPackageName("");
		targetApk.setUrl(url);
		
		int status = mDao.initStatusByUrl(url);
		targetApk.setStatus(status);
	}
	
	/**
	 * Branches on the entry status: 0 adds a new task, 3 continues one, and 5 installs the file if
	 * it is on disk (status 2) or downloads it again. Statuses 1 and 2 take no branch.
	 */
	public void confirmOnClick() {
		Log.d(TAG, "confirmOnClick");
		mUpadating.setEnabled(true);
		if(targetApk.getStatus() == 0) {
			mServiceManager.addTask(targetApk.getUrl());
			mUpadating.setClickable(false);
		} else if(targetApk.getStatus() == 3) {
			mServiceManager.continueTask(targetApk.getUrl());
			targetApk.setStatus(1);
		} else if(targetApk.getStatus() == 5) {
			try {
				// File name is the MD5 of the URL plus ".apk" in the downloader's storage path;
				// the same rule is repeated in the other helpers and has to match where the
				// downloader saves the file.
				String fileName = cc.solrelor.downloader.utils.MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
				String path = cc.solrelor.downloader.utils.StorageUtils.getQinsmoonStoragePath(mContext);
				File file = new File(path, fileName);
				
				if(file.exists()) {
					mUpadating.setEnabled(true);
					mUpadating.setClickable(true);
					
					mUpadating.setText(R.string.installNow);
					targetApk.setStatus(2);
					cc.solrelor.downloader.utils.StorageUtils.installAPK(mContext, targetApk.getUrl());
				} else {
					mServiceManager.reAddTask(targetApk.getUrl());
					targetApk.setStatus(1);
					mUpadating.setClickable(false);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		
		// After any branch the dialog switches to the single progress button.
		mConfirm.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);
		mUpadating.setVisibility(View.VISIBLE);
		// Any status other than 2 becomes 1. For example, entry status 0 adds the task and ends at
		// 1, so the next tap on the progress button goes to pauseTask.
		if(targetApk.getStatus() != 2) {
			targetApk.setStatus(1);
		}
	}
	
	/**
	 * Progress-button handler: 1 pauses and sets 3, 3 continues and sets 1, 2 installs or
	 * downloads again, and 0 adds a task without changing the status, which the type 5 broadcast
	 * later sets to 1.
	 */
	public void upadateOnClick() {
		Log.d(TAG, "upadateOnClick");
		if(targetApk.getStatus() == 0) {
			mServiceManager.addTask(targetApk.getUrl());
			mUpadating.setClickable(false);
		} else if(targetApk.getStatus() == 3) {
			mServiceManager.continueTask(targetApk.getUrl());
			targetApk.setStatus(1);
		} else if(targetApk.getStatus() == 1) {
			mServiceManager.pauseTask(targetApk.getUrl());
			targetApk.setStatus(3);
		} else if(targetApk.getStatus() == 2) {
			mUpadating.setEnabled(true);
			mUpadating.setClickable(true);
			try {
				String fileName = cc.solrelor.downloader.utils.MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
				String path = cc.solrelor.downloader.utils.StorageUtils.getQinsmoonStoragePath(mContext);
				File file = new File(path, fileName);
				
				// If the downloaded file is gone, the download is added again instead of starting
				// an install that cannot run.
				if(file.exists()) {
					autoInstallAPK();
				} else {
					mServiceManager.reAddTask(targetApk.getUrl());
					mUpadating.setClickable(false);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static so the receiver can call it when the completion broadcast arrives; the button stays
	 * clickable only when the file exists, otherwise a new download is queued.
	 */
	public static void autoInstallAPK() {
		Log.d(TAG, "autoInstallAPK");
		mUpadating.setEnabled(true);
		mUpadating.setClickable(true);
		try {
			String fileName = cc.solrelor.downloader.utils.MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
			String path = cc.solrelor.downloader.utils.StorageUtils.getQinsmoonStoragePath(mContext);
			File file = new File(path, fileName);
			
			if(file.exists()) {
				cc.solrelor.downloader.utils.StorageUtils.installAPK(mContext, targetApk.getUrl());
			} else {
				mServiceManager.reAddTask(targetApk.getUrl());
				mUpadating.setClickable(false);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the downloaded file if there is one, or shows a toast when it is missing, and then
	 * queues a new download of the same URL either way. The status is not changed here.
	 */
	public static void installFailRetry() {
		try {
			String fileName = cc.solrelor.downloader.utils.MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
			String path = cc.solrelor.downloader.utils.StorageUtils.getQinsmoonStoragePath(mContext);
			File file = new File(path, fileName);
			
			if(file.exists()) {
				cc.solrelor.downloader.utils.StorageUtils.delete(file);
			} else {
				Toast.makeText(mContext, mContext.getResources().getText(R.string.mUpadatingFileNoExist), Toast.LENGTH_SHORT).show();
			}
			
			// Runs after both file branches, so this retry always downloads again.
			mServiceManager.reAddTask(targetApk.getUrl());
			mUpadating.setClickable(false);
			// The retry button is hidden until the next completion broadcast shows it again.
			mInstallFailRetry.setVisibility(View.GONE);
			mInstallFailRetry.setClickable(false);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	private void registerDownloadReceiver() {
        // Filter matches only ServiceManager.ACTION; broadcasts for other downloads are dropped by
        // the URL check in onReceive.
        mReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter(
                ServiceManager.ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        // Null check covers a dismiss that happens before registerDownloadReceiver has run.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }
    
    /**
     * Handles broadcast types 0 (progress), 6 (error), 1 (completion) and 5 (connecting); any
     * other type, including the default -1, changes nothing.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.getAction().equals(ServiceManager.ACTION)) {
                return;
            }

            String url = intent.getStringExtra("url");

            // Only the download this dialog started is handled; url comes from the "url" extra.
            if (!url.equals(targetApk.getUrl())) {
                return;
            }
            
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 0: {
                    String progress = intent.getStringExtra("process_progress");
                    mUpadating.setClickable(false);
                    // The progress extra is a numeric string capped at 99; for example "100" shows
                    // as 99, so only the type 1 broadcast marks the download complete.
                    int num = Integer.parseInt(progress);
                    if(num > 99) {
                    	num = 99;
                    }
                    
                    mUpadating.setEnabled(true);
                    CharSequence progressString = String.format((String)mContext.getResources().getText(R.string.upadategame_upadating_btn),num);
                    mUpadating.setText(progressString);
                    
                    // First event to arrive builds the shared RemoteViews and notification, and
                    // later events reuse them.
                    if(contentView == null) {
                    	contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                        contentView.setProgressBar(R.id.pb, 100, 0, false);
                        
                        notification.icon = R.drawable.icon;
                        notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                        contentView.setViewVisibility(R.id.pb, View.VISIBLE);
                        
                        notification.contentView = contentView;
                        
                        Class activityClass;
                		try {
                			// Activity is looked up by name; if it cannot be found, the handler
                			// returns before this event's notify and before the later updates.
                			activityClass = Class.forName("com.cyledor.cocosplay.lampstand.activity.LoadingActivity");
                		} catch (ClassNotFoundException e) {
                			Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
                			e.printStackTrace();
                			return;
                		}
                		Intent notificationIntent = new Intent(mContext, activityClass);
                		notificationIntent.setAction(Intent.ACTION_MAIN);
                		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                		// Tapping the notification launches that activity as a launcher-style
                		// start; FLAG_UPDATE_CURRENT lets repeated calls reuse the same
                		// PendingIntent slot.
                		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                		notification.contentIntent = contentIntent;
                		
                        manager.notify(0, notification);// 显示通知
                    }
                    
                    // Progress updates use only the lights default, with no sound or vibration on
                    // each tick.
                    notification.defaults = Notification.DEFAULT_LIGHTS;
                    contentView.setViewVisibility(R.id.pb, View.VISIBLE);
                    // Notification text uses the same format string as the button, so both show
                    // the same percent.
                    contentView.setTextViewText(R.id.tv, String.format((String)mContext.getResources().getText(R.string.upadategame_upadating_btn),num));
                    contentView.setProgressBar(R.id.pb, 100, num, false);

                    notification.contentView = contentView;
                    manager.notify(0, notification);
                    
                    break;
                }
                case 6: {
                	// Error codes "100", "101" and "102" map to localized messages, and any other
                	// non-empty text is shown as given.
                	String error_info = intent.getStringExtra("error_info");
                	
                	mUpadating.setEnabled(true);
                	mUpadating.setClickable(true);
                	mUpadating.setText((String)mContext.getResources().getText(R.string.downloadFailRetry));
                	
                	if(!TextUtils.isEmpty(error_info)) {
                		if(error_info.trim().equals("100")) {
                			Toast.makeText(mContext, 
                					(String)mContext.getResources().getText(R.string.mUpadatingFileExist), Toast.LENGTH_SHORT).show();
                		} else if(error_info.trim().equals("101")) {
                			Toast.makeText(mContext, 
                					(String)mContext.getResources().getText(R.string.mUpadatingFileNoExist), Toast.LENGTH_SHORT).show();
                		} else if(error_info.trim().equals("102")) {
                			Toast.makeText(mContext, 
                					(String)mContext.getResources().getText(R.string.downloadingNotEnoughStorage), Toast.LENGTH_SHORT).show();
                		} else {
                			System.out.println(error_info);
                			Toast.makeText(mContext, error_info, Toast.LENGTH_SHORT).show();
                		}
                	}
                	
                	// Setting status 3 means the next tap on the progress button calls
                	// continueTask.
                	if(targetApk.getUrl().equals(url)) {
                		targetApk.setStatus(3);
                	}
                	
                	if(contentView == null) {
                    	contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                        contentView.setProgressBar(R.id.pb, 100, 0, false);
                        
                        notification.icon = R.drawable.icon;
                        notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                        contentView.setViewVisibility(R.id.pb, View.GONE);
                        
                        notification.contentView = contentView;
                        
                        Class activityClass;
                		try {
                			activityClass = Class.forName("com.cyledor.cocosplay.lampstand.activity.LoadingActivity");
                		} catch (ClassNotFoundException e) {
                			Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
                			e.printStackTrace();
                			return;
                		}
                		Intent notificationIntent = new Intent(mContext, activityClass);
                		notificationIntent.setAction(Intent.ACTION_MAIN);
                		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                		notification.contentIntent = contentIntent;
                		
                        manager.notify(0, notification);// 显示通知
                    }
                	
                	// Errors turn on sound, vibration and lights, and FLAG_ONLY_ALERT_ONCE stops
                	// later notify calls on the same id from alerting again.
                	notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                	notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                	// The progress bar is hidden and replaced by the exception text.
                	contentView.setViewVisibility(R.id.pb, View.GONE);
                	contentView.setTextViewText(R.id.tv, mContext.getResources().getText(R.string.downloadingException));
                    
                    notification.contentView = contentView;
                    manager.notify(0, notification);
                	break;
                }
                case 1: {
                    mUpadating.setEnabled(true);
    	            mUpadating.setClickable(true);
    	            mUpadating.setText((String)mContext.getResources().getText(R.string.installNow));
    	            // Status 2 makes upadateOnClick install instead of pause or continue.
    	            targetApk.setStatus(2);
    	            
    	            // Completion may be the first event seen, for example after a resume, so the
    	            // full notification setup is repeated here with the bar set to 100 and then
    	            // hidden.
    	            if(contentView == null) {
                    	contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                        contentView.setProgressBar(R.id.pb, 100, 0, false);
                        
                        notification.icon = R.drawable.icon;
                        notification.tickerText = (String) mContext.getResources().getText(R.string.notificationTitle);
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                		notification.flags |= Notification.FLAG_NO_CLEAR;// 不能通过通知栏的clearnotifications全局清除
                		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                		contentView.setTextViewText(R.id.tv, 
                				(String) mContext.getResources().getText(R.string.downloadedNotification));
                        contentView.setProgressBar(R.id.pb, 100, 100, false);
                        contentView.setViewVisibility(R.id.pb, View.GONE);
                        
                        notification.contentView = contentView;
                        
                        Class activityClass;
                		try {
                			activityClass = Class.forName("com.cyledor.cocosplay.lampstand.activity.LoadingActivity");
                		} catch (ClassNotFoundException e) {
                			Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
                			e.printStackTrace();
                			return;
                		}
                		Intent notificationIntent = new Intent(mContext, activityClass);
                		notificationIntent.setAction(Intent.ACTION_MAIN);
                		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                		notification.contentIntent = contentIntent;
                		
                        manager.notify(0, notification);// 显示通知
                    } else {
                    	if(contentView != null) {
                    		contentView.setTextViewText(R.id.tv, 
                    				(String) mContext.getResources().getText(R.string.downloadedNotification));
                            contentView.setProgressBar(R.id.pb, 100, 100, false);
                            contentView.setViewVisibility(R.id.pb, View.GONE);

                            notification.contentView = contentView;
                            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                    		notification.flags |= Notification.FLAG_NO_CLEAR;// 不能通过通知栏的clearnotifications全局清除
                    		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                            manager.notify(0, notification);// 显示通知
                    	}
                    }
                    
    	            // Delete-and-retry button is shown before the automatic install starts, so it
    	            // is available if installing fails.
    	            mInstallFailRetry.setVisibility(View.VISIBLE);
    	            mInstallFailRetry.setEnabled(true);
    	            mInstallFailRetry.setClickable(true);
    	            mInstallFailRetry.setText((String)mContext.getResources().getText(
    	            		R.string.mUpadatingDeleteRetry));
    	            // Install starts without waiting for a tap; if the file is missing,
    	            // autoInstallAPK queues the download again.
    	            autoInstallAPK();
    	            
                    break;
                }
                case 5: {
                	// Connecting state: status 1 is set and the button is not clickable until a
                	// later error or completion event makes it clickable again.
                	mUpadating.setClickable(false);
        			mUpadating.setText((String)mContext.getResources().getText(R.string.downloadConnecting));
        			targetApk.setStatus(1);
                    
                    break;
                }
            }
        }

    }
}
