package com.lanrerex.integration.file;

import android.content.Context;
import android.os.StatFs;

import app.logging.DebugLog;
import app.telephony.BooleanHolder;
import app.telephony.CounterHolder;
import app.telephony.LongHolder;
import app.telephony.RandomAccessFileHolder;
import app.telephony.StringArrayHolder;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * CM_File is a class which provides access to a file system.
 * This class can only be used as a singleton.
 */
public class CM_File {

	/**
	 * Created lazily by the first getInstance call and then reused.
	 */
	private static CM_File instance; 
	@SuppressWarnings("deprecation")
	private static boolean lowStorage;
	/**
	 * Guards writes to the static lowStorage flag, which the storage receiver sets from
	 * broadcasts.
	 */
	private static Object lock = new Object();
	
    /* Private constructor to prevent new instances */
    private CM_File() {
    }
    
    /**
     * Get the application directory.
     */
    @SuppressWarnings("deprecation")
	protected static String getBaseDir() {
    	return VnoteHelper.getVnoteStorageDir();
    }

    /**
     * Get an instance of the CM_File.
     * @return The CM_File instance
     */
    @SuppressWarnings("deprecation")
	public static CM_File getInstance(){
    	if (instance == null){
    		instance = new CM_File();
    	}
    	return instance;
    }

    /**
     * Close the file.
     * @param hFile The open file
     * @return 0 for success, an error code for failure
     */
	@SuppressWarnings("deprecation")
    public int close(RandomAccessFileHolder hFile) {
        int ret = 0;
        try{
        	if (hFile.file != null){
            	hFile.file.close();
            	hFile.file = null;
        	}
        }catch (Exception e){
        	DebugLog.logError(23, "CM_File.Close Ex: %s", e.toString());
        	ret = 14;
        }
    	return ret;
    }

	/**
	 * Delete the specified file.
	 * @param fileName The name of the file
	 * @return 0 for success, an error code for failure
	 */
	public int delete(String fileName) {
        int ret = 0;

		// Capture the storage before and after deletion. If either of the freespace
		// calls fails then don't report anything back (leave our current storage
		// state uncertain). Otherwise, report back when space was freed.
        boolean failure = false;
		boolean outside = false;
		LongHolder before = new LongHolder(0);
		LongHolder after = new LongHolder(0);
        
		try{
            // A name with no "/" is resolved in the base directory; any "/" makes it a path used
            // as given.
            if (fileName.indexOf("/") == -1) {
                outside = false;
            } else {
                outside = true;
            }
            
            File f;
            if (outside) {
                f = new File(fileName);
            } else {
			    // Free space is sampled before deletion only for base-directory files, because the
			    // report only concerns that storage.
			    failure = getFreeSpace(before) != 0;
                f = new File(getBaseDir() + "/" + fileName);
            }
				
            DebugLog.logInfo(23, "CM_File.Delete deleting %s", f);
            if (!f.delete()){
                ret = 14;
            }
        }catch (Exception e){
        	DebugLog.logError(23, "CM_File.Delete Ex: %s", e.toString());
            ret = 14;
        }finally{
            // Runs even when deletion fails or throws. A space-freed report needs a base-directory
            // file, both samples succeeding and more free space afterwards, e.g. 1000 before and
            // 5096 after.
            boolean afterFailure = getFreeSpace(after) != 0;
            if(!outside && !failure && !afterFailure && after.value > before.value) {
			    VnoteHelper.enqueueSpaceFreedReport();
            }
        }
        
    	return ret;
    }

	/**
	 * Determine if the specified file exists.
	 * @param fileName The name of the file
	 * @param exists_out out parameter to store result.
	 * @return 0 for success, an error code for failure
	 */
    public int fileExists(String fileName, BooleanHolder exists_out){
    	int ret = 0;
    	try{
    		File file;
    		// Any "/" selects a path used as given, as in open and delete.
    		if(fileName.indexOf("/") != -1) {
    			file = new File(fileName);
    		} else {
    			file = new File(getBaseDir() + "/" + fileName);	
    		}
    		exists_out.flag = file.exists();
    	}catch (Exception e){
    		DebugLog.logError(23, "CM_File.FileExists Ex: %s", e.toString());
    		ret = 14;
    	}
    	
    	return ret;
    }

