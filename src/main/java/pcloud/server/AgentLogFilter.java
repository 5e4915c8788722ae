/*
 * Accepts file names that start with agent, ntsstub, proxy, PC_Log or log4j, case-sensitively;
 * cleanAgentLog uses it to pick log files for deletion by age.
 */
package pcloud.server;

import java.io.File;
import java.io.FilenameFilter;

final class AgentLogFilter implements FilenameFilter {
    @Override
    public final boolean accept(File currentDirectory, String fileName) {
        if (fileName.startsWith("agent") || 
            fileName.startsWith("ntsstub") || 
            fileName.startsWith("proxy") || fileName.startsWith("PC_Log") || fileName.startsWith("log4j")) {
            return true;
        }
        else {
            return false;
        }
    }
}
