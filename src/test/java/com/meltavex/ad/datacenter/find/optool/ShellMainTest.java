/*
 * Drives ShellMain in two ways: in-process through executeLine with redirected standard streams,
 * and as a child JVM fed through stdin. It checks the printed output and the nodes, data and ACLs
 * left on the server. One server starts per class on a free port, and each test opens a fresh
 * shell and closes its session afterwards. Nodes persist across tests, so each test works under
 * its own top-level path such as /j6 or /j7. State is read back through the shell's optool and cl
 * fields.
 */
package com.meltavex.ad.datacenter.find.optool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltavex.ad.datacenter.find.bean.QuotaInfo2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the console's commands and OPTool's calls against an in-process ZooKeeper server whose
 * super user is super:superpwd, with the operator, server and client ids of conf/pwd.txt.
 */
public class ShellMainTest {
	/**
	 * Shared by every test; started once in startServer and shut down after the last test.
	 */
	private static ServerCnxnFactory factory;
	private static String address;
	private ShellMain shell;

	@BeforeClass
	public static void startServer() throws Exception {
		// Set before the digest provider class loads, since it reads the property once.
		System.setProperty("zookeeper.DigestAuthenticationProvider.superDigest",
				"super:G+ys1zTeJy/1iLhgQS08pRQoMvo=");
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the OS pick a free port, and 100 caps client connections; the real port is
		// read back after startup to build the address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress(
				"127.0.0.1", 0), 100);
		// 2000 is the server tick time in milliseconds; the temp directory holds both snapshots
		// and the transaction log.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		address = "127.0.0.1:" + factory.getLocalPort();
	}

	@AfterClass
	public static void stopServer() {
		factory.shutdown();
	}

	@Before
	public void connect() throws Exception {
		// A new session per test means auth added by "super" in one test does not carry into the
		// next.
		shell = new ShellMain(new String[] { "-server", address });
	}

	@After
	public void close() throws Exception {
		// Closing the session each shell opened keeps sessions from piling up on the shared
		// server.
		shell.optool.zk.close();
	}

	/** Runs the lines as typed and returns what they printed to out and err. */
	private String type(String... lines) throws Exception {
		// Both streams go to one buffer, so messages and errors interleave in printed order; the
		// originals come back in finally even if a command throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		PrintStream p = new PrintStream(buf, true);
		System.setOut(p);
		System.setErr(p);
		try {
			for (String line : lines) {
				shell.executeLine(line);
			}
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/**
	 * Feeds input to System.in for commands that ask a question, such as the y/n of delete.
	 */
	private String answer(String input, String line) throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		try {
			return type(line);
		} finally {
			System.setIn(in);
		}
	}

	private String acl(String path) throws Exception {
		return shell.optool.getACLStr(path).toString();
	}

	@Test
	public void mainRunsOneCommandOrReadsLinesUntilQuitOrEnd() throws Exception {
		// Extra arguments after the server run one command and exit; a listing of /zookeeper
		// contains its quota child.
		String one = launch("", "-server", address, "ls", "/zookeeper");
		assertTrue(one.contains("quota]"));
		// the client's log goes to the log file
		assertFalse(one.contains("log4j"));
		// The line after quit must not run, so "quota" appears once, and the super login changes
		// the prompt to #.
		String quit = launch("super super:superpwd\nls /zookeeper\nquit\nls /zookeeper\n",
				"-server", address);
		assertTrue(quit.contains("[ZK:/]#"));
		assertTrue(quit.contains("Quitting..."));
		// split("quota").length - 1 counts the occurrences here because the output does not end
		// with "quota".
		assertEquals(1, quit.split("quota").length - 1);
		// at the end of input the last command is not run again
		String end = launch("ls /zookeeper\n", "-server", address);
		assertEquals(1, end.split("quota").length - 1);
		assertFalse(end.contains("Exception"));
		// without JLine a failing command does not end the shell
		String plain = launch(false, "get /nosuch\nls /zookeeper\n", "-server", address);
		assertTrue(plain.contains("JLine support is disabled") && plain.contains("quota]"));
		// The log file path is relative to the working directory; the super password must appear
		// there only masked.
		String log = new String(Files.readAllBytes(new File("logs/optool.log").toPath()));
		assertTrue(log.contains("]super ******"));
		assertFalse(log.contains("superpwd"));
	}

	private String launch(String input, String... args) throws Exception {
		return launch(true, input, args);
	}

	/**
	 * Runs ShellMain in a fresh JVM with this test's class path. It closes stdin after writing the
	 * input so the shell sees end of input, and returns stdout and stderr merged.
	 */
	private String launch(boolean jline, String input, String... args) throws Exception {
		String classPath = System.getProperty("java.class.path");
		if (!jline) {
			// entry matches one class path element, so every element containing jline is blanked:
			// "a.jar:jline-2.jar:b.jar" becomes "a.jar::b.jar".
			String entry = "[^" + File.pathSeparator + "]*";
			classPath = classPath.replaceAll(entry + "jline" + entry, "");
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				classPath, ShellMain.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream stdin = p.getOutputStream();
		stdin.write(input.getBytes());
		stdin.close();
		// The \A delimiter makes next() return the whole stream; reading it before waitFor keeps
		// the child from blocking on a full pipe.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		// A nonzero exit fails with the captured output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void connectOpensNewSessionWithOperatorAuth() throws Exception {
		// Reconnecting must replace the OPTool instead of reusing it.
		OPTool old = shell.optool;
		assertTrue(type("connect " + address).contains("OK"));
		assertTrue(shell.optool != old);
		// a child of a root node needs the operator's auth on the new session
		assertTrue(type("create /j3/svc").contains("Created: /j3/svc"));
	}

	@Test
	public void superChecksPassword() throws Exception {
		// A wrong password leaves the $ prompt of a normal user.
		assertTrue(type("super super:wrong").contains("WRONG ID:PASSWORD"));
		assertTrue(shell.getPrompt().endsWith("$"));
		assertTrue(type("super super:superpwd").contains("OK"));
		assertEquals("[ZK:/]#", shell.getPrompt());
	}

	@Test
	public void cdAndLs() throws Exception {
		type("create /j6/svc1/1");
		// A failed cd leaves the current path at the root.
		assertTrue(type("cd /j6/none").contains("NO NODE: /j6/none"));
		assertEquals("/", shell.cl.getCurpath());
		assertTrue(type("cd /j6", "ls").contains("[svc1]"));
		// Relative paths resolve against the current path and ".." goes up one level: /j6, then
		// svc1/1, then .. ends at /j6/svc1, where "ls 1" lists the empty leaf.
		assertTrue(type("cd svc1/1", "cd ..", "ls 1").contains("[]"));
		assertEquals("/j6/svc1", shell.cl.getCurpath());
	}

	@Test
	public void createSetsAclByDepth() throws Exception {
		type("super super:superpwd", "create /j7/svc1/1/online/10.0.0.1:80 x", "create /j7/other");
		String op = "digest:op:Ofl7Qyk24ZoS19b0SsCM/mq4cBg=:";
		String server = "digest:svcserver:17KGtABz7LrQW095as7XOwaX52U=:";
		String client = "digest:svcclient:fdAbDEvBYfwCUTjsLllwxDdrqbo=:";
		// The top node and /j7/other get only the operator id with all permissions; the version
		// node at depth three also grants read to the server and client ids.
		assertEquals("[" + op + "cdrwa]", acl("/j7"));
		assertEquals("[" + op + "cdrwa]", acl("/j7/other"));
		assertEquals("[" + op + "cdrwa, " + server + "r, " + client + "r]", acl("/j7/svc1/1"));
		// Under online the operator loses create and delete, while the server id gains create,
		// delete and write.
		assertEquals("[" + op + "rwa, " + server + "cdrw, " + client + "r]", acl("/j7/svc1/1/online"));
		// The machine node at depth five is open to everyone.
		assertEquals("[world:anyone:cdrwa]", acl("/j7/svc1/1/online/10.0.0.1:80"));
		// Only the last node gets the data argument; parents created on the way hold null.
		assertNull(shell.optool.getData("/j7/svc1"));
		assertEquals("x", shell.optool.getData("/j7/svc1/1/online/10.0.0.1:80"));
	}

	@Test
	public void deleteAsksAndRecursiveNeedsSuper() throws Exception {
		// Answering n leaves the node; a recursive delete is refused without super even after a y.
		type("create /j8/a/b");
		answer("n", "delete /j8/a/b");
		assertTrue(shell.optool.exists("/j8/a/b"));
		assertTrue(answer("y", "delete /j8/a/b").contains("OK"));
		assertFalse(shell.optool.exists("/j8/a/b"));
		type("create /j8/a/b");
		assertTrue(answer("y", "delete -r /j8").contains("No AUTH!"));
		type("super super:superpwd");
		answer("y", "delete -r /j8");
		assertFalse(shell.optool.exists("/j8"));
	}

	@Test
	public void setAndGet() throws Exception {
		// The second printed line of get is the data, which shows null for a node created without
		// any.
		assertEquals("null", type("create /j9", "get /j9").split("\n")[1].trim());
		assertTrue(type("set /j9 v2", "get /j9").contains("OK\nv2"));
	}

	@Test
	public void copyVersionCopiesDataChildrenAndAcls() throws Exception {
		type("super super:superpwd", "create /j10/svc1/1 d", "create /j10/svc1/1/online/n1");
		type("setAcl /j10/svc1/1/online world:anyone:r");
		// copyVersion works only from a service node, here /j10/svc1, and is refused from the
		// root.
		assertTrue(type("copyVersion 1 2").contains("Not In Service Path!"));
		assertTrue(type("cd /j10/svc1", "copyVersion 1 2").contains("OK"));
		assertEquals("d", shell.optool.getData("/j10/svc1/2"));
		assertTrue(shell.optool.exists("/j10/svc1/2/online/n1"));
		// The changed ACL of online is copied as it stands, not rebuilt by depth.
		assertEquals("[world:anyone:r]", acl("/j10/svc1/2/online"));
		assertTrue(type("copyVersion 1 2").contains("WRONG: New Version Already Exists!"));
	}

	@Test
	public void ipsInVersionNode() throws Exception {
		// IP commands need the current path to be a version node.
		assertTrue(type("getIPs").contains("WRONG PATH!"));
		type("create /j11/svc1/1", "cd /j11/svc1/1");
		type("addIPs 10.0.0.1 10.0.0.2 10.0.0.3", "delIPs 10.0.0.2");
		assertEquals("10.0.0.3\n10.0.0.9\n", type("updateIP 10.0.0.1 10.0.0.9"));
		assertEquals("10.0.0.3\n10.0.0.9\n", type("getIPs"));
		// The node text is rebuilt in the KDataParser form, with empty quotas and developers
		// lines.
		assertEquals("ips=10.0.0.3 10.0.0.9\nquotas=\ndevelopers=", shell.optool.getData("/j11/svc1/1"));
	}

	@Test
	public void quotasInVersionNode() throws Exception {
		type("create /j12/svc1/1", "cd /j12/svc1/1");
		// bad,1 is expected to be dropped, and each command prints the whole list afterwards.
		assertEquals("u1,min,3,1\nu2,sec,2,1\n", type("addQuotas u1,min,3,1 bad,1 u2,sec,2,1"));
		// The old entry goes and the new one is appended, so u1 moves behind u2.
		assertEquals("u2,sec,2,1\nu1,min,5,1\n", type("updateQuota u1,min,3,1 u1,min,5,1"));
		assertEquals("u1,min,5,1\n", type("delQuotas u2,sec,2,1"));
		assertEquals("u1,min,5,1\n", type("getQuotas"));
	}

	@Test
	public void developersInVersionNode() throws Exception {
		type("create /j13/svc1/1", "cd /j13/svc1/1");
		// d2,139 has only two fields and is expected to be dropped.
		assertEquals("d1,138,d1@x.com\n", type("addDevelopers d1,138,d1@x.com d2,139"));
		assertEquals("d3,137,d3@x.com\n", type("updateDeveloper d1,138,d1@x.com d3,137,d3@x.com"));
		// Deleting the last developer prints nothing, and the node still carries all three keys.
		assertEquals("", type("delDevelopers d3,137,d3@x.com"));
		assertEquals("", type("getDevelopers"));
		assertEquals("ips=\nquotas=\ndevelopers=", shell.optool.getData("/j13/svc1/1"));
	}

	@Test
	public void setAclNeedsSuper() throws Exception {
		type("create /j14");
		// Without super, setAcl is refused; with it, the command prints the new ACL.
		assertTrue(type("setAcl /j14 world:anyone:cdrwa").contains("NO AUTH!"));
		type("super super:superpwd");
		assertEquals("world:anyone:cdrwa\n", type("setAcl /j14 world:anyone:cdrwa"));
		assertEquals("world:anyone:cdrwa\n", type("getAcl /j14"));
	}

	@Test
	public void listServicesAndMachines() throws Exception {
		type("super super:superpwd", "create /j15/svc1/1/online/10.0.0.1:80",
				"create /j15/svc2/3/offline/10.0.0.11:80", "create /j15/web/1", "cd /j15");
		assertEquals(3, type("list service").split("\n").length);
		String byName = type("list service byname svc");
		assertTrue(byName.contains("svc1\n") && byName.contains("svc2\n") && !byName.contains("web"));
		// 10.0.0.11 starts with 10.0.0.1 but is another machine
		assertTrue(type("list service byip 10.0.0.1").endsWith("NODE\nsvc1\t1\tonline\t10.0.0.1:80\n"));
		String bySvc = type("list machine byservice svc");
		assertTrue(bySvc.contains("\nsvc1\t1\tonline\t10.0.0.1:80\n"));
		assertTrue(bySvc.contains("\nsvc2\t3\toffline\t10.0.0.11:80\n"));
		// list machine without a filter is refused at /j15, but from a service node it lists that
		// service's machines under the full service path.
		assertTrue(type("list machine").contains("Does not support this command!"));
		assertTrue(type("cd svc1", "list machine").endsWith("/j15/svc1\t1\tonline\t10.0.0.1:80\n"));
	}

	@Test
	public void pingMachine() throws Exception {
		// PONG is expected from a live ZooKeeper address and FAIL from an address without a port.
		assertEquals("PONG\n", type("ping machine " + address));
		assertEquals("FAIL\n", type("ping machine 127.0.0.1"));
	}

	@Test
	public void historyShowsLastElevenLines() throws Exception {
		// With numbering from 0, the twelve ls lines are 0 to 11 and history is 12, so the last
		// eleven run from 2 to 12.
		for (int i = 0; i < 12; i++) {
			type("ls");
		}
		String history = type("history");
		assertTrue(history.startsWith("2 - ls\n"));
		assertTrue(history.endsWith("12 - history\n"));
	}

	@Test
	public void usageForUnknownCommandOrWrongArguments() throws Exception {
		// Unknown commands and missing arguments both print the usage text.
		assertTrue(type("nosuch").contains("NODE OPERATIONS"));
		assertTrue(type("get").contains("NODE OPERATIONS"));
		// a line of spaces runs nothing, not the last command again
		assertEquals("", type("   "));
	}

	@Test
	public void quotaInfoGroupsByClient() throws Exception {
		// u1 appears twice, so grouping gives two clients, with u1's entries in the order added.
		type("create /j20/svc1/1", "cd /j20/svc1/1", "addQuotas u1,min,3,1 u2,sec,2,1 u1,day,9,0");
		List<QuotaInfo2> infos = shell.optool.getQuotaInfo("/j20/svc1/1");
		assertEquals(2, infos.size());
		assertEquals("u1", infos.get(0).getClientId());
		assertEquals("[u1,min,3,1, u1,day,9,0]", infos.get(0).getQuotaInfos().toString());
		assertEquals("[u2,sec,2,1]", infos.get(1).getQuotaInfos().toString());
	}

	@Test
	public void adjustAclsRestoresDepthAcl() throws Exception {
		type("super super:superpwd", "create /j21", "setAcl /j21 world:anyone:r");
		// adjustACLs resets a node's ACL to the one its depth gets on create, undoing the
		// world:anyone:r set above.
		shell.optool.adjustACLs("/j21");
		assertEquals("[digest:op:Ofl7Qyk24ZoS19b0SsCM/mq4cBg=:cdrwa]", acl("/j21"));
	}

	@Test
	public void aclStringCalls() throws Exception {
		OPTool tool = shell.optool;
		type("super super:superpwd", "create /j22");
		// A malformed entry such as bad is skipped rather than failing the whole list.
		tool.setACLStr("/j22", "world:anyone:r,digest:a:b:rw,bad");
		assertEquals("[world:anyone:r, digest:a:b:rw]", acl("/j22"));
		// x is likewise skipped when adding.
		tool.addACLs("/j22", tool.listString2ACL(Arrays.asList("ip:127.0.0.1:cdrwa", "x")));
		// an entry goes only when its id and its perms both match
		tool.delACLs("/j22", tool.listString2ACL(Arrays.asList("world:anyone:r", "digest:a:b:r")));
		// digest:a:b:r differs from digest:a:b:rw in perms, so the rw entry stays, while
		// world:anyone:r matches exactly and goes.
		assertEquals("[digest:a:b:rw, ip:127.0.0.1:cdrwa]", acl("/j22"));
	}
}
