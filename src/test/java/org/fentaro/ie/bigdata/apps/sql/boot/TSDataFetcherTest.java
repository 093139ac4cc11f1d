/*
 * Runs TSDataFetcher on a query of three literal rows and checks what it prints and publishes. The
 * first test calls main in the same JVM, captures stdout and stderr, and listens on a ZeroMQ SUB
 * socket at port 5556. The second test starts a child JVM, then checks the usage exit code with no
 * arguments and that a TERM signal stops it early with exit code 2.
 */
package org.fentaro.ie.bigdata.apps.sql.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

public class TSDataFetcherTest {
    // qz 落在两个时间段: T1 两行在段 1, T2 一行在段 2
    private static final String SQL = row(10000001, "NULL", "NULL", "T1", "'null'")
            + " UNION ALL " + row(10000002, "'h'", "'i'", "T1", "NULL")
            + " UNION ALL " + row(20000003, "'h'", "'i'", "T2", "'s'");

    /**
     * The placeholders fill qz, hh, id, mbbh and sdjc. Every other key holds the same constant
     * that row() selects, in the same 37-column order.
     */
    private static final String RECORD = "{\"qz\":%d,\"hh\":\"%s\",\"gjdq\":\"c\",\"rw\":\"c\",\"lon\":1.5,\"hs\":3,"
            + "\"xtmbbh\":\"c\",\"wzsj\":\"c\",\"ysid\":\"c\",\"hx\":7,\"jz\":\"c\",\"jssj\":\"c\",\"sbsj\":\"c\",\"kxd\":\"c\","
            + "\"dwsx\":\"c\",\"gcwc\":1.25,\"mbmc\":\"c\",\"bz\":\"1\",\"zycd\":\"c\",\"id\":\"%s\",\"jxh\":\"c\",\"mbsl\":2,"
            + "\"wxbj\":0,\"lat\":30.5,\"zbxh\":\"c\",\"mbxz\":\"c\",\"alt\":100.0,\"lsdw\":\"c\",\"mbbh\":\"%s\",\"ysph\":\"c\","
            + "\"dwwc\":0.5,\"mbzl\":\"c\",\"mblb\":\"c\",\"ph\":\"c\",\"lbdw\":\"c\",\"mbzt\":\"c\",\"sdjc\":\"%s\"}";

    /**
     * hh, id and sdjc are inserted as raw SQL, so callers pass quoted literals or NULL, while mbbh
     * is quoted here.
     */
    private static String row(int qz, String hh, String id, String mbbh, String sdjc) {
        return "SELECT " + qz + ", " + hh + ", 'c', 'c', 1.5, 3, 'c', 'c', 'c', 7, 'c', 'c', 'c', 'c', 'c', 1.25, 'c', '1', 'c', "
                + id + ", 'c', 2, 0, 30.5, 'c', 'c', 100.0, 'c', '" + mbbh + "', 'c', 0.5, 'c', 'c', 'c', 'c', 'c', " + sdjc;
    }

    @Test
    public void printsAndPublishesEachRowAndClearsTargetsOfEachSection() throws Exception {
        // The subscriber connects before main runs and takes every message. It times out after
        // five seconds, so a missing message returns null and fails the assertion instead of
        // hanging.
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket subscriber = context.socket(SocketType.SUB);
        subscriber.connect("tcp://127.0.0.1:5556");
        subscriber.subscribe(new byte[0]);
        subscriber.setReceiveTimeOut(5000);

        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
        try {
            TSDataFetcher.main(new String[] { SQL, "10", "1", "true" });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }

        // Row 1's NULL hh and id are expected as empty strings, and its 'null' sdjc as "ep", the
        // same as row 2's NULL sdjc.
        String[] records = {
                String.format(RECORD, 10000001, "", "", "T1", "ep"),
                String.format(RECORD, 10000002, "h", "i", "T1", "ep"),
                String.format(RECORD, 20000003, "h", "i", "T2", "s") };
        assertEquals(String.join("\n", records) + "\n", stdout.toString(StandardCharsets.UTF_8));

        // stderr: 查询耗时, 然后行数
        Object[] numbers = Arrays.stream(stderr.toString(StandardCharsets.UTF_8).split("\n"))
                .filter(line -> line.matches("\\d+")).toArray();
        assertEquals(2, numbers.length);
        // Index 1 is the row count, so all three rows were read.
        assertEquals("3", numbers[1]);

        // Each target's clear message comes after that target's rows and before the next section:
        // T1, T1, T1 clear, T2, T2 clear.
        for( String expected : new String[] { records[0], records[1], "{\"mbbh\":\"T1\",\"bz\":\"0\"}", records[2],
                "{\"mbbh\":\"T2\",\"bz\":\"0\"}" } ) {
            assertEquals(expected, subscriber.recvStr());
        }
        subscriber.close();
        context.term();
    }

    private static Process start(String... args) throws Exception {
        // The child uses this test's classpath and a publish address apart from port 5556.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dzmq.pub.address=tcp://127.0.0.1:5557", TSDataFetcher.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one reader see both the usage text and the records.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    public void exitsWithUsageWithoutSqlAndStopsOnTerm() throws Exception {
        Process usage = start();
        assertEquals(1, usage.waitFor());
        assertTrue(new String(usage.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("Usage: main <sql>"));

        // 每行暂停 1 秒, 打印第一行后终止
        Process fetcher = start(SQL, "1", "1000", "true");
        BufferedReader output = new BufferedReader(new InputStreamReader(fetcher.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first record is printed, so the signal arrives mid-run.
        while( ! output.readLine().startsWith("{\"qz\"") ) { }
        new ProcessBuilder("kill", "-TERM", String.valueOf(fetcher.pid())).start().waitFor();
        assertEquals(2, fetcher.waitFor());
        // With one record already read, fewer than two more shows the fetcher stopped before it
        // emitted all three rows.
        assertTrue(output.lines().filter(line -> line.startsWith("{\"qz\"")).count() < 2);
    }
}
