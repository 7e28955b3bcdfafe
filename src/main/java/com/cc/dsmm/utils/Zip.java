/*
 * Rebuilds an existing zip with extra or replacing files through java.util.zip, whose ZipFile and
 * ZipOutputStream use UTF-8 names by default. The call order is: construct, addFiles, optionally
 * setInstallModsSize, then appendFiles once. appendFiles blocks while multProg and setIsExit may
 * run on another thread through the volatile fields. The steps, the progress math and the restore
 * on failure match CZip, except that no zip handle is kept between the constructor and
 * appendFiles.
 */
package com.cc.dsmm.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 向已有压缩包追加/替换文件 (java.util.zip 版, CZip 是 org.apache.tools.zip 版的孪生类)
 * 构造时试开压缩包(打不开就抛出IOException)后随即关闭, 故无 close();
 * appendFiles: 压缩包改名为同目录的 .bak, 从 .bak 重写压缩包(跳过被新文件替换的条目), 再写入新文件, 最后删除 .bak。
 * 进度的总量取 保留条目的字节数 + max(setInstallModsSize 的值, 新文件的实际字节数);
 * setIsExit(true) 后在条目之间停止, 丢弃新写的一半并把 .bak 改回原压缩包; 写入出错也这样恢复并抛出 RuntimeException。
 */
public class Zip {

	private String zipPath;
	// 本地文件(或文件夹) 与 其在压缩包内的路径
	private List<String[]> files = new ArrayList<String[]>();

	/**
	 * The expected size of the new files. It is used in the total only when it exceeds their real
	 * size.
	 */
	private long installModsSize = 0;
	private volatile long writeSize = 0;
	private volatile long allSize = 0;
	private volatile Boolean isExit = new Boolean(false);

	public Zip(String zipPath) throws IOException {
		this.zipPath = zipPath;
		// 不是zip(或不存在)时抛出
		new ZipFile(zipPath).close();
	}

	public void setInstallModsSize(long installModsSize) {
		this.installModsSize = installModsSize;
	}

	public void setIsExit(Boolean isExit) {
		this.isExit = isExit;
	}

	/**
	 * @param file {本地路径, 压缩包内路径}, 文件夹会把其中的文件递归加到该路径下
	 */
	public void addFiles(String[] file) {
		files.add(file);
	}

	/**
	 * 进度 0-100 (按已写入字节)
	 */
	public int multProg() {
		// Integer percent: 250 of 1000 gives 25. It is clamped at 100 since entries with unknown
		// size are copied but not counted in allSize.
		if (allSize <= 0)
			return 0;
		long p = writeSize * 100 / allSize;
		return (int) (p > 100 ? 100 : p);
	}

	// 开始追加
	public void appendFiles() {
		File zip = new File(zipPath).getAbsoluteFile();
		File bak = new File(zip.getParentFile(), ".bak");
		ZipFile old = null;
		ZipOutputStream out = null;
		boolean renamed = false;
		try {
			Map<String, File> newFiles = new LinkedHashMap<String, File>();
			for (String[] f : files) {
				listFiles(new File(f[0]), f[1], newFiles);
			}
			// The single .bak name is shared by all zips in this folder, so any leftover one goes
			// first.
			if (bak.exists())
				bak.delete();
			if (!zip.renameTo(bak))
				throw new IOException(new StringBuffer().append("无法重命名: ").append(zip.getPath()).toString());
			// Only after this point does the catch block delete the zip and move .bak back.
			renamed = true;

			old = new ZipFile(bak);
			// 统计总量
			long keep = 0;
			long add = 0;
			for (Enumeration<? extends ZipEntry> en = old.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				// Sums uncompressed sizes, matching what copy counts; -1 for unknown is skipped.
				// Example: 600 kept, 300 new and an installModsSize of 500 give 1100.
				if (!newFiles.containsKey(e.getName()) && e.getSize() > 0)
					keep += e.getSize();
			}
			for (File f : newFiles.values())
				add += f.length();
			writeSize = 0;
			allSize = keep + Math.max(installModsSize, add);

			out = new ZipOutputStream(new FileOutputStream(zip));
			byte[] buf = new byte[8192];
			// 先写回原有条目(被替换的跳过)
			for (Enumeration<? extends ZipEntry> en = old.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				// Replaced names are skipped here so that the new file's entry is the only one
				// with that name.
				if (newFiles.containsKey(e.getName()))
					continue;
				// Stopping happens only between entries; an entry already begun is written to the
				// end.
				if (isExit)
					throw new InterruptedException();
				ZipEntry ne = new ZipEntry(e.getName());
				ne.setTime(e.getTime());
				ne.setMethod(e.getMethod());
				// java.util.zip's ZipOutputStream rejects a STORED entry whose size, compressed
				// size and CRC are not set before putNextEntry; for stored data the compressed
				// size equals the size.
				if (e.getMethod() == ZipEntry.STORED) {
					ne.setSize(e.getSize());
					ne.setCompressedSize(e.getSize());
					ne.setCrc(e.getCrc());
				}
				out.putNextEntry(ne);
				if (!e.isDirectory())
					copy(old.getInputStream(e), out, buf);
				out.closeEntry();
			}
			// 再写入新文件
			for (Map.Entry<String, File> f : newFiles.entrySet()) {
				if (isExit)
					throw new InterruptedException();
				ZipEntry ne = new ZipEntry(f.getKey());
				ne.setTime(f.getValue().lastModified());
				// New entries take the stream's default method, so no size or CRC is needed up
				// front.
				out.putNextEntry(ne);
				copy(new FileInputStream(f.getValue()), out, buf);
				out.closeEntry();
			}
			out.close();
			out = null;
			old.close();
			old = null;
			bak.delete();
			// Reports 100 even if the estimate did not match the bytes written.
			writeSize = allSize;
		} catch (Exception e) {
			try {
				if (out != null)
					out.close();
				if (old != null)
					old.close();
			} catch (IOException e1) {
			}
			// 恢复原压缩包
			if (renamed) {
				// Drops the half-written zip and renames the unchanged .bak back.
				zip.delete();
				bak.renameTo(zip);
			}
			// A stop ends quietly after the restore; any other exception is rethrown with its
			// message.
			if (!(e instanceof InterruptedException))
				throw new RuntimeException(new StringBuffer().append("写入压缩包失败: ").append(e.getMessage()).toString(), e);
		}
	}

	// 文件夹递归展开为 条目名->文件
	private void listFiles(File file, String entry, Map<String, File> map) {
		// Without the trailing slash, names never get "//", and an empty entry places children at
		// the root. Example: "mods/" with a.txt and sub/b.txt gives "mods/a.txt" and
		// "mods/sub/b.txt".
		if (entry.endsWith("/"))
			entry = entry.substring(0, entry.length() - 1);
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			if (list == null)
				return;
			for (File f : list) {
				listFiles(f, entry.equals("") ? f.getName() : entry + "/" + f.getName(), map);
			}
		} else if (file.isFile()) {
			// A later duplicate name overwrites the file but keeps its first position in the
			// LinkedHashMap.
			map.put(entry, file);
		}
	}

	private void copy(InputStream in, ZipOutputStream out, byte[] buf) throws IOException {
		try {
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				// Counting per buffer keeps multProg moving inside one large entry.
				writeSize += len;
			}
		} finally {
			in.close();
		}
	}
}
