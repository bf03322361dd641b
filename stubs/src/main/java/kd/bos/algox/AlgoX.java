// Stand-in for the platform's distributed data-set engine (kd.bos.algox.AlgoX): a job session that runs each step at once, in memory.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
