/*
 * Interactive shell for browsing and editing a ZooKeeper node tree laid out as
 * root/service/version/stats/node; tree operations go through an OPTool instance. The constructor
 * parses startup options into a MyCommandOptions object, opens the OPTool connection and loads
 * credentials from a local file. run then either executes one command given on the command line,
 * or loops reading lines through JLine when it is on the classpath and through plain standard
 * input otherwise. Each line is split on spaces by parseCommand, recorded in the history map and
 * dispatched by processCmd. processCmd checks the command name, argument count, super-user flag
 * and level of the current path before calling OPTool; the current path, super flag and connection
 * settings persist in the shared options object between commands.
 */
package com.meltavex.ad.datacenter.find.optool;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.KeeperException;

public class ShellMain {
    /**
     * Used both for reporting JLine start-up failures and for recording each interactive command
     * line.
     */
    private static final Log LOG = LogFactory.getLog(ShellMain.class);
    private static final String AUTHFILE = "conf/pwd.txt"; // 用户名密码存储文件名，用于连接Zookeeper

    /**
     * processCmd prints usage for any name missing here before looking for its branch, so a new
     * command needs both an entry here and a branch in processCmd; an entry without a branch also
     * ends in usage.
     */
    protected static final Set<String> commandSet = new HashSet<String>(); // 命令集合，用于确定用户输入的命令是否合法

    /**
     * set up the command set
     */
    static {
        commandSet.add("connect");
        commandSet.add("quit");
        commandSet.add("super");
        commandSet.add("cd");
        commandSet.add("ls");
        commandSet.add("create");
        commandSet.add("delete");
        commandSet.add("set");
        commandSet.add("get");
        commandSet.add("copyVersion");
        commandSet.add("addIPs");
        commandSet.add("delIPs");
        commandSet.add("getIPs");
        commandSet.add("updateIP"); // while in version node
        commandSet.add("addQuotas");
        commandSet.add("delQuotas");
        commandSet.add("getQuotas");
        commandSet.add("updateQuota"); // while in version node
        commandSet.add("addDevelopers");
        commandSet.add("delDevelopers");
        commandSet.add("getDevelopers");
        commandSet.add("updateDeveloper"); // while in version node
        commandSet.add("getAcl");
        commandSet.add("setAcl");
        commandSet.add("list"); // while in service node or <root>
        commandSet.add("ping");
        commandSet.add("history");
    }

