/*
 * Keeps a static cache of each storage volume's path, description and emulated flag.
 * resetMountPoint fills the cache and the lookup methods read it. Until resetMountPoint has run,
 * or when no volumes are found, lookups return their empty defaults: "", false, an empty array,
 * null files or the path unchanged. The list is replaced as a whole under the class lock, and
 * readers take the same lock.
 */
package com.melrolia.backuptool.storage.utils;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeUtil {
	/**
	 * Shared by all callers and guarded by the class lock.
	 */
	private static List<MyVolume> mVolumeList = new ArrayList<MyVolume>();
	
	private static class MyVolume {
		public String path;
		public String description;
		public boolean isEmulated;
	}
	
	/**
	 * Clear and addAll run under one lock, so readers never see a half-filled list.
	 */
	private synchronized static void addAllVolumeList(List<MyVolume> volumeList) {
		mVolumeList.clear();
		mVolumeList.addAll(volumeList);
	}
	
	/**
	 * Reflection calls run before the lock is taken; only the final swap is locked.
	 */
	public static void resetMountPoint(Application application) {
		StorageManagerHelper smh = StorageManagerHelper.getInstance(application);
		StorageVolumeHelper[] svhs = smh.getVolumeList();
		List<MyVolume> volumeList = new ArrayList<MyVolume>();
		
		// svhs is never null, because getVolumeList returns an empty array on failure.
		for (StorageVolumeHelper svh : svhs) { 
			MyVolume myVolume = new MyVolume();
			myVolume.path = svh.getPath();
			myVolume.description = svh.getDescription(application.getApplicationContext());
			myVolume.isEmulated = svh.isEmulated();
			volumeList.add(myVolume);
		}
		
		addAllVolumeList(volumeList);
	}
	
	/**
	 * Uses an exact string match where the first match wins, and returns "" when no path matches.
	 */
	public static synchronized String getVolumeDescription(String path) {
		String result = "";
		if (path == null) {
			return result;
		}
		if (mVolumeList.isEmpty()) {
			return result;
		}
		for (int i = 0; i < mVolumeList.size(); i++) {
			// Cached paths are never null, since getPath falls back to "".
			if (mVolumeList.get(i).path.equals(path)) {
				result = mVolumeList.get(i).description;
				return result;
			}
		}
		return result;
	}
	
	public static synchronized boolean isCurStorageEmulated(String path) {
		if (path == null) {
			return false;
		}
		if (mVolumeList.isEmpty()) {
			return false;
		}
		for (int i = 0; i < mVolumeList.size(); i++) {
			if (mVolumeList.get(i).path.equals(path)) {
				return mVolumeList.get(i).isEmulated;
			}
		}
		return false;
	}
	
	public static synchronized String[] getAllVolumePath() {
		String[] result = new String[mVolumeList.size()];
		for (int i = 0; i < mVolumeList.size(); i++) {
			result[i] = mVolumeList.get(i).path;
		}
		return result;
	}
	
	public static synchronized boolean isMountPoint(String path) {
		if (path == null) {
			return false;
		}
		if (mVolumeList.isEmpty()) {
			return false;
		}
		for (int i = 0; i < mVolumeList.size(); i++) {
			if (mVolumeList.get(i).path.equals(path)) {
				return true;
			}
		}
		return false;
	}
	
	public static synchronized boolean isVolumeExist() {
		
		return !mVolumeList.isEmpty();
	}
	
	/**
	 * Returns null, not an empty array, when no volumes are cached.
	 */
	public static File[] getMountedVolumeList() {
		String[] volumes = getAllVolumePath();
		File[] files = null;
		
		if (volumes != null && volumes.length > 0) {
			files = new File[volumes.length];
			
			for (int i = 0; i < volumes.length; i++) {
				files[i] = new File(volumes[i]);
			}
		}
		
		return files;
	}
	
	/**
	 * Replaces a mount-point prefix with that volume's description; e.g. path "/storage/sdcard0"
	 * with description "Phone", input "/storage/sdcard0/Backup" gives "Phone/Backup".
	 */
	public static synchronized String getDescriptionPath(String path) {
		if (mVolumeList.isEmpty()) {
			return path;
		}
		for (int i = 0; i < mVolumeList.size(); i++) {
			// Appending the separator to both sides keeps "/storage/sdcard01/x" from matching
			// "/storage/sdcard0", and lets an input equal to the mount point match, giving the
			// description alone.
			if ((path+File.separator).startsWith(mVolumeList.get(i).path+File.separator)) {
				path = mVolumeList.get(i).description + (path.substring(mVolumeList.get(i).path.length()));
				return path;
			}
		}
		return path;
	}
}
