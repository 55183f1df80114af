/*
 * Turns an "id:password" pair into the digest id form used by ZooKeeper digest ACLs, by delegating
 * to ZooKeeper's own provider.
 */
package com.meltavex.ad.datacenter.find.optool;

import java.security.NoSuchAlgorithmException;

import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

public class ZKAuth {
	/**
	 * 由"id:password"生成zk的digest id，格式为"id:base64(sha1)"
	 * 
	 * @param idPassword
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String generateDigest(String idPassword)
			throws NoSuchAlgorithmException {
		return DigestAuthenticationProvider.generateDigest(idPassword);
	}
}
