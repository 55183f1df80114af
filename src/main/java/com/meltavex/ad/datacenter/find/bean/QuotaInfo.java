/*
 * Parses one clientId,userQuotaType,quotaValue,isValid entry. equals and hashCode both use the
 * rebuilt text, so two entries match only when all four fields match as strings.
 */
package com.meltavex.ad.datacenter.find.bean;

/**
 * 配额信息，格式为 clientID,userQuotaType,quotaValue,isValid
 */
public class QuotaInfo {
	private String clientId;
	private String userQuotaType;
	private String quotaValue;
	private String isValid;

	public QuotaInfo(String quota) {
		// Every field stays null unless the text has exactly four comma-separated fields.
		String[] fields = quota.split(",", -1);
		// The -1 limit keeps trailing empties, so "u1,min,3," gives four fields with an empty
		// isValid, while "bad,1" gives two and leaves every field null.
		if (fields.length == 4) {
			clientId = fields[0];
			userQuotaType = fields[1];
			quotaValue = fields[2];
			isValid = fields[3];
		}
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QuotaInfo)) {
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
		return clientId + "," + userQuotaType + "," + quotaValue + ","
				+ isValid;
	}
}
