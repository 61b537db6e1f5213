/*
 * Wraps one raw storage volume object and reads its path, description, emulated flag and removable
 * flag. On every call it looks up a public method by name and invokes it through reflection. Each
 * lookup or invocation failure is printed and replaced with a fallback: empty string for path and
 * description, true for isEmulated, false for isRemovable. getDescription picks the signature by
 * SDK level, passing a Context from API 16 and calling the no-argument form before that.
 */
package com.melrolia.backuptool.storage.utils;

import android.content.Context;
import android.os.Build;

import com.melrolia.backuptool.utils.MyLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper {
	private static final String TAG = "StorageManagerHelper";
	/**
	 * Must not be null, since getMethod calls getClass on it.
	 */
	private Object mStorageVolume;
	
	public StorageVolumeHelper(Object storageVolume) {
		mStorageVolume = storageVolume;
	}
	
	/**
	 * The method is looked up again on each call rather than cached.
	 */
	public String getPath() {
		Method method = getMethod("getPath");
		String result = invokeGetPathMethod(method);
		
		if (result == null) {
			MyLogger.logE(TAG, "volume path is null.");
			result = "";
		}
		return result;
	}
	
	public String getDescription(Context context) {
		String result = null;
		// On SDK_INT 16 or higher the Context-taking signature is used; below 16 the no-argument
		// one.
		if (Build.VERSION.SDK_INT >= 16) {
			Method m = getMethod("getDescription", Context.class);
			result = invokeGetDescriptionMethod(m, context, true);
		} else {
			Method m = getMethod("getDescription");
			result = invokeGetDescriptionMethod(m, context, false);
		}
		if (result == null) {
			MyLogger.logE(TAG, "volume description is null.");
			result = "";
		}
		return result;
	}
	
	public boolean isEmulated() {
		Method method = getMethod("isEmulated");
		return invokeIsEmulatedMethod(method);
	}
	
	/**
	 * With no parameter types this finds the no-argument method; it returns null when no public
	 * method matches, and callers then log and use their fallback.
	 */
	private Method getMethod(String methodName, Class<?>...parameterTypes) {
		Method method = null;
		try {
			method = mStorageVolume.getClass().getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;
	}
	
	private String invokeGetPathMethod(Method method) {
		String result = null;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				result = (String) method.invoke(mStorageVolume);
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
	
	private String invokeGetDescriptionMethod(Method method, Context context, boolean hasArgs) {
		String result = null;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				
					// hasArgs must match the looked-up signature; a mismatch raises
					// IllegalArgumentException, which is printed and leaves result null.
					if (hasArgs) {
						result = (String) method.invoke(mStorageVolume, context);
					} else {
						result = (String) method.invoke(mStorageVolume);
					}
					
				
				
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
	
	private boolean invokeIsEmulatedMethod(Method method) {
		// Defaults to true, so a volume whose flag cannot be read is reported as emulated.
		boolean result = true;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				// The Boolean from invoke is unboxed by the cast.
				result = (boolean) method.invoke(mStorageVolume);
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
	
	public boolean isRemovable() {
		Method method = getMethod("isRemovable");
		return invokeIsRemovableMethod(method);
	}
	
	private boolean invokeIsRemovableMethod(Method method) {
		// Defaults to false, so an unreadable flag reports the volume as not removable.
		boolean result = false;
		if (method == null) {
			MyLogger.logE(TAG, "method is null.");
		} else {
			try {
				result = (boolean) method.invoke(mStorageVolume);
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
