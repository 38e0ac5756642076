import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the sandbox agent that rasp.zip carries: a plain Java agent that prints the
 * argument string it was attached with. The build jars it with Agent-Class set and zips it.
 */
public class SandboxAgent {

    public static void agentmain(String args, Instrumentation instrumentation) {
        System.out.println("sandbox agent attached: " + args);
    }
}
