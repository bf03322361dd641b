// Stand-in for the platform's database access (kd.bos.db.DB): the id sequence shared by every table.
// Raw SQL runs on a route: each route an in-memory H2 database whose tables come from the script db/<route>.sql on the classpath.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.exception.KDBizException;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = bind(statement(route, sql), params); ResultSet rs = ps.executeQuery()) {
            String[] fields = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = rs.getMetaData().getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(fields, rows);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = statement(route, sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params).addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static synchronized PreparedStatement statement(DBRoute route, String sql) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey()
                    + ";INIT=RUNSCRIPT FROM 'classpath:db/" + route.getRouteKey() + ".sql'");
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        return connection.prepareStatement(sql);
    }

    private static PreparedStatement bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Drops every route's database (each is made anew from its script on next use); DataStore.clear calls it. */
    public static synchronized void clear() {
        for (Connection connection : CONNECTIONS.values()) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        CONNECTIONS.clear();
    }
}
