/*
 * Runs two server syncs off the UI thread. For uploads, doInBackground reads the current student's
 * rows with status '0' and joins each into an '@'-separated string. uploadRecord posts each one,
 * grades the server's answer against the event's run rule, and on a map answer writes a status
 * back to the row. The joined messages end up in a result dialog. For plan downloads it posts the
 * user's ids, replaces the stored plans with the server list, and returns a code that
 * onPostExecute turns either into a follow-up PlanDownloadTask and dialog or into a failure dialog
 * that shows payload.
 */
package app.run;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.RunDataRequest;

import app.util.Base64Coder;
import common.ClickListener;
import data.DatabaseHelper;
import common.PlanDownloadTask;
import config.ConfigStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Two modes chosen by constructor: taskType 0 uploads unsent run records, 1 downloads run plans.
 * For type 0, host must be a WeakReference to an Activity and payload a RunListHolder. For type 1,
 * host is the Pedometer and payload holds the server's refusal message.
 */
public final class RunDataSyncTask extends AsyncTask {
   /**
    * Created in onPreExecute. For type 0 it stays null when the activity is gone or finishing,
    * which is why the type 0 callbacks check it before dismissing.
    */
   public ProgressDialog progressDialog;
   // 类型 0：上传跑步数据；类型 1：下载跑步计划
   public final int taskType;
   /**
    * For type 1 it starts as "" and is replaced only when the server refuses, so other failures
    * such as "3", "4" or "error" show an empty failure message.
    */
   public Object payload;
   public Object host;

   /**
    * Only sets the type. host and payload are public and must be assigned before execute, because
    * onPreExecute reads host straight away.
    */
   public RunDataSyncTask() {
      this.taskType = 0;
   }

   public RunDataSyncTask(Pedometer pedometer) {
      this.taskType = 1;
      this.payload = "";
      this.host = pedometer;
   }

