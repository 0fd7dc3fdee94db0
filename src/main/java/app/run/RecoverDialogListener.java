/*
 * Handles both buttons of the recover-run dialog that RunFragment2.onStart shows while the saved
 * record file exists. Mode 0 discards the record. Any other mode reads the file as JSON and
 * refuses records whose file was last written more than 300 seconds ago. Otherwise it rebuilds the
 * track, restarts the chronometer from the saved elapsed time and restarts continuous location
 * updates on the fragment. Errors are logged and stop the restore at that step.
 */
package app.run;

import android.content.DialogInterface;

import app.util.FilePaths;
import app.util.ToastUtil;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.Pedometer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RecoverDialogListener
  implements DialogInterface.OnClickListener
{
  /**
   * 0 for the negative button and 1 for the positive one, as wired in RunFragment2.onStart; any
   * non-zero value restores.
   */
  public final int mode;
  public final RunFragment2 fragment;

  public RecoverDialogListener(RunFragment2 paramRunFragment2, int paramInt)
  {
      this.mode = paramInt;
      this.fragment = paramRunFragment2;
  }

  @Override
  public final void onClick(DialogInterface dialog, int i) {
      switch (this.mode) {
          case 0:
              dialog.dismiss();
              // Deleting the record file means onStart() will not ask again, because the prompt only
              // appears while this file exists.
              new File(FilePaths.recordFile).delete();
              return;
          default:
              dialog.dismiss();
              try {
                  File recordFile = new File(FilePaths.recordFile);
                  StringBuffer buffer = new StringBuffer();
                  InputStreamReader streamReader = new InputStreamReader(
                          new FileInputStream(recordFile), "utf-8");
                  BufferedReader reader = new BufferedReader(streamReader);
                  // Lines are joined with no separator, and parsing starts only once readLine
                  // returns null.
                  for (; ; ) {
                      String line = reader.readLine();
                      if (line == null) {
                          reader.close();
                          String content = buffer.toString();
                          JSONObject json = null;
                          try {
                              // A parse failure is swallowed and leaves json null. The first
                              // getString below then throws, and the catch after it logs the
                              // error.
                              json = (JSONObject) new JSONTokener(
                                      content).nextValue();
                          } catch (JSONException ignored) {
                          }

                          try {
                              // 获取begintime
                              RunFragment2.beginTime = json.getString("begintime");

                              // 获取当前时间,计算间隔时间
                              long deleteTime = recordFile.lastModified() / 1000;
                              // Both values are epoch seconds: lastModified is in milliseconds and
                              // divided by 1000, and currentTimestamp gives whole seconds.
                              // Example: a file written at 1000 s with the time now at 1301 s
                              // gives 301 > 300, so the record is deleted.
                              int currentTime = Integer
                                      .parseInt(RunFragment2.currentTimestamp(fragment));
                              boolean isTrue = (currentTime - deleteTime) > 300;
                              if (isTrue) {
                                  dialog.dismiss();
                                  recordFile = new File(
                                      FilePaths.recordFile);
                                  recordFile.delete();
                                  ToastUtil.show(Pedometer.currentActivity, "您需要在五分钟内恢复跑步记录");
                              } else {
                                  // 获取时间戳
                                  String obtainTime = json.getString("showTime");
                                  // 获取坐标集合
                                  String pointString = json.getString("pointList");
                                  // Brackets are stripped and the rest is split on commas. Entries
                                  // are read in pairs, latitude then longitude, each keeping the
                                  // part after its first colon. Example: "[a:30.5,b:120.1]" gives
                                  // "a:30.5" and "b:120.1", so LatLng(30.5, 120.1). An odd entry
                                  // count makes k + 1 run past the array, and the catch ends the
                                  // restore.
                                  pointString = pointString.replace("[", "");
                                  pointString = pointString.replace("]", "");
                                  String[] pointArray = pointString.split(",");
                                  for (int k = 0, j = pointArray.length; k < j; k += 2) {
                                      // 纬度
                                      double lat = Double.parseDouble(pointArray[k]
                                              .split(":")[1]);
                                      // 经度
                                      double lng = Double.parseDouble(pointArray[k + 1]
                                              .split(":")[1]);
                                      LatLng point = new LatLng(lat, lng);
                                      // Points are added to the fragment's existing list, and
                                      // restoreRun then keeps that same list as trackPoints.
                                      fragment.trackPoints.add(point);
                                  }
                                  // 恢复跑步记录
                                  fragment.restoreRun(RunFragment2.parseTimeToBase(obtainTime),
                                          json.getString("strDistance"),
                                          json.getString("strSpeed"),
                                          fragment.trackPoints);
                                  reader.close();
                                  System.out.println(json);
                                  // 恢复开始的数据
                                  fragment.startButton.setText("结束");
                                  // The map is cleared, and startLocation replaces the client with
                                  // the one-second mode-0 client, so tracking resumes after the
                                  // restored points.
                                  fragment.aMap.clear();
                                  fragment.startLocation();
                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }

                          break;
                      }
                      buffer.append(line);
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }
              return;
      }
  }

  }
