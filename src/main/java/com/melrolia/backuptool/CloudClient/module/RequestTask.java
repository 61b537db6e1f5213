/*
 * Mutable bean describing one request: a source and a target full path, a RequestParam payload, a
 * CloudCallback to notify and an integer id. Every field is set and read through plain accessors
 * with no checks, so any of them may be null.
 */
package com.melrolia.backuptool.CloudClient.module;

import com.melrolia.backuptool.CloudClient.CloudCallback;

public class RequestTask {
    private String strSourceFullPath;
    private String strTargetFullPath;
    private RequestParam param;
    private CloudCallback callback;
    /**
     * Starts at -1 and keeps that value until setTastID is called.
     */
    private int tastID = -1;
    public String getStrSourceFullPath() {
		return strSourceFullPath;
	}

	public void setStrSourceFullPath(String strSourceFullPath) {
		this.strSourceFullPath = strSourceFullPath;
	}

	public String getStrTargetFullPath() {
		return strTargetFullPath;
	}

	public void setStrTargetFullPath(String strTargetFullPath) {
		this.strTargetFullPath = strTargetFullPath;
	}

	public RequestParam getParam() {
		return param;
	}

	public void setParam(RequestParam param) {
		this.param = param;
	}

	public CloudCallback getCallback() {
		return callback;
	}

	public void setCallback(CloudCallback callback) {
		this.callback = callback;
	}

	public int getTastID() {
		return tastID;
	}

	public void setTastID(int tastID) {
		this.tastID = tastID;
	}

}