    /**
     * 
     * Create the welcome text file.
     *
     * @param text The name of the welcome text file
     * @return The welcome text written to the file
     */
    public String createWelcomeText ( String text){
    	BooleanHolder bExists = new BooleanHolder(false);
    	
    	int nRet = fileExists(text, bExists);
    	if (nRet != 0)
    	{
    		DebugLog.logError(23, "Unable to check Welcome text file availability, assume available");
    	}

    	CM_File cmFile = CM_File.getInstance();

    	RandomAccessFileHolder hFile = new RandomAccessFileHolder();
    	int ret = cmFile.open(text, hFile);
    	// A failed open is only logged; write and close still run on the same holder.
    	if (ret != 0) {
    		DebugLog.logError(49, "Error creating welcome text file");
    	}
    	Context context = CM_App.getInstance().getApplicationContext();
    	String value = context.getString(R.string.welcome_voicemail_text);
    	byte[] bytes = value.getBytes();
    	CounterHolder ctCounterHolder = new CounterHolder(bytes.length);
    	cmFile.write(hFile, bytes, ctCounterHolder);
    	cmFile.close(hFile);

    	return value;
    }
 
    /**
     * Copy the welcome message to a specified file.
     *
     * @param fileName
     */
    public int copyVnoteFromStream(String fileName) {
    	BooleanHolder bExists = new BooleanHolder(false);
    	int nRet = fileExists(fileName, bExists);
    	if( nRet != 0 ){
    		DebugLog.logError(23, "Unable to check Welcome vnote file availability, assume available");
    		//assume the file exists to minimize problems
    		bExists.flag = true;
    	}
    	if( !(bExists.flag) ){
    		InputStream stream;
    		stream = CM_App.getInstance().openWelcomeMessage();
    		if (stream == null) {
                // Returns 2 when no welcome message stream is available.
                return 2;
    		}

    		RandomAccessFileHolder mbxFileHolder = new RandomAccessFileHolder();
    		nRet = this.open(fileName, mbxFileHolder);
    		if( nRet != 0 ){
    			closeQuietly(stream);
    			return nRet;
    		}

    		try{
    			// The copy length is fixed from available() before the loop; the loop stops once
    			// that many bytes are counted as written, in chunks of up to 2048.
    			int available = stream.available();
    			int readSize = 2048;
    			byte[] buffer = new byte[readSize];
    			int totalWritten = 0;
    			while( totalWritten < available ){
    				int length = stream.read(buffer, 0, readSize);
    				totalWritten += length;
    				CounterHolder countHolder = new CounterHolder(length);
    				nRet = this.write(mbxFileHolder, buffer, countHolder);
    				if( nRet != 0 ){
    					this.close(mbxFileHolder);
    					// On a failed write the partial file is closed and deleted, so no
    					// truncated copy is left behind.
    					this.delete(fileName);
    					return nRet;
    				}
    			}
    			this.close(mbxFileHolder);
    		}catch(Exception e){
    			DebugLog.logError(23, "Exception: " + e.toString());
    			close(mbxFileHolder);
    			delete(fileName);
    			return 14;
    		}finally{
    			closeQuietly(stream);
    		}

    	}
    	return 0;
    }

    private static void closeQuietly(InputStream stream) {
    	try {
    		stream.close();
    	} catch (Exception e) {
    		DebugLog.logError(23, "CM_File.closeQuietly Ex: %s", e.toString());
    	}
    }

