/*
 * SQLite user function that reads its first argument as a path and returns 1 when File.exists
 * reports it present, else 0.
 */
package pcloud.dao;

import java.io.File;

import org.sqlite.Function;

final class FileExistsFunction extends Function
{
    FileExistsFunction(GenericDao dao)
    {
    }

    protected final void xFunc() throws java.sql.SQLException
    {
        String filename = this.value_text(0);
        File file = new File(filename);
        int exists = 0;
        if(file.exists())
        {
            exists = 1;
        }
        this.result(exists);
    }
}
