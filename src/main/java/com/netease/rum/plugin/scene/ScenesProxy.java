/*
 * Records named scenes (each with start, loaded and end times) into a JSON array, and writes that
 * array to a file each time the period-life proxy reports a path change. enterScene closes any
 * open scene and opens a new one, loadedScene stamps a load time, and leaveScene closes the open
 * scene only when the names match. onPathChange cuts a still-open scene at the period end, writes
 * the period's scenes with its bounds, clears them, and reopens the same scene from the new period
 * start. init must run first, since mEnable stays false until then and every scene call is ignored
 * while it is false.
 */
package com.netease.rum.plugin.scene;

import android.text.TextUtils;

import com.netease.rum.GlobalParams;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.PeriodLifeListener;
import com.netease.rum.plugin.PeriodLifeProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenesProxy implements PeriodLifeListener {

	private static final String TAG = "ScenesProxy";
	
	private static ScenesProxy sScenesProxy = null;
	
	/**
	 * Envelope rebuilt on each write with transid, period bounds and the scenes array;
	 * mCurSceneJson is the open scene and mSceneArray holds the closed scenes of the current
	 * period.
	 */
	JSONObject mAllSceneJson = new JSONObject();
	JSONObject mCurSceneJson = new JSONObject();
	JSONArray mSceneArray = new JSONArray();
	
	/**
	 * Start of the current period; 0 until the first onPathChange.
	 */
	private long startTime = 0L;
	
	private boolean mEnable = false;
	
	private ScenesProxy() {
    }

    public static ScenesProxy getInstance() {
        if (null == sScenesProxy) {
        	sScenesProxy = new ScenesProxy();
        }
        return sScenesProxy;
    }
    
    public void init() {
    	// Read from config once here; enterScene, loadedScene, leaveScene and onPathChange all
    	// check it.
    	mEnable = ConfigProxy.sConfigData.isEpiEnabled();
    	PeriodLifeProxy.getInstance().addLifeEventListener(this);
    }

	private void writeScenesJson(String path, long start_time, long end_time) {
		try {
			mAllSceneJson.put("transid", GlobalParams.transid);
			// A zero end or start time is replaced by the current time.
			mAllSceneJson.put("end_time", (end_time == 0L) ? System.currentTimeMillis() : end_time);
			mAllSceneJson.put("start_time", (start_time == 0L) ? System.currentTimeMillis() : start_time);
			mAllSceneJson.put("scenes", mSceneArray);

			Util.str2File(mAllSceneJson.toString(), path, "scenes.cxt", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private boolean checkHasScenes() {
		return mCurSceneJson.has("name") && mCurSceneJson.has("start_time");
	}

	/**
	 * Closes the open scene when it has a name and start_time; for example, a scene started at
	 * 1000 and never loaded, checked with time 0 at 5000, gets loaded_time 1000 and end_time 5000
	 * before it is appended.
	 */
	private void check(boolean isReset, long time) {
		LogUtil.i("RUM", "ScenesProxy [check] start");
		try {
			if (mCurSceneJson.has("name") && (mCurSceneJson.has("start_time"))) {
				if (!mCurSceneJson.has("loaded_time"))
					mCurSceneJson.put("loaded_time", mCurSceneJson.optLong("start_time"));
				mCurSceneJson.put("end_time", (time == 0L) ? System.currentTimeMillis() : time);
				
				mSceneArray.put(mCurSceneJson);
				if (isReset)
					resetCurSceneContext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", "ScenesProxy [check] Exception=" + e.toString());
		}
	}
	
	/**
	 * Unlike check, the end time is used as given and the open scene is not reset.
	 */
	private void cutSceneWhenSceneTimeMoreThanPeriod(long end_time) {
		try {
			// loaded_time is set to start_time here when the scene has not loaded, and the scene
			// stays open so it can be carried into the next period.
			if (mCurSceneJson.has("name") && (mCurSceneJson.has("start_time"))) {
				if (!mCurSceneJson.has("loaded_time"))
					mCurSceneJson.put("loaded_time", mCurSceneJson.optLong("start_time"));
				mCurSceneJson.put("end_time", end_time);
				
				mSceneArray.put(mCurSceneJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", "ScenesProxy [check] Exception=" + e.toString());
		}
	}
	
	/**
	 * Builds a new object that keeps only the name, so the copy already appended to the array
	 * keeps its end_time while the reopened scene starts at the period start.
	 */
	public void addSceneToNewPeriodWhenSceneTimeMoreThanPeriod(long startTime) {
		try {
			String scene = mCurSceneJson.optString("name");
			resetCurSceneContext();
			
			mCurSceneJson.put("name", scene);
			mCurSceneJson.put("start_time", startTime);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("RUM", "ScenesProxy [check] Exception=" + e.toString());
		}
	}
	
	public synchronized void enterScene(String scene){
		if (mEnable) {
			LogUtil.i("RUM", "ScenesProxy [enter_scene] start");
			try {
				// Closes the previous scene at the current time, so calling enterScene twice
				// without leaveScene still records the first scene.
				check(true, 0L);
				mCurSceneJson.put("name", scene);
				mCurSceneJson.put("start_time", System.currentTimeMillis());
			}
			catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", "ScenesProxy [enter_scene] Exception=" + e.toString());
			}
		}
	}

	public synchronized void loadedScene(String scene){
		if (mEnable) {
			LogUtil.i("RUM", "ScenesProxy [loaded_scene] start");
			try {
				// The argument is ignored; the stamp goes on whatever object is current, and a
				// later call overwrites it.
				mCurSceneJson.put("loaded_time", System.currentTimeMillis());
			}
			catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", "ScenesProxy [loaded_scene] Exception=" + e.toString());
			}
		}
	}
	
	public synchronized void leaveScene(String scene){
		if (mEnable) {
			LogUtil.i("RUM", "ScenesProxy [leave_scene] start");
			try {
				String tScene = mCurSceneJson.optString("name");
				// An empty name or a name other than the open one does nothing, and the open scene
				// stays open.
				if (!TextUtils.isEmpty(scene) && !TextUtils.isEmpty(tScene) && tScene.equals(scene))
					check(true, System.currentTimeMillis());
				
			}
			catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", "ScenesProxy [leave_scene] Exception=" + e.toString());
			}
		}
	}

	private void resetCurSceneContext() {
		LogUtil.i("RUM", "ScenesProxy [reset] start");
		mCurSceneJson = new JSONObject();
	}

	private void resetAllScenesContext() {
		LogUtil.i("RUM", "ScenesProxy [resetAllScenesContext] start");
		mSceneArray = new JSONArray();
		mAllSceneJson = new JSONObject();
	}

	/**
	 * The first call only records the period start and writes nothing. startTime advances only
	 * when scenes were written, so a period with no scene is covered by the next write, from the
	 * older startTime.
	 */
	@Override
	public void onPathChange(String path, long time) {
		if(mEnable)
		{
			LogUtil.i("RUM", "ScenesProxy [LifeEventListener] [onFinishPeriod] start");
			if(0L == startTime)
			{
				startTime = time;
				return;
			}
			long endTime = time;
			try
			{
				// Writes when a scene is open or closed scenes are waiting.
				if (checkHasScenes() || mSceneArray.length() > 0)
				{
					/**
					 * If a scene start before a period, but not end in the period, we should cut it.
					 */
					cutSceneWhenSceneTimeMoreThanPeriod(endTime);
					
					writeScenesJson(path, startTime, endTime);
					LogUtil.i("RUM", "ScenesProxy [LifeEventListener] [onFinishPeriod] mAllSceneJson=" + mAllSceneJson.toString());
					// startTime advances only after a write.
					startTime = endTime;	
				}
				// mCurSceneJson is not cleared here, so the open scene survives to be reopened
				// below.
				resetAllScenesContext();
				
				// Example: a scene entered at 100 with the period ending at 500 is written with
				// end_time 500, then reopened with start_time 500.
				if (checkHasScenes()) 
				{
					/**
					 * If a scene start before a period, and not end yet, we will add the same scene in next period.
					 */
					addSceneToNewPeriodWhenSceneTimeMoreThanPeriod(startTime);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				LogUtil.i("RUM", "ScenesProxy [LifeEventListener] [onFinishPeriod] Exception=" + e.toString());
			}
		}
	}

	@Override
	public void onFreshTime(long time) {
	}
	
}