   /**
    * Expects the nine '@' fields built in doInBackground. A record with fewer fields returns "",
    * and the caller then adds nothing to its summary.
    */
   public static String uploadRecord(String record, String studentNo, String uid, String schoolNo, String gender, NumberFormat format) {
      // The -1 limit keeps trailing empty fields, so an empty ruleid still yields nine fields.
      String[] fields = record.split("@", -1);
      if (fields.length < 9) {
         return "";
      } else {
         try {
            String beginTime = fields[0];
            String endTime = fields[1];
            double rawDistance = Double.parseDouble(fields[2]);
            double useTime = Double.parseDouble(fields[3]);
            String eventNo = fields[4];
            String pointStatus = fields[5];
            String path = fields[6];
            String ruleId = fields[8];
            // The stored distance is scaled by 1000 before it is sent and graded. For example,
            // "2.5" with useTime "600" gives distance 2500 and speed 2500/600 ≈ 4.1667, sent as
            // "4.17".
            double distance = rawDistance * 1000.0;
            double speed;
            if (useTime > 0.0) {
               speed = distance / useTime;
            } else {
               speed = 0.0;
            }

            String rawLocation = MainActivity.dbHelper.queryLocation(beginTime, endTime);
            String location;
            // An empty location, or the text "null", is sent as an empty string rather than
            // encoded.
            if (!TextUtils.isEmpty(rawLocation) && !"null".equals(rawLocation)) {
               location = Base64Coder.encode(rawLocation.getBytes("ISO-8859-1"));
            } else {
               location = "";
            }

            // Missing rule keys fall back to 1.0 for the minimum distance and "1.0-6.0" for the
            // speed range.
            HashMap rule = MainActivity.dbHelper.getRunRule(eventNo);
            String minDistance;
            if (gender.equals("女")) {
               minDistance = (String)rule.getOrDefault("femalemiles", "1.0");
            } else {
               minDistance = (String)rule.getOrDefault("malemiles", "1.0");
            }

            String speedRange;
            if (gender.equals("女")) {
               speedRange = (String)rule.getOrDefault("femalespeed", "1.0-6.0");
            } else {
               speedRange = (String)rule.getOrDefault("malespeed", "1.0-6.0");
            }

            // The limit of 2 splits only at the first '-': "1.0-6.0" gives 1.0 and 6.0. A range
            // without '-' throws and is reported as a format error.
            String[] speedBounds = speedRange.split("-", 2);
            double minSpeed = Double.parseDouble(speedBounds[0]);
            double maxSpeed = Double.parseDouble(speedBounds[1]);
            // These settings change the shared NumberFormat, so after the first record every later
            // one is also formatted with two decimals and no grouping. Locale.US keeps '.' as the
            // separator, so 2500 is sent as "2500", not "2,500".
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(2);
            RunDataRequest request = new RunDataRequest();
            request.begintime = beginTime;
            request.endtime = endTime;
            request.uid = uid;
            request.schoolno = schoolNo;
            request.distance = format.format(distance);
            request.speed = format.format(speed);
            request.studentno = studentNo;
            request.atttype = MainActivity.dbHelper.getAttType(eventNo);
            request.eventno = eventNo;
            request.location = location;
            request.pointstatus = pointStatus;
            request.usetime = String.valueOf(useTime);
            request.path = path;
            request.ruleid = ruleId;
            String body = JSON.toJSONString(request);
            String response = ConfigStore.postJson(MainActivity.dbHelper.getServerUrl(schoolNo) + "Api/webserver/uploadRunData", body);
            if (TextUtils.isEmpty(response)) {
               return "服务器无响应";
            } else {
               Object parsed = JSON.parse(response);
               if (!(parsed instanceof Map)) {
                  return "服务器返回格式错误";
               } else {
                  Map resultMap = (Map)parsed;
                  String code = (String)resultMap.get("r");
                  String message = (String)resultMap.get("m");
                  String result;
                  int status;
                  // Server code "1" means accepted. The message codes -1, -2 and -100, an empty
                  // message and "null" all give the generic success text; any other message is
                  // appended.
                  if ("1".equals(code)) {
                     if (!"-1".equals(message) && !"-2".equals(message)) {
                        if ("-100".equals(message)) {
                           result = "打卡成功，请稍后查询有效次数";
                        } else if (!TextUtils.isEmpty(message) && !"null".equals(message)) {
                           result = "打卡成功：" + message;
                        } else {
                           result = "打卡成功，请稍后查询有效次数";
                        }
                     } else {
                        result = "打卡成功，请稍后查询有效次数";
                     }

                     // Grading runs in this order, so one record gets one status: a short distance
                     // wins over speed. Status 1 means passed, 2 too short, 4 too slow, 3 too
                     // fast, and 0 a server refusal. The distance check uses the scaled value
                     // against the rule's figure unchanged.
                     if (distance < Double.parseDouble(minDistance)) {
                        result = result + "，但距离不达标";
                        status = 2;
                     } else if (speed < minSpeed) {
                        result = result + "，但速度过慢";
                        status = 4;
                     } else if (speed > maxSpeed) {
                        result = result + "，但速度过快";
                        status = 3;
                     } else {
                        status = 1;
                     }
                  } else {
                     StringBuilder builder = (new StringBuilder()).append("上传失败：");
                     Object errorMessage;
                     if (resultMap.get("m") != null) {
                        errorMessage = resultMap.get("m");
                     } else {
                        errorMessage = "未知错误";
                     }

                     result = builder.append(errorMessage).toString();
                     status = 0;
                  }

                  // Status 0 leaves the row matching the status = '0' query, so a refused record
                  // is tried again on the next upload.
                  MainActivity.dbHelper.updateRunStatus(status, beginTime, endTime);
                  return result.trim();
               }
            }
         } catch (NumberFormatException e) {
            e.getMessage();
            // Number, network and other errors return here before updateRunStatus, so the row
            // keeps its stored status.
            return "数据格式错误，跳过该条记录";
         } catch (IOException e) {
            e.getMessage();
            return "网络异常: " + e.getMessage();
         } catch (Exception e) {
            e.getMessage();
            return "上传失败: " + e.getMessage();
         }
      }
   }

