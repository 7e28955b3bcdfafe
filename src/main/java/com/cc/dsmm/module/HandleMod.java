/*
 * Stages each mod under DsSetting.MODS before installation. A mod folder is copied recursively. A
 * zip is extracted either whole or through its one wrapper folder, depending on its structure
 * code. The target subfolder name comes from getModFolderName, so LoadModsTask can match installed
 * mods by the same name. The listener receives 0 first and then a percentage after each mod.
 */
package com.cc.dsmm.module;

import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.listener.OnProgressChangeListener;
import com.cc.dsmm.utils.CZipUtils;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 安装前把模组放进 MODS/<文件夹名>/: 压缩包按结构码解压(结构码 2 去掉外壳文件夹), 模组文件夹直接复制。
 * 文件夹名取模组文件名去掉 .zip(getModFolderName), LoadModsTask 用同一规则判断是否已安装。
 * 数据包本身在这一步用不到, 之后由 InstallMod 整体加入。进度按已处理的模组个数报告。
 */
public class HandleMod {

	private OnProgressChangeListener listener;

	public HandleMod(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 模组在数据包 mods/ 下的文件夹名: "abc.zip" 为 "abc", 文件夹 "abc" 为 "abc"
	 */
	public static String getModFolderName(String modPath) {
		// Example: "/sd/abc.ZIP" gives "abc", because the extension test ignores case. A directory
		// named "abc.zip" keeps its full name.
		String name = new File(modPath).getName();
		if (!new File(modPath).isDirectory() && name.toLowerCase().endsWith(".zip")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	public void Advanced(String pack, List<CMod> mods) {
		// The pack argument is not read here. An empty mods list reports only 0.
		listener.onChange(0);
		for (int i = 0; i < mods.size(); i++) {
			CMod mod = mods.get(i);
			File file = new File(mod.getPath());
			String folder = getModFolderName(mod.getPath());
			String save = new StringBuffer().append(DsSetting.MODS).append("/").append(folder).toString();
			if (file.isDirectory()) {
				copyFolder(file, new File(save));
			} else if (file.isFile()) {
				// A stored structure code above 0 is used as is; otherwise the zip is scanned with
				// ZipIsMod. Codes 0 and 1 both extract the whole archive into the save folder.
				int structure = mod.getStructure() > 0 ? mod.getStructure() : VerificationMod.ZipIsMod(mod.getPath());
				if (structure == 2) {
					// Structure 2 passes the one-folder-deep wrapper found by getWrapperFolder so
					// the extraction can unwrap it.
					CZipUtils.unZipFolder(mod.getPath(), DsSetting.MODS, folder, getWrapperFolder(mod.getPath()));
				} else {
					CZipUtils.unZip(mod.getPath(), save);
				}
			}
			// Integer division: with 3 mods the reports are 33, 66 and 100.
			listener.onChange((i + 1) * 100 / mods.size());
		}
	}

	/**
	 * 含有 modinfo.lua 的外壳文件夹, 如 "abc/"
	 */
	private String getWrapperFolder(String zip) {
		for (String name : ZipUtils.getZipAllEntry(zip)) {
			// Matches only an entry exactly one folder deep, such as "abc/modinfo.lua", and
			// returns "abc/". Returns "" when no such entry exists.
			if (name.endsWith("/modinfo.lua") && FileUtils.getCharNumInString(name, "/") == 1) {
				return name.substring(0, name.indexOf("/") + 1);
			}
		}
		return "";
	}

	private void copyFolder(File src, File dest) {
		// Each recursive call catches its own IOException, so a file that fails to copy is skipped
		// while its siblings still copy. Files with the same name in an existing destination are
		// overwritten.
		try {
			if (src.isDirectory()) {
				dest.mkdirs();
				File[] files = src.listFiles();
				if (files != null) {
					for (File f : files) {
						copyFolder(f, new File(dest, f.getName()));
					}
				}
			} else {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dest);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
