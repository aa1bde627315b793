package com.elneto.caojil.tools;

import java.util.Map;

/**
 * 生成建表语句
 */
public class SqlHelper {

    /**
     * Builds "CREATE TABLE IF NOT EXISTS name (column type, ...)" from the column map, whose values
     * are copied in as the column types.
     */
    public static String formCreateTableSqlString(String tableName, Map<String, String> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(column.getKey()).append(" ").append(column.getValue());
        }
        return sql.append(")").toString();
    }
}
