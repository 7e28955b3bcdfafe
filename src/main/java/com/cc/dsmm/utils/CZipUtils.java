/*
 * Builds zip archives from a folder and lists, searches, reads and extracts entries of existing
 * archives, using Apache Ant's zip classes. The listing and search methods open a ZipFile, walk or
 * look up its entries and close it again. The extract methods join a target directory with entry
 * names and check each output path with isInsideDir before writing. getZipEntryName and
 * getZipEntryParent split slash-separated entry names, and getZipFristFolder filters
 * getZipAllEntry's output by slash depth. Every method opens its own archive and keeps no state
 * between calls, and most catch errors and print them instead of throwing.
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

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * @说明 Zip工具类 
 * @作用  实现压缩包的各种操作
 *  1、实现文件夹的压缩；
 *  2、获取某个压缩包下文件树集合；
 *  3、获取某个压缩包下的第一目录的名称；
 *  4、实现压缩包的解压操作；
 *  5、读取压缩包内的文本和图片。
 *
 */
public class CZipUtils { 
	/**
	 * 罗列ZIP包下的文件树集合
	 */
	public static List<String> getZipAllEntry(String httpZip)
	{
		// The result is an empty list, never null, when the path is null or the file does not
		// exist; it holds raw entry names exactly as stored in the archive.
		List<String> entrys = new ArrayList<String>();
		ZipFile zipFile = null;
		if (httpZip != null){
			File file = new File(httpZip);
			if (!file.exists()){
				return entrys;
			}
			try {
				zipFile = new ZipFile(httpZip);
				} catch (Exception e) {
			     e.printStackTrace();
		        }
		        try{
		        	Enumeration<ZipEntry> enums = zipFile.getEntries();
		        	/**逐个记录压缩包内的条目名称*/
		        	while (enums.hasMoreElements()) {
		        		ZipEntry zipentry = enums.nextElement();
		        		entrys.add(zipentry.getName());
		        	}
		        	zipFile.close();
		        }catch (Exception e) {
				}		
	     }
		return entrys;
	 }
	