    /**
     * Printed for an unknown command, or for a known command whose argument count fits none of its
     * branches (connect, ls and list print their own messages instead); it writes only to standard
     * output and changes no state.
     */
    protected static void usage() {
        System.out
                .println("\n OPTool -server host:port\n\n Node Path Struct is /<root>/<service>/<version>/<stats>/<node>\n\n COMMON COMMANDS\n\n\t connect <host1:port1,host2:port2>\n\t quit \n\t super <id:password>\n\t cd <fullpath|relativepath|..>\n\t ls <fullpath|relativepath|empty>\n\t history \n\n NODE OPERATIONS\n\n\t create <fullpath|relativepath>\n\t create <fullpath|relativepath> <data>\n\t delete <fullpath|relativepath>\n\t delete -r <fullpath|relativepath>\t\t--Only Works For Super User\n\t copyVersion <fromVersionNum> <toVersionNum>\t--Only Works For Super User\n\t set <fullpath|relativepath> <data>\n\t get <fullpath|relativepath>\n\n PERMISSION OPERATIONS\n\n\t setAcl <fullpath|relativepath> <aclString>\t--Only Works For Super User\n\t getAcl <fullpath|relativepath>\n\n IP OPERATIONS\n\n\t getIPs\t\t\t\t\t\t--Must in a <version> directory\n\t addIPs <IP1> <IP2> ...\t\t\t\t--Must in a <version> directory\n\t delIPs <IP1> <IP2> ...\t\t\t\t--Must in a <version> directory\n\t updateIP oldIP newIP\t\t\t\t--Must in a <version> directory\n\n QUOTA OPERATIONS\n\n\t getQuotas\t\t\t\t\t--Must in a <version> directory\n\t addQuotas <user4,min,3,1> <user2,sec,2,1> ...\t--Must in a <version> directory\n\t delQuotas <user4,min,4,1> <user2,sec,2,1> ...\t--Must in a <version> directory\n\t updateQuota <old,min,2,1> <new,min,3,1>\t--Must in a <version> directory\n\n DEVELOPER OPERATIONS\n\n\t getDevelopers\t\t\t\t\t--Must in a <version> directory\n\t addDevelopers <id1,mobile1,email1> <id2,mobile2,email2> ...\t--Must in a <version> directory\n\t delDevelopers <id1,mobile1,email1> <id2,mobile2,email2> ...\t--Must in a <version> directory\n\t updateDeveloper <oldid,mobile1,email1> <newid,mobile2,email2>\t--Must in a <version> directory\n\n LIST/PING OPERATIONS\n\n\t list service\t\t\t\t\t--Must in a <root> directory\n\t list service byname <servicePrefixName>\t--Must in a <root> directory\n\t list service byip <machineIP>\t\t\t--Must in a <root> directory\n\t list machine\t\t\t\t\t--Must in a <service> directory\n\t list machine byservice <servicePrefixName>\t--Must in a <root> directory\n\t ping machine <machineIP:port>\n\t ping service <servicePrefixName>\t\t--Not supported yet\n");
    }

    /**
     * a storage class for both command options and shell options
     */
    protected static class MyCommandOptions { // 为简单起见，没有设计单独的存储控制命令和Shell的参数的类。使用同一个对象来同时保存该两种数据
        // if cmdArgs and command is null, then read command from standard input stream <br/>
        // otherwise run commands from argument.
        private List<String> cmdArgs = null;
        /**
         * Set at startup only by parseOptions; run checks it once, so later reassignment by
         * parseCommand does not leave interactive mode.
         */
        private String command = null;

        // Shell Args
        private String host = "127.0.0.1:2181"; // host string to connect
        /**
         * Read only when initOPTool builds a new OPTool, so a -timeout value also applies to
         * connections opened later by connect.
         */
        private int timeout = 30000; // session timeout, default to 30s
        /**
         * Changed only by cd, after OPTool confirms the node exists; relative arguments, the
         * prompt and the version, service and root level checks all use it, and connect leaves it
         * unchanged.
         */
        private String curpath = "/"; // curpath node in the connected znodepath tree
        /**
         * Set only by a successful super command, and nothing in this class sets it back to false,
         * including connect; it gates delete -r, copyVersion and setAcl and switches the prompt to
         * #.
         */
        private boolean isSuper = false; // is a super user

        public String getCommand() {
            return command;
        }

        /**
         * Precondition: a command has been parsed, because cmdArgs stays null until then;
         * processCmd is reached only after parseOptions found a command or parseCommand succeeded.
         */
        public String[] getArgArray() {
            return cmdArgs.toArray(new String[0]);
        }

