/*
 * Shows a dialog describing a mod packaged as an archive file. showModApi builds the view and
 * starts LoadModInfoTask, which on a background thread finds the first modinfo.lua entry and the
 * first png, jpg or jpeg entry. It parses the modinfo.lua with readModInfoFile into key/value
 * pairs and turns them into labelled rows with initMod. On the UI thread the task then fills a
 * RecyclerView with the rows, sets the decoded icon and shows the view in a dialog. A loading
 * dialog covers the work and, after five seconds, gains a cancel button that cancels the task held
 * in the outer loadModInfo field.
 */
package com.cc.dsmm.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.dsmm.R;
import com.cc.dsmm.adapter.ModInfoAdapter;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.entity.CMod;
import com.cc.dsmm.utils.FileUtils;
import com.cc.dsmm.views.ZipFolder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ModInfo {
     /**
      * The most recently started task; the cancel button of the delayed loading dialog reaches the
      * task through this field, so it stays set after showModApi returns.
      */
     private LoadModInfoTask loadModInfo;

     public ModInfo(){
     }

     /**
      * Only a path that is a regular file is read. The time and size line is filled and the
      * default icon set before the task runs, so the icon stays default when the archive has no
      * decodable image.
      */
     public void showModApi(CMod cm){
       if(new File(cm.getPath()).isFile()){
          RelativeLayout v = (RelativeLayout)DsSetting.activity.getLayoutInflater().inflate(R.layout.show_mod,null);
          TextView tvName = (TextView)v.findViewById(R.id.show_mod_name);
          TextView tvTime = (TextView)v.findViewById(R.id.show_mod_time);
          RecyclerView recy = (RecyclerView)v.findViewById(R.id.show_mod_text);
          recy.setLayoutManager(new LinearLayoutManager(DsSetting.activity));
          recy.setHasFixedSize(true);
          ImageView img = (ImageView)v.findViewById(R.id.show_mod_icon);
          tvTime.setText(new StringBuffer().append(FileUtils.getFileTime(cm.getFile_time())).append(" ")
               .append(FileUtils.getFileSize(new File(cm.getPath()))).toString());
          img.setImageResource(R.drawable.fcf);
          tvName.setText(cm.getName());
          // Must be created and executed on the UI thread, because onPreExecute builds dialogs and
          // a Handler bound to the looper of the calling thread.
          loadModInfo = new LoadModInfoTask(recy,v,img,cm);
          loadModInfo.execute(cm.getPath());
       } else {
         CMessage.DiaInUiThreadNoButton(null,"暂不支持文件夹!");
       }
    }

     /**
      * Reads key/value pairs from lines containing a space-equals-space separator and skips other
      * lines; a later duplicate key overwrites an earlier one. Any exception stops reading, and
      * the pairs found so far are returned.
      */
     public Map<String,Object> readModInfoFile(InputStream is) {
        Map<String,Object> map = null;
        try {
           map = new HashMap<>();
           Scanner s = new Scanner(is);
           while(s.hasNextLine()){
              String line = s.nextLine();
              if(line.indexOf(" = ")!=-1) {
                  // With a quote anywhere on the line, the value starts one character past the
                  // separator to skip the opening quote, and its last character is dropped below.
                  // So name = "My Mod" gives key name and value My Mod, while priority = 0 gives
                  // 0.
                  String value = line.indexOf("\"")!=-1?line.substring(line.indexOf(" = ")+4):line.substring(line.indexOf(" = ")+3);
                  String key =  line.substring(0, line.indexOf(" = "));
                  if(line.indexOf("\"")!=-1)
                     value = value.substring(0,value.length()-1);
                 map.put(key,value);
              }
          }
        } catch (Exception e){
           e.getLocalizedMessage();
        }
         return map;
     }


     /**
      * Appends label/value rows in a fixed order: optional identity and version rows, then the
      * three compatibility rows, which are always present, then an optional link, the description
      * lines and finally the path, which is always last.
      */
     private List<String[]> initMod(Map<String,Object> map,String path,List<String[]> list){
         if(map.get("--author")!=null)
           list.add(new String[]{"原作者",map.get("--author").toString()});
         if(map.get("--name")!=null)
           list.add(new String[]{"原名称", map.get("--name").toString()});
         if(map.get("author")!=null) {
             String author = map.get("author").toString();
             // A quote can survive parsing: author = "X" followed by a trailing space loses only
             // the space in readModInfoFile and leaves X", which this trims to X.
             author = author.endsWith("\"")?author.substring(0,author.length()-1):author;
             list.add(new String[]{"作者", author});
         }
         if(map.get("name")!=null)
          list.add(new String[]{"名称",map.get("name").toString()});
         if(map.get("version")!=null) {
             String ver = map.get("version").toString();
             // Cuts at the last quote. For example, version = "1.0" -- note arrives as 1.0" -- not
             // and becomes 1.0.
             ver = ver.contains("\"")?ver.substring(0,ver.lastIndexOf("\"")):ver;
             list.add(new String[]{"版本",ver});
         }
         if(map.get("priority")!=null)
          list.add(new String[]{"优先级",map.get("priority").toString()});
         if(map.get("api_version")!=null)
            list.add(new String[]{"API版本",map.get("api_version").toString()});
         // true maps to yes, false to no, and any other text or a missing key to unknown, so the
         // row is added in every case; the next two keys follow the same rule.
         if(map.get("dont_starve_compatible")!=null) {
            String token = map.get("dont_starve_compatible").toString();
            if(token.equals("true"))
                list.add(new String[]{"兼容原版饥荒","是"});
            else  if(token.equals("false"))
                list.add(new String[]{"兼容原版饥荒","否"});
            else{
              list.add(new String[]{"兼容原版饥荒","未知"});
            }
         } else{
             list.add(new String[]{"兼容原版饥荒","未知"});
         }
         if(map.get("reign_of_giants_compatible")!=null) {
            String token = map.get("reign_of_giants_compatible").toString();
            if(token.equals("true"))
                list.add(new String[]{"兼容巨人国DLC","是"});
            else if(token.equals("false"))
                list.add(new String[]{"兼容巨人国DLC","否"});
            else{
               list.add(new String[]{"兼容巨人国DLC","未知"});
            }
         } else{
             list.add(new String[]{"兼容巨人国DLC","未知"});
         }
         if(map.get("shipwrecked_compatible")!=null) {
            String token = map.get("shipwrecked_compatible").toString();
            if(token.equals("true"))
                list.add(new String[]{"兼容海难DLC","是"});
            else if(token.equals("false"))
                list.add(new String[]{"兼容海难DLC","否"});
            else
                list.add(new String[]{"兼容海难DLC","未知"});
         } else{
            list.add(new String[]{"兼容海难DLC","未知"});
         }
          if(map.get("forumthread") != null){
               // An empty link is skipped.
               if(!map.get("forumthread").toString().equals(""))
                   list.add(new String[]{"相关链接",map.get("forumthread").toString()});
          }
          if(map.get("description") != null) {
             // The regex matches a backslash followed by n as two literal characters, as they
             // appear in the Lua text, so each escaped line break starts a new row; only the first
             // row carries the label.
             String[] str = map.get("description").toString().split("\\\\n");
             for (int i = 0;i < str.length;i++) {
                  if(i == 0)
                      list.add(new String[]{"简介", str[i]});
                  else list.add(new String[]{"", str[i]});
             }
          }
           list.add(new String[]{"路径", path});
        return list;
    }


   /**
    * Reads the archive off the UI thread and shows the result. The list and bm fields are written
    * in doInBackground and read in onPostExecute.
    */
   public class LoadModInfoTask extends AsyncTask<String,Integer,List<String[]>> {
       private ImageView img;
       /**
        * The loading dialog. ShowCancelRunnable may replace it, and onPostExecute and onCancelled
        * dismiss whichever instance is current at that point.
        */
       private AlertDialog ab;
       private CMod cm;
       private RecyclerView recy;
       private View view;
       private List<String[]> list;
       private Bitmap bm;

       public LoadModInfoTask(RecyclerView recy, View v, ImageView img,CMod cm){
            this.recy = recy;
            this.view = v;
            this.img = img;
            this.cm = cm;
       }


        @Override
        protected void onPreExecute() {
            ab = new AlertDialog.Builder(DsSetting.activity).create();
            ab.setMessage("加载中...");
            ab.setCancelable(false);
            // After five seconds the loading dialog is swapped for one with a cancel button,
            // provided it is still showing.
            new Handler().postDelayed(new DelayedCheckRunnable(),5000);
            ab.show();
        }

        @Override
        protected List<String[]> doInBackground(String... strings) {
           boolean hasModinfo = false;
           boolean hasImage = false;
           ZipFile oldZipFile = null;
           java.util.zip.ZipFile localzipFile = null;
           try {
                 // The Apache reader is tried first. Any exception from it, including one thrown
                 // while opening the file, moves the work to the JDK reader below.
                 oldZipFile = new ZipFile(strings[0]);//旧的压缩文件
                 Enumeration<ZipEntry> oldEntries = oldZipFile.getEntries();
                 while (oldEntries.hasMoreElements()) {
                     // Cancellation is checked once per entry; a cancelled task returns null, and
                     // AsyncTask then runs onCancelled instead of onPostExecute.
                     if(isCancelled())return null;
                     ZipEntry entry = oldEntries.nextElement();
                     if (entry.getName().endsWith("/")) continue;
                     // Matching is by name suffix, so a modinfo.lua or an image at any folder
                     // depth counts, and only the first of each in entry order is used.
                     if (entry.getName().endsWith("modinfo.lua") || entry.getName().endsWith(".png")
                             || entry.getName().endsWith(".jpeg") || entry.getName().endsWith(".jpg")) {
                         if (entry.getName().endsWith("modinfo.lua")) {
                             if (hasModinfo == false) {
                                 Map<String, Object> map = readModInfoFile(oldZipFile.getInputStream(entry));
                                 list = new ArrayList<>();
                                 list = initMod(map, strings[0], list);
                                 hasModinfo = true;
                             }
                         } else {
                             if (hasImage == false) {
                                 // decodeStream yields null for data it cannot decode. hasImage is
                                 // set anyway, so no later image is tried.
                                 bm = BitmapFactory.decodeStream(oldZipFile.getInputStream(entry));
                                 hasImage = true;
                             }
                         }
                     }
                     // Stops early once both are found. Without a modinfo.lua, list stays null and
                     // onPostExecute shows no dialog.
                     if (hasModinfo == true && hasImage == true) break;
                 }
                 return list;
           } catch (Exception e){
             // fall back to the JDK zip reader, keeping whatever was already found
             try {
                 // Both flags carry over, so anything already read is not read
                 // again.
                 localzipFile=new java.util.zip.ZipFile(strings[0]);
                 Enumeration<? extends java.util.zip.ZipEntry> oldEntries =  localzipFile.entries();
                 while (oldEntries.hasMoreElements()) {
                     if(isCancelled())return null;
                     java.util.zip.ZipEntry entry = oldEntries.nextElement();
                     if (entry.getName().endsWith("/")) continue;
                     if (entry.getName().endsWith("modinfo.lua") || entry.getName().endsWith(".png")
                             || entry.getName().endsWith(".jpeg") || entry.getName().endsWith(".jpg")) {
                         if (entry.getName().endsWith("modinfo.lua")) {
                             if (hasModinfo == false) {
                                 Map<String, Object> map = readModInfoFile(localzipFile.getInputStream(entry));
                                 list = new ArrayList<>();
                                 list = initMod(map, strings[0], list);
                                 hasModinfo = true;
                             }
                         } else {
                             if (hasImage == false) {
                                 bm = BitmapFactory.decodeStream(localzipFile.getInputStream(entry));
                                 hasImage = true;
                             }
                         }
                     }
                     if (hasModinfo == true && hasImage == true) break;
                 }
                 return list;
             } catch (Exception e2){
                 // The error is shown through CMessage, and the method then falls through to the
                 // final return.
                 CMessage.DiaInUiThreadNoButton(null, e2.getMessage());
             }
           } finally {
             // Both archives are closed on every path, the returns included.
             ZipFile.closeQuietly(oldZipFile);
             try {
                 if (localzipFile != null) localzipFile.close();
             } catch (Exception e3){ }
           }
           // Reached only when both readers throw, after their error is shown. Any list already
           // built is not returned.
           return null;
        }

        /**
         * Runs on the UI thread. With a null result only the loading dialog is dismissed;
         * otherwise the rows feed a new ModInfoAdapter, and the prepared view is shown in a dialog
         * whose folder button opens the archive with ZipFolder.
         */
        @Override
        protected void onPostExecute(List<String[]> strings) {
            try {
               if(bm != null)
                    img.setImageBitmap(bm);
               if(strings!=null) {
                    ModInfoAdapter adapter = new ModInfoAdapter(DsSetting.activity);
                    adapter.setDataList(strings);
                    recy.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
                    builder.setView(view);
                    builder.setNegativeButton("目录", new OpenFolderClickListener());
                    builder.setNeutralButton("关闭", null);
                    builder.show();
                }
            } catch (Exception e){
               Toast.makeText(DsSetting.activity,e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
               // Dismissal sits in finally, so the loading dialog closes even when building the
               // result dialog throws.
               if(ab!=null)
               ab.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

       /**
        * Runs instead of onPostExecute after a cancel, so this is where the loading dialog is
        * closed on that path.
        */
       @Override
       protected void onCancelled() {
              if(ab!=null)
                 ab.dismiss();
              Toast.makeText(DsSetting.activity,"已取消加载",Toast.LENGTH_SHORT).show();
       }

       /**
        * Posted once from onPreExecute. It switches to the activity's UI thread before touching
        * the dialog.
        */
       class DelayedCheckRunnable implements Runnable {

           @Override
           public void run() {
               DsSetting.activity.runOnUiThread(new ShowCancelRunnable());
           }
           class ShowCancelRunnable implements Runnable {
               @Override
               public void run() {
                   // Acts only while the loading dialog is still up, so a task that finished
                   // within five seconds is left alone.
                   if (ab != null && ab.isShowing()) {
                       ab.dismiss();
                       ab = new AlertDialog.Builder(DsSetting.activity).create();
                       ab.setMessage("加载中...");
                       ab.setCancelable(false);
                       ab.setButton("取消", new CancelClickListener());
                       ab.show();
                   }
               }
               class CancelClickListener implements DialogInterface.OnClickListener {

                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       // Only a running task is cancelled. cancel(true) also interrupts the
                       // background thread, and the per-entry isCancelled checks end the loop.
                       if (loadModInfo != null && loadModInfo.getStatus() == Status.RUNNING) {
                           loadModInfo.cancel(true);
                       }
                   }
               }
           }
       }
       class OpenFolderClickListener implements DialogInterface.OnClickListener {

           @Override
           public void onClick(DialogInterface dialog, int which) {
              // Hands the mod's archive path to ZipFolder and shows its view.
              ZipFolder zf = new ZipFolder(DsSetting.activity,cm.getPath());
              zf.showZipFolder();
           }
       }
    }
}
