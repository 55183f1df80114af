/*
 * Holds the quota entries of one client id. The list is handed out as is, so callers append to it
 * directly.
 */
package com.meltavex.ad.datacenter.find.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个客户端的全部配额信息
 */
public class QuotaInfo2 {
	private String clientId;
	private List<QuotaInfo> quotaInfos = new ArrayList<QuotaInfo>();

	public QuotaInfo2(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public List<QuotaInfo> getQuotaInfos() {
		return quotaInfos;
	}
}