    /**
     * Get the amount of free space available.
     * @param nBytesFree The number of bytes free
     * @return 0 for success, an error code for failure
     */
	@SuppressWarnings("deprecation")
	public int getFreeSpace (LongHolder nBytesFree){
        int ret = 0;
        
        try{
            StatFs stat = new StatFs(getBaseDir());

            // Block size times available blocks; the long cast keeps the product from overflowing
            // int, e.g. 4096 * 1,000,000 = 4,096,000,000.
            nBytesFree.value = stat.getBlockSize() 
            		* ((long) stat.getAvailableBlocks());
        }catch (Exception e){
        	DebugLog.logError(23, "CM_File.GetFileSystemFreeSpace Ex: %s", e.toString());
        	ret = 14;
        }
        
        return ret;
    }
    
    /**
     * Get the next entry in the list of files.
     * @param hList The file list
     * @return The next entry
     */
    public String nextEntry(StringArrayHolder hList) {
    	String entry = null;
    	// Returns null when there is no list or the cursor has passed the last entry.
    	if(hList == null || hList.values == null || hList.count >= hList.values.length) {
    		return null;
    	}
    	
    	try {
    		// count is the cursor: the entry at count is returned and the cursor advances by one.
    		entry = hList.values[hList.count++];
    	} catch (Exception e) {    		
    	}
    	
    	return entry;
    }

    /**
     * Get the position of the file.
     * @param hFile The file
     * @param location Out parameter to hold the location of the file result.
     * @return 0 for success, an error code for failure
     */
    public int getPosition (RandomAccessFileHolder hFile, CounterHolder location){
        
        if (hFile.file == null){
        	DebugLog.logError(23, "Invalid hFile");
        	return 14;
        }
        
        try{
        	location.count = (int)hFile.file.getFilePointer();
        	return 0;
        }catch (Exception e){
        	DebugLog.logError(23, "CM_File.GetPosition Ex: %s", e.toString());
        }
        return 14;
    }
    
    /**
     * Get the size of the file.
     * @param hFile The file
     * @param size Out parameter to hold the size of the file result.
     * @return 0 for success, an error code for failure
     *
     */
    public int getSize (RandomAccessFileHolder hFile, CounterHolder size){
        
        if (hFile.file == null){
        	DebugLog.logError(23, "Invalid hFile");
        	return 14;
        }
        
        try{
        	size.count = (int)hFile.file.length();
        	return 0;
        }catch (Exception e){
        	DebugLog.logError(23, "CM_File.GetSize Ex: %s", e.toString());
        }
        return 14;
    }
    
    /*
     * This function creates the file list.
     */
    public StringArrayHolder listFiles(){
        // Stays null when the directory cannot be listed or listing throws; otherwise the cursor
        // starts at 0.
        StringArrayHolder hList = null;
        try{
            File dir = new File(getBaseDir());
            String[] list = dir.list();
            if (list != null){
                hList = new StringArrayHolder();
                hList.values = list;
                hList.count = 0;
            }
        }catch (Exception e){
        }
        return hList;
    }
    
	@SuppressWarnings("deprecation")
	protected void setLowStorage(boolean bLow){
		synchronized(lock){
			lowStorage = bLow;
		}
	}
    
    /**
     * This function gets a pointer to a CFile "object". If the specified 
     * file did not previously exist, the file is created. Otherwise, the
     * file is opened for read/write.
     * @param fileName Name of the file to be opened. If the name contains
     * no "/", the file is found in the storage directory; otherwise the
     * name is used as given.
     * @param hFile The file handle
     * @return 0 for success, an error code for failure
     */
    public int open(String fileName, RandomAccessFileHolder hFile){
        int ret = 0;
        String altName = null;

        try {
            if (hFile == null) {
                DebugLog.logError(23, "Invalid hFile");
                // A null holder returns 9; I/O failures return 14.
                ret = 9;
            } else {
                // The same rule as delete: no "/" means the base directory, any "/" means the name
                // is used as given.
                if (fileName.indexOf("/") == -1) {
                    // Filename does not contain a slash; use storage directory
                    altName = getBaseDir() + "/" + fileName;
                } else {
                    // Filename contains a path; use it as given
                    altName = fileName;
                }

                // Use the "rw" mode so that the file will be created if it
                // doesn't already exist.
                hFile.file = new RandomAccessFile(altName, "rw");
            }
        } catch (Exception e) {
            DebugLog.logError(23, "CM_File.Open Ex: %s", e.toString());
            ret = 14;
        }

        return ret;
    }
    
