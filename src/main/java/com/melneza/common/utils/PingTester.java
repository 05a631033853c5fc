/*
 * Checks network reachability by running the system ping command against hosts in turn, succeeding
 * on the first host that returns a reply line. The host list is read once from configuration when
 * the class loads.
 */
package com.melneza.common.utils;

import com.melneza.bookcatch.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingTester {

    /**
     * From the ping.addrs setting (comma separated); the fixed hosts only when it is absent.
     */
    private static String[] addrs = Strings.isNullOrEmpty(Config.get("ping.addrs"))
            ? new String[] {"baidu.com", "163.com", "220.181.57.216"} : Config.get("ping.addrs").split("\\s*,\\s*");

    public static boolean pingPass() throws IOException {
        // Hosts are tried in order; an empty list gives false.
        for (String addr : addrs) {
            if (doTest(addr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * doTest:执行检查.
     */
    private static boolean doTest(String addr) {
        Runtime rt = Runtime.getRuntime();
        InputStream is = null;
        InputStreamReader reader = null;
        BufferedReader br = null;
        try {
            try {
                // Two echo requests per host; the command line is split on whitespace, so addr
                // must be a single token.
                Process process = rt.exec("ping -c 2 -t 2 " + addr);
                is = process.getInputStream();
                reader = new InputStreamReader(is);
                br = new BufferedReader(reader);
                String str = null;
                while ((str = br.readLine()) != null) {
                    System.out.println(str);
                    // Lines containing time= are reply lines, so the first one ends the test as
                    // reachable.
                    if (analyze(str)) {
                        return true;
                    }
                }
            } finally {
                // Closed in reverse order of opening, even on an early return.
                if (br != null) {
                    br.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception e) {
            // Any failure to start or read the process counts as unreachable.
            e.printStackTrace();
        }
        return false;
    }

    private static boolean analyze(String str) {
        return str.contains("time=");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(PingTester.pingPass());
    }
}
