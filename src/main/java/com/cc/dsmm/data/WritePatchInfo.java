/*
 * Saves and loads two plain-text config files: a mod list where each CMod becomes one line of
 * seven fields joined by the two-character separator backslash-ampersand, and a patch list of
 * name=path lines. writePatchsList and readPatchsList are a matched pair, so the field order in
 * one must stay the same as in the other, and readPatchsList uses splitStringToList to split each
 * line. readPatchs drops entries whose path is no longer a regular file and, once at least five
 * such lines are found, has deletePatchsItem rewrite the file without them by way of a .bak copy.
 */
package com.cc.dsmm.data;

import android.content.Context;

import com.cc.dsmm.entity.CMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritePatchInfo {
	/**
	 * 将补丁列表信息写入配置文件
	 * @param info_path
	 * @param patch_list
	 */
	public static void writePatchsList(String info_path,List<CMod> patch_list){
		FileWriter fileWriter = null;
		PrintWriter printWriter = null;
		try {
			// Append is false, so each call replaces the whole file; a CMod with a null or empty
			// name is left out and so never becomes an empty-named key when the file is read back.
			fileWriter = new FileWriter(new File(info_path), false);
			printWriter = new PrintWriter(fileWriter);
			for(CMod cMod : patch_list){
				if(cMod.getName()!=null && !cMod.getName().equals("")){
					// Field order is name, path, type, state, structure, file time, rog_or_sw;
					// readPatchsList reads them back by positions 0 to 6, so any change here must
					// be made in both methods.
					printWriter.println(cMod.getName()+"\\&"+cMod.getPath()+"\\&"+cMod.getType()+"\\&"+cMod.getState()+"\\&"+cMod.getStructure()+"\\&"+cMod.getFile_time()+"\\&"+cMod.getRog_or_sw());
				}
			}
			printWriter.close();
			fileWriter.close();
		}
		catch (Exception e1) {
			// A failure is only shown as a short toast; nothing is thrown to the caller.
			CMessage.ToaInUiThreadShort(e1.getMessage());
		}
	}

	/**
	 * 读取模组信息
	 * @param info_path
	 * @return
	 */
	public static Map<String, CMod> readPatchsList(String info_path){
		Map<String, CMod> old_map = new HashMap<String, CMod>();
		BufferedReader bufferedReader = null; 
		InputStreamReader fileInputStreamReader = null;
		try {
			// A missing file gives an empty map, not null, unlike readPatchs.
			if(!((new File(info_path)).exists())){
				return old_map;
			}
			fileInputStreamReader = new InputStreamReader(new FileInputStream(new File(info_path)),"UTF-8");
			bufferedReader = new BufferedReader(fileInputStreamReader);
			String readstring = "";
			while( (readstring = bufferedReader.readLine())!= null){
				List<String> propreties = splitStringToList(readstring);
				// Fields 3 and 4 are parsed as Boolean and Integer; a line that fails to parse
				// jumps to the catch, and the map then holds only the mods read before it.
				CMod cMod = new CMod(propreties.get(0), propreties.get(1), propreties.get(2), new Boolean(propreties.get(3)), new Integer(propreties.get(4)), false);
				cMod.setFile_time(new Long(propreties.get(5)));
				if(propreties.get(6)!=null){
					cMod.setRog_or_sw(propreties.get(6));
				}
				// Keyed by name, so a later line with the same name replaces an earlier one.
				old_map.put(cMod.getName(), cMod);
			}
		}
		catch (Exception e) {
			e.getLocalizedMessage();
			CMessage.DiaInUiThreadNoButton("readPatchsList error", e.getMessage());
		}finally{
			try {
				if(fileInputStreamReader!=null)
					fileInputStreamReader.close();
				if(bufferedReader!=null)
					bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return old_map;
	}
	
	/**
	 * 用来处理补丁列表配置文件中的头尾分割符
	 * @param str
	 * @return
	 */
	public static List<String> splitStringToList(String str){
		List<String> stringList = new ArrayList<String>(); 
		try{
			// The separator is two characters long, hence the +2. Example: "a\&b\&c" gives [a, b,
			// c]; a trailing separator as in "a\&" gives [a, ""], and a string without any
			// separator gives a single element.
			while(str.indexOf("\\&")!=-1){
				stringList.add(str.substring(0, str.indexOf("\\&")));
				String tempstr = str.substring(str.indexOf("\\&")+2);
				if(tempstr.equals(str)){
					break;
				}
				str = tempstr;
			}
			stringList.add(str);
		}
		catch (Exception e) {
			// A null input throws at indexOf and ends here, so the empty list is returned.
			e.printStackTrace();
		}
		return stringList;
	}
	
	/**
	 * 将补丁列表写入配置文件
	 * @param context
	 * @param patchpath
	 * @param patchs
	 */
	public static void writePatchs( Context context,String patchpath,Set<String> patchs) {
		FileWriter fileWriter = null;
		PrintWriter printWriter = null;
		try {
			fileWriter = new FileWriter(new File(patchpath), false);
			printWriter = new PrintWriter(fileWriter);
			Iterator<String> iPatchs = patchs.iterator();
			while(iPatchs.hasNext()) {
				String patch = iPatchs.next();
				// Each line is the file name, "=", then the full path, e.g. /sdcard/p/x.pak gives
				// x.pak=/sdcard/p/x.pak; readPatchs splits at the first "=" to get both parts
				// back.
				printWriter.println(new File(patch).getName()+"="+patch);
			}
			printWriter.close();
			fileWriter.close();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/** 
	 * 读取补丁配置文件中补丁列表
	 * @param patchPath
	 * @return
	 */
	public static Map<String, String> readPatchs(String patchPath, Context context){
	    // Stays null when the file does not exist, so in that case callers get null rather than an
	    // empty map.
	    Map<String, String> patchs = null;
	    List<String> errorstrings = null;
	    BufferedReader bufferedReader = null; 
	    InputStreamReader fileInputStreamReader = null;
	        try {
	            //读取补丁配置文件
	            if(!((new File(patchPath)).exists())){
	                return patchs;
	            }
	            fileInputStreamReader = new InputStreamReader(new FileInputStream(new File(patchPath)),"UTF-8");
	            bufferedReader = new BufferedReader(fileInputStreamReader);
	            String readstring = "";
	            patchs = new HashMap<String, String>();
	            errorstrings = new ArrayList<String>();
	            while( (readstring = bufferedReader.readLine())!= null ){
	                // Lines with no "=" are skipped silently; the key is everything before the
	                // first "=" and the value everything after it, so a value may itself contain
	                // "=".
	                if(readstring.indexOf("=")!=-1){
	                    String key=readstring.substring(0,readstring.indexOf("="));
	                    String value=readstring.substring(readstring.indexOf("=")+1);
	                    // A path that is gone or is a directory is left out of the map and
	                    // recorded as a bad line.
	                    if(!(new File(value)).exists()||!(new File(value)).isFile()){
	                        errorstrings.add(readstring);
	                        continue;
	                    }
	                    patchs.put(key, value);
	                }
	            }
	        }
	        catch (Exception e1) {
	            e1.getLocalizedMessage();
	            CMessage.DiaInUiThreadNoButton("读取配置文件出错", e1.getMessage());
	        }finally{
                try {
                    if(fileInputStreamReader!=null)
                        fileInputStreamReader.close();
                    if(bufferedReader!=null)
                        bufferedReader.close();
                    // Runs after both readers are closed and before deletePatchsItem renames the
                    // file; with fewer than five bad lines the file is left unchanged, and those
                    // lines are simply skipped again on the next read.
                    if(errorstrings!=null&&errorstrings.size()>=5){
                        deletePatchsItem(patchPath,errorstrings,context);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
	        return patchs;
	}
	
	/**
	 * 删除补丁配置文件中列出的错误条目
	 * @param patchPath
	 * @param errorstrings
	 * @return
	 */
	public static Boolean deletePatchsItem(String patchPath,List<String> errorstrings,Context context) {
	    BufferedReader bufferedReader = null; 
	    InputStreamReader fileInputStreamReader = null;
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        boolean copied = false;
        try {
          //读取补丁配置文件
          if(!((new File(patchPath)).exists())){
              return false;
          }
          //生成临时文件
          new File(patchPath).renameTo(new File(patchPath+".bak"));
          fileInputStreamReader = new InputStreamReader(new FileInputStream(new File(patchPath+".bak")),"UTF-8");
          bufferedReader = new BufferedReader(fileInputStreamReader);
          fileWriter = new FileWriter(new File(patchPath), false);
          printWriter = new PrintWriter(fileWriter);
          String readstring = "";
          //写入补丁配置文件
            while( (readstring = bufferedReader.readLine())!= null ){
                // A line is dropped only if it is one of the listed bad lines.
                if(!(errorstrings.contains(readstring))) {
                    printWriter.println(readstring);
                    printWriter.flush();
                }
            }
            // copied stays false if an exception or a write error happens, and that makes the
            // finally block restore the backup instead of deleting it.
            copied = !printWriter.checkError();
          
        }
        catch (Exception e1) {
            e1.getMessage();
        }finally{
            try {
                if(fileInputStreamReader!=null)
                    fileInputStreamReader.close();
                if(bufferedReader!=null)
                    bufferedReader.close();
                if(printWriter!=null)
                    printWriter.close();
                if(fileWriter!=null)
                    fileWriter.close();
                // The backup goes once every kept line is written; otherwise it is put back.
                if(copied)
                    new File(patchPath+".bak").delete();
                else if(new File(patchPath+".bak").exists())
                    new File(patchPath+".bak").renameTo(new File(patchPath));
            } catch (Exception e) {
               e.getMessage();
            }
        }
        return false;
	}
		
}
