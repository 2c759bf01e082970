/*
 * Keeps one shared instance that opens the folder database lazily, writes and deletes folder rows
 * through VnotesDbUtils, and tells registered listeners after each successful change. Each data
 * method opens the database itself when the cached handle is null and stops early if it is still
 * null, so no call order is needed. An insert fires only onFoldersChanged. A deletion fires
 * onFoldersChanged and then onFolderDeleted on each listener, in registration order.
 */
package com.lanrerex.app.vnotes;

import app.db.Database;
import app.db.Values;
import app.logging.DebugLog;
import folders.FolderIdProvider;
import mms.VnotesDbUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class manages the folders stored in the database
 * 
 */

public class FolderManager {
	
	/**
	 * Cached handle shared by all data methods; it stays null until a getDb call returns one, so a
	 * failed open is tried again on the next call.
	 */
	private Database database = null;
	private static FolderManager instance = null;
	/**
	 * Null until the first addListener; the notify methods and removeListener check for null, so
	 * they do nothing before that.
	 */
	private Vector<FolderListener> listeners;
	

	private FolderManager() {
	}
	
	public static FolderManager getInstance() {
		if (instance == null) {
			instance = new FolderManager();
		}
		return instance;
	}
	
	private void notifyFolderDeleted( int folderId ) {
		if( listeners != null ) {
			int nListeners = listeners.size();
			for( int i = 0; i< nListeners; i++) {
				listeners.get(i).onFoldersChanged();
				listeners.get(i).onFolderDeleted(folderId);
			}
		}
	}	
	
	
	public void addListener(FolderListener listener){
		if( listeners == null ) {
			listeners = new Vector<FolderListener>();
		}
		listeners.add(listener);
	}
	
	
	/**
	 * Returns false and notifies no one when the database can't be opened or
	 * VnotesDbUtils.insertFolder returns -1.
	 */
	public boolean insertFolder(FolderIdProvider folder) {
		
		if (database == null) {
			// initialize the database, if needed
			database = VnotesDbUtils.getDb(1);
		}
		if (database == null) {
			DebugLog.logError(6, "Open External DB Failed! ");
			return false;
		}
				
		Values fields = new Values();
		
		fields.putInteger("folder_id", folder.id);
		fields.putString("folder_name", folder.name);
	
		int ret = VnotesDbUtils.insertFolder(database, fields);
		
		if (ret == -1) {
			DebugLog.logError(6, "Insert Folder Failed! ");
			return false;
		}
		
		notifyFoldersChanged();
		
		DebugLog.logDebug(6, "Insert Folder Successful - name = " 
				+ folder.name);
		
		return true;
		
		
		
	}
	
	/**
	 * Deletes exactly the folders getCustomFolders lists, as one id array; an empty list gives an
	 * empty array. Listeners get -1 as the id because no single folder applies.
	 */
	public boolean deleteAllFolders() {
		if (database == null) {
			// initialize the database, if needed
			database = VnotesDbUtils.getDb(1);
		}
		if (database == null) {
			DebugLog.logError(6, "Open External DB Failed! ");
			return false;
		}
		ArrayList<FolderIdProvider> folders = VnotesDbUtils.getCustomFolders(database);
		int[] ids = new int[folders.size()];
		
		for (int i = 0; i < folders.size(); i++) {
			ids[i] = folders.get(i).id;
		}
		
		boolean ret = VnotesDbUtils.deleteFolders(database, ids);
		
		if (!ret) {
			DebugLog.logError(6, "Delete Folder Failed! ");
			return false;
		} 
		
		notifyFolderDeleted( -1 /*invalid folder ID*/);
		
		DebugLog.logDebug(6, "Delete All Folders Successful");
		
		return true;
		
		
		
	}
	
	public boolean deleteFolder(FolderIdProvider folder) {
		if (database == null) {
			// initialize the database, if needed
			database = VnotesDbUtils.getDb(1);
		}
		if (database == null) {
			DebugLog.logError(6, "Open External DB Failed! ");
			return false;
		}
		int[] ids = new int[] { folder.id };
		boolean ret = VnotesDbUtils.deleteFolders(database, ids);
		
		if (!ret) {
			DebugLog.logError(6, "Delete Folder Failed! ");
			return false;
		} 
		notifyFolderDeleted( folder.id /*folderId*/);
		DebugLog.logDebug(6, "Delete Folder Successful - name = " 
				+ folder.name);
		
		return true;
		
	}
	
	/**
	 * Returns an empty list rather than null when the database can't be opened, so callers can
	 * iterate without a check.
	 */
	public ArrayList<FolderIdProvider> getFolders() {
		if (database == null) {
			// initialize the database, if needed
			database = VnotesDbUtils.getDb(1);
		}
		if (database == null) {
			DebugLog.logError(6, "Open External DB Failed! ");
			return new ArrayList<FolderIdProvider>();
		}
		
		return VnotesDbUtils.getCustomFolders(database);
	}
	
	public void notifyFoldersChanged() {
		if(listeners != null) {
			int nListeners = listeners.size();
			for( int i = 0; i< nListeners; i++) {
				listeners.get(i).onFoldersChanged();
			}
		}
	}
		
	public void removeListener(FolderListener listener) {
		if( listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * onFolderDeleted receives the deleted folder's id, or -1 after deleteAllFolders.
	 */
	public static interface FolderListener {
		void onFolderDeleted( int folderId );
		void onFoldersChanged();
	}
	
	
}
