/*
 * Prepares patch zips for installation in two calls. AdvancedBack maps every patch entry to the
 * name it will have in the pack, copies the pack's current file for each such name into one new
 * backup zip, and records that zip in the patch list. AdvancedUnZip then extracts each patch into
 * DsSetting.CACHE, unwrapped when needed. Both derive the wrapper folder the same way, through
 * getStructure and getWrapper.
 */
package com.cc.dsmm.module;

import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WritePatchInfo;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnProgressChangeListener;
import com.cc.dsmm.utils.CZipUtils;
import com.cc.dsmm.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 补丁的准备工作: AdvancedBack 把补丁将要覆盖的、数据包里现有的文件备份成 BACKUP 下的一个压缩包并记入备份列表;
 * AdvancedUnZip 把补丁解压到 CACHE (结构码 2 时去掉外壳文件夹), 之后由 InstallPatch 整体加入数据包。
 * 一次安装的所有补丁合成一个备份, 名为 "第一个补丁名_时间.zip"; 没有要覆盖的文件时不建备份;
 * 外壳文件夹取第一个带 "/" 的条目的第一级目录; 进度按已解压的补丁个数报告。
 */
public class HandlePatch {

	private OnProgressChangeListener listener;

	public HandlePatch(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 备份数据包里将被补丁覆盖的文件
	 * @param pack 数据包
	 * @param patches 补丁
	 * @param isRog 巨人国(true)或海难(false), 记为 "r"/"s"
	 */
	public void AdvancedBack(String pack, List<CMod> patches, boolean isRog) throws IOException {
		// 补丁写入数据包的条目名
		Set<String> names = new LinkedHashSet<String>();
		// Names repeated across patches are kept once, in first-seen order, so the backup holds
		// each pack file only once.
		for (CMod patch : patches) {
			ZipFile zf = new ZipFile(new File(patch.getPath()), "UTF-8");
			try {
				String wrapper = getWrapper(patch.getPath(), getStructure(patch));
				for (Enumeration<ZipEntry> en = zf.getEntries(); en.hasMoreElements();) {
					ZipEntry entry = en.nextElement();
					// Directory entries and entries outside the wrapper produce null and are
					// skipped.
					String name = getTargetName(entry, wrapper);
					if (name != null)
						names.add(name);
				}
			} finally {
				zf.close();
			}
		}

		// Requires at least one patch, because the backup is named after the first one.
		File backup = getBackupFile(patches.get(0).getName());
		backup.getParentFile().mkdirs();
		int size = 0;
		ZipFile packZip = new ZipFile(new File(pack), "UTF-8");
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(backup);
			out.setEncoding("UTF-8");
			for (String name : names) {
				ZipEntry old = packZip.getEntry(name);
				// A name the pack lacks is a new file, not an overwrite, so it needs no backup.
				if (old == null || old.isDirectory())
					continue;
				ZipEntry ne = new ZipEntry(name);
				ne.setTime(old.getTime());
				out.putNextEntry(ne);
				// copy closes the pack entry's stream; the output stays open for the next entry.
				copy(packZip.getInputStream(old), out);
				out.closeEntry();
				size++;
			}
		} finally {
			if (out != null)
				out.close();
			packZip.close();
		}
		// No overwritten files means an empty zip was written; it is deleted instead of being
		// listed.
		if (size == 0) {
			backup.delete();
			CMessage.ToaInUiThreadShort("补丁没有覆盖数据包中的文件, 无需备份");
			return;
		}

		// 记入备份列表(保留以前的记录); 备份的条目都在根目录, 结构码为 1, 还原时不去掉任何文件夹
		CMod back = new CMod(backup.getName(), backup.getPath(), "补丁备份", false, 1, false);
		back.setRog_or_sw(isRog ? "r" : "s");
		// Reads the existing list, adds the backup, and writes everything back, so earlier records
		// are kept. A record with the same file name is replaced.
		Map<String, CMod> map = WritePatchInfo.readPatchsList(DsSetting.patch_list_file_path);
		map.put(back.getName(), back);
		WritePatchInfo.writePatchsList(DsSetting.patch_list_file_path, new ArrayList<CMod>(map.values()));
	}

	/**
	 * 解压补丁到 CACHE
	 * @param pack 数据包(此处不用)
	 * @param patches 补丁, 按顺序解压, 后面的覆盖前面的
	 */
	public void AdvancedUnZip(String pack, List<CMod> patches) {
		listener.onChange(0);
		for (int i = 0; i < patches.size(); i++) {
			CMod patch = patches.get(i);
			String wrapper = getWrapper(patch.getPath(), getStructure(patch));
			if (wrapper.equals("")) {
				CZipUtils.unZip(patch.getPath(), DsSetting.CACHE);
			} else {
				CZipUtils.unZipFolder(patch.getPath(), DsSetting.CACHE, "", wrapper);
			}
			// Integer division: with 2 patches the reports are 50 and 100.
			listener.onChange((i + 1) * 100 / patches.size());
		}
	}

	private int getStructure(CMod patch) {
		// Patches are classified by ZipIsOtherFile, which looks for game data folders, not by
		// ZipIsMod.
		return patch.getStructure() > 0 ? patch.getStructure() : VerificationMod.ZipIsOtherFile(patch.getPath());
	}

	/**
	 * 结构码 2 时的外壳文件夹, 如 "abc/"; 否则 ""
	 */
	private String getWrapper(String zip, int structure) {
		if (structure != 2)
			return "";
		for (String name : ZipUtils.getZipAllEntry(zip)) {
			// indexOf greater than 0 skips entries with no slash or a leading slash. The first
			// entry that passes decides the wrapper; for example, "abc/scripts/x.lua" gives
			// "abc/".
			if (name.indexOf("/") > 0)
				return name.substring(0, name.indexOf("/") + 1);
		}
		return "";
	}

	/**
	 * 条目在数据包里的名字; 目录或不在外壳文件夹里的条目为 null
	 */
	private String getTargetName(ZipEntry entry, String wrapper) {
		String name = entry.getName();
		if (entry.isDirectory() || !name.startsWith(wrapper))
			return null;
		name = name.substring(wrapper.length());
		// Example: wrapper "abc/" and entry "abc/scripts/a.lua" give "scripts/a.lua". With wrapper
		// "", every file entry keeps its full name. The wrapper's own entry becomes "" and is
		// dropped.
		return name.equals("") ? null : name;
	}

	private File getBackupFile(String patchName) {
		// The ".zip" suffix is removed ignoring case, so "Fix.ZIP" becomes "Fix".
		if (patchName.toLowerCase().endsWith(".zip"))
			patchName = patchName.substring(0, patchName.length() - 4);
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File file = new File(DsSetting.BACKUP, new StringBuffer().append(patchName).append("_").append(time).append(".zip").toString());
		// The timestamp has one-second resolution. If that name is already taken, suffixes _1, _2
		// and so on are tried until an unused name is found.
		for (int i = 1; file.exists(); i++) {
			file = new File(DsSetting.BACKUP, new StringBuffer().append(patchName).append("_").append(time).append("_").append(i).append(".zip").toString());
		}
		return file;
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
