/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a console server. It starts the module from a configuration folder and takes, one per line,
 * the MPN requests of a client and item updates; it prints each answer and each notification
 * that the module hands to it.
 */
package com.soldanor.host;

import com.soldanor.errors.RequestException;
import com.soldanor.init.ConfigLocator;
import com.soldanor.init.Logger;
import com.soldanor.mpn.MpnManager;
import com.soldanor.protocol.MpnCommand;
import com.soldanor.protocol.Reply;
import com.soldanor.protocol.TableList;
import com.soldanor.session.tables.ItemInfo;
import com.soldanor.session.tables.SessionContext;
import com.soldanor.session.tables.TableInfo;
import com.soldanor.session.tables.TableRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ConsoleHost {

    private static final String HELP = String.join("\n",
            "mpn register platform=Apple app=<application> token=<token> [newToken=<token>]",
            "mpn activate device=<id> item=<item>[,<item>] schema=<field>[,<field>] format='<json>'"
                    + " [sub=<id> | coalescing=true] [trigger=<expression>] [adapter=<name>]",
            "mpn modify device=<id> sub=<id> [format='<json>'] [trigger=<expression>]",
            "mpn inquire device=<id> [sub=<id> | status=ACTIVE|TRIGGERED]",
            "mpn deactivate device=<id> [sub=<id> | status=ACTIVE|TRIGGERED]",
            "mpn suspend device=<id>",
            "mpn reset device=<id>",
            "update <item> <field>=<value> ...",
            "quit");

    private final PushServer host;
    private final MpnManager manager;
    private final PrintStream out;

    public ConsoleHost(PushServer host, MpnManager manager, PrintStream out) {
        this.host = host;
        this.manager = manager;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        File confDir = new File(args.length > 0 ? args[0] : "conf");
        ConfigLocator.configDir = confDir;
        PushServer host = new PushServer();
        host.notificationLog = System.out::println;
        MpnManager manager = new MpnManager(confDir, host);
        try {
            manager.start();
        } catch (Exception e) {
            Logger.getLogger("host").fatal("The MPN module cannot start: " + e.getMessage());
            host.shutdown();
            System.exit(1);
        }
        System.out.println("MPN module started from " + confDir + "; type help, or quit to stop");
        ConsoleHost console = new ConsoleHost(host, manager, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            console.execute(line.trim());
            host.awaitIdle();
        }
        manager.stop();
        host.shutdown();
        System.out.println("MPN module stopped");
    }

    /** Runs one console line; an MPN request is answered before it returns. */
    public void execute(String line) throws InterruptedException {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        try {
            if (words[0].equals("mpn") && words.length > 1) {
                request(words[1], parse(words.length > 2 ? words[2] : ""));
            } else if (words[0].equals("update") && words.length > 1) {
                Map<String, String> values = parse(words.length > 2 ? words[2] : "");
                out.println("update " + words[1] + ": " + host.items.update(words[1], values) + " session(s)");
            } else {
                out.println(HELP);
            }
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
        }
    }

    private void request(String name, Map<String, String> params) throws InterruptedException {
        TableList tables = null;
        if (params.containsKey("item") || params.containsKey("schema")) {
            String[] items = params.getOrDefault("item", "").split(",");
            String[] fields = params.getOrDefault("schema", "").split(",");
            boolean activation = name.equals("activate");
            ItemInfo[] itemInfos = Arrays.stream(items).map(ItemInfo::new).toArray(ItemInfo[]::new);
            tables = new TableList(List.of(new TableRequest(new TableInfo(params.getOrDefault("adapter", "DEFAULT"),
                    String.join(" ", items), activation ? itemInfos : null, String.join(" ", fields),
                    activation ? fields : null))));
        } else if (name.equals("modify")) {
            tables = new TableList(List.of(new TableRequest(new TableInfo("DEFAULT", "", null, "", null))));
        }
        CountDownLatch answered = new CountDownLatch(1);
        Reply reply = new Reply() {
            @Override
            public void onResult(String result) {
                out.println(name + ": " + result);
                answered.countDown();
            }

            @Override
            public void onError(String code, String message) {
                out.println(name + ": ERROR " + code + " " + message);
                answered.countDown();
            }
        };
        SessionContext context = new SessionContext("console", "DEFAULT", host.metadataProvider, null);
        try {
            manager.getRequestHandler().handle(tables, new MpnCommand(name, params), context, reply);
            answered.await();
        } catch (RequestException e) {
            out.println(name + ": ERROR BAD_REQUEST " + e.getMessage());
        }
    }

    /** Reads key=value words; a value may be quoted with single quotes to hold spaces. */
    static Map<String, String> parse(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                throw new IllegalArgumentException("Expected key=value at: " + text.substring(i));
            }
            String key = text.substring(i, eq);
            int end;
            String value;
            if (eq + 1 < text.length() && text.charAt(eq + 1) == '\'') {
                end = text.indexOf('\'', eq + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed quote after " + key + "=");
                }
                value = text.substring(eq + 2, end);
                end++;
            } else {
                end = eq + 1;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                value = text.substring(eq + 1, end);
            }
            params.put(key, value);
            i = end;
        }
        return params;
    }
}