   @Override
   public final Object doInBackground(Object[] params) {
      switch(this.taskType) {
      case 0: {
         String result;
         // The Activity is held weakly, so a finished screen can be collected while the task runs;
         // a cleared reference ends the upload with a message.
         if ((Context)((WeakReference)this.host).get() == null) {
            result = "上下文已失效，无法上传";
         } else {
            DatabaseHelper db = MainActivity.dbHelper;
            String currentStudentNo = db.getStudentNo();
            List<String> records = new ArrayList<>();

            try {
               // Only rows with status '0' for the current student number are read, in the column
               // order that uploadRecord's field indexes rely on.
               Cursor cursor = db.getDatabase().rawQuery("select begintime,endtime,distance,time,eventno,pointstatus,pathseq,studentno,ruleid from rundata where status = '0' and studentno=?", new String[]{String.valueOf(currentStudentNo)});
               while(cursor.moveToNext()) {
                  String beginTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                  String endTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
                  String distance = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
                  String time = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
                  String eventNo = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)));
                  String pointStatus = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(5)));
                  String pathSeq = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(6)));
                  String studentNo = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(7)));
                  String ruleId = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(8)));
                  String mappedEventNo = db.getMappedEventNo(eventNo);
                  // 存在映射编号时，原编号作为 ruleid，事件编号改用映射后的编号
                  if (!mappedEventNo.equals("")) {
                     ruleId = eventNo;
                     eventNo = mappedEventNo;
                  }

                  records.add(beginTime + "@" + endTime + "@" + distance + "@" + time + "@" + eventNo + "@" + pointStatus + "@" + pathSeq + "@" + studentNo + "@" + ruleId);
               }

               cursor.close();
            } catch (Exception e) {
               e.printStackTrace();
               e.getMessage();
            }

            if (records.isEmpty()) {
               result = "没有跑步记录可上传";
            } else {
               String userInfo = MainActivity.dbHelper.getUserInfo();
               if (TextUtils.isEmpty(userInfo)) {
                  result = "用户信息不完整，无法上传";
               } else {
                  // User info is "studentno,uid,schoolno,…"; the -1 limit keeps empty fields, and
                  // fewer than three fields stops the upload.
                  String[] userFields = userInfo.split(",", -1);
                  if (userFields.length < 3) {
                     result = "用户数据格式错误";
                  } else {
                     String studentNo = userFields[0];
                     String uid = userFields[1];
                     String schoolNo = userFields[2];
                     String storedGender = MainActivity.dbHelper.getGender();
                     String gender = storedGender;
                     // An empty stored gender is treated as male, which picks the male rule keys
                     // in uploadRecord.
                     if (TextUtils.isEmpty(storedGender)) {
                        gender = "男";
                     }

                     NumberFormat format = NumberFormat.getInstance(Locale.US);
                     // uploadRecord lowers this to two decimals on its first call.
                     format.setMaximumFractionDigits(6);
                     StringBuilder builder = new StringBuilder();

                     for (String record : records) {
                        try {
                           String message = uploadRecord(record, studentNo, uid, schoolNo, gender, format);
                           // One message per record, joined by newlines. Empty results from short
                           // records are dropped, so the "all uploaded" text appears only when
                           // every record gave an empty result.
                           if (!message.isEmpty()) {
                              if (builder.length() > 0) {
                                 builder.append("\n");
                              }

                              builder.append(message);
                           }
                        } catch (Exception e) {
                           e.getMessage();
                           builder.append("记录上传失败: ");
                           builder.append(e.getMessage());
                           builder.append("\n");
                        }
                     }

                     if (builder.length() > 0) {
                        result = builder.toString();
                     } else {
                        result = "所有记录上传成功";
                     }
                  }
               }
            }
         }

         return result;
      }
      default: {
         String result = "1";

         try {
            String userInfo = MainActivity.dbHelper.getUserInfo();
            String[] userFields = userInfo.split(",");
            // The body uses single-quoted keys built by concatenation. A user info string with
            // fewer than three fields throws here, and the catch turns that into "4".
            String body = "{'studentno':'" + userFields[0] + "','uid':'" + userInfo.split(",")[1] + "','schoolno':'" + userInfo.split(",")[2] + "'}";
            String response = ConfigStore.postParams(MainActivity.dbHelper.getBaseUrl() + "Api/webserver/downloadRunParam", body);
            if (!StringUtils.isBlank(response)) {
               // Codes returned to onPostExecute: "1" after a full save, the server's own code on
               // refusal (its message goes to payload), "error" as sent by the server, "3" for a
               // blank response, "4" for any exception, and the save-error text.
               if (response.equals("error")) {
                  result = response;
               } else {
                  Map resultMap = (Map)JSON.parse(response);
                  String code = (String)resultMap.get("r");
                  if (code.equals("1")) {
                     JSONArray plans = (JSONArray)resultMap.get("m");
                     // Stored plans are cleared before saving, so even a partial save replaces the
                     // old set.
                     MainActivity.dbHelper.clearRunPlans();
                     boolean saved = false;

                     for(int i = 0; i < plans.size(); ++i) {
                        JSONObject plan = plans.getJSONObject(i);
                        // The non-short-circuit & still calls saveRunPlan for every plan after a
                        // failed save, while saved stays false.
                        saved = (i == 0 || saved) & MainActivity.dbHelper.saveRunPlan((String)plan.get("malespeed"), (String)plan.get("maxtimesperday"), (String)plan.get("femalespeed"), (String)plan.get("malemiles"), (String)plan.get("femalemiles"), (String)plan.get("eventno"), (String)plan.get("atttype"), (String)plan.get("eventname"), (String)plan.get("rulestartdt"), (String)plan.get("ruleenddt"), (String)plan.get("starttms"), (String)plan.get("endtms"), (String)plan.get("weekrg"), (String)plan.get("areaid"), (String)plan.get("ruleid"));
                     }

                     // saved is true only when every plan was saved. An empty list leaves it false
                     // and returns the save-error text.
                     if (!saved) {
                        return "plan 保存异常@";
                     }

                     // Reached only when saved is true, returning "1".
                     if (saved) {
                        return result;
                     }
                  } else {
                     this.payload = (String)resultMap.get("m");
                  }

                  result = code;
               }
            } else {
               result = "3";
            }
         } catch (Exception e) {
            result = "4";
         }

         return result;
      }
      }
   }

   @Override
   public final void onCancelled() {
      switch(this.taskType) {
      case 0:
         // Type 0 may have no dialog, hence the null check; type 1 only prints.
         ProgressDialog dialog = this.progressDialog;
         if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
         }
         break;
      default:
         System.out.println("cancle");
         return;
      }

   }

   @Override
   public final void onPostExecute(Object resultObject) {
      switch(this.taskType) {
      case 0: {
         String message = (String)resultObject;
         ProgressDialog dialog = this.progressDialog;
         if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
         }

         // The dialog is shown only while the Activity is alive and not finishing, and only when
         // payload holds a RunListHolder.
         Context context = (Context)((WeakReference)this.host).get();
         if (context != null && !((Activity)context).isFinishing()) {
            RunListHolder reportHost = (RunListHolder)this.payload;
            if (reportHost != null) {
               ((new AlertDialog.Builder(reportHost.activity.context)).setTitle("上传结果").setMessage(message).setPositiveButton("确定", new DialogClickListener(2, reportHost))).show();
            }
         }
         break;
      }
      default: {
         String result = (String)resultObject;
         // Type 1 always creates the dialog in onPreExecute, so it is dismissed without a null
         // check.
         this.progressDialog.dismiss();
         Pedometer pedometer = (Pedometer)this.host;
         // "1" means the plans were saved; it starts a PlanDownloadTask and tells the user they
         // can run.
         if (result != null && result.equals("1")) {
            (new PlanDownloadTask(0)).execute(new String[0]);
            (new AlertDialog.Builder(pedometer)).setTitle("提示").setMessage("跑步计划已下载,您现在可以开始跑步啦").setPositiveButton("确定", new ClickListener(0)).show();
         } else if (result == null) {
            String[] userFields = MainActivity.dbHelper.getUserInfo().split(",");
            if (userFields.length > 2) {
               Toast.makeText(pedometer, "下载失败，@" + result + "@" + "{'studentno':'" + userFields[0] + "','uid':'" + userFields[1] + "','schoolno':'" + userFields[2] + "'}" + "@" + MainActivity.dbHelper.getBaseUrl(), 0).show();
            }
         } else {
            // Any other non-null code clears the stored plans again and shows payload in a dialog
            // on Pedometer.currentActivity.
            MainActivity.dbHelper.clearRunPlans();
            String message = (String)this.payload;
            AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.currentActivity);
            builder.setTitle("跑步计划下载失败");
            builder.setMessage(message);
            builder.setNegativeButton("我知道了", new ClickListener(1));
            builder.create().show();
         }
      }
      }

   }

   @Override
   public final void onPreExecute() {
      switch(this.taskType) {
      case 0:
         // The dialog is opened only for a live Activity, so type 0 callbacks must allow a null
         // progressDialog.
         Context context = (Context)((WeakReference)this.host).get();
         if (context != null && !((Activity)context).isFinishing()) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.setMessage("正在上传跑步数据...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
         }
         break;
      default:
         // Type 1 uses the Pedometer passed to the constructor as the dialog's context.
         this.progressDialog = new ProgressDialog((Pedometer)this.host);
         this.progressDialog.setProgressStyle(0);
         this.progressDialog.setMessage("下载计划中...");
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      }

   }

   @Override
   public void onProgressUpdate(Object[] values) {
      switch(this.taskType) {
      case 1:
         // For type 1 the values must be an Integer array, since they are cast and the first
         // element becomes the dialog's progress.
         Integer[] progress = (Integer[])values;
         this.progressDialog.setProgress(progress[0]);
         break;
      default:
         super.onProgressUpdate(values);
      }

   }
}
