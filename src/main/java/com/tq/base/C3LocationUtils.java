/*
 * Copies chosen entries under "assets/" out of the APK zip into a destination directory, at most
 * once per resource version. CopyAssets looks for a marker file named after the version inside the
 * destination and returns at once if it exists. Otherwise it deletes the stale destination,
 * extracts matching entries into a sibling "_Tmp" directory, renames that directory into place and
 * then creates the marker. deleteDirectory clears the stale output first and removes the temporary
 * directory if extraction fails.
 */
package com.tq.base;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class C3LocationUtils
{
	public static final String STR_ASSETS_PREFIX = "assets/";

	/**
	 * Flags are matched against the full entry name, including "assets/". For example, the flag
	 * "assets/res" matches "assets/res/a.png" and also "assets/resx/b.png", while a flag of "res"
	 * matches nothing. Returns true when the marker already exists or the extraction finished, and
	 * false after any IOException.
	 */
	public static boolean CopyAssets( String strApkPath, String strDestResPath, String[] strAssetFlags, long nNewVersion )
	{
		Log.d( "strApkPath", strApkPath );
		Log.d( "strDestResPath", strDestResPath );

		String strVersion = String.valueOf( nNewVersion );
		// The marker lives inside the output itself: dest "/sdcard/game" with version 12 gives
		// "/sdcard/game/12".
		String strVersionFile = strDestResPath + "/" + strVersion;

		File versionFile = new File( strVersionFile );

		File outputFile = new File( strDestResPath );
		// A destination without the current marker is treated as stale and removed in full before
		// extracting.
		if ( outputFile.exists() )
		{
			if ( versionFile.exists() )
				return true;
			else
				deleteDirectory( strDestResPath );
		}

		// Extraction targets the temporary directory, so the final path only ever appears through
		// the rename below.
		String strTempDestResPath = strDestResPath + "_Tmp";

		boolean bResult = true;
		try ( ZipFile zipFile = new ZipFile( strApkPath ) )
		{
			Enumeration< ? extends ZipEntry > zipEntries = zipFile.entries();
			ZipEntry zipEntry = null;

			int nBufferLen = 32768;
			byte[] readBuffer = new byte[nBufferLen];
			InputStream zipInputStream;
			int nCount;
			while ( zipEntries.hasMoreElements() )
			{
				zipEntry = zipEntries.nextElement();
				String strEntryName = zipEntry.getName();
				// Entries outside "assets/" are skipped without being checked against any flag.
				if ( !strEntryName.startsWith( STR_ASSETS_PREFIX ) )
					continue;

				// 检查是否需要解压此文件
				boolean bNeedExtract = false;
				for ( String strFlag : strAssetFlags )
				{
					if ( strEntryName.startsWith( strFlag ) )
					{
						bNeedExtract = true;
						break;
					}
				}

				if ( !bNeedExtract )
					continue;

				// 去掉"assets/"
				strEntryName = strEntryName.substring( strEntryName.indexOf( STR_ASSETS_PREFIX ) + STR_ASSETS_PREFIX.length() );

				// The bare "assets/" entry becomes an empty name after the prefix is stripped, so
				// it is skipped here.
				if ( strEntryName.trim().equalsIgnoreCase( "" ) )
					continue;

				// Assets\aaa\456.png -> 目标路径\aaa ; 456.png
				String strOutFile = strTempDestResPath + File.separator + strEntryName;
				// Parent directory of the target: "<dest>_Tmp/res/a.png" gives "<dest>_Tmp/res",
				// which is created below if needed.
				String strOutPath = strOutFile.substring( 0, strOutFile.lastIndexOf( File.separator ) );

				File outDirFile = new File( strOutPath );
				if ( !outDirFile.exists() && !outDirFile.mkdirs() )
				{
					throw new IOException( "Can NOT create target file directory!" );
				}
				else
				{
					File outEntryFile = new File( strOutFile );
					if ( !outEntryFile.exists() && !outEntryFile.createNewFile() )
					{
						throw new IOException( "Can NOT create target file!" );
					}
					else
					{
						zipInputStream = zipFile.getInputStream( zipEntry );
						FileOutputStream fos = new FileOutputStream( outEntryFile );
						// Copies in 32 KB chunks until read returns -1 at the end of the entry.
						while ( true )
						{
							nCount = zipInputStream.read( readBuffer, 0, nBufferLen );
							if ( nCount == -1 )
								break;
							fos.write( readBuffer, 0, nCount );
						}
						fos.flush();
						fos.close();
						zipInputStream.close();
					}
				}
			}

			File tempFile = new File( strTempDestResPath );
			File finalFile = new File( strDestResPath );
			// A failed rename goes through the catch below, which deletes the temporary tree.
			if ( !tempFile.renameTo( finalFile ) )
				throw new IOException( "Can NOT rename the extracted files into place!" );
			// The marker is created only after the rename, so its presence means a completed
			// extraction. Its return value is ignored.
			versionFile.createNewFile();
			// The directory's timestamp is set to the version number read as milliseconds. On the
			// success path, only this result can turn the return value to false.
			bResult &= finalFile.setLastModified( nNewVersion );
		}
		catch ( IOException e )
		{
			Log.d( "CopyAssets", "解压失败,删除!" );
			// By this point a stale destination has already been deleted, so a failure leaves no
			// resources at either path.
			deleteDirectory( strTempDestResPath );
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Returns false when the directory already exists. Because it uses mkdir, it also returns
	 * false when the parent is missing.
	 */
	public static boolean makeDirectory( String dir )
	{
		File dirFile = new File( dir );
		if ( dirFile.exists() && dirFile.isDirectory() )
		{
			return false;
		}
		return dirFile.mkdir();
	}

	/**
	 * Recursively deletes a directory tree. Returns false for a missing path or a plain file, and
	 * stops at the first child it cannot delete, leaving the rest in place.
	 */
	public static boolean deleteDirectory( String dir )
	{
		// 如果dir不以文件分隔符结尾，自动添加文件分隔符
		String strDirPath = dir;
		if ( !strDirPath.endsWith( File.separator ) )
		{
			strDirPath = dir + File.separator;
		}
		File dirFile = new File( strDirPath );
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if ( !dirFile.exists() || !dirFile.isDirectory() )
		{
			return false;
		}
		boolean bSuccess = true;
		// 删除文件夹下的所有文件(包括子目录)

		for ( File file : dirFile.listFiles() )
		{
			// 删除子文件
			if ( file.isFile() )
			{
				bSuccess = file.delete();
				if ( !bSuccess )
					break;
			}
			else
			{
				// 删除子目录
				bSuccess = C3LocationUtils.deleteDirectory( file.getAbsolutePath() );
				if ( !bSuccess )
					break;
			}
		}

		if ( !bSuccess )
			return false;

		// 删除当前目录
		return dirFile.delete();
	}
}
