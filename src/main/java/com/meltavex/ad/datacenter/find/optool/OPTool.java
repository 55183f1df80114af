package com.meltavex.ad.datacenter.find.optool;

import com.meltavex.ad.datacenter.find.bean.Developer;
import com.meltavex.ad.datacenter.find.bean.QuotaInfo;
import com.meltavex.ad.datacenter.find.bean.QuotaInfo2;
import com.meltavex.ad.datacenter.find.core.KDataParser;
import com.meltavex.ad.datacenter.find.core.ZKConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.springframework.util.AntPathMatcher;

/**
 * Also holds two inner types: SVSM, one registered node found by a tree walk, and AuthList, a
 * service pattern paired with a digest id.
 */
public class OPTool extends ZKConnector {
	/**
	 * Same session object as the superclass field, copied once in the constructor; every ZooKeeper
	 * call in this class goes through it.
	 */
	public ZooKeeper zk = null;

	/**
	 * Digest id of the operator, used in root, service, version and stat ACLs; it is placed into
	 * Id objects as is, so it must already be in digest form.
	 */
	public String authOpDigest = "";
	/**
	 * Server credentials; an entry whose service pattern matches a path's service name gets READ
	 * on service and version nodes and READ, CREATE, DELETE and WRITE on stat nodes.
	 */
	public List<AuthList> authServerDigests = new ArrayList<AuthList>();
	/**
	 * Client credentials; a matching entry gets READ only, at service, version and stat depth.
	 */
	public List<AuthList> authClientDigests = new ArrayList<AuthList>();

	/**
	 * Shared matcher comparing AuthList.service patterns, such as ad-*, with the service name
	 * taken from a path.
	 */
	private static AntPathMatcher antPathMatcher = new AntPathMatcher();

	/**
	 * 从zk集群ip获取optool
	 * 
	 * @param clusterAddress
	 * @param sessionTimeout
	 * @throws IOException
	 */
	public OPTool(String clusterAddress, int sessionTimeout) throws IOException {
		// The superclass opens the connection; zk is taken from it only after that call returns.
		super(clusterAddress, sessionTimeout);
		zk = super.zk;
	}

	/**
	 * 给工具对象添加认证信息
	 * 
	 * @param authIdPwd
	 */
	public void addAuthInfo(String authIdPwd) {
		// Expects "id:password"; the credential stays on the session and applies to every later
		// request, including those made by other methods of this object.
		zk.addAuthInfo("digest", authIdPwd.getBytes());
	}

	public boolean exists(String fullpath) throws KeeperException,
			InterruptedException {
		// Passes false so no watch is left on the node.
		return this.zk.exists(fullpath, false) == null ? false : true;
	}

