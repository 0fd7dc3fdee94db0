/*
 * Exposes methods that a WebView page calls from JavaScript to bind a user to a school, check
 * credentials, load rankings, sport data and the school list, handle single sign-on, and start
 * location for check-in. Results go back to the page as strings or ints. Local state is read and
 * written through MainActivity.dbHelper, and network calls go through ConfigStore. The static
 * activity field, set by the constructor, is shared by all instances and used for toasts, the
 * device ID and launching intents. The bind flows finish and ssofinish store the user and then
 * post a bind request; only a positive server reply saves the server URL, API key and VIP flag.
 */
package com.example.hongqingting.util;

import androidx.browser.customtabs.CustomTabsIntent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.SchoolActivity;

import config.ConfigStore;

import androidx.core.content.ContextCompat;

import app.run.LocationCallback;
import app.run.RunFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import tools.ExcelExportTask;
import app.util.ToastUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONTokener;

/*********************
 * 备注：本类所有请求的请求参数名字为name
 ************************/


/**
 * WebView JS调用接口
 *
 */
public class JavaScriptinterface extends Activity {
	/**
	 * Static, so each new instance replaces the activity that every instance uses.
	 */
	public static FragmentActivity activity;
	/**
	 * Replaced by a new client on each qiandao call.
	 */
	public AMapLocationClient locationClient = null;
	/**
	 * These four fields are filled by position from qiandao's arguments after location starts; the
	 * LocationCallback created there is given this instance.
	 */
	public String checkInId;
	public String point;
	public String maxDistance;
	public String checkInData;
	/**
	 * 获取APP内部浏览器打开的网页的JS接口
	 * @param activity
	 */
	public JavaScriptinterface(FragmentActivity activity) {
		// Assigns the static field, so constructing a second interface redirects the first one's
		// toasts and launches too.
		this.activity = activity;
	}

	/**
	 * 计算字符串的MD5（小写十六进制）
	 */
	public static String md5Hex(String in) {
		// Digests the platform-default-charset bytes of in; a null in throws NullPointerException.
		// A failed algorithm lookup is swallowed and then surfaces as the IllegalArgumentException
		// below.
		byte[] md5Bytes = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("md5");
			md5Bytes = md5.digest(in.getBytes());
		} catch (NoSuchAlgorithmException ex) {
		}
		if (md5Bytes == null || md5Bytes.length < 1) {
			throw new IllegalArgumentException(
					"this byteArray must not be null or empty");
		}

		StringBuilder hexValue = new StringBuilder();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking turns the signed byte into 0..255; byte -1 becomes 255 and prints as ff
			// instead of ffffffff.
			int val = ((int) md5Bytes[i]) & 0xff;
			// Padding gives two digits per byte, e.g. 10 gives 0a, so the 16-byte digest yields 32
			// characters.
			if (val < 16) {
				// 不足两位时补0
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString().toLowerCase();
	}

