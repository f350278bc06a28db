/*
 * Guards writes to external storage. The check methods throw SDUnavailableException when the
 * storage is not mounted, and SDNotEnouchException when the requested size is not below the free
 * space. The overloads differ only in how the size is passed and in their messages. Free space
 * comes from StatFs on the external storage root.
 */
package com.zalnetec.metro.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtils {
	public static void checkSDSpaceNeed(long streamLength)
		throws SDUnavailableException ,SDNotEnouchException{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			throw new SDUnavailableException("sd卡不可用！");
		}
		// The test uses >=, so a request exactly equal to the free space also fails.
		if(streamLength>=getFreeSpace())
		{	
			throw new SDNotEnouchException("sd卡空间不足！");
		}
	}
	
	private static long getFreeSpace(){
		long nAvailableCount = 0;
		
		try{
			File file = Environment.getExternalStorageDirectory();
			StatFs  stat = new StatFs(file.getAbsolutePath());
			long nBlocCount = stat.getAvailableBlocks();
			// The product is computed in long: 4096-byte blocks times 1,000,000 free blocks is
			// 4,096,000,000 bytes, which is past the int range. Any failure reports 0 free bytes,
			// so every later size check then throws SDNotEnouchException.
			nAvailableCount = (long)stat.getBlockSize()*nBlocCount;
		}catch(Exception ex){
		
			nAvailableCount = 0;
		}
		return nAvailableCount;
	}
	/** 
     * 检查sd卡是否可用 
     *  
     * @return true:表示可用 
     */  
    public static boolean checkSDCardAvaliable() {  
        if (!Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED)) {  
        	
            return false;  
        }  
  
        return true;
    }



    
    public static void checkSD(byte[] io) throws   SDUnavailableException, SDNotEnouchException{ 
    	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
    		throw new SDUnavailableException("sd_Unavailable"); 
    	} 
    	// The size is the array's length, so an empty array passes whenever storage is mounted and
    	// has any free bytes.
    	if(io.length>=getFreeSD()){ 
    		throw new SDNotEnouchException("sd_NotEnoughSpace"); 
    	} 

    }



    public static void checkSD(int streamLength) throws   SDUnavailableException, SDNotEnouchException{ 
    	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{ 
    		throw new SDUnavailableException("sd_Unavailable"); 
    	} 
    	if(streamLength>=getFreeSD()){ 
    		throw new SDNotEnouchException("sd_NotEnoughSpace"); 
    	} 
    } 
    public static long getFreeSD() { 
	    	long nAvailableCount = 0; 
	    	try{ 
	    		File file = Environment.getExternalStorageDirectory(); 
	    		StatFs  stat = new StatFs(file.getAbsolutePath()); 
	    		long nBlocCount = stat.getAvailableBlocks();
	    		nAvailableCount = (long)stat.getBlockSize()*nBlocCount; 
	    	}catch(Exception ex){ 
	    
	    		nAvailableCount = 0; 
	    	} 
    	
    	return nAvailableCount; 
    }  
}
