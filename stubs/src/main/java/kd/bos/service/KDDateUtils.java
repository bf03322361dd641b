// Stand-in for the platform's server clock (kd.bos.service.KDDateUtils).
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
