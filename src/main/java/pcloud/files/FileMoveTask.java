/*
 * Moves one file into a target folder under a given name on whatever thread runs it, logging
 * rather than throwing on failure.
 */
package pcloud.files;

import java.io.File;
import java.io.IOException;

import app.upnp.DeviceXmlParser;
import org.apache.commons.io.FileUtils;

final class FileMoveTask
        implements Runnable
{
    private String targetFolder;
    private String targetName;
    private String sourcePath;

    FileMoveTask(LocalFileManager manager, String targetFolder, String targetName, String sourcePath)
    {
        this.targetFolder = targetFolder;
        this.targetName = targetName;
        this.sourcePath = sourcePath;
    }

    @Override
    public final void run()
    {
        try
        {
            File targetPath = DeviceXmlParser.makeSafeFile(targetFolder + File.separator + targetName);
            File orignifile = new File(sourcePath);
            try
            {
                FileUtils.moveFile(orignifile, targetPath);
            }
            catch (IOException ex)
            {
                // When the move throws an IOException, deleting the source is attempted after
                // logging; failures before the move, such as building the target, leave the source
                // untouched.
                LocalFileManager.logger.error(ex.getMessage(), ex);
                orignifile.delete();
            }
        }
        catch (Exception ex)
        {
            LocalFileManager.logger.error(ex.getMessage(), ex);
        }
    }
}
