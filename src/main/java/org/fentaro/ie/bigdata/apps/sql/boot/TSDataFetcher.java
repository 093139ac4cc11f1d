/*
 * Runs the SQL query given on the command line, turns each result row into a JSON object and
 * publishes it through ZmqPubClient, pausing after every speed-th row. Rows are grouped into
 * sections by qz divided by SECTION_SIZE. When a row opens a higher section, every mbbh seen in
 * the previous section is published with bz "0" and then dropped. The INT/TERM handler sets
 * STOPPED, which ends the row loop early. The query time in ms and the row count are written to
 * stderr.
 */
package org.fentaro.ie.bigdata.apps.sql.boot;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import org.fentaro.ie.bigdata.apps.sql.common.DBUtils;
import org.easy.zmq.ZmqPubClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class TSDataFetcher {
    private static final Logger logger = LoggerFactory.getLogger(TSDataFetcher.class);

    //time-sectional
    private static final int SECTION_SIZE = 10000 * 1000;

    /**
     * Set by the signal handler and checked before each row is read.
     */
    private static boolean STOPPED = false;

    /**
     * Columns are read by position, so the query must select these 37 columns in exactly this
     * order. hh and id become "" when null, and sdjc becomes "ep" when it is null or the text
     * "null". Numeric columns read as 0 for SQL NULL.
     */
    private static JsonObject parse(ResultSet rs) throws SQLException {
        JsonObject record = new JsonObject();

        record.addProperty("qz", rs.getInt(1));
        record.addProperty("hh", (null == rs.getString(2) ? "" : rs.getString(2)));
        record.addProperty("gjdq", rs.getString(3));
        record.addProperty("rw", rs.getString(4));
        record.addProperty("lon", rs.getDouble(5));
        record.addProperty("hs", rs.getInt(6));
        record.addProperty("xtmbbh", rs.getString(7));
        record.addProperty("wzsj", rs.getString(8));
        record.addProperty("ysid", rs.getString(9));
        record.addProperty("hx", rs.getInt(10));
        record.addProperty("jz", rs.getString(11));
        record.addProperty("jssj", rs.getString(12));
        record.addProperty("sbsj", rs.getString(13));
        record.addProperty("kxd", rs.getString(14));
        record.addProperty("dwsx", rs.getString(15));
        record.addProperty("gcwc", rs.getBigDecimal(16));
        record.addProperty("mbmc", rs.getString(17));
        record.addProperty("bz", rs.getString(18));
        record.addProperty("zycd", rs.getString(19));
        record.addProperty("id", (null == rs.getString(20) ? "" : rs.getString(20)));
        record.addProperty("jxh", rs.getString(21));
        record.addProperty("mbsl", rs.getInt(22));
        record.addProperty("wxbj", rs.getInt(23));
        record.addProperty("lat", rs.getDouble(24));
        record.addProperty("zbxh", rs.getString(25));
        record.addProperty("mbxz", rs.getString(26));
        record.addProperty("alt", rs.getDouble(27));
        record.addProperty("lsdw", rs.getString(28));
        record.addProperty("mbbh", rs.getString(29));
        record.addProperty("ysph", rs.getString(30));
        record.addProperty("dwwc", rs.getDouble(31));
        record.addProperty("mbzl", rs.getString(32));
        record.addProperty("mblb", rs.getString(33));
        record.addProperty("ph", rs.getString(34));
        record.addProperty("lbdw", rs.getString(35));
        record.addProperty("mbzt", rs.getString(36));
        record.addProperty("sdjc", (null == rs.getString(37) || rs.getString(37).equals("null") ? "ep" : rs.getString(37)));

        return record;
    }

    /**
     * Returns the number of rows read. The final section's targets are also cleared when the loop
     * ends because of STOPPED.
     */
    private static int send(ResultSet rs, int speed, int delay, boolean isPrint) throws InterruptedException, SQLException {
        TargetSet targets = new TargetSet();
        int lastSection = -1;
        int index = 0;
        while( ! STOPPED && rs.next() ) {
            index++;
            // With speed 10 and delay 1, it sleeps 1 ms before rows 10, 20, 30 and so on. A speed
            // of 0 throws ArithmeticException.
            if( 0 == (index % speed) ) {
                Thread.sleep(delay);
            }
            JsonObject record = parse(rs);

            //一个时间段已执行完毕
            int qz = record.getAsJsonPrimitive("qz").getAsInt();
            String mbbh = record.getAsJsonPrimitive("mbbh").getAsString();

            int section = qz / SECTION_SIZE;
            // A section switch happens only when the section rises. A row whose qz maps to a lower
            // section is added to the current set.
            if( section > lastSection ) {
                logger.info("段切换至: {}", section);
                targets.clear();
                lastSection = section;
            }
            targets.add(mbbh);

            //发送当前数据
            ZmqPubClient.sendData(record.toString());
            if( isPrint )
                System.out.println(record.toString());
        }

        //清除所有目标
        targets.clear();

        logger.info("遍历完毕, 共 {} 行", index);
        rs.close();

        return index;
    }

    private static void query(String sql, int speed, int delay, boolean isPrint) throws SQLException, IOException,
            ClassNotFoundException, InterruptedException {
        Connection conn = DBUtils.connect();
        // The result set is read forward only, once, by send.
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        logger.info("开始查询, sql: {}", sql);
        long ts = System.currentTimeMillis();
        ResultSet rs = stmt.executeQuery(sql);
        long time = System.currentTimeMillis() - ts;
        logger.info("查询结束, 耗时: {}ms", time);
        // stderr gets two bare numbers: first this query time, then the row count.
        System.err.println(time);
        System.err.flush();
        int count = send(rs, speed, delay, isPrint);
        System.err.println(count);
        System.err.flush();
        stmt.close();
        conn.close();
    }

    /**
     * 程序入口
     */
    public static void main(String[] args) throws SQLException, IOException, ClassNotFoundException, InterruptedException {
        if( args.length < 1 ) {
            System.err.println("Usage: main <sql> [<speed> [<delay:ms> [<isPrintData>]]]");
            System.err.println("            <speed> 默认 10");
            System.err.println("            <delay> 默认 1");
            System.err.println("            <isPrintData> 默认 false");
            System.exit(1);
        }

        // The 500 ms sleep gives the row loop time to see STOPPED. The process then exits with
        // status 2, whether or not send has finished.
        SignalHandler handler = (Signal signal) -> {
            logger.warn("被终止：{}", signal.getName());
            STOPPED = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.exit(2);
        };

        Signal.handle(new Signal("INT"), handler);

        Signal.handle(new Signal("TERM"), handler);

        String sql = args[0];
        // Non-numeric speed or delay throws NumberFormatException.
        int speed = (args.length >= 2 ? Integer.parseInt(args[1]) : 10);
        int delay = (args.length >= 3 ? Integer.parseInt(args[2]) : 1);
        // Only the exact string "true" turns printing on.
        boolean isPrint = (args.length >= 4 && "true".equals(args[3]));

        // 开始查询
        query(sql, speed, delay, isPrint);
    }

    /**
     * 用于记录时间段内的不同目标编号
     * 并在结束时清除记录
     */
    private static class TargetSet extends HashSet<String> {

        /**
         * For each mbbh it holds, this publishes a record containing only mbbh and bz "0", then
         * empties the set. send relies on this at each section switch and at the end.
         */
        @Override
        public void clear() {
            logger.info("{} 个目标将被清除", this.size());
            for(String mbbh : this) {
                JsonObject record = new JsonObject();
                record.addProperty("mbbh", mbbh);
                record.addProperty("bz", "0");
                ZmqPubClient.sendData(record.toString());
            }
            super.clear();
        }
    }

}
