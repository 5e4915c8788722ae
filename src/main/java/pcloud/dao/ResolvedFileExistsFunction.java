/*
 * SQLite user function that takes a folder id and file path, resolves them through
 * MetaExtractorLauncher.getThumbnailPath, and returns 0 when that file is absent or empty, else 1.
 */
package pcloud.dao;

import java.io.File;

import org.sqlite.Function;

import pcloud.sync2.MetaExtractorLauncher;

final class ResolvedFileExistsFunction extends Function
{
	ResolvedFileExistsFunction(GenericDao dao)
	{
	}

	protected final void xFunc() throws java.sql.SQLException
	{
		String folderId = this.value_text(0);
        String filePath = this.value_text(1);
        int exists = 1;
		try
		{
			String resolvedPath = MetaExtractorLauncher.getThumbnailPath(folderId, filePath);
			File file = new File(resolvedPath);
	        if(!file.exists() || file.length() == 0)
	        {
	            exists = 0;
	        }
		}
		catch(Exception e)
		{}
        // If resolving or checking throws, the exception is swallowed and the default 1 is
        // returned.
        this.result(exists);
	}
}
