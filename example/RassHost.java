import com.aliyun.securitysdk.rass.api.RuntimeApplicationSecuritySandbox;

import java.util.ServiceLoader;

/**
 * Stand-in for the host runtime that loads sandbox plug-ins (its maker's, not rebuilt here): finds
 * each sandbox through ServiceLoader, initializes it, then destroys it, printing its status.
 */
public class RassHost {

    public static void main(String[] args) {
        for (RuntimeApplicationSecuritySandbox sandbox : ServiceLoader.load(RuntimeApplicationSecuritySandbox.class)) {
            sandbox.initialize();
            System.out.println(sandbox.getClass().getName() + " status: " + sandbox.getStatus());
            sandbox.destroy();
            System.out.println(sandbox.getClass().getName() + " status: " + sandbox.getStatus());
        }
    }
}
