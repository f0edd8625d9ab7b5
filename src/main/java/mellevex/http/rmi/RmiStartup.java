package mellevex.http.rmi;

import com.erad.rmisubstitute.RMISubstituteCore;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Registers the program's implementations with the RmiSubstitute framework when the hub starts.
 */
public class RmiStartup implements ServletContextListener {

    public void contextInitialized(ServletContextEvent sce) {
        RMISubstituteCore.register(new RmiHelperImpl(), new RmiDotcomHelperImpl(), new RmiSubstitutePhonebookImpl());
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }
}
