/*
 * Static helpers that list, pack, extract and read entries of zip archives (including APK files)
 * with java.util.zip, plus Android Bitmap decoding for image entries. Each public method opens its
 * own ZipFile or ZipOutputStream and closes it before returning, so no state is shared between
 * calls. The extractors make sure directory arguments end in "/", then pass every target through
 * isInsideDir before writing. Several methods hand the same arguments to CZipUtils when opening or
 * extracting throws. The entry-name helpers split names on "/" and use
 * FileUtils.getCharNumInString to pick a branch.
 */
package com.cc.dsmm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	
	/**
	 * 获取zip所有条目内容(列表)
	 * @param zipFilePath 要读取的zip文件
	 * @return 返回zip所有条目内容(列表)
	 */
	public static List<String>  getZipAllEntry(String zipFilePath){
		ZipFile zf=null;
		List<String> l=new ArrayList<String>();
		// A null or missing path gives an empty list, not null, so callers such as
		// getZipFristFolder can iterate without checks.
		if(zipFilePath==null||!(new File(zipFilePath).exists()))return l;
		try {
			zf=new ZipFile(zipFilePath);
		} catch (Exception e) {
			// Only a failure to open the archive goes to CZipUtils; its result is returned
			// unchanged.
			return CZipUtils.getZipAllEntry(zipFilePath);
		}
		try{
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while(entries.hasMoreElements()){
				l.add(entries.nextElement().getName());
			}
			zf.close();
		}catch(Exception e){}
		return l;
	}
	
	/**
	 * Only a directory source produces entries; for any other source the zip file is still created
	 * but left empty. With includeSrcName, a source folder "res" holding "a.txt" gives the entry
	 * "res" + File.separator + "a.txt"; without it, just "a.txt".
	 */
	public static void zipMultiFile(String srcPathName,String zipFilePath,boolean includeSrcName){
		ZipOutputStream zipOut = null;
		try {
			File fileToZip = new File(srcPathName);
			File zipFile=new File(zipFilePath);
			zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
			
			if (fileToZip.isDirectory()) {
				
			        File[] files = fileToZip.listFiles();
			        	for (int i = 0; i < files.length; i++) {
			        	File sf=files[i];
						if(includeSrcName) {
							recursionZip(zipOut,sf,fileToZip.getName()+File.separator);
						}else{
							recursionZip(zipOut,sf,"");
						}
			     	}
			}
			zipOut.close();
		}catch (Exception e) {
    	      e.printStackTrace();
    	}
		finally {
			try{
				if(zipOut!=null)zipOut.close();
			}catch(java.io.IOException e){}
		}
	}
	/**
	 * Each directory level adds its own name and File.separator to relativePath, so entry names
	 * mirror the tree below the source. Directories get no entry of their own, so empty folders
	 * are not stored.
	 */
	private static void recursionZip(ZipOutputStream zipOut, File file, String relativePath) throws Exception{
		if (file.isDirectory()) {
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            recursionZip(zipOut,files[i], relativePath+file.getName()+File.separator);
        }
    } else {
        byte[] buf = new byte[1024];
        InputStream input = new FileInputStream(file);
        try {
        // The entry must be opened before its bytes are written, and the input is closed in
        // finally even if writing throws.
        zipOut.putNextEntry(new ZipEntry(relativePath+file.getName()));
        int len;
        while ((len = input.read(buf)) != -1) {
            zipOut.write(buf, 0, len);
        }
        } finally {
        input.close();
        }
    }
	}
	
	/**
	 * 获取zip根目录下的子文件夹或文件名
	 * @param zipFilePath <b>zip文件目录</b>
	 * @param isFolder 全部<b>false</b>，仅文件夹<b>true</b>，仅文件<b>null</b>
	 * @return 返回根目录下子文件夹或文件名列表
	 */
	public static List<String> getZipFristFolder(String zipFilePath,Boolean isFolder){
		List<String> l=null;
		try{
			l=new ArrayList<String>();
			for(String entryName : getZipAllEntry(zipFilePath)){
				// With null, only names for which the helper gives less than 1 are kept.
				if(isFolder==null){
					if(FileUtils.getCharNumInString(entryName,"/")<1){
						l.add(entryName);
					}
				}else if(isFolder){
					// With true, only folder entries ending in "/" for which the helper gives
					// exactly 1 are kept.
					if(FileUtils.getCharNumInString(entryName,"/")==1&&entryName.endsWith("/")){
						l.add(entryName);
					}
				}else{
					// With false, the negated test keeps names where the helper gives 0, or gives
					// 1 and the name ends with "/"; all other names are dropped.
					if(!((FileUtils.getCharNumInString(entryName,"/")>1||!entryName.endsWith("/"))&&FileUtils.getCharNumInString(entryName,"/")>=1)){
						l.add(entryName);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return l;
	}
	
	/**
	 * 解压zip到指定路径
	 * @param zipPath 要解压的目标zip文件
	 * @param descDir 指定解压目录
	 */
	public static void unZip(String zipPath,String descDir){
		ZipFile zf =null;
		BufferedInputStream bis=null;
		BufferedOutputStream bos=null;
		try {
			// The slash is appended first so that descDir + entry name always forms a path below
			// descDir.
			if(!descDir.endsWith("/")){
				descDir=descDir+"/";
			}
		    zf = new ZipFile(zipPath);
		    for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();){
		        ZipEntry entry = entries.nextElement();
		        File file = new File(descDir + entry.getName());
		        // Entries whose canonical target falls outside descDir, for example names
		        // containing "../", are skipped rather than written.
		        if(!isInsideDir(descDir, file)){
		            continue;
		        }
		        if(entry.isDirectory()){
		            // Directory entries only create folders; file entries also create any missing
		            // parent folders, since a zip may list a file before its folder or not list
		            // the folder at all.
		            file.mkdirs();
		            continue;
		        }
		        bis = new BufferedInputStream(zf.getInputStream(entry));
		        File parent = file.getParentFile();
		        if(parent != null && (!parent.exists())){
		            parent.mkdirs();
		        }
		        FileOutputStream fos = new FileOutputStream(file);
		        bos = new BufferedOutputStream(fos, 1024);
		        int count;
		        byte data[] = new byte[1024];
		        while ((count = bis.read(data, 0, 1024)) != -1) {
		            fos.write(data, 0, count);
		        }
		        bos.flush();
		        bos.close();
		        bis.close();
		    }
		    zf.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		finally {
			try{
				if( zf!=null)zf.close();
				if(bos!=null)bos.close();
				if( bis!=null)bis.close();
			}catch(java.io.IOException e){}
		}
    }
	
	/**
	 * 解压zip中目录到指定路径，可替换根目录
	 * @param zipPath 要解压的目标zip文件
	 * @param descDir 指定解压目录
	 * @param replaceName 替换目录
	 * @param relativePath 要解压的目录
	 */
	public static void unZipFolder(String zipPath,String descDir,String replaceName,String relativePath){
		ZipFile zf =null;
		BufferedInputStream bis=null;
		FileOutputStream fos=null;
		BufferedOutputStream bos=null;
		try {
			zf=new ZipFile(zipPath);
			if(!relativePath.endsWith("/")){
				relativePath=relativePath+"/";
			}
			if(replaceName!=null&&!replaceName.equals("")&&!replaceName.endsWith("/")){
				replaceName=replaceName+"/";
			}
			if(!descDir.endsWith("/")){
				descDir=descDir+"/";
			}
		    // For relativePath "mods/a" (made "mods/a/") and replaceName "b" (made "b/"), the
		    // entry "mods/a/x/y.lua" is cut to "x/y.lua" and written to descDir + "b/x/y.lua".
		    for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();){
		        ZipEntry entry = entries.nextElement();
		        String name=entry.getName();
		        // The folder entry itself and any name not containing relativePath are skipped;
		        // containment is a substring test, so the match need not start at the root.
		        if(name.equals(relativePath)||!name.contains(relativePath)){
		        	continue;
		        }
		        // The cut happens after the first occurrence of relativePath, so any prefix before
		        // it is dropped too.
		        name=name.substring(name.indexOf(relativePath)+relativePath.length());
		        if(replaceName!=null&&!replaceName.equals("")){
		        	name=replaceName+name;
		        }
		        String plusDescDir=descDir+name;
		        if(entry.getName().endsWith("/")){//文件夹条目
		            continue;
		        }
		        File file = new File(plusDescDir);
		        if(!isInsideDir(descDir, file)){
		            continue;
		        }
		        System.out.println(plusDescDir);
		        File parent = file.getParentFile();
		        if(parent != null && (!parent.exists())){
		            parent.mkdirs();
		        }
		        bis = new BufferedInputStream(zf.getInputStream(entry));
		        fos = new FileOutputStream(file);
		        bos = new BufferedOutputStream(fos, 1024);
		        int count;
		        byte data[] = new byte[1024];
		        while ((count = bis.read(data, 0, 1024)) != -1) {
		            fos.write(data, 0, count);
		        }
		        bos.flush();
		        fos.flush();
		        bos.close();
		        bis.close();
		    }
		} catch (Exception e) {
		    // The arguments passed on already carry whatever trailing slashes were added before
		    // the failure.
		    CZipUtils. unZipFolder(zipPath,descDir,replaceName,relativePath);
		}
		finally {
			try{
				if( zf!=null)zf.close();
				if(bos!=null)bos.close();
				if(fos!=null)fos.close();
				if( bis!=null)bis.close();
			}catch(java.io.IOException e){}
		}
    }
	
	/**
	 * 解压zip中文件到指定路径，可替换根目录
	 * @param zipPath 要解压的目标zip文件
	 * @param descDir 指定解压目录
	 * @param replaceName 替换目录
	 * @param relativePath 要解压的条目
	 */
	public static void unZipFile(String zipPath,String descDir,String replaceName,String relativePath){
		ZipFile zf =null;
		BufferedInputStream bis=null;
		FileOutputStream fos=null;
		BufferedOutputStream bos=null;
		try {
			zf=new ZipFile(zipPath);
			if(replaceName!=null&&!replaceName.equals("")&&!replaceName.endsWith("/")){
				replaceName=replaceName+"/";
			}
			if(!descDir.endsWith("/")){
				descDir=descDir+"/";
			}
			// getEntry needs the exact entry name; a missing entry is reported on standard output
			// and nothing is written.
			ZipEntry entry =  zf.getEntry(relativePath);
		    if(entry==null){//条目不存在
		    	System.out.println("条目不存在 "+relativePath);
		    	zf.close();
				return;
		    }
	        bis = new BufferedInputStream(zf.getInputStream(entry));
	        // With replaceName, only the leaf name is kept: "mods/a/info.lua" with replaceName "b"
	        // becomes "b/info.lua". Without it, the full entry path is recreated under descDir.
	        String name=replaceName!=null&&!replaceName.equals("")?replaceName+getZipEntryName(entry):relativePath;
	        String plusDescDir=descDir+name;
	        File file = new File(plusDescDir);
	        if(!isInsideDir(descDir, file)){
	            return;
	        }
	        File parent = file.getParentFile();
	        if(parent != null && (!parent.exists())){
	            parent.mkdirs();
	        }
	        fos = new FileOutputStream(file);
	        bos = new BufferedOutputStream(fos, 1024);
	        int count;
	        byte data[] = new byte[1024];
	        while ((count = bis.read(data, 0, 1024)) != -1) {
	            fos.write(data, 0, count);
	        }
		} catch (Exception e) {
		    CZipUtils.unZipFile(zipPath,descDir,replaceName,relativePath);
		}
		finally {
			try{
				if( zf!=null)zf.close();
				if(bos!=null)bos.close();
				if(fos!=null)fos.close();
				if( bis!=null)bis.close();
			}catch(java.io.IOException e){}
		}
    }
	
	/**
	 * Both sides are canonicalised so that ".." segments and symbolic links are resolved before
	 * comparing. The separator added to base stops "/data/out2" matching a base of "/data/out",
	 * and the one added to the file lets descDir itself match.
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException{
		String base = new File(dir).getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return (file.getCanonicalPath() + File.separator).startsWith(base);
	}
	
	/**
	 * 获取zip条目名字（不含父目录）
	 * @param entry
	 * @return 返回zip条目名字（不含父目录）
	 */
	public static String getZipEntryName(ZipEntry entry){
		return getZipEntryName(entry.getName());
	}
	
	/**
	 * Returns the last path segment without a trailing slash: "a/b.txt" gives "b.txt". In the
	 * branch for helper results above 1, "a/b/" gives folderName "a/b" and the result "b".
	 */
	public static String getZipEntryName(String entryName){
		String zipName;
		if(entryName.endsWith("/")){
			if(FileUtils.getCharNumInString(entryName,"/")==1){
				zipName=entryName.substring(0, entryName.lastIndexOf("/"));
			}else if(FileUtils.getCharNumInString(entryName,"/")>1){
				String folderName = entryName.substring(0, entryName.lastIndexOf("/"));
				zipName=folderName.substring(folderName.lastIndexOf("/")+1);
			}else{
				zipName=entryName;
			}
		}
		else{
			zipName=entryName.indexOf("/")!=-1?entryName.substring(entryName.lastIndexOf("/")+1):entryName;
		}
		return zipName;
	}
	
	/**
	 * 获取zip条目父目录
	 * @param entry
	 * @return 返回zip条目父目录
	 */
	public static String getZipEntryParent(ZipEntry entry){
		return getZipEntryParent(entry.getName());
	}
	
	/**
	 * Returns everything up to and including the last "/" before the leaf: "a/b.txt" gives "a/",
	 * "a/b/" gives "a/", and a name without "/" gives "".
	 */
	public static String getZipEntryParent(String entryName){
		String zipParent;
		if(entryName.endsWith("/")){
			if(FileUtils.getCharNumInString(entryName,"/")==1){
				zipParent="";
			}else if(FileUtils.getCharNumInString(entryName,"/")>1){
				String folderName = entryName.substring(0, entryName.lastIndexOf("/"));
				zipParent=folderName.substring(0,folderName.lastIndexOf("/")+1);
			}
			else{
				zipParent=entryName;
			}
		}
		else{
			zipParent=entryName.indexOf("/")!=-1?entryName.substring(0,entryName.lastIndexOf("/")+1):"";
		}
		return zipParent;
	}
	
	/**
	 * 获取zip指定条目文本内容
	 * @param zipFile zip文件
	 * @param srcEntry zip条目
	 * @return 返回zip指定条目文本
	 */
	public static String getZipFileContent(File zipFile,String srcEntry){
		StringBuilder builder=null;
		ZipFile zf=null;
		try {
			builder = new StringBuilder();
			zf=new ZipFile(zipFile);
			ZipEntry en = zf.getEntry(srcEntry);
			if(en!=null){
				Scanner s = new Scanner(zf.getInputStream(en));
				while(s.hasNextLine()){
					// Lines are joined without separators, so multi-line text comes back as one
					// line.
					builder.append(s.nextLine());
				}
				s.close();
			}
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try{
				if( zf!=null)zf.close();
			}catch(java.io.IOException e){}
		}
		// A missing entry or a failure gives an empty or partial string, never null.
		return builder.toString();
	}
	 
	/**
	 * 获取ZIP条目图片
	 * @param zipPath
	 * @param relativePath
	 * @return
	 * @throws IOException 
	 */
	public static Bitmap getZipImage(String zipPath,String relativePath)throws IOException{
		Bitmap bitmap=null;
		ZipFile zipFile=new ZipFile(zipPath);
		ZipEntry entry=zipFile.getEntry(relativePath);
		if (entry!=null) {
			InputStream is = zipFile.getInputStream(entry);
			// decodeStream returns null when the bytes are not a decodable image, so a null result
			// can mean a missing entry or an unreadable one. Open failures are thrown, not caught.
			bitmap = BitmapFactory.decodeStream(is);
		}
		zipFile.close();
		return bitmap;
	}
	
	/**
	 * 获取所有已加载mods
	 * @param zipFilePath <b>zip文件目录</b>
	 * @return 返回所有已加载mods列表
	 */
	public static Set<String> getAllMods(String zipFilePath){
		ZipFile zf=null;
		Set<String> mods=new HashSet<String>();
		if(zipFilePath==null||!(new File(zipFilePath).exists()))return mods;
		try {
			zf=new ZipFile(zipFilePath);
		} catch (Exception e) {
			return CZipUtils.getAllMods(zipFilePath);
		}
		try{
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				// Only names with the "mods/" prefix and a helper result of 2 count; the text
				// between the first and last "/" is the mod name, so "mods/foo/" and
				// "mods/foo/x.lua" both give "foo", and the set drops duplicates.
				if(entry.getName().startsWith("mods/")&&FileUtils.getCharNumInString(entry.getName(),"/")==2){
					mods.add(entry.getName().substring(entry.getName().indexOf("/")+1, entry.getName().lastIndexOf("/")));
				}
			}
			zf.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return mods;
	}
	/**
	 * 判断zip中是否存在指定条目
	 * @param zipFilePath
	 * @param entryPath
	 * @return
	 */
	public static Boolean isFileInZip(String zipFilePath,String entryPath){
		Boolean isContentExist=new Boolean(false);
		try {
			ZipFile zf=new ZipFile(zipFilePath);
			// Exact name match; any failure to open the archive also reports false.
			if(zf.getEntry(entryPath)!=null){
				isContentExist=new Boolean(true);
			}
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isContentExist;
	}
	
	public static Boolean isFolderInZip(String zipFilePath,String containsPathName){
		Boolean isContentExist=new Boolean(false);
		try {
			ZipFile zf=new ZipFile(zipFilePath);
			for(Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();){
		        ZipEntry entry = entries.nextElement();
		        // ZipEntry.toString returns the entry name, and this is a substring test, so
		        // "mods" also matches "mymods/x". The loop stops at the first hit.
		        if(entry.toString().contains(containsPathName)){
		        	isContentExist=new Boolean(true);
		        	break;
		        }
		    }
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isContentExist;
	}
	
	public static String readModsettings(String zipFilePath){
		String content=null;
		try {
			ZipFile zf=new ZipFile(zipFilePath);
			// Reads the fixed settings entry at the zip root; the result is null when the entry is
			// missing or reading fails.
			ZipEntry entry = zf.getEntry("mods/modsettings.lua");
			if(entry!=null){
				content=FileUtils.readFile(zf.getInputStream(entry));
			}
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	public static String readModsettingsInApk(String apkFilePath){
		String content=null;
		try {
			ZipFile zf=new ZipFile(apkFilePath);
			// The same entry as readModsettings, but under the assets/ prefix used inside an APK.
			ZipEntry entry = zf.getEntry("assets/mods/modsettings.lua");
			if(entry!=null){
				content=FileUtils.readFile(zf.getInputStream(entry));
			}
			zf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
}
