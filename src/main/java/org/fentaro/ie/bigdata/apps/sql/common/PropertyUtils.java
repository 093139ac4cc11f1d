/*
 * Loads a .properties resource from the system class path, appending the suffix when the given
 * name lacks it.
 */
package org.fentaro.ie.bigdata.apps.sql.common;

import java.io.IOException;
import java.util.Properties;

public class PropertyUtils {
    public static Properties get(String name) throws IOException {
        if( ! name.endsWith(".properties") )
            name += ".properties";
        Properties p = new Properties();
        p.load(ClassLoader.getSystemResourceAsStream(name));
        return p;
    }
}
