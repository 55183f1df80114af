/*
 * Parses one id,mobile,email entry. Entries compare by their rebuilt text, which equals and
 * hashCode share, so every entry that failed to parse prints null,null,null and they are all
 * equal.
 */
package com.meltavex.ad.datacenter.find.bean;

/**
 * 开发者信息，格式为 id,mobile,email
 */
public class Developer {
	private String id;
	private String mobile;
	private String email;

	public Developer(String developer) {
		// Every field stays null unless the text has exactly three comma-separated fields.
		String[] fields = developer.split(",", -1);
		// The -1 limit keeps trailing empties, so "d1,138," is three fields with an empty email.
		if (fields.length == 3) {
			id = fields[0];
			mobile = fields[1];
			email = fields[2];
		}
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Developer)) {
			return false;
		}
		return toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return id + "," + mobile + "," + email;
	}
}
