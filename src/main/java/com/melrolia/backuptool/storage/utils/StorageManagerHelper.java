/*
 * Wraps the system StorageManager and reaches its getVolumeList and getVolumeState methods through
 * reflection, wrapping each raw volume object in a StorageVolumeHelper. One process-wide instance
 * is created lazily on the first getInstance call and keeps the StorageManager taken from that
 * first context; contexts passed later are ignored. Reflection failures are printed and become an
 * empty array or null instead of exceptions.
 */
package com.melrolia.backuptool.storage.utils;

import android.content.Context;
import android.os.storage.StorageManager;

import com.melrolia.backuptool.utils.MyLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageManagerHelper {
	private static final String TAG = "StorageManagerHelper";
	/**
	 * Shared instance, set once by getInstance and never cleared.
	 */
	private static StorageManagerHelper sHelper = null;
	private StorageManager mStorageManager;
	
	private StorageManagerHelper(Context context) {
		mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance; a null context throws even
	 * when the instance already exists.
	 */
	public synchronized static StorageManagerHelper getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("application can't be null");
		}
		if (sHelper == null) {
			sHelper = new StorageManagerHelper(context);
		}
		return sHelper;
	}
	
	/**
	 * Never returns null: a missing method or failed invocation gives an empty array, and
	 * otherwise each raw volume is wrapped in its original order.
	 */
	public StorageVolumeHelper[] getVolumeList() {
		Object[] objs = invokeVolumeListMethod(getVolumeListMethod());
		StorageVolumeHelper[] volumes = null;
		
		if (objs == null) {
			volumes = new StorageVolumeHelper[0];
		} else {
			int count = objs.length;
			volumes = new StorageVolumeHelper[count];
			for (int i = 0; i < count; i++) {
				volumes[i] = new StorageVolumeHelper(objs[i]);
			}
		}
		
		return volumes;
	}
	
	private Method getVolumeListMethod() {
		Method method = null;
		try {
			// getMethod finds only public methods, inherited ones included; when none matches,
			// this returns null.
			method = mStorageManager.getClass().getMethod("getVolumeList");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;
	}
	
	private Object[] invokeVolumeListMethod(Method method) {
		Object[] result = null;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				result = (Object[]) method.invoke(mStorageManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the lookup or the invocation fails, so callers must handle null.
	 */
	public String getVolumeState(String mountPoint) {
		return (String) invokeVolumeStateMethod(getVolumeStateMethod(), mountPoint);
	}
	
	private Method getVolumeStateMethod() {
		Method method = null;
		try {
			method = mStorageManager.getClass().getMethod("getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;
	}
	
	private Object invokeVolumeStateMethod(Method method, Object... objects) {
		Object result = null;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				// The varargs array is passed through as the argument list; the single mountPoint
				// string matches the one String parameter.
				result = method.invoke(mStorageManager, objects);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
