/*
 * Mutable data holder for one entry's descriptive attributes in public fields with no validation;
 * toString prints every field in a bracketed name=value form suited to logs.
 */
package com.melrolia.backuptool.CloudClient.module;

public class FolderInfo {
    @Override
	public String toString() {
		return "FolderInfo [name=" + name + ", time=" + time + ", fullPath="
				+ fullPath + ", cloudServer=" + cloudServer + ", type=" + type
				+ ", size=" + size + ", recordid=" + recordid + ", mimetype="
				+ mimetype + "]";
	}
	public String name;
    public String time;
    public String fullPath;
    public String cloudServer;
    public int type;
    public int size;
    public int recordid;
    public String mimetype;
}