	/**
	 * Chooses an ACL from the depth of fullpath, then either resets the ACL of an existing node or
	 * creates a persistent node; returns the created path, or null when the node already existed,
	 * in which case its data is left unchanged.
	 */
	public String create(String fullpath, String data, boolean recursive)
			throws KeeperException, InterruptedException {
		List<ACL> acl = new ArrayList<ACL>();
		// A path with one segment, such as /servicex, gets full rights for the operator only.
		if (isInRootPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
		} else if (isInServicePath(fullpath) || isInVersionPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		} else if (isInStatPath(fullpath)) {
			acl.add(new ACL((Perms.READ | Perms.WRITE | Perms.ADMIN),
					new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL((Perms.READ | Perms.CREATE
							| Perms.DELETE | Perms.WRITE), new Id("digest",
							a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		} else if (isInNodePath(fullpath)) {
			acl = ZooDefs.Ids.OPEN_ACL_UNSAFE;
		}

		if (exists(fullpath)) {
			setACLs(fullpath, acl);
			return null;
		}
		// With recursive set, missing ancestors are created first, each with no data and with the
		// ACL its own depth selects, because ZooKeeper rejects a create whose parent is absent.
		if (recursive && getParentPath(fullpath) != "/") {
			create(getParentPath(fullpath), null, true);
		}

		// str2byte turns null or empty data into a null payload.
		return this.zk.create(fullpath, str2byte(data), acl,
				CreateMode.PERSISTENT);
	}

	/**
	 * Removes a node, and with recursive set its whole subtree, always ignoring the node version.
	 */
	public void delete(String fullpath, boolean recursive)
			throws InterruptedException, KeeperException {
		ArrayList<ACL> acl = new ArrayList<ACL>();
		if (isInRootPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
		} else if (isInServicePath(fullpath) || isInVersionPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		} else if (isInStatPath(fullpath)) {
			acl.add(new ACL((Perms.READ | Perms.WRITE | Perms.ADMIN),
					new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL((Perms.READ | Perms.CREATE
							| Perms.DELETE | Perms.WRITE), new Id("digest",
							a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		}
		// A plain delete fails with ZooKeeper's not-empty error if the node has children.
		if (!recursive) {
			zk.delete(fullpath, -1);
			return;
		}
		// Depth first: every child subtree goes before its parent, since ZooKeeper deletes only
		// childless nodes.
		try {
			List<String> childrens = zk.getChildren(fullpath, false);
			if (!childrens.isEmpty()) {
				for (String c : childrens) {
					delete(fullpath + "/" + c, true);
				}
			}
			zk.delete(fullpath, -1);
		} catch (KeeperException.NoNodeException e) {
			// 节点不存在时忽略
		}

	}

	/**
	 * 设置节点数据
	 * 
	 * @param fullpath
	 *            目标路径
	 * @param data
	 *            字符串
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void setData(String fullpath, String data)
			throws KeeperException, InterruptedException {
		// Version -1 writes whatever version the node currently has; null or empty data is stored
		// as a null payload.
		this.zk.setData(fullpath, str2byte(data), -1);
	}

	/**
	 * 获取节点数据
	 * 
	 * @param fullpath
	 * @return
	 */
	public String getData(String fullpath) throws KeeperException,
			InterruptedException {
		// Returns null both for a null payload and for an empty one.
		return byte2str(this.zk.getData(fullpath, null, null));
	}

	/**
	 * 获取节点所有子节点名
	 * 
	 * @param fullpath
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public List<String> getChildren(String fullpath) throws KeeperException,
			InterruptedException {
		// Returns child names only, not full paths.
		return this.zk.getChildren(fullpath, false);
	}

	/**
	 * 添加配额
	 * 
	 * @param fullpath
	 * @param quotas
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void addQuotas(String fullpath, String... quotas)
			throws KeeperException, InterruptedException {

		// Read, edit and write back: version -1 on the final setData means a change written by
		// another session between the read and the write is replaced.
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		for (String str : quotas) {
			QuotaInfo info = new QuotaInfo(str);
			// Entries whose text QuotaInfo could not parse into a client id are skipped silently;
			// duplicates of existing quotas are not checked.
			if (info.getClientId() != null) {
				qlist.add(new QuotaInfo(str));
			}
		}
		k.setQuotaList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 添加配额
	 * 
	 * @param fullpath
	 * @param quotas
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void addQuotas(String fullpath, List<String> quotas)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		for (String str : quotas) {
			QuotaInfo info = new QuotaInfo(str);
			if (info.getClientId() != null) {
				// Unlike the varargs form, the parsed object is added directly rather than parsed
				// a second time.
				qlist.add(info);
			}
		}
		k.setQuotaList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除配额
	 * 
	 * @param fullpath
	 * @param quotas
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void delQuotas(String fullpath, String... quotas)
			throws KeeperException, InterruptedException {

		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		// Each argument removes at most the first equal quota, so removing two identical entries
		// needs the string passed twice; unmatched strings change nothing.
		for (String str : quotas) {
			QuotaInfo info = new QuotaInfo(str);
			Iterator<QuotaInfo> ite = qlist.iterator();
			while (ite.hasNext()) {
				QuotaInfo qinfo = ite.next();
				if (info.equals(qinfo)) {
					ite.remove();
					break;
				}
			}
		}
		k.setQuotaList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除配额
	 * 
	 * @param fullpath
	 * @param quotas
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void delQuotas(String fullpath, List<String> quotas)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);

		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		// Same removal rule as the varargs form: first equal entry per string, with equality
		// decided by QuotaInfo.equals.
		for (String str : quotas) {
			QuotaInfo info = new QuotaInfo(str);
			Iterator<QuotaInfo> ite = qlist.iterator();
			while (ite.hasNext()) {
				QuotaInfo qinfo = ite.next();
				if (info.equals(qinfo)) {
					ite.remove();
					break;
				}
			}
		}
		k.setQuotaList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 替换配额<br/>
	 * 仅当已有旧配额时替换
	 * 
	 * @param fullpath
	 * @param oldQuota
	 * @param newQuota
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void updateQuota(String fullpath, String oldQuota, String newQuota)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		QuotaInfo oldInfo = new QuotaInfo(oldQuota);
		boolean contain = false;
		// Finds and removes the first quota equal to oldQuota; newQuota is appended at the end of
		// the list, not put in the old position.
		Iterator<QuotaInfo> ite = qlist.iterator();
		while (ite.hasNext()) {
			QuotaInfo quota = ite.next();
			if (quota.equals(oldInfo)) {
				contain = true;
				ite.remove();
				break;
			}
		}
		if (contain) {
			qlist.add(new QuotaInfo(newQuota));
		}
		// The payload is rewritten even when oldQuota was absent and the list is unchanged.
		k.setQuotaList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 获取指定路径的配额
	 * 
	 * @param fullpath
	 * @return
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public List<String> getQuotas(String fullpath) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<QuotaInfo> qlist = k.getQuotaList();
		// Each quota is returned in its QuotaInfo.toString form.
		List<String> qstrs = new ArrayList<String>(qlist.size());
		for (QuotaInfo quota : qlist) {
			qstrs.add(quota.toString());
		}
		return qstrs;
	}
	
	/**
	 * 获取指定路径下每个客户端的配额信息
	 * 
	 * @param fullpath
	 * @return
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public List<QuotaInfo2> getQuotaInfo(String fullpath) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		// Parsing of per-client entries is left entirely to KDataParser.
		return k.getQuota2List();
	}

	/**
	 * 添加IP 格式 127.0.0.1
	 * 
	 * @param fullpath
	 * @param IPs
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void addIPs(String fullpath, String... IPs) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<String> iplist = k.getIpList();
		for (String IP : IPs) {
			// Addresses are added as given, with no format check and no duplicate check.
			iplist.add(IP);
		}
		k.setIpList(iplist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 添加IP 格式 127.0.0.1
	 * 
	 * @param fullpath
	 * @param IPs
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void addIPs(String fullpath, List<String> IPs)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<String> iplist = k.getIpList();
		for (String IP : IPs) {
			// Same behaviour as the varargs form: no validation and no duplicate check.
			iplist.add(IP);
		}
		k.setIpList(iplist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除IP 格式 127.0.0.1
	 * 
	 * @param fullpath
	 * @param IPs
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void delIPs(String fullpath, String... IPs) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<String> iplist = k.getIpList();
		for (String IP : IPs) {
			// List.remove(Object) drops only the first equal string, so an address stored twice
			// keeps one copy per call.
			iplist.remove(IP);
		}
		k.setIpList(iplist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除IP 格式 127.0.0.1
	 * 
	 * @param fullpath
	 * @param IPs
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void delIPs(String fullpath, List<String> IPs)
			throws KeeperException, InterruptedException {

		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<String> iplist = k.getIpList();
		for (String IP : IPs) {
			// Only the first occurrence of each address is removed, as in the varargs form.
			iplist.remove(IP);
		}
		k.setIpList(iplist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 替换IP<br/>
	 * 仅当已有旧IP时替换
	 * 
	 * @param fullpath
	 * @param oldIP
	 * @param newIP
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void updateIP(String fullpath, String oldIP, String newIP)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<String> iplist = k.getIpList();
		// The new address is appended at the end only when the old one is present; otherwise the
		// list is written back unchanged.
		if (iplist.contains(oldIP)) {
			iplist.remove(oldIP);
			iplist.add(newIP);
		}
		k.setIpList(iplist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 获得指定路径的IP<br/>
	 * 格式 127.0.0.1
	 * 
	 * @param fullpath
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public List<String> getIPs(String fullpath) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		// Returns the parsed list directly from a fresh parse, so editing it does not touch the
		// stored node.
		return k.getIpList();
	}

	/**
	 * 添加开发者信息
	 * 
	 * @param fullpath
	 * @param developers
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void addDevelopers(String fullpath, String... developers)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		for (String str : developers) {
			Developer info = new Developer(str);
			// Developer strings that do not parse to an id are skipped; no duplicate check is
			// made.
			if (info.getId() != null) {
				qlist.add(new Developer(str));
			}
		}
		k.setDeveloperList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 添加开发者信息
	 * 
	 * @param fullpath
	 * @param developers
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void addDevelopers(String fullpath, List<String> developers)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		for (String str : developers) {
			Developer info = new Developer(str);
			if (info.getId() != null) {
				// The parsed object is stored directly.
				qlist.add(info);
			}
		}
		k.setDeveloperList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除开发者信息
	 * 
	 * @param fullpath
	 * @param developers
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public void delDevelopers(String fullpath, String... developers)
			throws KeeperException, InterruptedException {

		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		// Each string removes at most the first Developer equal to it.
		for (String str : developers) {
			Developer info = new Developer(str);
			Iterator<Developer> ite = qlist.iterator();
			while (ite.hasNext()) {
				Developer qinfo = ite.next();
				if (info.equals(qinfo)) {
					ite.remove();
					break;
				}
			}
		}
		k.setDeveloperList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 删除开发者信息
	 * 
	 * @param fullpath
	 * @param developers
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void delDevelopers(String fullpath, List<String> developers)
			throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);

		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		// Same first-match removal as the varargs form.
		for (String str : developers) {
			Developer info = new Developer(str);
			Iterator<Developer> ite = qlist.iterator();
			while (ite.hasNext()) {
				Developer qinfo = ite.next();
				if (info.equals(qinfo)) {
					ite.remove();
					break;
				}
			}
		}
		k.setDeveloperList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 替换开发者<br/>
	 * 仅当已有旧开发者时替换
	 * 
	 * @param fullpath
	 * @param oldDeveloper
	 * @param newDeveloper
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void updateDeveloper(String fullpath, String oldDeveloper,
			String newDeveloper) throws KeeperException, InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		Developer oldInfo = new Developer(oldDeveloper);
		boolean contain = false;
		// Only the first equal developer is replaced, and the replacement goes at the end of the
		// list.
		Iterator<Developer> ite = qlist.iterator();
		while (ite.hasNext()) {
			Developer developer = ite.next();
			if (developer.equals(oldInfo)) {
				contain = true;
				ite.remove();
				break;
			}
		}
		if (contain) {
			qlist.add(new Developer(newDeveloper));
		}
		k.setDeveloperList(qlist);
		this.zk.setData(fullpath, k.toString().getBytes(), -1);
	}

	/**
	 * 获取指定路径的开发者
	 * 
	 * @param fullpath
	 * @return
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public List<String> getDevelopers(String fullpath) throws KeeperException,
			InterruptedException {
		byte[] data = this.zk.getData(fullpath, null, null);
		KDataParser k = new KDataParser(data);
		List<Developer> qlist = k.getDeveloperList();
		// Each developer is returned in its Developer.toString form.
		List<String> qstrs = new ArrayList<String>(qlist.size());
		for (Developer developer : qlist) {
			qstrs.add(developer.toString());
		}
		return qstrs;
	}

	// 操作ACL

	public List<ACL> getACLs(String fullpath) throws KeeperException,
			InterruptedException {
		// The Stat receives node metadata and is then discarded.
		Stat stat = new Stat();
		return this.zk.getACL(fullpath, stat);
	}

	public void setACLs(String fullpath, List<ACL> ACLs)
			throws KeeperException, InterruptedException {
		// Version -1 applies the ACL whatever the node's ACL version is.
		this.zk.setACL(fullpath, ACLs, -1);
	}

	public void addACLs(String fullpath, List<ACL> ACLs)
			throws KeeperException, InterruptedException {
		List<ACL> acls = getACLs(fullpath);
		// Appends without removing duplicates, so adding an ACL already present stores it twice.
		acls.addAll(ACLs);
		setACLs(fullpath, acls);
	}

	public void delACLs(String fullpath, List<ACL> ACLs)
			throws KeeperException, InterruptedException {
		List<ACL> acls = getACLs(fullpath);
		// removeAll drops every entry equal to any given ACL, not only the first.
		acls.removeAll(ACLs);
		setACLs(fullpath, acls);
	}

	// 字符串描述ACL

	public List<String> getACLStr(String fullpath) throws KeeperException,
			InterruptedException {
		// Each entry becomes scheme:id:perms, such as world:anyone:cdrwa.
		return listACL2String(getACLs(fullpath));
	}

	public void setACLStr(String fullpath, String ACLs)
			throws KeeperException, InterruptedException {
		// Input is comma separated, such as digest:ops:abc=:rwa,world:anyone:r; malformed entries
		// are reported on stderr and left out of the list that is set.
		setACLs(fullpath, strings2ACL(ACLs));
	}

	/**
	 * 根据路径计算对应的ACLs <br/>
	 * 
	 * @param fullpath
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void adjustACLs(String fullpath) throws KeeperException,
			InterruptedException {
		ArrayList<ACL> acl = new ArrayList<ACL>();
		if (isInRootPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
		} else if (isInServicePath(fullpath) || isInVersionPath(fullpath)) {
			acl.add(new ACL(Perms.ALL, new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		} else if (isInStatPath(fullpath)) {
			acl.add(new ACL((Perms.READ | Perms.WRITE | Perms.ADMIN),
					new Id("digest", this.authOpDigest)));
			for (AuthList a : this.authServerDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL((Perms.READ | Perms.CREATE
							| Perms.DELETE | Perms.WRITE), new Id("digest",
							a.digest)));
				}
			}
			for (AuthList a : this.authClientDigests) {
				if (antPathMatcher.match(a.service,
						getServerNameFromfullpath(fullpath))) {
					acl.add(new ACL(Perms.READ, new Id("digest", a.digest)));
				}
			}
		}
		setACLs(fullpath, acl);
	}

	// 大范围操作

	/**
	 * 在已存在zk时复制/servicex/version节点到新版本<br/>
	 * 权限不变，数据复制
	 * 
	 * @param servicePath
	 *            服务路径
	 * @param fromVersion
	 *            旧版本
	 * @param toVersion
	 *            目标版本
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public boolean copyVersion(String servicePath, String fromVersion,
			String toVersion) throws KeeperException, InterruptedException {
		// Refuses with false when the target version already exists, so an existing tree is never
		// overwritten.
		if (exists(servicePath + "/" + toVersion)) {
			return false;
		}

		// Parent copies come before child copies because copyNode creates without recursion and
		// needs the parent in place.
		copyNode(servicePath + "/" + fromVersion, servicePath + "/" + toVersion);

		List<String> statsNodes = zk.getChildren(servicePath + "/" + fromVersion,
				false);

		// A version with no stat children is complete after its own copy.
		if (statsNodes.isEmpty()) {
			return true;
		}

		List<String> childNodes = new ArrayList<String>();

		for (String statsNode : statsNodes) {
			// 不向下复制节点
			copyNode(servicePath + "/" + fromVersion + "/" + statsNode,
					servicePath + "/" + toVersion + "/" + statsNode);

			childNodes = zk.getChildren(servicePath + "/" + fromVersion + "/"
					+ statsNode, false);
			for (String node : childNodes) {
				copyNode(servicePath + "/" + fromVersion + "/" + statsNode + "/"
						+ node, servicePath + "/" + toVersion + "/" + statsNode
						+ "/" + node);
			}

		}
		return true;
	}

	/**
	 * 读取/servicex下的一级子节点服务名
	 * 
	 * @param rootPath
	 * @param prefix
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public List<String> listService(String rootPath, String prefix)
			throws KeeperException, InterruptedException {
		// A null prefix returns every child; otherwise only names starting with prefix are kept,
		// and an empty prefix also keeps all.
		List<String> childrens = this.zk.getChildren(rootPath, false);
		if (prefix == null) {
			return childrens;
		}
		List<String> rets = new ArrayList<String>();
		for (String c : childrens) {
			if (c.startsWith(prefix)) {
				rets.add(c);
			}
		}
		return rets;
	}

	/**
	 * Walks service, version, stat and node levels under rootPath and reports every node whose
	 * address part equals IP.
	 */
	public List<SVSM> listServiceByIP(String rootPath, String IP)
			throws KeeperException, InterruptedException {
		List<String> services = zk.getChildren(rootPath, false);
		List<SVSM> svsms = new ArrayList<SVSM>();
		for (String ser : services) {
			List<String> vers = zk.getChildren(rootPath + "/" + ser, false);
			for (String v : vers) {
				List<String> stats = zk.getChildren(rootPath + "/" + ser + "/"
						+ v, false);
				for (String s : stats) {
					List<String> nodes = zk.getChildren(rootPath + "/" + ser
							+ "/" + v + "/" + s, false);
					for (String n : nodes) {
						// Node names are "IP:port", so the IP must match up to the colon.
						if (n.equals(IP) || n.startsWith(IP + ":")) {
							// Version names must be decimal integers; any other name throws
							// NumberFormatException and ends the walk.
							svsms.add(new SVSM(ser, Integer.parseInt(v), s, n));
						}
					}
				}
			}
		}
		return svsms;
	}

	/**
	 * Lists every node under one service path; unlike the other listings, SVSM.service holds the
	 * full servicePath given, not a bare name.
	 */
	public List<SVSM> listMachine(String servicePath) throws KeeperException,
			InterruptedException {
		List<String> vers = zk.getChildren(servicePath, false);
		List<SVSM> svsms = new ArrayList<SVSM>();
		for (String v : vers) {
			List<String> stats = zk.getChildren(servicePath + "/" + v, false);
			for (String s : stats) {
				List<String> nodes = zk.getChildren(servicePath + "/" + v + "/"
						+ s, false);
				for (String n : nodes) {
					// Each version child is parsed as an int, so a non-numeric version name throws
					// NumberFormatException.
					svsms.add(new SVSM(servicePath, Integer.parseInt(v), s, n));
				}
			}
		}
		return svsms;
	}

	/**
	 * 从集群上获取所有SVSM对象集合
	 * 
	 * @param rootPath
	 * @param servicePrefix
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public List<SVSM> listMachine(String rootPath, String servicePrefix)
			throws KeeperException, InterruptedException {
		List<String> services = zk.getChildren(rootPath, false);
		List<SVSM> svsms = new ArrayList<SVSM>();

		for (String ser : services) {
			if (!ser.startsWith(servicePrefix)) {
				continue;
			}

			List<String> vers = zk.getChildren(rootPath + "/" + ser, false);
			for (String v : vers) {
				List<String> stats = zk.getChildren(rootPath + "/" + ser + "/"
						+ v, false);
				for (String s : stats) {
					List<String> nodes = zk.getChildren(rootPath + "/" + ser
							+ "/" + v + "/" + s, false);
					for (String n : nodes) {
						// Version names are parsed as integers, the same rule as in the other
						// walks.
						svsms.add(new SVSM(ser, Integer.parseInt(v), s, n));
					}
				}
			}
		}
		return svsms;
	}

	/**
	 * Expects "host:port" and tries a TCP connect with a 2000 ms timeout; a missing or non-numeric
	 * port, an unknown host or a refused connection all return false.
	 */
	public boolean pingMachine(String IPPort) {
		String[] IPPorts = IPPort.split(":");
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(IPPorts[0],
					Integer.parseInt(IPPorts[1])), 2000);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 提升为zk超级权限用户
	 * 
	 * @param IdPassword
	 *            超级用户名和密码，用":"隔开
	 * @return 是否成功提升超级权限
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public boolean authSuper(String IdPassword) throws KeeperException,
			InterruptedException {
		List<ACL> acls = new ArrayList<ACL>(1);
		// Permission value 0 grants world:anyone nothing, so only a super identity can set data on
		// the node.
		acls.add(new ACL(0, new Id("world", "anyone")));
		// The node is ephemeral and sequential, so each call gets its own name and ZooKeeper
		// removes it when the session ends.
		String createTemp = this.zk.create("/zookeeper/examplesuper-", null, acls,
				CreateMode.EPHEMERAL_SEQUENTIAL);
		// The credential stays on the session even when the check then fails.
		addAuthInfo(IdPassword);
		try {
			this.zk.setData(createTemp, "super".getBytes(), -1);
		} catch (KeeperException.NoAuthException e) {
			return false;
		}
		return true;
	}

	/**
	 * Copies one node's data and ACL; if newNode already exists, create leaves its data as it was
	 * and only the ACL is replaced.
	 */
	private void copyNode(String oldNode, String newNode) throws KeeperException,
			InterruptedException {
		String data = getData(oldNode);
		List<ACL> acls = getACLs(oldNode);
		create(newNode, data, false);
		this.setACLs(newNode, acls);
	}

	private String byte2str(byte[] bytes) {
		// Null and zero-length payloads both become null, so getData never returns an empty
		// string.
		return (bytes == null || bytes.length == 0) ? null : new String(bytes);
	}

	private byte[] str2byte(String str) {
		// The reverse mapping: null and empty strings both become a null payload.
		return (str == null || str.isEmpty()) ? null : str.getBytes();
	}

	private String getParentPath(String fullpath) {
		// Parent of /a/b/c is /a/b; for /a, where the only slash is at index 0, and for / itself,
		// the parent is /.
		int lastSlash = fullpath.lastIndexOf('/');
		return (fullpath.equals("/"))
				|| (lastSlash == 0)
				? "/"
				: fullpath.substring(0, lastSlash);
	}

	/**
	 * Returns the service segment for service, version and stat paths by climbing parents:
	 * /root/svcA/1/stat becomes /root/svcA/1, then /root/svcA, giving svcA; root and node paths
	 * give null.
	 */
	private String getServerNameFromfullpath(String fullpath) {
		if (isInRootPath(fullpath)) {
			return null;
		} else if (isInServicePath(fullpath)) {
			int lastSlash = fullpath.lastIndexOf('/');
			return fullpath.substring(lastSlash + 1);
		} else if (isInVersionPath(fullpath)) {
			return getServerNameFromfullpath(getParentPath(fullpath));
		} else if (isInStatPath(fullpath)) {
			return getServerNameFromfullpath(getParentPath(fullpath));
		}
		return null;
	}

	/**
	 * Depth comes from String.split: /servicex splits into an empty first element and servicex,
	 * length 2; each deeper level adds one.
	 */
	public boolean isInRootPath(String fullpath) {
		if (fullpath.split("/").length == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two segments, such as /servicex/svcA, split into 3 parts.
	 */
	public boolean isInServicePath(String fullpath) {
		if (fullpath.split("/").length == 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Three segments, such as /servicex/svcA/1, split into 4 parts.
	 */
	public boolean isInVersionPath(String fullpath) {
		if (fullpath.split("/").length == 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Four segments, such as /servicex/svcA/1/stat, split into 5 parts.
	 */
	public boolean isInStatPath(String fullpath) {
		if (fullpath.split("/").length == 5) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isInNodePath(String fullpath) {
		if (fullpath.split("/").length == 6) {
			return true;
		} else {
			return false;
		}
	}

	// ACL类与字符串转换

	private String ACL2String(ACL acl) {
		StringBuilder sb = new StringBuilder();
		// The id is written as stored; digest ids may contain colons, which the parsers below
		// allow for by splitting at the first and last colon.
		sb.append(acl.getId().getScheme() + ":");
		sb.append(acl.getId().getId() + ":");
		sb.append(permInt2Str(acl.getPerms()));
		return sb.toString();
	}

	public List<String> listACL2String(List<ACL> acls) {
		List<String> strs = new ArrayList<String>(acls.size());
		for (ACL acl : acls) {
			strs.add(ACL2String(acl));
		}
		return strs;
	}

	/**
	 * For digest:ops:abc=:rw the scheme is digest, the id ops:abc= and the perms rw; entries with
	 * fewer than two colons go to stderr and are skipped.
	 */
	public List<ACL> listString2ACL(List<String> acls) {
		List<ACL> acl = new ArrayList<ACL>(acls.size());
		for (String a : acls) {
			int firstColon = a.indexOf(':');
			int lastColon = a.lastIndexOf(':');
			if ((firstColon == -1) || (lastColon == -1)
					|| (firstColon == lastColon)) {
				System.err.println(a
						+ " does not have the form scheme:id:perm");
				continue;
			}
			ACL newAcl = new ACL();
			newAcl.setId(new Id(a.substring(0, firstColon), a.substring(
					firstColon + 1, lastColon)));
			newAcl.setPerms(permStr2Int(a.substring(lastColon + 1)));
			acl.add(newAcl);
		}
		return acl;
	}

	private List<ACL> strings2ACL(String acls) {
		// Splits on commas only, so spaces around entries become part of the scheme or the
		// permission letters.
		String[] strs = acls.split(",");
		List<ACL> acl = new ArrayList<ACL>(strs.length);
		for (String a : strs) {
			int firstColon = a.indexOf(':');
			int lastColon = a.lastIndexOf(':');
			if ((firstColon == -1) || (lastColon == -1)
					|| (firstColon == lastColon)) {
				System.err.println(a
						+ " does not have the form scheme:id:perm");
				continue;
			}
			ACL newAcl = new ACL();
			newAcl.setId(new Id(a.substring(0, firstColon), a.substring(
					firstColon + 1, lastColon)));
			newAcl.setPerms(permStr2Int(a.substring(lastColon + 1)));
			acl.add(newAcl);
		}
		return acl;
	}

	/**
	 * Letters are always written in the order c, d, r, w, a whatever bits are set; 0 gives an
	 * empty string.
	 */
	private String permInt2Str(int perms) {
		StringBuilder p = new StringBuilder();
		if ((perms & Perms.CREATE) != 0) {
			p.append('c');
		}
		if ((perms & Perms.DELETE) != 0) {
			p.append('d');
		}
		if ((perms & Perms.READ) != 0) {
			p.append('r');
		}
		if ((perms & Perms.WRITE) != 0) {
			p.append('w');
		}
		if ((perms & Perms.ADMIN) != 0) {
			p.append('a');
		}
		return p.toString();
	}

	/**
	 * Letters may come in any order and repeat, since each one is ORed in; rwa gives READ, WRITE
	 * and ADMIN.
	 */
	private int permStr2Int(String permString) {
		int perm = 0;
		for (int i = 0; i < permString.length(); i++) {
			switch (permString.charAt(i)) {
				case 'r' :
					perm |= Perms.READ;
					break;
				case 'w' :
					perm |= Perms.WRITE;
					break;
				case 'c' :
					perm |= Perms.CREATE;
					break;
				case 'd' :
					perm |= Perms.DELETE;
					break;
				case 'a' :
					perm |= Perms.ADMIN;
					break;
				default :
					// An unknown letter is reported on stderr and adds no permission, so the
					// remaining letters still count.
					System.err.println("Unknown perm type: "
							+ permString.charAt(i));
			}
		}
		return perm;
	}

	/**
	 * One machine entry found by a tree walk: its service, its version as an int, its stat node
	 * name and the node name holding host and port.
	 */
	public class SVSM {
		public String service;
		public int version;
		public String stat;
		public String IPPort;

		public SVSM(String s, int v, String stat, String n) {
			service = s;
			version = v;
			this.stat = stat;
			IPPort = n;
		}
	}

	/**
	 * Pairs an AntPathMatcher pattern for service names with a digest id computed from an id and
	 * password.
	 */
	public class AuthList {
		public String service;
		public String digest;

		public AuthList(String service, String id, String pwd) {
			this.service = service;
			try {
				// ZKAuth.generateDigest receives the joined "id:pwd" text; the result is used as
				// the Id in digest ACLs.
				this.digest = ZKAuth.generateDigest(id + ":" + pwd);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		}
	}

}
