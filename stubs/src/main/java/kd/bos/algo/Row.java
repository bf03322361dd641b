// Stand-in for the platform's data-set row (kd.bos.algo.Row): values by field name.
package kd.bos.algo;

public interface Row {
    Long getLong(String field);

    String getString(String field);
}
