/*
 * Parses and rebuilds the text of a version node: one key=value line per list, with ips, quotas
 * and developers as space-separated items. The constructor fills three lists from the bytes, and
 * the setters may replace them. toString joins the lists back in a fixed key order, so parsing
 * then printing keeps the three known lines and drops every other line. getQuota2List builds a
 * fresh grouping of the quota list by client id on each call.
 */
package com.meltavex.ad.datacenter.find.core;

import com.meltavex.ad.datacenter.find.bean.Developer;
import com.meltavex.ad.datacenter.find.bean.QuotaInfo;
import com.meltavex.ad.datacenter.find.bean.QuotaInfo2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析version节点的数据，每个列表一行，项之间用一个空格隔开:<br/>
 * ips=127.0.0.1 10.0.0.2<br/>
 * quotas=user4,min,3,1 user2,sec,2,1<br/>
 * developers=dev1,13800000000,dev1@example.com
 */
public class KDataParser {
	private List<String> ipList = new ArrayList<String>();
	private List<QuotaInfo> quotaList = new ArrayList<QuotaInfo>();
	private List<Developer> developerList = new ArrayList<Developer>();

	public KDataParser(byte[] data) {
		// Null or empty data gives three empty lists. Lines with another key, or without "=",
		// are skipped.
		if (data == null) {
			return;
		}
		// Each line is cut at its first "=", so a value may itself contain "=". Doubled spaces
		// yield empty items, which are skipped below.
		for (String line : new String(data).split("\n")) {
			int eq = line.indexOf('=');
			if (eq == -1) {
				continue;
			}
			String key = line.substring(0, eq);
			for (String item : line.substring(eq + 1).split(" ")) {
				if (item.isEmpty()) {
					continue;
				}
				if (key.equals("ips")) {
					ipList.add(item);
				} else if (key.equals("quotas")) {
					quotaList.add(new QuotaInfo(item));
				} else if (key.equals("developers")) {
					developerList.add(new Developer(item));
				}
			}
		}
	}

	public List<String> getIpList() {
		return ipList;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public List<QuotaInfo> getQuotaList() {
		return quotaList;
	}

	public void setQuotaList(List<QuotaInfo> quotaList) {
		this.quotaList = quotaList;
	}

	public List<Developer> getDeveloperList() {
		return developerList;
	}

	public void setDeveloperList(List<Developer> developerList) {
		this.developerList = developerList;
	}

	/**
	 * 按客户端分组的配额，顺序为每个客户端第一次出现的顺序
	 * 
	 * @return
	 */
	public List<QuotaInfo2> getQuota2List() {
		// The LinkedHashMap keeps first-seen client order: quotas u1,u2,u1 give [u1:[first,
		// third], u2:[second]].
		Map<String, QuotaInfo2> byClient = new LinkedHashMap<String, QuotaInfo2>();
		for (QuotaInfo quota : quotaList) {
			QuotaInfo2 q2 = byClient.get(quota.getClientId());
			if (q2 == null) {
				q2 = new QuotaInfo2(quota.getClientId());
				byClient.put(quota.getClientId(), q2);
			}
			q2.getQuotaInfos().add(quota);
		}
		return new ArrayList<QuotaInfo2>(byClient.values());
	}

	@Override
	public String toString() {
		// An empty list leaves nothing after its "=", so a parser built from null prints
		// "ips=\nquotas=\ndevelopers=".
		return "ips=" + join(ipList) + "\nquotas=" + join(quotaList)
				+ "\ndevelopers=" + join(developerList);
	}

	private static String join(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
