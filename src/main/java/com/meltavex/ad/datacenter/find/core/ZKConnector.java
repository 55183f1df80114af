package com.meltavex.ad.datacenter.find.core;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

public class ZKConnector {
	protected ZooKeeper zk = null;

	/**
	 * 连接zk集群，会话建立后返回
	 * 
	 * @param clusterAddress
	 * @param sessionTimeout
	 * @throws IOException
	 */
	public ZKConnector(String clusterAddress, int sessionTimeout)
			throws IOException {
		final CountDownLatch connected = new CountDownLatch(1);
		zk = new ZooKeeper(clusterAddress, sessionTimeout, new Watcher() {
			public void process(WatchedEvent event) {
				if (event.getState() == KeeperState.SyncConnected) {
					connected.countDown();
				}
			}
		});
		// A request sent before the session is connected fails with ConnectionLoss. Without a
		// server the wait ends after the session timeout and the client keeps trying.
		try {
			connected.await(sessionTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
