/*
 * Runs the same end-to-end test against MySQL twice, through two nested classes that differ only
 * in the pool flag and therefore in the table prefix. Each round drops its prefixed tables and
 * writes a minimal old config that points at the database. It then checks indexes, redemption,
 * refund requests, placeholders and a clean second start on the same tables. connect opens a plain
 * JDBC link, used for setup and checks beside the plug-in.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

/**
 * The plug-in on MySQL: the MariaDB that test.sh starts (port from yupay.mysql.port, database
 * yupay_test, user yupay), once with the HikariCP pool and once with direct connections.
 */
class MysqlIT {

    /**
     * Table names without the prefix; each round adds its own prefix and yu_.
     */
    static final List<String> TABLES = List.of("payments", "total_levels", "banned_players", "player_lang",
            "redeem_codes", "redeem_logs", "refund_logs", "refund_requests");

    static Connection connect() throws Exception {
        // The port comes from the yupay.mysql.port system property, or 3307 when that is unset.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + System.getProperty("yupay.mysql.port", "3307")
                + "/yupay_test?useSSL=false&allowPublicKeyRetrieval=true", "yupay", "yupay");
    }

    @Nested
    class PoolOn extends Round {
        PoolOn() {
            super(true);
        }
    }

    @Nested
    class PoolOff extends Round {
        PoolOff() {
            super(false);
        }
    }

    abstract static class Round extends PluginTestBase {
        final boolean pool;
        final String prefix;

        Round(boolean pool) {
            this.pool = pool;
            // Separate prefixes keep the two rounds' tables apart within the one database.
            this.prefix = pool ? "pool_" : "direct_";
        }

        @Override
        protected void prepare(File dataFolder) throws Exception {
            try (Connection c = connect(); Statement s = c.createStatement()) {
                // Dropping first makes the plug-in create every table from nothing.
                for (String table : TABLES) s.execute("DROP TABLE IF EXISTS " + prefix + "yu_" + table);
            }
            // config-version 1 with only database settings, so every other key comes from the
            // update.
            Files.writeString(new File(dataFolder, "config.yml").toPath(), "config-version: 1\ndatabase:\n"
                    + "  type: mysql\n  mysql: {host: 127.0.0.1, port: '" + System.getProperty("yupay.mysql.port", "3307")
                    + "', database: yupay_test, username: yupay, password: yupay,"
                    + " jdbc-params: 'useSSL=false&allowPublicKeyRetrieval=true'}\n"
                    + "  connection-pool: {enabled: " + pool + ", min-idle: 1}\n  table-names: {prefix: " + prefix + "}\n");
        }

        @Test
        void enableRedeemRefundRequestAndPlaceholders() throws Exception {
            try (Connection c = connect(); Statement s = c.createStatement()) {
                for (String table : TABLES) {
                    try (ResultSet rs = s.executeQuery("SHOW INDEX FROM " + prefix + "yu_" + table)) {
                        // Each table must have at least one index row.
                        assertTrue(rs.next(), table);
                    }
                }
                // A SUCCESS order of 30 is written directly, so the total placeholder has data.
                s.execute("INSERT INTO " + prefix + "yu_payments (player_uuid, player_name, amount, order_id, status, timestamp,"
                        + " pay_method) VALUES ('" + player("Steve").getUniqueId() + "', 'Steve', 30, 'MC1', 'SUCCESS', "
                        + System.currentTimeMillis() + ", 'alipay')");
            }
            // Created as sql1, and the reply names it SQL1.
            assertTrue(run("yupay code create --code sql1 --economy vault --eco-amount 5").contains("SQL1"));
            assertTrue(run("as Steve yupay code redeem-confirm SQL1").contains("兑换成功"));
            assertTrue(run("balance Steve").contains("5.0"));
            assertTrue(run("yupay code list").contains("SQL1"));
            // The request is #1 because the request table was dropped before start.
            assertTrue(run("yupay refund request MC1 10").contains("#1"));
            assertTrue(run("yupay refund pending").contains("MC1"));
            // 30.00 is the inserted total and 1 is the one code created.
            assertTrue(run("papi Steve %yupay_total% %yupay_code_total%").contains("30.00 1"));

            // A second start on the same tables: the schema steps run again without an error.
            server.stop();
            server = StandInServer.start(runDir.toFile());
            String second = String.join("\n", server.output());
            // The second start must log no SEVERE line and not the other text checked here.
            assertFalse(second.contains("SEVERE") || second.contains("补齐字段"), second);
            assertTrue(run("yupay code info SQL1").contains("SQL1"));
        }
    }
}
