/*
 * Fetches and shows a remote notice in two steps. The first showNotice call requests a base page,
 * taken from the dsmm.notice.url system property or else the built-in address. NoticeUrlCallback
 * extracts the notice address from between marker strings and caches it in notice_url, so later
 * calls go straight to getJsonFromInternet. parseJson expects a first line whose first field is
 * show and second is the title, and it renders the remaining lines as HTML in a dialog. isConn
 * blocks overlapping requests and is cleared when a request fails or finishes.
 */
package com.cc.dsmm.module;

import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.data.WriteModInfo;
import com.cc.dsmm.utils.NetworkUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;
import java.util.Scanner;

import okhttp3.Call;

public class Notice {
    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static Notice notice;
    private static final String github_notice_url = "https://notice.example/notice";
    private String notice_url = null;
    /**
     * True while a request is in flight; showNotice returns early while it is set.
     */
    private boolean isConn = false;

    public static Notice getInstance() {
        if (notice == null) {
              notice = new Notice();
        }
        return notice;
    }

    private synchronized void getJsonFromInternet() {
        try {
              // The request is sent only while connected.
              if (!isNetworkUnavailable())
                   OkHttpUtils.get().url(notice_url).build().execute(new NoticeCallback());
        } catch (Exception e) {
           isConn = false;
           e.printStackTrace();
        }
    }

    class NoticeCallback extends StringCallback {

        @Override
        public void onError(Call call, Exception e, int i) {
           isConn = false;
           CMessage.DiaInUiThreadNoButton("获取公告失败", e.getMessage());
        }

        @Override
        public void onResponse(String s, int i) {
            parseJson(s);
        }
    }

    private void parseJson(String json) {
            String title = null;
            StringBuilder sb = new StringBuilder();
            try {
                Scanner s = new Scanner(json);
                // The first line holds the fields. An empty response makes nextLine throw, which
                // is reported as a parse error.
                String l = s.nextLine();
                List<String> list = WriteModInfo.splitStringToList(l);//网站信息
                // Only the value show displays anything; any other value clears the flag without a
                // message. A first line with fewer than two fields throws and is reported as a
                // parse error.
                if (list.get(0).equals("show")) {
                    while (s.hasNextLine()) {
                        sb.append(s.nextLine()).append("\n");
                    }
                    title = list.get(1);
                    showNoticeMessage(title,sb.toString());
                } else {
                    isConn = false;
                }
            } catch (Exception e) {
              isConn = false;
              CMessage.DiaInUiThreadNoButton("公告解析错误", e.getMessage());
            }
    }


    /**
     * The message is rendered as HTML, and its links become clickable through LinkMovementMethod.
     * isConn is cleared once the dialog is shown.
     */
    private void showNoticeMessage(String title,String msg) {
        View view = DsSetting.activity.getLayoutInflater().inflate(R.layout.notice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
        TextView notice_title = (TextView) view.findViewById(R.id.notice_title);
        TextView notice_message = (TextView) view.findViewById(R.id.notice_message);
        notice_title.setText(title);
        notice_message.setText(Html.fromHtml(msg));
        notice_message.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(view);
        builder.show();
        isConn = false;
    }

    public synchronized void showNotice() {
        try {
            if (!isNetworkUnavailable()) {
               if (isConn)
                    return;
                 if (notice_url != null) {
                     isConn = true;
                     getJsonFromInternet();
                 } else {
                     isConn = true;
                     OkHttpUtils.get().url(System.getProperty("dsmm.notice.url", github_notice_url)).build().execute(new NoticeUrlCallback());
                 }
           }
        } catch (Exception e){
            isConn = false;
        }
    }

    /**
     * Besides returning the result, it shows a disconnection toast and clears isConn, so a later
     * call can try again.
     */
    private boolean isNetworkUnavailable(){
         boolean flag = false;
         if (!NetworkUtils.isNetworkAvailable(DsSetting.context)) {
            CMessage.ToaInUiThreadShort("已断开网络连接!");
            isConn = false;
            flag = true;
        }
        return flag;
    }


     class NoticeUrlCallback extends StringCallback {

        @Override
        public void onError(Call call, Exception e, int i) {
           isConn = false;
           CMessage.DiaInUiThreadNoButton(null,"获取公告失败");
        }

        @Override
        public void onResponse(String s, int i) {
            if (s.indexOf("\\&amp;cc\\&amp;") != -1) {
                // The address is the text between the first and last marker, with &amp; turned
                // into &, so a&amp;b yields a&b.
                notice_url = s.substring(s.indexOf("\\&amp;cc\\&amp;") + "\\&amp;cc\\&amp;".length(), s.lastIndexOf("\\&amp;cc\\&amp;"));
                notice_url = notice_url.replace("&amp;", "&");
                getJsonFromInternet();
            } else {
                isConn = false;
                CMessage.DiaInUiThreadNoButton(null, "获取公告失败");
            }
        }
     }
}