	/**
	 * 获取设备ID，ANDROID_ID无效时使用本地保存的随机UUID
	 */
	public static String getDeviceId(FragmentActivity a) {
		// Never returns an empty string: a usable ANDROID_ID is returned as is, otherwise a UUID
		// is read from or first saved to the private device_id preferences, so later calls return
		// the same value.
		String deviceId = "";
		deviceId = Settings.Secure.getString(a.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID is rejected when null, shorter than five characters, or equal to one of three
		// fixed values.
		if (deviceId != null && !deviceId.equals("9774d56d682e549c")
				&& !deviceId.equals("0000000000000000")
				&& !deviceId.equals("ffffffffffffffff") && deviceId.length() >= 5) {
			return deviceId;
		}
		SharedPreferences prefs = a.getSharedPreferences(
				"device_id", MODE_PRIVATE);
		deviceId = prefs.getString("id", "");
		if (deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("id", deviceId).apply();
		}
		return deviceId;
	}

	/**
	 * Returns the value of the first present key that is neither blank nor the text null in any
	 * case, e.g. keys studentno, xh, account on {xh:' ', account:'A1'} give A1; returns an empty
	 * string when none match.
	 */
	public static String getFirstNonBlank(JSONObject json, String... keys) {
		for (String key : keys) {
			if (json.containsKey(key)) {
				String value = json.getString(key);
				if (!StringUtils.isBlank(value) && !"null".equalsIgnoreCase(value)) {
					return value;
				}
			}
		}
		return "";
	}

	/**
	 * Returns null for a blank token reply, an object whose result holds an error text for a 401,
	 * the parsed profile when a token is granted, and otherwise the token reply itself.
	 */
	public static JSONObject fetchSsoProfile(String uid, String psw) {
		// the account and password travel in the body, not in the address
		String requestBody = "grant_type=password&client_id=YOUR_CLIENT_ID&username=" + encodeQueryValue(uid) + "&password=" + encodeQueryValue(psw);
		// The reply is compared with the text 401 below, which is how a rejected login is told
		// apart from a response body.
		String check = ConfigStore.postFormStatus("https://sso.school.example/oauth2.0/accessToken", requestBody);
		if (StringUtils.isBlank(check)) {
			return null;
		}

		if (check.equals("401")) {
			return JSON.parseObject("{'result':'账号或密码错,请检查您的输后入重试.'}");
		}

		JSONObject json = JSON.parseObject(check);
		if (json.containsKey("access_token")) {
			// The token is URL-encoded before it is placed in the profile query.
			String profileUrl = "https://sso.school.example/oauth2.0/profile?access_token=" + encodeQueryValue(json.getString("access_token"));
			String userinfo = ConfigStore.httpGet(profileUrl);
			json.getString("access_token");
			json = JSON.parseObject(userinfo);
		}
		return json;
	}

	/**
	 * Null becomes an empty string; e.g. a b&c encodes to a+b%26c. Java guarantees UTF-8, so the
	 * catch is not expected to run.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Turns a JSON object stored as a quoted, escaped string back into an object. A parse error
	 * gives null; a top value that is not an object makes the cast throw ClassCastException and a
	 * null raw throws NullPointerException, both reaching the caller.
	 */
	public static org.json.JSONObject parseJsonLoose(String raw) {
		try {
			// Order matters: escaped quotes are unescaped first, then outer quotes stripped, so
			// "{\"ssoYes\":true}" with its wrapping quotes becomes {"ssoYes":true}.
			String text = raw.replace("\\\"", "\"")
				.replaceAll("^\"+", "")
				.replaceAll("\"+$", "")
				.replace("\\\\", "\\")
				.replace("\\/", "/");
			return (org.json.JSONObject) new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * data must hold at least four comma-separated parts; the first both selects the server via
	 * getServerUrl and starts the list, and the fourth is sent only as its MD5. Returns the server
	 * body when non-blank, otherwise a blank result or the default failure text.
	 */
	@JavascriptInterface
	public String check(String data) {
		String result = "链接失败...请检查网络是否畅通";
		String add;
		try {
			ToastUtil.show(activity, "加载中......");
			// Fewer than four parts throws ArrayIndexOutOfBoundsException, caught below, so the
			// failure text is returned.
			String[] parts = data.split(",");
			// For data S1,a,b,pw this builds ['bangding','S1','a','b',<md5 of pw>], then sends it
			// URL-encoded as the name field.
			String name = "['bangding','" + parts[0] + "','" + parts[1] + "','" + parts[2] + "','" + md5Hex(parts[3]) + "']";
			String data1 = "name=" + URLEncoder.encode(name, "UTF-8");
			add = MainActivity.dbHelper.getServerUrl(parts[0]);
			// The replace inserts DflyServer after the path, e.g. a base ending in /DragonFlyServ/
			// becomes /DragonFlyServ/DflyServer.
			result = ConfigStore.postForm(add.replace("/DragonFlyServ/", "/DragonFlyServ/DflyServer"), data1);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		try {
			// Past this check result is blank; every remaining path shows the same toast and
			// returns it.
			if (!StringUtils.isBlank(result)) {
				return result;
			}
			String[] hosts = {"api.example", "mirror.example"};
			for (String host : hosts) {
				if (add.contains(host)) {
					ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
					return result;
				}
			}
			ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The task is bound to Pedometer.currentActivity, not to this interface's activity, and
	 * receives the page's JSON unchanged.
	 */
	@JavascriptInterface
	public void excel(String json){
		ExcelExportTask task = new ExcelExportTask();
		task.activity = Pedometer.currentActivity;
		task.json = json;
		task.execute();
	}

	/**
	 * fanwei needs two comma parts, sent as phfanwei and sjfanwei; getUserInfo needs three, where
	 * index 0 is sent as studentno, index 1 as uid and index 2 as schoolno. With r=1 and m=1 the
	 * result is result|myresult; m=-1 gives error; any other m is returned itself; r other than 1
	 * gives an empty string.
	 */
	@JavascriptInterface
	public String phb(String fanwei){
		String phb = null;
		try {
			String info = MainActivity.dbHelper.getUserInfo();
			String data = "{'phfanwei':'"+fanwei.split(",")[0]+"','sjfanwei':'"+fanwei.split(",")[1]+"','uid':'"+info.split(",")[1]+"','studentno':'"+info.split(",")[0]+"','schoolno':'"+info.split(",")[2]+"'}";
			phb = ConfigStore.postJson(MainActivity.dbHelper.getApiAddress()+"Api/webserver/phb", data);

			if (!StringUtils.isBlank(phb)) {
				System.out.println(phb);
				Map map = (Map) JSON.parse(phb);
				// The casts assume string values; a non-string r throws before phb changes, so the
				// raw response is returned by the catch path.
				phb = (String) map.get("r");

				if (phb.equals("1")) {
					phb = (String) map.get("m");
					if (phb.equals("1")) {

						phb = (String) map.get("result");

						phb = phb +"|"+map.get("myresult");
					} else if (phb.equals("-1")){
						phb = "error";//error

					}
				} else {
					phb = "";

				}
			} else {
				// A blank response returns the failure text after a toast.
				ToastUtil.show(activity, "链接失败...请检查网络是否畅通");//网络连接失败

				phb = (String) "链接失败...请检查网络是否畅通";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phb;
	}

	/**
	 * Posts a fixed student number; the getUserInfo result is not used. The r and m handling
	 * matches phb, joining school, majornolist and majorlist with | on success.
	 */
	@JavascriptInterface
	public String sportdata() {
		String sport = "链接失败...请检查网络是否畅通";
		try {
			MainActivity.dbHelper.getUserInfo();
			String data = "{'studentno':'10000'}";

			sport = ConfigStore.postJson(MainActivity.dbHelper.getApiAddress()+"Api/webserver/sportdata", data);

			if (!StringUtils.isBlank(sport)) {
				Map map = (Map) JSON.parse(sport);
				sport = (String) map.get("r");

				if (sport.equals("1")) {
					sport = (String) map.get("m");
					if (sport.equals("1")) {

						sport = (String) map.get("school");
						sport = sport +"|"+map.get("majornolist")+"|"+map.get("majorlist");
					} else if (sport.equals("-1")){
						sport = "error";//error

					}
				} else {
					sport = "";

				}
			} else {
				// A blank response keeps the failure text already in sport.
				ToastUtil.show(activity, "链接失败...请检查网络是否畅通");//网络连接失败
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sport;
	}

	@JavascriptInterface
	public String getstudentno() {

		return MainActivity.dbHelper.getStudentNo();
	}

	/**
	 * Returns 1 only when the stored parameter parses and its ssoYes is true; false, a missing
	 * key, a value org.json cannot read as boolean, or any exception gives 0.
	 */
	@JavascriptInterface
	public int getSsoYes(String schoolno) {
		try {
			String cx = MainActivity.dbHelper.getSchoolParameter(schoolno);
			org.json.JSONObject jb1 = parseJsonLoose(cx);
			if(jb1 != null) {
				boolean ssoYes = jb1.getBoolean("ssoYes");
				return ssoYes ? 1 : 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * An empty return means no usable apiurl and is treated by callers as not configured.
	 */
	@JavascriptInterface
	public String getApiUrl(String schoolno) {
		// This lookup sits outside the try, so its exceptions reach the caller.
		String cx = MainActivity.dbHelper.getSchoolParameter(schoolno);
		try {
			org.json.JSONObject jb1 = parseJsonLoose(cx);
			if(jb1 != null) {
				return jb1.getString("apiurl");
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Every path returns a JSON string: success 1 with studentno, name, sex and classname, or
	 * success 0 with a message.
	 */
	@JavascriptInterface
	public String fetchSsoBindInfo(String schoolno) {
		JSONObject result = new JSONObject();
		try {
			String apiUrl = getApiUrl(schoolno);
			if (StringUtils.isBlank(apiUrl)) {
				result.put("success", 0);
				result.put("message", "学校接口地址为空");
				return result.toJSONString();
			}
			// Only one trailing slash is removed, so base and base/ both give
			// base/appsso.php?t=android.
			if (apiUrl.endsWith("/")) {
				apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
			}
			apiUrl += "/appsso.php?t=android";

			String check = ConfigStore.httpGet(apiUrl);
			if (StringUtils.isBlank(check)) {
				result.put("success", 0);
				result.put("message", "未获取到单点登录数据");
				return result.toJSONString();
			}

			// Text that is not a JSON object makes fastjson throw, which lands in the catch and
			// its generic message.
			JSONObject response = JSON.parseObject(check);
			if (response == null) {
				result.put("success", 0);
				result.put("message", "单点登录返回数据格式错误");
				return result.toJSONString();
			}

			// Each field accepts several alternative key names, tried in the order given.
			String studentno = getFirstNonBlank(response, "studentno", "xh", "xuehao", "account");
			String name = getFirstNonBlank(response, "name", "xm", "username", "realname");
			String sex = getFirstNonBlank(response, "sex", "xb", "gender");
			String classname = getFirstNonBlank(response, "classname", "bj", "class", "class_name");

			// The nested data object fills only fields still blank after the top level; a data
			// value that is not an object throws into the catch.
			JSONObject data = response.getJSONObject("data");
			if (data != null) {
				if (StringUtils.isBlank(studentno)) {
					studentno = getFirstNonBlank(data, "studentno", "xh", "xuehao", "account");
				}
				if (StringUtils.isBlank(name)) {
					name = getFirstNonBlank(data, "name", "xm", "username", "realname");
				}
				if (StringUtils.isBlank(sex)) {
					sex = getFirstNonBlank(data, "sex", "xb", "gender");
				}
				if (StringUtils.isBlank(classname)) {
					classname = getFirstNonBlank(data, "classname", "bj", "class", "class_name");
				}
			}

			// Only name and student number are required; sex and class may stay empty. The
			// server's message, msg or error is passed on, otherwise a prompt to complete single
			// sign-on.
			if (StringUtils.isBlank(name) || StringUtils.isBlank(studentno)) {
				result.put("success", 0);
				result.put("message", getFirstNonBlank(response, "message", "msg", "error"));
				if (StringUtils.isBlank(result.getString("message"))) {
					result.put("message", "尚未完成单点登录，请先去单点登录");
				}
				return result.toJSONString();
			}

			result.put("success", 1);
			result.put("studentno", studentno);
			result.put("name", name);
			result.put("sex", sex);
			result.put("classname", classname);
			return result.toJSONString();
		} catch (Exception e) {
			e.printStackTrace();
			result.put("success", 0);
			result.put("message", "获取单点登录数据异常");
			return result.toJSONString();
		}
	}

	@JavascriptInterface
	public String getlocalschoolno() {
		return MainActivity.dbHelper.getLocalSchoolNo();
	}

	@JavascriptInterface
	public String getaddress() {
		String ipaddress = MainActivity.dbHelper.getApiAddress().split("/")[2];
		if (ipaddress.contains(":")){ipaddress=ipaddress.split(":")[0];}
		return ipaddress;
	}
	/**
	 * Returns fixed zero coordinates in query form; no location is read.
	 */
	@JavascriptInterface
	public String getlocation() {//获取定位信息
		return "lat=0.0&lon=0.0";
	}

	/**
	 * Fetches the school list from the fixed server, saves each school with saveSchool, and
	 * returns option tags; the failed reply toasts and returns empty. Without a reply the locally
	 * saved list is used without saving again.
	 */
	@JavascriptInterface
	public String getschoolno() {
		try {
			String data = "name=" + URLEncoder.encode("['getschoolno']", "UTF-8");
			String schools = ConfigStore.postForm("http://api.example:8030/DragonFlyServ/DflyServer", data);
			if (!StringUtils.isBlank(schools)) {
				if (schools.equals("failed")) {
					ToastUtil.show(activity, "无法加载学校信息");
					return "";
				}
				// Each element is serialized and parsed again as a Map, so elements must be JSON
				// objects.
				Iterator<Object> iterator = JSON.parseArray(schools).iterator();
				String options = "";
				while (iterator.hasNext()) {
					Map map = (Map) JSON.parse(iterator.next().toString());
					String schoolno = (String) map.get("schoolno");
					String schoolname = (String) map.get("schoolname");
					String address = (String) map.get("address");
					String h5url = (String) map.get("h5url");
					String androidkey = (String) map.get("androidkey");
					String parameter = (String) map.get("parameter");
					MainActivity.dbHelper.saveSchool(schoolno, schoolname, address, h5url, androidkey, parameter, activity);
					// Every option ends in a semicolon and only the last one is trimmed, so two
					// schools give <option value='1'>A</option>;<option value='2'>B</option>.
					options = options + "<option value='" + schoolno + "'>" + schoolname + "</option>;";
				}
				if (options.isEmpty()) {
					return "";
				}
				// 去掉末尾的分号
				return options.substring(0, options.length() - 1);
			}
			// 网络不可用时使用本地保存的学校列表
			String local = MainActivity.dbHelper.getSchoolList();
			// Text of ten characters or fewer, such as an empty string or [], counts as no saved
			// list.
			if (local.length() > 10) {
				Iterator<Object> iterator = JSON.parseArray(local).iterator();
				String options = "";
				while (iterator.hasNext()) {
					Map map = (Map) JSON.parse(iterator.next().toString());
					options = options + "<option value='" + (String) map.get("schoolno") + "'>" + (String) map.get("schoolname") + "</option>;";
				}
				return options.substring(0, options.length() - 1);
			}
			ToastUtil.show(activity, "不能获取学校信息，请检查网络连接");
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.show(activity, "不能获取学校信息，请检查网络连接");
			return "";
		}
	}

	/**
	 * Opens the same appsso.php address that fetchSsoBindInfo reads, so the login happens in a
	 * browser tab while the page later polls fetchSsoBindInfo for the result.
	 */
	@JavascriptInterface
	public void openSsoByCustomTabs(String schoolno) {
		try {
			String apiUrl = getApiUrl(schoolno);
			if (StringUtils.isBlank(apiUrl)) {
				ToastUtil.show(activity, "学校接口地址为空");
				return;
			}
			if (apiUrl.endsWith("/")) {
				apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
			}
			String ssoUrl = apiUrl + "/appsso.php?t=android";

			// The intent from the built CustomTabsIntent carries the Custom Tabs extras; the
			// sign-on address and NEW_TASK are added before launching from the static activity.
			CustomTabsIntent holder = new CustomTabsIntent.Builder()
				.build();
			Intent i = (Intent) holder.intent;
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(ssoUrl));
			ContextCompat.startActivity(activity, i, null);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show(activity, "打开单点登录失败");
		}
	}

	/**
	 * Reports a pending callback launch once: the flag is cleared when read, so a second call
	 * returns 0 until SchoolActivity sets it again.
	 */
	@JavascriptInterface
	public int isSsoCallbackLaunch() {
		try {
			if (activity instanceof SchoolActivity) {
				SchoolActivity a = (SchoolActivity) activity;
				if (a.ssoCallbackLaunch) {
					a.ssoCallbackLaunch = false;
					return 1;
				}
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * data is type|details. The type is inserted when getValue gives an empty string and updated
	 * otherwise; details are then read at fixed comma and colon positions, and a short string
	 * throws ArrayIndexOutOfBoundsException, which nothing here catches.
	 */
	@JavascriptInterface
	public void finish(String data) {


		String check;
		String type = data.split("\\|")[0];//数据内容：类型|用户信息
		if(MainActivity.dbHelper.getValue("type").equals("")){//存储学校类型-学生或者店铺
			MainActivity.dbHelper.insertValue("type",type);
		}else{
			MainActivity.dbHelper.updateValue("type",type);
		}

		// For details id:7,x,S1,U9,T5,p:5 the comma parts give schoolname S1, userid U9 and
		// sstoken T5; the colon parts give superid 7 and phone 5.
		if(!type.equals("student")){
			data=data.split("\\|")[1];//取后串id信息
			String superid=data.split(":")[1].split(",")[0];//id
			String sstoken=data.split(",")[4];
			String phone=data.split(":")[2].split(",")[0];
			String userid=data.split(",")[3];//userid
			String schoolname=data.split(",")[2];
			MainActivity.dbHelper.saveUser(userid, schoolname, sstoken, phone, superid, "", "");
			MainActivity.dbHelper.saveLogin(superid, "", phone, "", "", "", "1");
			try {
				String deviceId = getDeviceId(activity);
				if(deviceId.equals("")){
					ToastUtil.show(activity,"请赋予权限之后退出重试");
					MainActivity.dbHelper.clearUser();
					SchoolActivity.bindAllowed = false;
				}else {
					SchoolActivity.bindAllowed = true;
					// The device ID is always non-empty, so the else branch runs and sends
					// schoolname and userid with device data.
					String name = "['bangdingschool_local','"+ schoolname +"','"+userid+"','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+ Build.VERSION.RELEASE+"']";
					String data1 = "name=" + URLEncoder.encode(name, "UTF-8");

					String add=MainActivity.dbHelper.getServerUrl(schoolname);
					check = ConfigStore.postForm(add.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer"), data1);
					if (!StringUtils.isBlank(check)) {
						if (check.equals("failed")) {
							ToastUtil.show(activity, "绑定失败，请退出重新绑定");
						} else if (!check.startsWith("success")) {//report error
							ToastUtil.show(activity, check);
						} else {
							// A reply of success,2 gives level 2, and the API key is stored as
							// device ID plus level, e.g. abc2; the VIP value comes from local
							// getCheckVip, not the reply.
							String apilevel=check.split(",")[1];//级别
							String cheackvip=MainActivity.dbHelper.getCheckVip(schoolname);
							MainActivity.dbHelper.saveServerUrl(add, userid);
							MainActivity.dbHelper.saveApiKey(deviceId+apilevel,userid);

							MainActivity.dbHelper.saveVip(cheackvip, userid);
							ToastUtil.show(activity, "绑定成功");
						}
					} else {
						ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
			}
		}else{
			// For details id:7,t:K,a,b,S1,N,U9,lo:1.5,la:2.5 the comma parts give schoolno S1,
			// schoolname N and userid U9; the colon parts give superid 7, sstoken K, longitude 1.5
			// and latitude 2.5.
			data=data.split("\\|")[1];//取后串id信息
			String superid=data.split(":")[1].split(",")[0];//id
			String schoolno=data.split(",")[4];
			String userid=data.split(",")[6];//userid
			String sstoken=data.split(":")[2].split(",")[0];//token
			String schoolname=data.split(",")[5];
			String longitude=data.split(":")[3].split(",")[0];
			String latitude=data.split(":")[4].split(",")[0];
			// saveUser receives its arguments in a different order than in the non-student branch.
			MainActivity.dbHelper.saveUser(schoolname, schoolno, userid, sstoken, superid, longitude, latitude);
			MainActivity.dbHelper.saveLogin(superid, "", sstoken, "", "", "", "1");

			try {
				String deviceId = getDeviceId(activity);
				if(deviceId.equals("")){
					ToastUtil.show(activity,"请赋予权限之后退出重试");
					MainActivity.dbHelper.clearUser();
					SchoolActivity.bindAllowed = false;
				}else{
					SchoolActivity.bindAllowed = true;
					// This branch sends schoolno and schoolname and looks up the server by
					// schoolno, and it stores the URL, key and VIP under schoolname.
					String name = "['bangdingschool_local','"+ schoolno +"','"+schoolname+"','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+ Build.VERSION.RELEASE+"']";
					String data1 = "name=" + URLEncoder.encode(name, "UTF-8");

					String add= MainActivity.dbHelper.getServerUrl(schoolno);

					check = ConfigStore.postForm(add.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer"), data1);
					if (!StringUtils.isBlank(check)) {
						if (check.equals("failed")) {
							ToastUtil.show(activity, "绑定失败，请退出重新绑定");
						} else {
							if(!check.startsWith("success")) {//report error
								ToastUtil.show(activity, check );
								return;
							}else {
								String apilevel=check.split(",")[1];//级别
								String cheackvip=MainActivity.dbHelper.getCheckVip(schoolno);
								MainActivity.dbHelper.saveServerUrl(add, schoolname);
								MainActivity.dbHelper.saveApiKey(deviceId + apilevel, schoolname);
								MainActivity.dbHelper.saveVip(cheackvip, schoolname);

								// The toast appends the SDK level in brackets, e.g. 绑定成功[33].
								ToastUtil.show(activity, "绑定成功" + "[" + Build.VERSION.SDK_INT + "]");
							}
							}
					} else {
						ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
			}
		}
	}

	/**
	 * 签到：启动定位并保存签到参数
	 */
	@JavascriptInterface
	public void qiandao(String superid,String placeid,String title,String id) {
		// Results go to a LocationCallback built with code 3 and this instance; updates come every
		// 1000 ms with an 8000 ms HTTP timeout and no cache. The arguments are stored after the
		// try, so they are saved even when starting fails.
		try {
			LocationCallback myLocationListener = new LocationCallback(3,this);
			locationClient=new AMapLocationClient(Pedometer.currentActivity);
			locationClient.setLocationListener(myLocationListener);

			AMapLocationClientOption locationOption = new AMapLocationClientOption();
			locationOption.setInterval(1000);
			locationOption.setNeedAddress(false);
			locationOption.setHttpTimeOut(8000);
			locationOption.setLocationCacheEnable(false);
			//设置定位模式为高精度模式,Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// This second call replaces the first, so the client runs in Device_Sensors mode.
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
			locationClient.setLocationOption(locationOption);

			locationClient.startLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkInId = superid;
		point=placeid;
		maxDistance=title;
		checkInData=id;
	}



	/**
	 * Only the first grant result is read, so an empty array throws
	 * ArrayIndexOutOfBoundsException. finish() here is Activity.finish, not the finish(String)
	 * bind method.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (grantResults[0]) {
			case PackageManager.PERMISSION_GRANTED:
				Toast.makeText(this, "权限申请成功", Toast.LENGTH_SHORT).show();
				break;
			case PackageManager.PERMISSION_DENIED:
				Toast.makeText(this, "权限申请失败，用户拒绝权限", Toast.LENGTH_SHORT).show();
				finish();
				break;
		}
	}

	@JavascriptInterface
	public void show(String msg) {
		ToastUtil.show(activity, msg);
	}

	/**
	 * The third and fourth comma parts of data are sent as account and password. With attributes
	 * the answer is 姓名:XM,性别:XB; otherwise result is returned, the error text after a 401 and
	 * possibly null for a token reply.
	 */
	@JavascriptInterface
	public String ssocheck(String data) {
		String out = "链接失败...请检查网络是否畅通";
		try {
			ToastUtil.show(activity, "加载中......");
			JSONObject json = fetchSsoProfile(data.split(",")[2], data.split(",")[3]);
			if (json != null) {
				JSONObject attributes = json.getJSONObject("attributes");
				if (attributes != null) {
					out = "姓名:" + attributes.getString("XM") + ",性别:" + attributes.getString("XB");
				} else {
					out = json.getString("result");
				}
			} else {
				ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
				return out;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}


	/**
	 * 绑定教务ssoLogin
	 * @param data
	 */
	@JavascriptInterface
	public void ssofinish(String data) {


		// Same type handling as finish, but a successful reply must have at least four comma
		// parts, index 1 server URL, 2 level, 3 VIP, all saved from the reply; e.g. s,U,2,1 saves
		// U, 2 and 1.
		String check = null;
		String type = data.split("\\|")[0];//数据内容：类型|用户信息
		if(MainActivity.dbHelper.getValue("type").equals("")){//存储学校类型-学生或者店铺
			MainActivity.dbHelper.insertValue("type",type);
		}else{
			MainActivity.dbHelper.updateValue("type",type);
		}

		// For details id:7,p:5,S1,N,R this gives schoolno S1, schoolname N, realname R, superid 7
		// and phone 5; the bind request goes to the fixed server.
		if(!type.equals("student")){
			data=data.split("\\|")[1];//取后串id信息
			String superid=data.split(":")[1].split(",")[0];//id
			String schoolno=data.split(",")[2];
			String schoolname=data.split(",")[3];
			String realname=data.split(",")[4];
			String phone=data.split(":")[2].split(",")[0];
			MainActivity.dbHelper.saveUser(schoolname, schoolno, realname, phone, superid, "", "");
			String deviceId = getDeviceId(activity);
			if(deviceId.equals("")){
				ToastUtil.show(activity,"请赋予权限之后退出重试");
				MainActivity.dbHelper.clearUser();
				SchoolActivity.bindAllowed = false;
			}else {
				SchoolActivity.bindAllowed = true;
				try {
					String name = "['bangdingschool','"+ schoolno +"','"+schoolname+"','"+deviceId+"']";
					String data1 = "name=" + URLEncoder.encode(name, "UTF-8");
					check = ConfigStore.postForm("http://api.example:8030/DragonFlyServ/DflyServer", data1);
					if (!StringUtils.isBlank(check)) {
						if (check.equals("failed")) {
							ToastUtil.show(activity, "绑定失败，请退出重新绑定");
						} else if (check.split(",").length < 4) {//report error
							ToastUtil.show(activity, check);
						} else {
							String serverUrl=check.split(",")[1];
							String apilevel=check.split(",")[2];
							String cheackvip=check.split(",")[3];
							MainActivity.dbHelper.saveServerUrl(serverUrl, schoolname);
							MainActivity.dbHelper.saveApiKey(apilevel, schoolname);
							MainActivity.dbHelper.saveVip(cheackvip, schoolname);

							ToastUtil.show(activity, "绑定成功");
						}
					} else {
						ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
					}
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
				}
			}
		}else{
			// For details id:7,u:Q,S1,U9,N this gives ssou Q, schoolno S1, userid U9, schoolname N
			// and superid 7.
			data=data.split("\\|")[1];//取后串id信息
			String superid=data.split(":")[1].split(",")[0];//id
			String ssou=data.split(",")[1].split(":")[1];//ssou
			String schoolno=data.split(",")[2];
			String userid=data.split(",")[3];//userid
			String schoolname=data.split(",")[4];
			MainActivity.dbHelper.saveUser(userid, schoolno, schoolname, ssou, superid, "", "");
			String deviceId = getDeviceId(activity);
			if(deviceId.equals("")){
				ToastUtil.show(activity,"请赋予权限之后退出重试");
				MainActivity.dbHelper.clearUser();
				SchoolActivity.bindAllowed = false;
			}else{
				SchoolActivity.bindAllowed = true;
				try {
					String name = "['bangdingschool_local','"+ schoolno +"','"+userid+"','"+deviceId+"','"+ Build.BRAND+"','"+Build.MODEL+"','android','"+ Build.VERSION.RELEASE+"']";
					String data1 = "name=" + URLEncoder.encode(name, "UTF-8");
					String add=MainActivity.dbHelper.getServerUrl(schoolno);
					check = ConfigStore.postForm(add.replace("/DragonFlyServ/","/DragonFlyServ/DflyServer"), data1);
					if (!StringUtils.isBlank(check)) {
						if (check.equals("failed")) {
							ToastUtil.show(activity, "绑定失败，请退出重新绑定");
						} else if (check.split(",").length < 4) {//report error
							ToastUtil.show(activity, check);
						} else {
							String serverUrl=check.split(",")[1];
							String apilevel=check.split(",")[2];
							String cheackvip=check.split(",")[3];
							// Values are stored under userid here, while the other branch uses
							// schoolname.
							MainActivity.dbHelper.saveServerUrl(serverUrl, userid);
							MainActivity.dbHelper.saveApiKey(apilevel, userid);
							MainActivity.dbHelper.saveVip(cheackvip, userid);
							ToastUtil.show(activity, "绑定成功");
						}
					} else {
						ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
					}
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.show(activity, "链接失败...请检查网络是否畅通");
				}
			}
		}
	}


}
