/*
 * Copies, converts and registers resource packs for the game on external storage. convert unzips a
 * pack archive into the app's cache and finds the folder holding pack.mcmeta. It writes texture
 * metadata and a manifest into a new converter folder, then copies the known texture paths across
 * under their new names. apply copies a pack folder into the game's resource pack directory and
 * calls moveResourceToTop so that pack is listed first in the global pack list. The manifest
 * header and the list entry each use getProjectId on the same name, so both hold the same id only
 * while the manifest name matches the folder name.
 */
package io.utk.tools.creator.texturepack.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.tools.converter.ResourcePackConverterFragment;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcePackUtils {

	/**
	 * Shared target of apply; a pack's folder name here is also the name that moveResourceToTop
	 * hashes into its id.
	 */
	public static final File MINECRAFTPE_RESOURCE_PACKS_DIRECTORY = new File( Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/" );
	/**
	 * JSON array of pack entries, each with pack_id and version; moveResourceToTop rewrites this
	 * file in place.
	 */
	public static final File MINECRAFTPE_RESOURCES_LIST = new File( Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/global_resource_packs.json" );

	/**
	 * Only manifest.json is read and written here; its existing header keys other than the five
	 * set below survive, but modules and format_version are replaced on every call.
	 */
	public static void setNameInResourcesJson( File resourcePackFolder, String resourcePackName ) throws IOException, JSONException {

		File manifest = new File( resourcePackFolder, "manifest.json" );
		File manifestPublish = new File( resourcePackFolder, "manifest_publish.json" );

		if ( !manifest.exists() || !manifest.isFile()  || manifest.length() == 0 ) {
			manifest.createNewFile();
		}

		if ( !manifestPublish.exists() || !manifestPublish.isFile() || manifestPublish.length() == 0 ) {
			manifestPublish.createNewFile();
		}

		JSONObject manifestData = new JSONObject( );

		// A missing or empty manifest starts from an empty object instead of failing to parse,
		// which is why the file is created first.
		if ( !TextUtils.isEmpty( FileUtils.readFromFile( manifest ) ) ) {
			manifestData = new JSONObject( FileUtils.readFromFile( manifest ) );
		}

		JSONObject header = manifestData.optJSONObject( "header" );

		if ( header == null ) {
			header = new JSONObject( );
		}

		// The header uuid comes from the name, so renaming a pack changes its id, and the same
		// name always gives the same id.
		header.put( "uuid", getProjectId( resourcePackName ) ).put( "name", resourcePackName ).put( "description", "Created with UTK.io" ).put( "version", new JSONArray( ).put( 0 ).put( 0 ).put( 1 ) ).put( "min_engine_version", new JSONArray( ).put( 1 ).put( 2 ).put( 6 ) );

		manifestData.put( "header", header );

		// A new random module uuid is made on every call, so repeated calls give the module a
		// different id each time.
		JSONObject module = new JSONObject( ).put( "description", "Created with UTK.io" ).put( "version", new JSONArray( ).put( 0 ).put( 0 ).put( 1 ) ).put( "uuid", UUID.randomUUID( ).toString() ).put( "type", "resources" );
		manifestData.put( "modules", new JSONArray( ).put( module ) );
		manifestData.put( "format_version", 1 );

		FileUtils.writeToFile( manifest, manifestData.toString( 2 ) );
	}

	@DebugLog
	public static void moveResourceToTop( File resourcePackFolder ) throws IOException {

		// Parent folders are created only when the file is missing, so that createNewFile does not
		// fail for a fresh install.
		File resourcesJson = MINECRAFTPE_RESOURCES_LIST;

		if ( !resourcesJson.exists( ) || !resourcesJson.isFile( ) || resourcesJson.length( ) == 0 ) {
			resourcesJson.getParentFile( ).mkdirs( );
			resourcesJson.createNewFile( );
		}

		try {
			// This must equal the header uuid written by setNameInResourcesJson, which holds when
			// the manifest name is the folder name, as in apply and convert.
			String id = getProjectId( resourcePackFolder.getName( ) );

			JSONArray resourcesList = new JSONArray( );

			if ( !TextUtils.isEmpty( FileUtils.readFromFile( resourcesJson ) ) ) {
				resourcesList = new JSONArray( FileUtils.readFromFile( resourcesJson ) );
			}

			ArrayList<Object> temp = new ArrayList<>( );

			boolean didFindEntry = false;

			for ( int i = 0; i < resourcesList.length( ); i++ ) {

				Object entry = resourcesList.get( i );

				// Matching entries are inserted at the front and all others keep their order; with
				// duplicate matches, the last one seen ends up first.
				if ( entry instanceof JSONObject && ( (JSONObject) entry ).optString( "pack_id" ).equals( id ) ) {
					temp.add( 0, entry );
					didFindEntry = true;
				} else {
					temp.add( entry );
				}
			}

			if ( !didFindEntry ) {
				LogUtils.logv( ResourcePackUtils.class, "Resource pack id not found in list, creating object" );
				// A missing entry is added at the front with a fixed version, so the pack is
				// listed first either way.
				temp.add( 0, new JSONObject( ).put( "pack_id", id ).put( "version", "0.0.1" ) );
			}

			FileUtils.writeToFile( MINECRAFTPE_RESOURCES_LIST, new JSONArray( temp ).toString( 2 ) );

		} catch ( JSONException e ) {
			// An unparsable list is thrown away and the method retries once on an empty file, so
			// the old entries of other packs are lost.
			MINECRAFTPE_RESOURCES_LIST.delete( );
			moveResourceToTop( resourcePackFolder );
		}
	}

	/**
	 * Returns only a timing message for display; the copy, the renaming and the list update happen
	 * as side effects.
	 */
	@DebugLog
	public static String apply( File resourcePackFolder, boolean overwrite ) throws IOException, JSONException {

		long startTimestamp = System.currentTimeMillis( );

		File destination = new File( MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, resourcePackFolder.getName( ) );

		LogUtils.log( ResourcePackUtils.class, String.format( "Copying texture pack from %1$s to %2$s", resourcePackFolder, destination ) );

		// Without overwrite, an existing folder is kept and the copy gets a millisecond timestamp
		// suffix, for example "pack" becomes "pack-<millis>".
		if ( destination.exists( ) && !overwrite ) {
			String oldName = destination.getName( );
			String newName = oldName + "-" + System.currentTimeMillis( );

			destination = new File( destination.getParentFile( ), newName );
		}

		FileUtils.copyDirectory(resourcePackFolder, destination);

		// True only when the suffix was added; the copy's manifest is renamed so that its id
		// matches the list entry made below.
		if ( !destination.getName( ).equals( resourcePackFolder.getName( ) ) ) {
			// This rewrites the manifest in the copied folder after the copy, so only the copy
			// carries the new name and id and the source manifest stays as it was.
			setNameInResourcesJson( destination, destination.getName( ) );
		}

		moveResourceToTop( destination );

		long endTimestamp = System.currentTimeMillis( );

		// Integer division truncates, so 1999 ms reports as 1 second.
		long totalWorkingTime = ( endTimestamp - startTimestamp ) / 1000;

		return "Applying finished after " + totalWorkingTime + " seconds.";
	}

	/**
	 * Returns a display message paired with the output folder; activityWatcher only receives
	 * progress text and is never consulted for control flow.
	 */
	@DebugLog
	public static Pair<String, File> convert( ResourcePackConverterFragment.ConvertResourcePack activityWatcher, Context context, File convertingFile ) throws IOException, JSONException, ZipException {

		long startTimestamp = System.currentTimeMillis( );


		// replace removes every ".zip" in the name, not just the suffix, for example "a.zip.zip"
		// gives "a".
		File destDirectory = new File( Environment.getExternalStorageDirectory( ), "UTK/converter/" + Helper.clean( convertingFile.getName( ).replace( ".zip", "" ) ) );

		// An earlier conversion with the same name is kept, and this one gets a timestamp suffix
		// instead.
		if ( destDirectory.exists( ) ) {
			destDirectory = new File( Environment.getExternalStorageDirectory( ), "UTK/converter/" + Helper.clean( convertingFile.getName( ).replace( ".zip", "" ) ) + "-" + System.currentTimeMillis( ) );
		}

		destDirectory.mkdirs( );


		File cacheDestDirectory = new File( context.getExternalCacheDir( ), Helper.clean( convertingFile.getName( ).replace( ".zip", "" ) ) );

		// Old cache content is cleared so the root search below cannot find files from an earlier
		// extraction.
		if ( cacheDestDirectory.exists( ) ) {
			FileUtils.deleteRecursive( cacheDestDirectory );
		}

		cacheDestDirectory.mkdirs( );


		// Extracting .zip file
		activityWatcher.progressUpdate( "Extracting .zip file" );

		ZipFile zipFile = new ZipFile( convertingFile );
		UnzipParameters unzipParameters = new UnzipParameters( );
		// Only the entries' contents are extracted; the archive's stored file attributes are not
		// applied.
		unzipParameters.setIgnoreAllFileAttributes( true );

		zipFile.extractAll( cacheDestDirectory.getAbsolutePath( ), unzipParameters );

		activityWatcher.progressUpdate( "Creating .json files (terrain_texture.json, item_texture.json, flipbook_textures.json, textures.list)" );

		// Create the texture .json files and textures.list
		createResourcePackMeta( context, destDirectory );

		// The manifest is named after the output folder, so its id matches what moveResourceToTop
		// would compute for that folder.
		setNameInResourcesJson( destDirectory, destDirectory.getName( ) );

		activityWatcher.progressUpdate( "Looking for resource pack root..." );

		// Search for the resource pack root and return the root source dir
		File resourcePackRoot = getResourcePackRoot( cacheDestDirectory );
		// The output folder already holds generated files at this point, so it is deleted before
		// the error is raised.
		if ( resourcePackRoot == null ) {
			FileUtils.deleteRecursive( destDirectory );
			throw new IOException( context.getString( R.string.resource_converter_error_no_pack_mcmeta ) );
		}

		// Source and destination pairs to copy
		ArrayList<Pair<File, File>> fileLocations = getCopyFromTo( resourcePackRoot, destDirectory );

		for ( Pair<File, File> filePair : fileLocations ) {

			File source = filePair.first;
			File dest = filePair.second;

			String logMessage = String.format( "Copying from %1$s to %2$s", source.getAbsolutePath( ), dest.getAbsolutePath( ) );

			activityWatcher.progressUpdate( logMessage );
			LogUtils.log( ResourcePackUtils.class, logMessage );

			try {
				// Sources that do not exist are skipped silently, because most packs contain only
				// some of the mapped paths.
				if ( source.exists( ) && source.isDirectory( ) ) {
					FileUtils.copyDirectory( source, dest );
				} else if ( source.exists( ) && source.isFile( ) ) {
					FileUtils.copyFile( source, dest );
				}
			} catch ( IOException e ) {
				// A failed copy is logged and the loop goes on, so the result can be a partial
				// pack that is still reported as a success.
				LogUtils.log( ResourcePackUtils.class, "Failed to copy.", e );
			}
		}

		long endTimestamp = System.currentTimeMillis( );
		long totalWorkingTime = ( endTimestamp - startTimestamp ) / 1000;
		return new Pair<>( destDirectory.getName( ) + " converted successfully in " + totalWorkingTime + " seconds. Saved in " + destDirectory.getAbsolutePath( ), destDirectory );
	}

	/**
	 *
	 * @param directory The directory to search for the root (recursive)
	 * @return the root directory
	 */
	private static File getResourcePackRoot( File directory ) throws IOException {

		// A null, missing, unreadable or empty directory yields null, which convert treats as "no
		// pack found".
		if ( directory == null || !directory.exists( ) || !directory.isDirectory( ) || directory.listFiles( ) == null || directory.listFiles( ).length == 0 ) {
			return null;
		}

		// Depth-first search in listFiles order, which the platform does not guarantee, so with
		// several pack.mcmeta files the one returned is not fixed.
		for ( File file : directory.listFiles( ) ) {
			if ( file.isFile( ) && file.getName( ).equals( "pack.mcmeta" ) ) {
				return file.getParentFile( );
			} else if ( file.isDirectory( ) && file.listFiles( ) != null && file.listFiles( ).length > 0 && !file.getName( ).equals( "__MACOSX" ) ) {
				file = getResourcePackRoot( file );
				if ( file != null )
					return file;
			}
		}

		return null;
	}

	/**
	 * Each pair maps a path in the source pack's assets layout to the destination layout; paths
	 * may be files or directories, and convert decides which at copy time.
	 */
	private static ArrayList<Pair<File, File>> getCopyFromTo(File source, File dest ) {
		ArrayList<Pair<File, File>> pairs = new ArrayList<>( );

		// The pack icon is renamed, and the armour entries below are renamed from
		// "<material>_layer_N" to the target names, with chainmail becoming chain and leather
		// becoming cloth.
		pairs.add( new Pair<>( new File( source, "pack.png" ), new File( dest, "pack_icon.png" ) ) );


		// Copy /assets/minecraft/textures/blocks/ to /textures/blocks/
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/blocks/" ), new File( dest, "textures/blocks/" ) ) );

		// Copy /assets/minecraft/textures/items/ to /textures/items/
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/items/" ), new File( dest, "textures/items/" ) ) );


		// Copy /textures/misc
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/misc/" ), new File( dest, "textures/misc/" ) ) );

		// Copy /textures/map
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/map/" ), new File( dest, "textures/map/" ) ) );

		// Copy /textures/particle
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/particle/" ), new File( dest, "textures/particle/" ) ) );

		// Copy to /textures/painting/kz.png
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/painting/paintings_kristoffer_zetterstrand.png" ), new File( dest, "textures/painting/kz.png" ) ) );


		// Copying the armour textures to the correct location and correct names
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/chainmail_layer_1.png" ), new File( dest, "textures/models/armor/chain_1.png" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/chainmail_layer_2.png" ), new File( dest, "textures/models/armor/chain_2.png" ) ) );

		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/diamond_layer_1.png" ), new File( dest, "textures/models/armor/diamond_1.png" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/diamond_layer_2.png" ), new File( dest, "textures/models/armor/diamond_2.png" ) ) );

		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/gold_layer_1.png" ), new File( dest, "textures/models/armor/gold_1.png" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/gold_layer_2.png" ), new File( dest, "textures/models/armor/gold_2.png" ) ) );

		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/iron_layer_1.png" ), new File( dest, "textures/models/armor/iron_1.png" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/iron_layer_2.png" ), new File( dest, "textures/models/armor/iron_2.png" ) ) );

		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/leather_layer_1.png" ), new File( dest, "textures/models/armor/cloth_1.png" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/models/armor/leather_layer_2.png" ), new File( dest, "textures/models/armor/cloth_2.png" ) ) );


		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/environment/" ), new File( dest, "textures/environment/" ) ) );
		pairs.add( new Pair<>( new File( source, "assets/minecraft/textures/entity/" ), new File( dest, "textures/entity/" ) ) );

		return pairs;
	}

	/**
	 * Writes four fixed metadata files whose contents are stored encoded in string resources and
	 * decoded by Helper.
	 */
	private static void createResourcePackMeta(Context context, File folder ) throws IOException {
		FileUtils.writeToFile( new File( folder, "textures/terrain_texture.json" ), Helper.decodeBase64ResourceString( context, R.string.terrain_texture_json ) );
		FileUtils.writeToFile( new File( folder, "textures/item_texture.json" ), Helper.decodeBase64ResourceString( context, R.string.item_texture_json ) );
		FileUtils.writeToFile( new File( folder, "textures/flipbook_textures.json" ), Helper.decodeBase64ResourceString( context, R.string.flipbook_textures_json ) );
		FileUtils.writeToFile( new File( folder, "textures.list" ), Helper.decodeBase64ResourceString( context, R.string.textures_list ) );
	}

	/**
	 * A name-based UUID built from the name's bytes with the platform default charset, so equal
	 * names always give equal ids.
	 */
	public static String getProjectId( String resourcePackName ) {
		return UUID.nameUUIDFromBytes( resourcePackName.getBytes( ) ).toString( );
	}
}
