/*
 * Tests C3LocationUtils.CopyAssets, which extracts asset folders from the app's package file into
 * a resource folder marked with a file named by its version. It covers extraction on
 * ActivityMain's start, the early return when the marker matches, the wipe and re-extraction on a
 * new version, and the clean-up when extraction fails.
 */
package com.tq.env;

import static org.junit.Assert.*;

import com.tq.base.C3LocationUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class ResourcesTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();
	private String			apk;
	private String			dest;
	private final String[]	data	= { "assets/data" };

	@Before
	public void paths()
	{
		// The package file the app runs from under Robolectric, used as the archive that
		// CopyAssets reads.
		apk = RuntimeEnvironment.getApplication().getPackageResourcePath();
		dest = tmp.getRoot() + "/res";
	}

	@Test
	public void startExtractsTheNamedAssetFoldersWithTheVersionMarker()
	{
		// Deleted first so that ActivityMain's start really extracts, rather than finding an
		// earlier marker.
		C3LocationUtils.deleteDirectory( "/data/data/com.tq.daming/files/res" );
		Robolectric.buildActivity( ActivityMain.class ).setup();
		assertEquals( "/data/data/com.tq.daming/files/res", GameRender.RESFILE_PATH );
		assertTrue( new File( GameRender.RESFILE_PATH, "data/game.ini" ).isFile() );
		// The file named 1 is the version marker, so the app's own start extracts with version 1.
		assertTrue( new File( GameRender.RESFILE_PATH, "1" ).isFile() );
		assertFalse( new File( GameRender.RESFILE_PATH, "platformcfg.xml" ).exists() );
	}

	@Test
	public void sameVersionReturnsAtOnceAndANewOneWipesAndExtractsAgain() throws Exception
	{
		new File( dest ).mkdirs();
		new File( dest, "5" ).createNewFile();
		new File( dest, "old" ).createNewFile();
		// Marker 5 equals the requested version, so the call returns true at once and nothing is
		// extracted.
		assertTrue( C3LocationUtils.CopyAssets( apk, dest, data, 5 ) );
		assertFalse( new File( dest, "data" ).exists() );
		// Version 6 wipes the folder, the stray file and marker 5 included, then extracts and
		// writes marker 6.
		assertTrue( C3LocationUtils.CopyAssets( apk, dest, data, 6 ) );
		assertFalse( new File( dest, "old" ).exists() );
		assertFalse( new File( dest, "5" ).exists() );
		assertTrue( new File( dest, "6" ).exists() );
		assertEquals( "ini=1", Files.readString( new File( dest, "data/game.ini" ).toPath() ).trim() );
	}

	@Test
	public void failureReturnsFalseAndLeavesNoTmpFolder() throws Exception
	{
		// A file where the extraction needs a folder makes it fail midway.
		new File( dest + "_Tmp" ).mkdirs();
		new File( dest + "_Tmp", "data" ).createNewFile();
		// Extraction works in the folder with the _Tmp suffix. After a failure, neither that
		// folder nor dest is left.
		assertFalse( C3LocationUtils.CopyAssets( apk, dest, data, 1 ) );
		assertFalse( new File( dest + "_Tmp" ).exists() );
		assertFalse( new File( dest ).exists() );
		// An old folder that is only partly deleted (a dangling link stays) cannot be replaced: no marker.
		new File( dest ).mkdirs();
		Files.createSymbolicLink( new File( dest, "gone" ).toPath(), new File( dest, "missing" ).toPath() );
		assertFalse( C3LocationUtils.CopyAssets( apk, dest, data, 2 ) );
		// Without a successful replacement, no marker 2 is written, and the working folder is
		// removed here too.
		assertFalse( new File( dest, "2" ).exists() );
		assertFalse( new File( dest + "_Tmp" ).exists() );
	}
}
