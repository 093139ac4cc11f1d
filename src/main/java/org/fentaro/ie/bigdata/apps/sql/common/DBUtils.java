/*
 * Opens a JDBC connection from the driver class, URL, user and password in the "db" properties.
 */
package org.fentaro.ie.bigdata.apps.sql.common;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBUtils {
    public static Connection connect() throws SQLException, IOException, ClassNotFoundException {
        Properties p = PropertyUtils.get("db");
        // Loads the driver class by name so it can register with DriverManager before the
        // connection request.
        Class.forName(p.getProperty("driver"));
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
    }
}