    /**
     * This function reads up to <b>bytesRead</b> bytes from the
     * specified open file into the buffer. On return <b>bytesRead</b> holds
     * the number of bytes actually read. An attempt to read at a time when
     * the file position is at the end of the file returns 6 and sets
     * <b>bytesRead</b> to 0.
     * @param hFile The file to read from
     * @param buffer The buffer for the read data
     * @param bytesRead Number of bytes to read
     * @return 0 for success, an error code for failure.
     */
	@SuppressWarnings("deprecation")
    public int read(RandomAccessFileHolder hFile, byte[] buffer, CounterHolder bytesRead){
        int ret = 0;
        if (hFile.file == null){
        	// bytesRead is in/out: the requested count on entry, the count actually read on
        	// return.
        	bytesRead.count = 0;
        	ret = 14;
        	DebugLog.logError(23, "Invalid hFile");
        }else{
        	try{
        		int nBytesRead = hFile.file.read(buffer, 0, bytesRead.count);
	            // End of file is returned as 6 with a count of 0, not as an error.
	            if (nBytesRead == -1 ) { // end of stream
	                bytesRead.count = 0;
	                ret = 6;
	            } else {
	                bytesRead.count = nBytesRead;
	            }
        	}catch (Exception e){
        		DebugLog.logError(23, "CM_File.Read Ex: %s", e.toString());
        		ret = 14;
        	}
        }
    	        
        return ret;
    }
    
    /**
     * This function reads size bytes from the specified open file into the
     * buffer. If the end of the file is reached before any byte was read,
     * 6 is returned. <b>size</b> is set to the number of bytes read.
     * @param hFile The file to read from
     * @param buffer The buffer for the read data
     * @param size Number of bytes to read; on return the number of bytes read
     * @return 0 for success, an error code for failure
     */
    public int readAll (RandomAccessFileHolder hFile, byte[] buffer, CounterHolder size){
        int ret = 0;
        int sizeToRead = size.count;
        // size now counts bytes read so far and doubles as the buffer offset for the next read.
        size.count = 0;
        if (hFile.file == null){
        	ret = 14;
        	DebugLog.logError(23, "Invalid hFile");
        }else{
        	while (sizeToRead > 0){
        		try{
        			int bytesRead = hFile.file.read(buffer, size.count, sizeToRead);
        			if (bytesRead == -1){
        				// A short read at end of file returns 0 with the partial count; 6 only
        				// when nothing was read. For example, asking for 100 with 40 left gives 40
        				// and 0.
        				if (size.count == 0){
        					ret = 6;
        				}
        				break;
        			}
    	            sizeToRead -= bytesRead;
    	            size.count += bytesRead;
        		}catch (Exception e){
            		ret = 14;
            		DebugLog.logError(23, "CM_File.ReadAll Ex: %s", e.toString());
            		break;
            	}
        	}
        }
    	        
        return ret;
    }
    
    /**
     * Reset the file list.
     * @param hList The file list
     */
    public void resetList(StringArrayHolder hList) {
    	if(hList == null) {
    		return;
    	}
    	
    	hList.count = 0;
    	// Dropping the values makes nextEntry return null until listFiles builds a new list.
    	hList.values = null;
    }
    
    /**
     * Rename a file with the given new name.
     * @param oldName The existing name of the file
     * @param newName The new name for the file
     * @return 0 for success, an error code for failure
     */
    public int rename (String oldName, String newName){
        // Stays 14 unless renameTo succeeds or when anything throws.
        int ret = 14;
        try {
            if (oldName.indexOf("/") == -1) {
                oldName = getBaseDir() + "/" + oldName;
            }
            File old = new File(oldName);
            // The new name is always placed in the base directory, even when the old name is a
            // full path.
            if (old.renameTo(new File(getBaseDir() + "/" + newName))){
                ret  = 0;
            }
	    } catch (Exception e) {
	    	DebugLog.logError(23, "CM_File.Rename Ex: %s", e.toString());
	    } 
        return ret;
    }

