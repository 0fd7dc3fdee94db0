/*
 * Owns the app's SQLCipher database, opened with the fixed PASSWORD on every call, and wraps each
 * query the app needs in a named method. Settings, schools, the bound user, plans, runs and tracks
 * live in separate tables created in onCreate. Most single-value reads go through queryText, so a
 * missing row and a NULL column both come back as "". The bound user is kept as the only userinfo
 * row: saveUser clears the table first, and the getters read whichever row is there without a key.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.util.JavaScriptinterface;

import common.TrackDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/** The app's encrypted database: settings, school list, bound user and school, plans, runs and their tracks. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String PASSWORD = "hongqingting";

    public DatabaseHelper(Context context) {
        super(context, "hongqingting.db", null, 1);
        // Opening once in the constructor creates the file and runs onCreate immediately, rather
        // than on the first query.
        getDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // settings is a name/value store keyed by name, so a second insertValue with the same name
        // fails.
        db.execSQL("create table settings (name text primary key, value text)");
        db.execSQL("create table schoollist (schoolno text primary key, schoolname text, address text, h5url text, androidkey text, parameter text)");
        db.execSQL("create table userinfo (studentno text primary key, schoolno text, name text, token text, uid text, longitude text, latitude text, serverurl text, apikey text, vip text, gender text)");
        db.execSQL("create table school (schoolno text primary key, status text)");
        db.execSQL("create table users (username text primary key, pwd text, phone text, email text, startdate text, enddate text, remark text, status text)");
        db.execSQL("create table plan (id integer primary key autoincrement, malespeed text, maxtimesperday text, femalespeed text, malemiles text, femalemiles text, eventno text, atttype text, eventname text, startdt text, enddt text, starttm text, endtm text, weekrg text, areaid text, ruleid text)");
        // New runs start with status '0', which RunListAdapter labels as not uploaded. begintime
        // and endtime identify a run here and in tracks.
        db.execSQL("create table rundata (id integer primary key autoincrement, begintime text, endtime text, distance text, time text, eventno text, pointstatus text, pathseq text default '', studentno text, ruleid text default '', status text default '0')");
        db.execSQL("create table tracks (begintime text, endtime text, track text)");
    }

    /**
     * onUpgrade only runs when the version passed to the constructor rises above the stored one,
     * and it changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the writable handle. SQLiteOpenHelper caches the open database, so calling this for
     * each query does not reopen the file.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase(PASSWORD);
    }

    public SQLiteDatabase openReadable() {
        return getReadableDatabase(PASSWORD);
    }

    public SQLiteDatabase openWritable() {
        return getWritableDatabase(PASSWORD);
    }

    public String queryText(String sql, String... args) {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        // Reads only the first column of the first row. No row or a NULL value gives "", so
        // callers cannot tell a missing value from an empty one.
        String text = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        return text;
    }

    public String getSetting(String name) {
        return queryText("select value from settings where name = ?", name);
    }

    public String getValue(String name) {
        return getSetting(name);
    }

    public void insertValue(String name, String value) {
        // A plain insert, so an existing name violates the primary key and execSQL throws.
        // updateValue, by contrast, does nothing for a name that is not yet stored.
        getDatabase().execSQL("insert into settings (name, value) values (?, ?)", new Object[]{name, value});
    }

    public void updateValue(String name, String value) {
        getDatabase().execSQL("update settings set value = ? where name = ?", new Object[]{value, name});
    }

    public String getIp() {
        return getSetting("ip");
    }

    public void setIp(String ip) {
        // insert or replace makes this work whether or not an ip entry already exists.
        getDatabase().execSQL("insert or replace into settings (name, value) values ('ip', ?)", new Object[]{ip});
    }

    public void saveSchool(String schoolno, String schoolname, String address, String h5url, String androidkey, String parameter, Context context) {
        getDatabase().execSQL("insert or replace into schoollist (schoolno, schoolname, address, h5url, androidkey, parameter) values (?, ?, ?, ?, ?, ?)",
                new Object[]{schoolno, schoolname, address, h5url, androidkey, parameter});
    }

    public String getSchoolList() {
        // Builds a JSON array of {schoolno, schoolname} objects, one per stored school; an empty
        // table gives "[]".
        JSONArray list = new JSONArray();
        Cursor cursor = getDatabase().rawQuery("select schoolno, schoolname from schoollist", null);
        while (cursor.moveToNext()) {
            JSONObject school = new JSONObject();
            school.put("schoolno", cursor.getString(0));
            school.put("schoolname", cursor.getString(1));
            list.add(school);
        }
        cursor.close();
        return list.toJSONString();
    }

    public String getSchoolParameter(String schoolno) {
        return queryText("select parameter from schoollist where schoolno = ?", schoolno);
    }

    public String getSchoolConfig(String schoolno) {
        return getSchoolParameter(schoolno);
    }

    public String getCheckVip(String schoolno) {
        // When parseJsonLoose returns null the result is "". optString also returns "" when the
        // vip key is absent.
        org.json.JSONObject parameter = JavaScriptinterface.parseJsonLoose(getSchoolParameter(schoolno));
        return parameter == null ? "" : parameter.optString("vip");
    }

    public String getServerUrl(String schoolno) {
        return queryText("select address from schoollist where schoolno = ?", schoolno);
    }

    public String getServerUrl() {
        // An empty serverurl becomes "/". A value without a trailing slash gains one, so callers
        // can append paths such as "Api/webserver/query".
        String url = queryText("select serverurl from userinfo");
        return url.endsWith("/") ? url : url + "/";
    }

    public String getBaseUrl() {
        return getServerUrl();
    }

    public String getApiAddress() {
        return getServerUrl();
    }

    public String getHomeUrl() {
        // The subquery takes the bound user's schoolno, so this finds a URL only after both
        // saveUser and saveSchool have run for that school.
        return queryText("select h5url from schoollist where schoolno = (select schoolno from userinfo)");
    }

    public String getUrl() {
        return getHomeUrl();
    }

    public void saveUser(String studentno, String schoolno, String name, String token, String uid, String longitude, String latitude) {
        // Clearing first keeps at most one userinfo row, which every keyless getter here relies
        // on.
        clearUser();
        getDatabase().execSQL("insert into userinfo (studentno, schoolno, name, token, uid, longitude, latitude) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{studentno, schoolno, name, token, uid, longitude, latitude});
    }

    public void clearUser() {
        // Deleting from school as well drops the status row that saveServerUrl wrote for the
        // previous school.
        getDatabase().execSQL("delete from userinfo");
        getDatabase().execSQL("delete from school");
    }

    public void saveServerUrl(String url, String studentno) {
        getDatabase().execSQL("update userinfo set serverurl = ? where studentno = ?", new Object[]{url, studentno});
        // Marks the user's school with status '1' by copying its schoolno from userinfo, so
        // saveUser must already have run for this studentno.
        getDatabase().execSQL("insert or replace into school (schoolno, status) select schoolno, '1' from userinfo where studentno = ?", new Object[]{studentno});
    }

    public void saveApiKey(String apikey, String studentno) {
        getDatabase().execSQL("update userinfo set apikey = ? where studentno = ?", new Object[]{apikey, studentno});
    }

    public void saveVip(String vip, String studentno) {
        getDatabase().execSQL("update userinfo set vip = ? where studentno = ?", new Object[]{vip, studentno});
    }

    public void saveLogin(String username, String pwd, String phone, String email, String startdate, String enddate, String status) {
        getDatabase().execSQL("insert or replace into users (username, pwd, phone, email, startdate, enddate, status) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{username, pwd, phone, email, startdate, enddate, status});
    }

    public String getUserInfo() {
        Cursor cursor = getDatabase().rawQuery("select studentno, uid, schoolno from userinfo", null);
        // Gives "studentno,uid,schoolno", which callers split on commas and index 0 to 2. With no
        // user it is "", and the indexes past 0 fail.
        String info = cursor.moveToFirst() ? cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2) : "";
        cursor.close();
        return info;
    }

    public String[] getUserInfoArray() {
        Cursor cursor = getDatabase().rawQuery("select schoolno, studentno from userinfo", null);
        // The order here is schoolno, then studentno. With no user, both entries are null.
        String[] info = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : new String[2];
        cursor.close();
        return info;
    }

    public ArrayList getBindInfo() {
        ArrayList list = new ArrayList();
        Cursor cursor = getDatabase().rawQuery("select name, studentno, schoolno, token from userinfo", null);
        while (cursor.moveToNext()) {
            // Adds one "name,studentno,schoolno,token" string per userinfo row.
            list.add(cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2) + "," + cursor.getString(3));
        }
        cursor.close();
        return list;
    }

    public String getStudentNo() {
        return queryText("select studentno from userinfo");
    }

    public String getUserNo() {
        return getStudentNo();
    }

    public String getSchoolNo() {
        return queryText("select schoolno from userinfo");
    }

    public String getLocalSchoolNo() {
        return getSchoolNo();
    }

    public String getUserId() {
        return queryText("select uid from userinfo");
    }

    public String getUuid() {
        return queryText("select apikey from userinfo");
    }

    public String getGender() {
        return queryText("select gender from userinfo");
    }

    public void clearRunPlans() {
        getDatabase().execSQL("delete from plan");
    }

    public boolean saveRunPlan(String malespeed, String maxtimesperday, String femalespeed, String malemiles, String femalemiles, String eventno, String atttype, String eventname,
                               String startdt, String enddt, String starttm, String endtm, String weekrg, String areaid, String ruleid) {
        ContentValues values = new ContentValues();
        values.put("malespeed", malespeed);
        values.put("maxtimesperday", maxtimesperday);
        values.put("femalespeed", femalespeed);
        values.put("malemiles", malemiles);
        values.put("femalemiles", femalemiles);
        values.put("eventno", eventno);
        values.put("atttype", atttype);
        values.put("eventname", eventname);
        values.put("startdt", startdt);
        values.put("enddt", enddt);
        values.put("starttm", starttm);
        values.put("endtm", endtm);
        values.put("weekrg", weekrg);
        values.put("areaid", areaid);
        values.put("ruleid", ruleid);
        // SQLiteDatabase.insert returns -1 on failure, which maps to false.
        return getDatabase().insert("plan", null, values) != -1;
    }

    public String getPlanId() {
        Cursor cursor = getDatabase().rawQuery("select ruleid from plan order by id", null);
        // Unlike queryText, no plan gives "0". With several plans, the lowest id wins.
        String id = cursor.moveToFirst() ? cursor.getString(0) : "0";
        cursor.close();
        return id;
    }

    public String getMaleMiles() {
        // queryText takes the first row, so this returns the earliest plan's value.
        return queryText("select malemiles from plan order by id");
    }

    public String getFemaleMiles() {
        return queryText("select femalemiles from plan order by id");
    }

    public String getAttType(String eventno) {
        return queryText("select atttype from plan where eventno = ?", eventno);
    }

    public String getMappedEventNo(String ruleid) {
        return queryText("select eventno from plan where ruleid = ?", ruleid);
    }

    public HashMap getRunRule(String eventno) {
        HashMap rule = new HashMap();
        Cursor cursor = getDatabase().rawQuery("select malemiles, femalemiles, malespeed, femalespeed from plan where eventno = ?", new String[]{eventno});
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // NULL columns are left out, so callers must handle a missing key. An unknown
                // eventno gives an empty map.
                if (!cursor.isNull(i)) {
                    rule.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        cursor.close();
        return rule;
    }

    /**
     * Turns a speed range such as "2.5-4", read as metres per second, into pace text. Dividing
     * 1000 by each speed gives seconds per kilometre, printed as minutes and seconds.
     */
    public static String formatSpeed(String speed) {
        try {
            StringBuilder text = new StringBuilder();
            String[] range = speed.split("-");
            // Walking the range backwards puts the faster pace first: "2.5-4" gives 4分10秒/公里 -
            // 6分40秒/公里 (250 and 400 seconds).
            for (int i = range.length - 1; i >= 0; i--) {
                long seconds = Math.round(1000 / Double.parseDouble(range[i]));
                text.append(seconds / 60).append("分").append(seconds % 60).append("秒/公里");
                if (i > 0) {
                    text.append(" - ");
                }
            }
            return text.toString();
        } catch (RuntimeException e) {
            return speed;
        }
    }

    public void saveRun(String begintime, String endtime, String distance, String time, String eventno, String pointstatus) {
        // Each new run is tagged with the current studentno and status '0', which getUnsyncedCount
        // counts.
        getDatabase().execSQL("insert into rundata (begintime, endtime, distance, time, eventno, pointstatus, studentno, status) values (?, ?, ?, ?, ?, ?, ?, '0')",
                new Object[]{begintime, endtime, distance, time, eventno, pointstatus, getStudentNo()});
    }

    public void updateRunStatus(int status, String begintime, String endtime) {
        // Matches on both times, so every run row sharing that begin and end time gets the new
        // status.
        getDatabase().execSQL("update rundata set status = ? where begintime = ? and endtime = ?", new Object[]{String.valueOf(status), begintime, endtime});
    }

    public int getUnsyncedCount() {
        // count(*) always returns one row, so parseInt always gets a number here.
        return Integer.parseInt(queryText("select count(*) from rundata where status = '0' and studentno = ?", getStudentNo()));
    }

    public void saveTrack(String begintime, String endtime, byte[] track) {
        // ISO-8859-1 maps each byte to one char and back, so queryLocation's getBytes returns
        // exactly the stored bytes.
        getDatabase().execSQL("insert into tracks (begintime, endtime, track) values (?, ?, ?)", new Object[]{begintime, endtime, new String(track, StandardCharsets.ISO_8859_1)});
    }

    public String getTrack(String begintime, String endtime) {
        return queryText("select track from tracks where begintime = ? and endtime = ?", begintime, endtime);
    }

    public String queryLocation(String begintime, String endtime) {
        String track = getTrack(begintime, endtime);
        // No stored track gives "". Otherwise the Base64 text is decoded back to the original
        // string.
        return track.isEmpty() ? "" : TrackDecoder.decode(track.getBytes(StandardCharsets.ISO_8859_1));
    }
}