        /**
         * parse the command line options from argument
         */
        public boolean parseOptions(String[] args) {
            // Arguments are consumed in order, and the first one not starting with - becomes the
            // command. Example: -server h:2181 ls /a sets host to h:2181, command to ls and
            // cmdArgs to [ls, /a]; unrecognised dash options are skipped without taking a value.
            List<String> argList = Arrays.asList(args);
            Iterator<String> it = argList.iterator();

            while (it.hasNext()) {
                String opt = it.next();
                try {
                    // it.next() consumes the option's value so it is not later taken as the
                    // command; a missing value throws NoSuchElementException, which ends parsing
                    // with false.
                    if (opt.equals("-server")) {
                        host = it.next();
                    } else if (opt.equals("-timeout")) {
                        // A non-numeric value makes Integer.parseInt throw NumberFormatException,
                        // which propagates out of parseOptions.
                        timeout = Integer.parseInt(it.next());
                    }
                } catch (NoSuchElementException e) {
                    System.err.println("Error: no argument found for option " + opt);
                    return false;
                }

                // The break stops option parsing, so an option such as -server written after the
                // command is kept as a command argument.
                if (!opt.startsWith("-")) {
                    command = opt;
                    cmdArgs = new ArrayList<String>();
                    cmdArgs.add(command);
                    while (it.hasNext()) {
                        cmdArgs.add(it.next());
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * parse the command line Strings
         */
        public boolean parseCommand(String cmdstring) {
            // Splitting on single spaces keeps empty tokens between repeated spaces: "cd  /a"
            // gives [cd, "", /a], three tokens, which fit no cd branch and print usage. A leading
            // space makes the command empty, which commandSet rejects. Since split drops trailing
            // empty tokens, a line of only spaces yields length 0.
            String[] args = cmdstring.split(" ");
            if (args.length == 0) {
                return false;
            }
            command = args[0];
            // Arrays.asList gives a fixed-size list backed by args; it replaces whatever
            // parseOptions stored.
            cmdArgs = Arrays.asList(args);
            return true;
        }

        public String getCurpath() {
            return curpath;
        }
    }

    /**
     * Replaced by every connect, and each replacement gets a fresh credential load from the auth
     * file in initOPTool.
     */
    protected OPTool optool;
    /**
     * One options object serves the whole session: parseCommand overwrites command and cmdArgs for
     * each line, while host, timeout, curpath and isSuper carry over between commands.
     */
    protected MyCommandOptions cl = new MyCommandOptions();
    /**
     * Keyed by the commandCount value when a line was accepted; only executeLine adds entries, so
     * a command given on the startup command line is not recorded.
     */
    protected HashMap<Integer, String> history = new HashMap<Integer, String>();
    /**
     * Increments only after processCmd returns normally, so after a command that throws, the next
     * line overwrites that command's history entry.
     */
    protected int commandCount = 0;

    protected void addToHistory(int i, String cmd) {
        history.put(i, cmd);
    }

    /**
     * Example: a super user in /find/svc sees [ZK:/find/svc]#, any other user [ZK:/find/svc]$.
     */
    protected String getPrompt() {
        if (cl.isSuper) {
            return "[ZK:" + cl.curpath + "]#";
        }
        return "[ZK:" + cl.curpath + "]$";
    }

    /**
     * Log4j is configured from a path relative to the working directory before the constructor
     * opens the connection.
     */
    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
        PropertyConfigurator.configure("conf/log4jOP.properties");
        ShellMain main = new ShellMain(args);
        main.run();
    }

    /**
     * Startup options are parsed first so that -server and -timeout are in place when initOPTool
     * opens the first connection.
     */
    public ShellMain(String[] args) throws IOException, InterruptedException {
        cl.parseOptions(args);
        System.out.println("Connecting to " + cl.host);

        initOPTool(cl.host);
    }

    /**
     * Closes the previous ZooKeeper handle only when one exists and its state is alive, then
     * stores the new host and builds an OPTool with the current timeout. getAuthIdPwd must run
     * after the new OPTool is assigned, because it writes digests and auth info into that
     * instance.
     */
    protected void initOPTool(String newHost) throws IOException, InterruptedException {
        if (optool != null && optool.zk != null) {
            if (optool.zk.getState().isAlive()) {
                optool.zk.close();
            }
        }
        cl.host = newHost;
        optool = new OPTool(cl.host, cl.timeout);
        getAuthIdPwd();
    }

    /**
     * With no command from the startup arguments, it reads and executes lines until end of input;
     * otherwise it runs that one command through processCmd, bypassing history, and returns.
     */
    protected void run() throws IOException, KeeperException, InterruptedException {
        if (cl.getCommand() == null) {

            System.out.println("Welcome to \"FIND\" Console !");

            boolean jlinemissing = false;
            // only use jline to read input if it's available
            try {
                // JLine is loaded by reflection so the shell runs without it; a reflection failure
                // here, including an InvocationTargetException thrown later by readLine through
                // invoke, drops to the standard-input loop below.
                Class consoleC = Class.forName("jline.ConsoleReader");
                System.out.println("JLine support is enabled");
                Object console = consoleC.getConstructor().newInstance();

                // get the read line method
                Method readLineMethod = consoleC.getMethod("readLine", String.class);

                String line;
                // A null from readLine means end of input; it ends the loop without setting
                // jlinemissing, so run returns.
                while ((line = (String) readLineMethod.invoke(console, getPrompt())) != null) {
                    try {
                        // Blank lines are skipped before executeLine; the line is logged only
                        // after executeLine returns, so a command that throws is shown on the
                        // console but not logged.
                        if (!line.isEmpty()) {
                            executeLine(line);
                            // keep the super password out of the log
                            String logged = line.startsWith("super ") ? "super ******" : line;
                            // Written at error level with the local host string and the path after
                            // execution, so after a cd the logged path is the new one.
                            LOG.error("[" + getLocalIP() + ":" + cl.curpath +"]" + logged);
                        }
                    } catch (KeeperException.NoAuthException e) {
                        System.err.println("NO AUTH!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClassNotFoundException e) {
                LOG.info("Unable to start jline", e);
                jlinemissing = true;
            } catch (NoSuchMethodException e) {
                LOG.info("Unable to start jline", e);
                jlinemissing = true;
            } catch (InvocationTargetException e) {
                LOG.info("Unable to start jline", e);
                jlinemissing = true;
            } catch (IllegalAccessException e) {
                LOG.info("Unable to start jline", e);
                jlinemissing = true;
            } catch (InstantiationException e) {
                LOG.info("Unable to start jline", e);
                jlinemissing = true;
            }

            if (jlinemissing) {
                System.out.println("JLine support is disabled");
                // This loop prints no prompt and logs no commands; executeLine itself filters
                // empty lines.
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        executeLine(line);
                    } catch (KeeperException.NoAuthException e) {
                        System.err.println("NO AUTH!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // process the command held in the options
            processCmd(cl);
        }
    }

    /**
     * Example: with commandCount 4, the line ls is stored as history[4], run, and the count
     * becomes 5; storing before processing lets the history command see its own entry.
     */
    public void executeLine(String line) throws KeeperException, InterruptedException, IOException {
        // A line of spaces parses to no command and is skipped like an empty line.
        if (!line.equals("") && cl.parseCommand(line)) {
            addToHistory(commandCount, line);
            processCmd(cl);
            commandCount++;
        }
    }

    /**
     * Dispatch is one if-else chain keyed on the command name plus an argument-count test, and a
     * count that fits none of a command's branches falls through to the final usage call. args[0]
     * is the command itself, so args[1] is the first user argument throughout.
     */
    protected void processCmd(MyCommandOptions co) throws KeeperException, InterruptedException, IOException {
        String[] args = co.getArgArray();
        String cmd = co.getCommand();
        if (args.length < 1 || !commandSet.contains(cmd)) {
            usage();
            return;
        }

        String returnStr = null;

        // Closes the session and exits the JVM directly, so neither read loop resumes.
        if (cmd.equals("quit")) {
            System.out.println("Quitting...");
            optool.zk.close();
            System.exit(0);
        } else if (cmd.equals("connect")) {
            // Only the host string changes; curpath and isSuper are kept across the reconnect.
            if (args.length == 2) {
                initOPTool(args[1]);
                System.out.println("OK");
            } else {
                System.out.println("WRONG ARGS NUMBER");
            }
        } else if (cmd.equals("super") && args.length == 2) {
            // 输入密码（参1）
            if (optool.authSuper(args[1])) {
                // The flag is set only when OPTool accepts the id:password pair; a failed attempt
                // leaves an earlier success in place.
                cl.isSuper = true;
                System.out.println("OK");
            } else
                System.err.println("WRONG ID:PASSWORD");
        } else if (cmd.equals("cd") && args.length == 2) {
            // The resolved path must pass exists before it becomes curpath; .. is resolved on the
            // text by genAbstractPath, not by the server.
            String absPath = genAbstractPath(args[1]);
            if (optool.exists(absPath)) {
                cl.curpath = absPath;
            } else
                System.out.println("NO NODE: " + absPath);
            return;
        } else if (cmd.equals("ls")) { // in any level
            if (args.length == 1) {
                System.out.println(optool.getChildren(cl.curpath));
            } else if (args.length == 2) {
                System.out.println(optool.getChildren(genAbstractPath(args[1])));
            } else
                System.out.println("WRONG ARGS");
        } else if (cmd.equals("create") && (args.length == 2 || args.length == 3)) {
            // 参1 节点路径或相对路径, 可选参2 节点数据
            String data = (args.length == 3 ? args[2] : null);
            // Data is a single token, so a value containing spaces splits into extra tokens, fails
            // the count check and prints usage; with no data token, null is passed.
            returnStr = optool.create(genAbstractPath(args[1]), data, true);
            System.out.println("Created: " + returnStr);
        } else if (cmd.equals("delete") && (args.length == 2 || args.length == 3)) {
            // 可选参1 -r, 最后一个参数为节点路径或相对路径
            if (args.length == 3 && args[1].equals("-r")) {
                if (cl.isSuper) {
                    // if the 1st arg is -r and the user is super
                    // then do the operation
                    System.out.print("are you sure?(y/n):");
                    // System.in.read returns a single byte, so only a reply starting with
                    // lowercase y proceeds; anything else, including Y, returns without output.
                    int input = System.in.read();
                    System.out.println();
                    if (input == 'y') {
                        optool.delete(genAbstractPath(args[2]), true);
                    } else
                        return;
                    System.out.println("OK");
                } else
                    System.err.println("No AUTH!");
            } else {
                System.out.print("are you sure?(y/n):");
                int input = System.in.read();
                System.out.println();
                if (input == 'y') {
                    optool.delete(genAbstractPath(args[1]), false);
                } else
                    return;
                System.out.println("OK");
            }
        } else if (cmd.equals("copyVersion") && args.length == 3) {
            // 参1&参2 fromVersionNum和toVersionNum
            if (cl.isSuper) {
                // Runs against the current path, so the user must cd into a service node first; a
                // false result from OPTool is reported as the target version already existing.
                if (optool.isInServicePath(cl.curpath)) {
                    if (optool.copyVersion(cl.curpath, args[1], args[2])) {
                        System.out.println("OK");
                    } else
                        System.out.println("WRONG: New Version Already Exists!");
                } else
                    System.err.println("Not In Service Path!");
            } else
                System.err.println("No AUTH!");
        } else if (cmd.equals("set") && args.length == 3) {
            // 参1&参2 节点路径或相对路径以及要写入的内容
            optool.setData(genAbstractPath(args[1]), args[2]);
            System.out.println("OK");
        } else if (cmd.equals("get") && args.length == 2) {
            // 参1 节点路径或相对路径
            System.out.println(optool.getData(genAbstractPath(args[1])));
        } else if (cmd.equals("addIPs") && args.length >= 2) { // in version node
            // 可变数量,要添加的IP地址
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            optool.addIPs(cl.curpath, list);
            List<String> now = optool.getIPs(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("delIPs") && args.length >= 2) { // in version node
            // 可变数量,要删除的IP地址
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            optool.delIPs(cl.curpath, list);
            List<String> now = optool.getIPs(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("getIPs") && args.length == 1) { // in version node
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> now = optool.getIPs(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("updateIP") && args.length == 3) { // in version node
            // 参1&参2, 旧IP和新IP地址
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            optool.updateIP(cl.curpath, args[1], args[2]);
            List<String> now = optool.getIPs(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("addQuotas") && args.length >= 2) { // in version node
            // 可变数量, quotaString, 格式为: <clientID,userQuotaType,quotaValue,isValid>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            // Quota strings are passed as raw tokens; their comma format is interpreted by OPTool,
            // not parsed here.
            optool.addQuotas(cl.curpath, list);
            List<String> now = optool.getQuotas(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("delQuotas") && args.length >= 2) { // in version node
            // 可变数量, quotaString, 格式为: <clientID,userQuotaType,quotaValue,isValid>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            optool.delQuotas(cl.curpath, list);
            List<String> now = optool.getQuotas(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("getQuotas") && args.length == 1) { // in version node
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> now = optool.getQuotas(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("updateQuota") && args.length == 3) { // in version node
            // 参1&参2,格式为<clientID,userQuotaType,quotaValue,isValid>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            optool.updateQuota(cl.curpath, args[1], args[2]);
            List<String> now = optool.getQuotas(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("addDevelopers") && args.length >= 2) { // in version node
            // 可变数量,输入开发人员字符串,格式为<id,mobile,email>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            optool.addDevelopers(cl.curpath, list);
            List<String> now = optool.getDevelopers(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("delDevelopers") && args.length >= 2) { // in version node
            // 可变数量,输入开发人员字符串,格式为<id,mobile,email>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> list = new ArrayList<String>();
            for (int i = 1; i < args.length; ++i)
                list.add(args[i]);
            optool.delDevelopers(cl.curpath, list);
            List<String> now = optool.getDevelopers(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("getDevelopers") && args.length == 1) { // in version node
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            List<String> now = optool.getDevelopers(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("updateDeveloper") && args.length == 3) { // in version node
            // 参1&参2,输入开发人员字符串,格式为<id,mobile,email>
            if (!optool.isInVersionPath(cl.curpath)) {
                System.err.println("WRONG PATH!");
                return;
            }
            optool.updateDeveloper(cl.curpath, args[1], args[2]);
            List<String> now = optool.getDevelopers(cl.curpath);
            for (String n : now)
                System.out.println(n);
        } else if (cmd.equals("getAcl") && args.length == 2) {
            // 参1,要查询的路径
            List<String> acls = optool.listACL2String(optool.getACLs(genAbstractPath(args[1])));
            for (String acl : acls)
                System.out.println(acl);
        } else if (cmd.equals("setAcl") && args.length == 3) {
            // 参1&参2,要修改的路径和输入新的ACL的字符串表示方式
            if (cl.isSuper) {
                // The path is resolved twice, once to set and once to read back; both give the
                // same result because curpath does not change in between.
                optool.setACLStr(genAbstractPath(args[1]), args[2]);
                List<String> acls = optool.listACL2String(optool.getACLs(genAbstractPath(args[1])));
                for (String acl : acls)
                    System.out.println(acl);
            } else
                System.err.println("NO AUTH!");
        } else if (cmd.equals("list")) {
            // Each list form is accepted at one path level only: the service forms and machine
            // byservice at the root, plain machine at a service node; any other combination prints
            // an error rather than usage.
            if (optool.isInRootPath(cl.curpath) && args.length == 2 && args[1].equals("service")) {
                // 未指定参数的情况下会列出一个根目录下所有的服务
                List<String> ss = optool.listService(cl.curpath, null);
                for (String s : ss)
                    System.out.println(s);
            } else if (optool.isInRootPath(cl.curpath) && args.length == 4 && args[1].equals("service") && args[2].equals("byname")) {
                // 指定一个服务名前缀,
                // 会根据以这个字符串为前缀在列出符合条件的所有服务
                List<String> ss = optool.listService(cl.curpath, args[3]);
                for (String s : ss)
                    System.out.println(s);
            } else if (optool.isInRootPath(cl.curpath) && args.length == 4 && args[1].equals("service") && args[2].equals("byip")) {
                // 指定一个IP, 列出这个机器上所有的节点. 需要返回服务名, 服务版本号, 服务状态(临时还是持久), 节点IP端口号
                List<OPTool.SVSM> svsms = optool.listServiceByIP(cl.curpath, args[3]);
                // One tab-separated row per SVSM returned, holding its service, version, stat and
                // IP:port fields.
                System.out.println("SERVICE\t\t\tVERSION\tSTATS\tNODE");
                for (OPTool.SVSM svsm : svsms)
                    System.out.println(svsm.service + "\t" + svsm.version + "\t" + svsm.stat
                            + "\t" + svsm.IPPort);
            } else if (optool.isInServicePath(cl.curpath) && args.length == 2 && args[1].equals("machine")) {
                // 只能在服务路径下运行此命令, 列出在该服务下的机器. 包括主机的IP地址、端口, 服务状态(临时还是持久)
                List<OPTool.SVSM> svsms = optool.listMachine(cl.curpath);
                System.out.println("SERVICE\t\t\tVERSION\tSTATS\tNODE");
                for (OPTool.SVSM svsm : svsms)
                    System.out.println(svsm.service + "\t" + svsm.version + "\t" + svsm.stat
                            + "\t" + svsm.IPPort);
			} else if (optool.isInRootPath(cl.curpath) && args.length == 4 && args[1].equals("machine")
					&& args[2].equals("byservice")) {
                // 指定一个服务名前缀,
                // 会根据以这个字符串为前缀在列出符合条件的所有服务下的机器.
                List<OPTool.SVSM> svsms = optool.listMachine(cl.curpath, args[3]);
                System.out.println("SERVICE\t\t\tVERSION\tSTATS\tNODE");
                for (OPTool.SVSM svsm : svsms)
                    System.out.println(svsm.service + "\t" + svsm.version + "\t" + svsm.stat
                            + "\t" + svsm.IPPort);
            } else
                System.err.println("Does not support this command!");

        } else if (cmd.equals("ping") && args.length == 3) {
            // Only the machine form does work; its argument is passed to pingMachine as one
            // host:port token.
            if (args[1].equals("machine")) {
                // 参1&参2,在参数中输入机器IP和端口(以冒号为分隔)
                boolean pingable = optool.pingMachine(args[2]);
                System.out.println(pingable ? "PONG" : "FAIL");
            } else if (args[1].equals("service")) {
                System.out.println("TODO");
                // 参1&参2,在参数中输入服务名
                // TODO
            } else
                System.err.println("Does not support this command!");
        } else if (cmd.equals("history")) {
            // Prints from commandCount minus 10 up to and including commandCount, so at most 11
            // entries, with the history line itself last. Example: at commandCount 15 it prints
            // entries 5 to 15. A missing key prints null, as when history is given on the startup
            // command line.
            for (int i = commandCount - 10; i <= commandCount; ++i) {
                if (i < 0)
                    continue;
                System.out.println(i + " - " + history.get(i));
            }
        } else {
            usage();
        }
    }

    /**
     * Absolute arguments are returned unchanged, without .. handling. Relative ones are appended
     * to curpath and split on /; each .. erases the nearest earlier token not yet erased, using
     * "/" as the erased marker because no split token can contain a slash, and the surviving
     * tokens are rejoined.
     */
    protected String genAbstractPath(String appendix) {
        if (appendix.startsWith("/"))
            return appendix;
        appendix = cl.curpath + "/" + appendix;
        String[] breads = appendix.split("/");
        StringBuffer ret = new StringBuffer();

        // deal with ".." first.
        for (int i = 0; i < breads.length; ++i) {
            if (breads[i].equals("..")) {
                // Example: curpath /a/b with .. splits /a/b/.. into ["", a, b, ..]; b and ..
                // become "/", leaving /a. The leading empty token counts as a token, so at the
                // root //.. erases it and the result is /.
                int j = i - 1;
                while (breads[j].equals("/")) {
                    // null comes back once the scan reaches index 0 and finds it already erased,
                    // that is, when there are more .. tokens than tokens to erase; from / the
                    // third .. in ../../.. does this.
                    if (j <= 0)
                        return null;
                    j--;
                }
                breads[i] = breads[j] = "/";
            }
        }

        for (String b : breads) {
            if (b.equals("/"))
                continue;
            // Empty tokens from the leading slash or from doubled slashes are dropped, so the
            // result holds no //.
            if (b.isEmpty())
                continue;
            ret.append("/" + b);
        }
        // A path with every token erased or empty becomes the root.
        return ret.length() == 0 ? "/" : ret.toString();
    }

    /**
     * Returns a new list on each call, so callers can modify it without affecting commandSet; its
     * order follows HashSet iteration and is unspecified.
     */
    public static List<String> getCommands() {
        return new LinkedList<String>(commandSet);
    }

    /**
     * Each line is split on : and dispatched by prefix. Server and client lines need at least four
     * fields and add an AuthList to OPTool's matching list; operator lines need three and register
     * id:password with OPTool and store its digest. A line with too few fields throws
     * ArrayIndexOutOfBoundsException out of this method, and lines with other prefixes are
     * ignored.
     */
    private void getAuthIdPwd() throws IOException {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            // The path is relative to the working directory; if the file is missing, the stack
            // trace is printed and nothing is added to OPTool.
            fr = new FileReader(AUTHFILE);
            br = new BufferedReader(fr);

            String line = br.readLine();
            while (line != null) {
                String strs[] = line.split(":");
                if (line.startsWith("server"))
                    optool.authServerDigests.add(optool.new AuthList(strs[1], strs[2], strs[3]));
                else if (line.startsWith("client"))
                    optool.authClientDigests.add(optool.new AuthList(strs[1], strs[2], strs[3]));
                else if (line.startsWith("operator")) {
                    optool.addAuthInfo(strs[1] + ":" + strs[2]);
                    try {
                        // A NoSuchAlgorithmException leaves authOpDigest as it was, while the auth
                        // info added just above stays registered.
                        optool.authOpDigest = ZKAuth.generateDigest(strs[1] + ":" + strs[2]);
                    } catch (NoSuchAlgorithmException e) {
                    }
                }

                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Both readers are closed in finally, also when a malformed line throws.
            if (br != null)
                br.close();
            if (fr != null)
                fr.close();
        }

    }

    /**
     * InetAddress.toString gives hostname/address, and the fallback uses the same form so log
     * lines look alike.
     */
    private String getLocalIP() {
        try {
            return InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            return "localhost/127.0.0.1";
        }
    }

    public Set<String> IPstrings2set(String IpStr) {
        if (IpStr == null || IpStr.isEmpty() || IpStr.equals("null"))
            return new HashSet<String>();
        Set<String> IpSet = new HashSet<String>();
        for (String s : IpStr.split(" "))
            IpSet.add(s);
        return IpSet;

    }

    /**
     * An empty or null set gives null, which as concatenated text reads null and maps back to an
     * empty set through IPstrings2set. Elements are joined with single spaces in set iteration
     * order, and trim removes the space added after the last one.
     */
    public String IPset2strings(Set<String> IpSet) {
        if (IpSet == null || IpSet.isEmpty())
            return null;
        String IpStr = null;
        for (String s : IpSet)
            IpStr = (IpStr == null) ? (s + " ") : (IpStr + s + " ");
        return IpStr.trim();
    }
}
