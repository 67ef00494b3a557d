/*
 * Compares stored version data with the installed package once per process to decide whether user
 * data must be cleared and a patch undone. It also records patch-upgrade info when the previous
 * version is in the supported list. The stored code and name are written back through the setters.
 */
package com.cyledor.cocosplay.lampstand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;
import com.cyledor.cocosplay.lampstand.activity.LoadingActivity;

public final class Config {
	public static final String SETTING_NAME = "lampstand_config";
	
	public static final String KEY_CURRENT_VERSION_CODE = "key_cur_ver_code";
	public static final String KEY_CURRENT_VERSION_NAME = "key_cur_ver_name";
	public static final String KEY_NEED_TO_UNPATCH = "key_need_to_unpatch";
	
	private int[] mPatchSupportVersion;
	private int mCurVersionCode;
	private String mCurVersionName;
	private boolean mIsNeedCleanData;
	private boolean mIsNeedUnpatch;
	
	private SharedPreferences sp;
	private static Config config;
	
	private Config(Activity aty) {
		
		sp = aty.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
		mCurVersionCode = sp.getInt(KEY_CURRENT_VERSION_CODE, 0);
		mCurVersionName = sp.getString(KEY_CURRENT_VERSION_NAME, "");
		
		// Defaults to true when nothing has been stored yet.
		mIsNeedUnpatch = sp.getBoolean(KEY_NEED_TO_UNPATCH, true);
		
		try {
			PackageInfo info = aty.getPackageManager().getPackageInfo(aty.getPackageName(), 0);
			
			// 当前版本 非 最新版本
			if(mCurVersionCode != info.versionCode) {
				
				// 当前版本 非 首次安装并运行 则检查 是否支持 补丁升级
				if(mCurVersionCode != 0) {
					
					if(!CocosPlayHostUtils.isAloneAssetsInHost(aty)) {	
						// 若当前版本支持补丁升级， 标识 需要 补丁升级
						// 读取 支持补丁升级的 版本号
						boolean isSupport = false;
						// A stored code of 0 means no earlier run was recorded, so the list is
						// read only on a real upgrade. For "12|15|18" and a stored code of 15 the
						// loop matches, and the 15-to-installed upgrade is saved; non-numeric
						// entries are skipped. On this path aty must be a LoadingActivity for the
						// cast.
						final String verCode = ((LoadingActivity)aty).getMetaDataValue("cocosplay_patch_support_version_code", "");
						final String[] versions = verCode.split("\\|");
						
						for(String code : versions) {
							try{
								if(mCurVersionCode == Integer.parseInt(code)) {
									isSupport = true;
									break;
								}	
							}catch(Exception e) {
							}
							
						}
						
						// 当前版本 在 支持补丁升级的版本列表之中，需要 保存升级信息
						if(isSupport) {
							// 保存 此次需要 进行补丁升级的 信息  以及 最新版本号
							CocosPlay.saveScenePatchVersionInfo(aty.getPackageName(), mCurVersionCode, info.versionCode);
						}
						
					}
				}
				
				// 标识 需要 unpatch
				mIsNeedUnpatch = true;
			}
			
			// 若当前版本名与 最新版本名不同，则还需要 清除 用户数据
			if(!mCurVersionName.equalsIgnoreCase(info.versionName)) {
				// The stored name starts as an empty string, so a first run with a non-empty
				// installed name also asks for a data clean.
				mIsNeedCleanData = true;
				// 标识 需要 unpatch
				mIsNeedUnpatch = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first Activity passed builds the instance; later arguments are ignored.
	 */
	public static Config getInstance(Activity aty) {
		if(config == null)
			config = new Config(aty);
		
		return config;
	}
	
	public boolean isNeedCleanData() {
		return mIsNeedCleanData;
	}
	
	public boolean isNeedUnPatch() {
		return mIsNeedUnpatch;
	}
	
	public void setNeedUnpatch(boolean isNeed) {
		mIsNeedUnpatch = isNeed ;
		sp.edit().putBoolean(KEY_NEED_TO_UNPATCH, isNeed).commit();
	}
	
	/**
	 * Kept in memory only, whereas setNeedUnpatch also commits its value.
	 */
	public void setNeedCleanData(boolean isNeed){
		mIsNeedCleanData = isNeed;
	}
	
	/**
	 * Persists only: the in-memory code and the flags derived from it keep their values for this
	 * instance.
	 */
	public void setCurVerCode( int code ) {
		sp.edit().putInt(KEY_CURRENT_VERSION_CODE, code).commit();
	}
	
	public void setCurVerName(String name) {
		sp.edit().putString(KEY_CURRENT_VERSION_NAME, name).commit();
	}
}