	/**
	 * This function sets the next read or write position in
	 * the file. If <b>origin</b> is 2, <b>offset</b> is relative to the
	 * current position; if <b>origin</b> is 1, <b>offset</b> is relative to
	 * the end of the file; otherwise <b>offset</b> is measured from the
	 * beginning of the file.
	 * @param hFile The file
	 * @param offset The offset to which to set the position.
	 * @param origin Where the offset is located.
	 * @return 0 for success, an error code for failure
	 */
	public int seek (RandomAccessFileHolder hFile, int offset, int origin){
        int ret = 0;
        if (hFile.file == null){
        	ret = 14;
        	DebugLog.logError(23, "Invalid hFile");
        }else{
        	try{
        		long position = offset;
        		// Origin 2 is relative to the current position, 1 to the end, anything else to the
        		// start. For example, length 500, origin 1 and offset -20 give 480.
        		if(origin == 2){
        			position = hFile.file.getFilePointer();
        			position += offset;
        		} else if (origin == 1){
        			position = hFile.file.length();
        			position += offset;
        		}
        		hFile.file.seek(position);
        	}catch (Exception e){
        		ret = 14;
        		DebugLog.logError(23, "CM_File.Seek Ex: %s", e.toString());
        	}
        }
        
        return ret;
    }
    
    /**
     * This function writes <b>size</b> bytes from the buffer, starting at
     * the specified offset in the buffer, to the file.
     * @param hFile The file to write to
     * @param buffer The buffer of data to write
     * @param offset The offset (in bytes) in the buffer from which to start writing
     * @param size Number of bytes to write
     * @return 0 for success, an error code for failure
     */
    public int writeBytes (RandomAccessFileHolder hFile, byte[] buffer, int offset, CounterHolder size){
    	int ret = 0;
    	if (hFile.file == null){
    		// The count is zeroed only when there is no open file; after a failed write it keeps
    		// the requested size.
    		size.count = 0;
    		ret = 14;
    		DebugLog.logError(23, "Invalid hFile");
    	}else{
    		try{
		        hFile.file.write(buffer, offset ,size.count);
    		}catch (Exception e){
    			ret =  14;
    			DebugLog.logError(23, "CM_File.Write Ex: %s", e.toString());
    		}
    	}
    	
    	return ret;
    }

    /**
     * This function writes <b>size</b> bytes from the start of the
     * buffer to the file.
     * @param hFile The file to write to
     * @param buffer The buffer of data to write
     * @param size Number of bytes to write
     * @return 0 for success, an error code for failure
     */
    public int writeFromStart (RandomAccessFileHolder hFile, byte[] buffer, CounterHolder size){
    	return writeBytes(hFile, buffer, 0, size);
    }

    /**
    * This function writes <b>size</b> bytes from the buffer, starting at
    * the specified offset in the buffer, to the file.
    * @param hFile The file to write to
    * @param buffer The buffer of data to write
    * @param offset The offset (in bytes) in the buffer from which to start writing
    * @param size Number of bytes to write
    * @return 0 for success, an error code for failure
    */
    public int writeBytesFrom(
        RandomAccessFileHolder hFile, byte[] buffer, int offset, CounterHolder size)
    {
        return writeBytes(hFile, buffer, offset, size);
    }

	/**
	 * This function writes <b>size</b> bytes from the 
	 * buffer to the file at the current position.
 	 * @param hFile The file to write to
	 * @param buffer The buffer of data to write
	 * @param size Number of bytes to write
	 * @return 0 for success, an error code for failure
	 */
    public int write (RandomAccessFileHolder hFile, byte[] buffer, CounterHolder size){
    	// Writes from buffer offset 0 at the current file position through writeFromStart and
    	// writeBytes.
    	return writeFromStart(hFile, buffer, size);
    }
}