    /**
     * 压缩文件夹下的所有文件
     * @param mulFilePaths 要压缩的文件夹路径
     * @param zipFileName 压缩生成的 Zip 路径
     * @param hasSubFolder 是否以该文件夹名作为压缩包内的上级目录
     */
	public static void zipMultiFile(String mulFilePaths,String zipFileName,boolean hasSubFolder) {
        // Only the children of a directory are added, so if mulFilePaths is a plain file the
        // archive is created with no entries. With hasSubFolder, zipping /sd/abc stores x.txt as
        // "abc/x.txt" instead of "x.txt".
        ZipOutputStream zipOuput = null;
        try {  
            File file = new File(mulFilePaths);//目标  
            File zipFile = new File(zipFileName);//压缩文件  
            zipOuput = new ZipOutputStream(new FileOutputStream(zipFile));  
            if(file.isDirectory()){  
                File[] files = file.listFiles();  
                for(int i = 0; i < files.length; ++i){  
                	recursionZip(zipOuput, files[i], hasSubFolder?(file.getName()+File.separator):"" );  
                }  
            }  
            zipOuput.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {
            try {
                if (zipOuput != null)
                    zipOuput.close();
            } catch (IOException e) {
            }
        }
	 }
  
    /**
     * 递归压缩方法
     * @param zipOut 压缩包输出流
     * @param file 待压缩的文件或文件夹
     * @param baseDir 压缩的文件目录
     * @throws Exception
     */
    private static void recursionZip(ZipOutputStream zipOut, File file,String baseDir) throws Exception{  
        // Directories get no entry of their own and are only walked, so an empty folder is left
        // out of the archive. Each file's entry name is the accumulated baseDir plus its name:
        // with baseDir "abc/", the file sub/y.txt becomes "abc/sub/y.txt".
        if(file.isDirectory()){  
         File[] files = file.listFiles();  
         for(int i = 0; i < files.length; ++i){    		
        	 recursionZip(zipOut, files[i], baseDir + file.getName() + File.separator);          
         }  
        }else{  
         // Copies in 1 KB chunks; the finally block closes the file even when putNextEntry or
         // write fails.
         byte buffer[] = new byte[1024];   
         InputStream input = new FileInputStream(file);   
         try {
         zipOut.putNextEntry(new ZipEntry(baseDir + file.getName()));  
         int len;
         while((len=input.read(buffer))!=-1){  
        	 zipOut.write(buffer, 0, len);
         }   
         } finally {
         input.close();  
         }
        }        
    }

    /***
     * 返回压缩包下的第一目录的List<String名称>
     * @param zipPath 压缩包
     * @param isFolder null 时只返回根目录下的文件；true 时只返回一级文件夹；false 时返回一级文件夹和根目录下的文件
     */  
    @SuppressWarnings("unchecked")
	public static List<String> getZipFristFolder(String zipPath,Boolean isFolder)
    {
    	// Depth is judged by the count of "/" in each raw entry name. For the entries "a.txt",
    	// "d/", "d/b.txt" and "d/e/": null keeps "a.txt", true keeps "d/", and false keeps "a.txt"
    	// and "d/". A folder is listed only if the archive stores its own directory entry.
    	List<String> list = null;
		try {
			list = new ArrayList<String>();
			List<String> ziplist = getZipAllEntry(zipPath);
			for (String string : ziplist) {
				if (isFolder==null) {
					if (FileUtils.getCharNumInString(string, "/") < 1) {
						list.add(string);
					}
				}else {
					if (isFolder) {
						if (FileUtils.getCharNumInString(string, "/")==1) {
							if (string.endsWith("/")) {
								list.add(string);
							}
						}
					}else {
						if (FileUtils.getCharNumInString(string, "/") <= 1) {
							if (string.endsWith("/")) {
								list.add(string);
							}else {
								if (FileUtils.getCharNumInString(string, "/") < 1) {
									list.add(string);
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;	
	}
 	
    /**
     * zip文件解压方法 
     * @param zipPath  压缩包路径
     * @param descDir  解压目标目录
     */  
	   public static void unZip(String zipPath,String descDir)
	   { 
		  ZipFile zip = null;
		  BufferedInputStream is =null;
		  BufferedOutputStream  dest = null;
		  try {
			// The trailing slash makes the plain string join below form a path inside descDir.
			if (!descDir.endsWith("/")) {
				descDir = descDir + "/";
			}
		    zip = new ZipFile(zipPath);
		    FileOutputStream fos = null;
		    Enumeration<ZipEntry> entries = zip.getEntries();
		    while(entries.hasMoreElements()) {
		         ZipEntry entry = entries.nextElement();
		         if(entry.isDirectory())
		         {
		            //This Zip Entry represents a directory
		        	 File dir = new File(descDir + entry.getName());
		        	 // Entries whose names resolve outside descDir, for example through "../", are
		        	 // skipped and not written.
		        	 if (!isInsideDir(new File(descDir), dir)) {
		        		 continue;
		        	 }
		        	 dir.mkdirs();
		         }
		         else
		         { 
		        	 // Assume a Zip Entry is a file
		             File f = new File(descDir + entry.getName());
		             if (!isInsideDir(new File(descDir), f)) {
		            	 continue;
		             }
		             is = new BufferedInputStream  (zip.getInputStream(entry));
		             
		             // Parents are created here because an archive may list files without separate
		             // directory entries for their folders.
		             File parentFile = f.getParentFile();
		             if (parentFile !=null && !parentFile.exists()) {
		            	 parentFile.mkdirs();
					}
		        	 fos = new FileOutputStream(f);
		             int count;
		             byte data[] = new byte[1024];
		             dest = new BufferedOutputStream(fos, 1024);
		             while ((count = is.read(data, 0, 1024)) != -1)
		             {
		                fos.write(data, 0, count);
		             }
		             dest.flush();
		             dest.close();
		             is.close();
		             
		         }
		    }
		    zip.close();	
		} catch (Exception e) {
			e.printStackTrace();
		  } finally {
			// Closes whatever an exception left open partway through an entry.
			try {
				if (zip != null)
					zip.close();
				if (dest != null)
					dest.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		  }
	}
	   
    /**
     * zip文件夹结构解压方法 
     * @param src_zip_path  源Zip包的地址
     * @param save_path  保存的目标目录
     * @param in_zip_path  解压出的文件在保存目录下的相对路径前缀，可为空
     * @param zip_folder  压缩包中要解压的文件夹路径
     */  
    
    public static void unZipFolder(String src_zip_path,String save_path,String in_zip_path,String zip_folder) { 
		// Extracts only the entries whose name contains zip_folder, drops everything up to and
		// including its first occurrence, and re-roots the rest at save_path plus in_zip_path.
		// Example: zip_folder "mods/a", in_zip_path "x" and save_path "/sd" turn "mods/a/b/c.lua"
		// into "/sd/x/b/c.lua".
		ZipFile zip= null;
		BufferedInputStream  bufferedinputstream = null;
		FileOutputStream fileOutput=null;
	    BufferedOutputStream bufferedoutputstream=null;
    	try {	  
	    	zip = new ZipFile( src_zip_path );	  
	    	
	    	// The added slash keeps "mods/a" from matching "mods/ab/...". The test is contains, so
	    	// the folder can sit anywhere in the name, not only at its start.
	    	if (!zip_folder.endsWith("/")) {
	    		zip_folder += "/";
			}
	    	if (in_zip_path != null && !in_zip_path.equals("")) {	
	        	if (!in_zip_path.endsWith("/")) {
	        		in_zip_path += "/";
				}
			}
	    	if (!save_path.endsWith("/")) {
	    		save_path +="/";
			}
	    	Enumeration<ZipEntry> en = zip.getEntries();
	    	while( en.hasMoreElements() ) {
	    	ZipEntry ze = en.nextElement();  
	    	String w_name = ze.getName();
	    	// The folder's own directory entry has nothing to extract.
	    	if (w_name.equals(zip_folder)) {
				continue ;
				}
	    		if (w_name.contains(zip_folder)) {
    				w_name = w_name.substring(w_name.indexOf(zip_folder) + zip_folder.length() );
					if (in_zip_path != null && !in_zip_path.equals("")) {
						w_name = in_zip_path + w_name;
					}
					w_name = save_path+w_name;
					// Directory entries are skipped; folders are created below only as parents of
					// files.
					if (w_name.endsWith("/")) {
						continue;
					}
					File file = new File(w_name);
					// Output paths that resolve outside save_path are skipped.
					if (!isInsideDir(new File(save_path), file)) {
						continue;
					}
					System.out.println(w_name);
					File file_up = file.getParentFile();
					if(file_up !=null && !file_up.exists()){
						file_up.mkdirs();
					}
					bufferedinputstream = new BufferedInputStream(zip.getInputStream(ze));//读取
					fileOutput = new FileOutputStream(file);
					bufferedoutputstream = new BufferedOutputStream(fileOutput, 1024); //写入缓冲区
	                int len = 0;
	                byte[] buff = new byte[1024];
	                while((len = bufferedinputstream.read(buff, 0, 1024)) != -1){
	                	fileOutput.write(buff, 0, len);
	                }
	                bufferedoutputstream.flush();
					fileOutput.flush();
					bufferedoutputstream.close();
					bufferedinputstream.close();
	    		}
	    	}
	    	
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }finally {	    	
	    	try {		    		
				if(zip != null) {
			    		zip.close();
					}
			    if (bufferedoutputstream != null) {	
			    	bufferedoutputstream.close();
					}
			    if (fileOutput != null) {
			    	fileOutput.close();
					}
				if (bufferedinputstream != null) {
					bufferedinputstream.close();
				}
				} catch (IOException e2) {
				}	
		}
	}

    
    /**
     * zip文件解压方法 
     * @param src_zip_path  源Zip包的地址
     * @param save_path  保存的目标目录
     * @param in_zip_path  保存目录下的相对路径，不为空时文件以其条目名称保存在此路径下
     * @param zipEntryName  压缩包中要解压的条目路径(如：AAA/BBB/xx.xx)
     */  
    public static void unZipFile(String src_zip_path,String save_path,String in_zip_path,String zipEntryName) {      
       
		// Extracts one entry looked up by its exact name. Without in_zip_path the full entry path
		// is kept, so "AAA/BBB/xx.xx" goes to save_path + "AAA/BBB/xx.xx". With in_zip_path "out",
		// only the last segment is kept, giving save_path + "out/xx.xx".
		ZipFile zip= null;
		BufferedInputStream  bufferedinputstream = null;
		FileOutputStream fileOutput=null;
	    BufferedOutputStream bufferedoutputstream=null;
	    
	    try {
			zip = new ZipFile(src_zip_path);
			
			if (in_zip_path != null && !in_zip_path.equals("")) {
	    		if (!in_zip_path.endsWith("/")) {
					in_zip_path += "/";
				}
	    	}
	    	if (!save_path.endsWith("/")) {
	    		save_path +="/";
			}
	    	
	    	ZipEntry ze = zip.getEntry( zipEntryName );  
		    // A missing entry prints a message and returns with nothing written.
		    if (ze==null) {
		    	System.out.println("条目不存在 " + zipEntryName);
		    	zip.close();
				return ;
			}
			String entryPath = zipEntryName;
			if (in_zip_path != null && !in_zip_path.equals("")) {
				entryPath = in_zip_path + getZipEntryName(ze);
			} 			
			String save = save_path + entryPath;
			File file_out=new File(save);
			if (!isInsideDir(new File(save_path), file_out)) {
				return ;
			}
		    bufferedinputstream = new BufferedInputStream(zip.getInputStream(ze));//读取
	        File file_up = file_out.getParentFile();
	        if(file_up !=null && !file_up.exists()){
	        	file_up.mkdirs();
	          }
	        
	        fileOutput = new FileOutputStream(file_out);
			bufferedoutputstream = new BufferedOutputStream(fileOutput, 1024); //写入缓冲区
	        int len = 0;
	        byte[] buff = new byte[1024];
	        while((len = bufferedinputstream.read(buff, 0, 1024)) != -1){
	        	fileOutput.write(buff, 0, len);
	         }
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(zip != null) {
					zip.close();
					}
			    if (bufferedoutputstream != null) {	
			    	bufferedoutputstream.close();
					}
			    if (fileOutput != null) {
			    	fileOutput.close();
					}
				if (bufferedinputstream != null) {
					bufferedinputstream.close();
				}
			} catch (IOException e) {
			}		
		}
}  
  
    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the test. The
     * separator added to the base stops "/sd/out" from accepting "/sd/output", and the base
     * directory itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
    	String basePath = baseDir.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 获取ZipEntry的名称
     * @param entry
     */
    public static String getZipEntryName(ZipEntry entry) {
    	return getZipEntryName(entry.getName());
	}
    /**
     * 获取ZipEntry的名称
     * @param entryName
     */
    public static String getZipEntryName(String entryName) {
    	// Returns the last name segment without a trailing slash: "a/b/" gives "b", "a/" gives
    	// "a", "a/b.txt" gives "b.txt", and "b.txt" is returned unchanged.
    	if (entryName.endsWith("/")) {
			if (FileUtils.getCharNumInString(entryName, "/") > 1) {
				entryName = entryName.substring(0, entryName.lastIndexOf("/"));
				entryName = entryName.substring(entryName.lastIndexOf("/")+1);
			}else if (FileUtils.getCharNumInString(entryName, "/") == 1) {
				entryName = entryName.substring(0, entryName.lastIndexOf("/"));
			}
		}else {
			if (entryName.indexOf("/")!=-1) {
				entryName = entryName.substring(entryName.lastIndexOf("/")+1);
			}
		}
		return entryName;
	}
    /**
     * 获取ZipEntry的父目录
     * 
     */
    public static String getZipEntryParent(ZipEntry entry) {
    	return getZipEntryParent(entry.getName());
	}
    /**
     * 获取ZipEntry的父目录
     * 
     */
    public static String getZipEntryParent(String entryName) {
    	// Returns the parent prefix with its trailing slash, or "" at the root: "a/b/" gives "a/",
    	// "a/" gives "", "a/b.txt" gives "a/", and "b.txt" gives "".
    	if (entryName.endsWith("/")) {
			if (FileUtils.getCharNumInString(entryName, "/") > 1) {
				entryName = entryName.substring(0, entryName.lastIndexOf("/"));
				entryName = entryName.substring(0,entryName.lastIndexOf("/")+1);
			}else if (FileUtils.getCharNumInString(entryName, "/") == 1) {
				entryName = "";
			}
		}else {
			if (entryName.indexOf("/")!=-1) {
				entryName = entryName.substring(0,entryName.lastIndexOf("/")+1);
			}else {
				entryName = "";
			}
		}
		return entryName;
	}
    
    /**
	 * 读取压缩包内的文件文本
	 * @param file 压缩包
	 * @param entryName 压缩包内的条目路径
	 */
	@SuppressWarnings("unchecked")
	public static String getZipFileContent(File file,String entryName) {
		// Lines are decoded with Scanner's default charset and appended without their line breaks,
		// so "x\ny" reads back as "xy". A missing entry or any failure returns an empty string,
		// not null, because the builder is created before the archive is opened.
		StringBuilder builder = null;
		ZipFile zipFile = null;
		Scanner myScanner = null;
		try {
			builder=new StringBuilder();
			String info = null;		
			zipFile = new ZipFile(file);
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry !=null) {
				myScanner = new Scanner(zipFile.getInputStream(entry));
			    while (myScanner.hasNextLine()){
			    	info = myScanner.nextLine();
			    	builder.append(info);
			    		} 
			    myScanner.close();
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myScanner != null)
				myScanner.close();
			// Makes sure the archive is released even when reading failed partway.
			ZipFile.closeQuietly(zipFile);
		}
		return builder.toString();
	}
	/**
     * 读取压缩包内的图片
     * @param zipSrc 压缩包路径
     * @param srcName 压缩包内的图片条目路径
     * @throws IOException
     */
	public static  Bitmap getZipImage(String zipSrc,String srcName) throws IOException {
    	// Returns null when the entry is missing or BitmapFactory cannot decode it. Unlike most
    	// methods here, errors opening the archive are thrown to the caller.
    	Bitmap bitmap = null;
    	 	ZipFile zipFile = new ZipFile(zipSrc); 	 	
    	 	ZipEntry entry = zipFile.getEntry(srcName);
    	 	if (entry != null) {
    	 		bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(entry));
			}
    	 	zipFile.close();
    	return bitmap;
	}
	
	/**
	 * @作用 获取压缩包内 mods/ 下一级目录的名称集合
	 */
	public static Set<String> getAllMods(String httpZip)
	{
		// Collects the segment after "mods/" from names with exactly two slashes. Both "mods/foo/"
		// and "mods/foo/x.lua" yield "foo", the set drops the duplicates, and deeper names such as
		// "mods/foo/bar/" are ignored.
		Set<String> sMods = new HashSet<String>();
		ZipFile zipFile = null;
		if (httpZip !=null){
			File file = new File(httpZip);
			if (!file.exists()){
				return sMods;
			}
		    try {
				zipFile = new ZipFile(httpZip);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try{
				Enumeration<ZipEntry> enums = zipFile.getEntries();
				while (enums.hasMoreElements()) {
					ZipEntry zipentry = enums.nextElement();
					if (zipentry.getName().startsWith("mods/")) {
						if (FileUtils.getCharNumInString(zipentry.getName(), "/")==2) {
							sMods.add(zipentry.getName().substring(zipentry.getName().indexOf("/")+1, zipentry.getName().lastIndexOf("/")));
						}
					}
				}							
				zipFile.close();
			}catch (Exception e) {
				System.out.println("出错了! " + e.getMessage());
			}   	
		}
		return sMods;
			
	 }
	/**
	 * 查询压缩包内是否包含有指定的文件路径
	 * @param httpZip 压缩包路径
	 * @param zipEntryName 压缩包内的条目路径
	 */
	public static Boolean isFileInZip(String httpZip,String zipEntryName) {
		// Matches only an exact entry name, and returns false both when the entry is absent and
		// when the archive cannot be opened.
		Boolean isInZip = new Boolean(false);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(httpZip);
			ZipEntry entry = zipFile.getEntry(zipEntryName);
			if (entry != null) {
				isInZip = new Boolean(true);
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInZip;
	}
	
	/**
	 * Unlike isFileInZip, this is true when any entry's name contains zipEntryName anywhere. So
	 * "mods/" is found through "mods/a/b.lua" even without a directory entry, and the scan stops
	 * at the first match.
	 */
	public static Boolean isFolderInZip(String httpZip,String zipEntryName) {
		Boolean isInZip = new Boolean(false);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(httpZip);
			Enumeration<ZipEntry> entrys = zipFile.getEntries();
			while(entrys.hasMoreElements()){
				String bz = entrys.nextElement().toString();
				if (bz.contains(zipEntryName)) {
					isInZip =  new Boolean(true);
					break;
				}						
			}		
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInZip;
	}

	/**快速读取压缩包内的 modsettings.lua 剖析文本*/
	 public static String readModsettings(String zipPath){ 
		  	// Reads the fixed entry "mods/modsettings.lua" through FileUtils.readFile and returns
		  	// null when the entry is absent or reading fails.
		  	String modsettings=null;
		    try{  
		        ZipFile zipFile = new ZipFile(zipPath);  
		        ZipEntry zipEntry = zipFile.getEntry("mods/modsettings.lua");  
		        if (zipEntry !=null) {
		        	InputStream is = zipFile.getInputStream(zipEntry);	  
				    modsettings = FileUtils.readFile(is);
		      }   
		  	  zipFile.close();
              }catch(Exception e){  
            e.printStackTrace();  
       }  
	      return modsettings;
	}
	 /**快速读取 Apk 内的 modsettings.lua 剖析文本*/
	 public static String readModsettingsInApk(String zipPath){ 
		  	// Same as readModsettings, but for the entry under the "assets/" folder where an APK
		  	// packs its assets.
		  	String modsettings=null;
		    try{  
		        ZipFile zipFile = new ZipFile(zipPath);  
		        ZipEntry zipEntry = zipFile.getEntry("assets/mods/modsettings.lua");  
		        if (zipEntry !=null) {
		        	InputStream is = zipFile.getInputStream(zipEntry);	  
				    modsettings = FileUtils.readFile(is);
		      }   
		  	  zipFile.close();
            }catch(Exception e){  
          e.printStackTrace();  
     }  
    return modsettings;
}
	
}
