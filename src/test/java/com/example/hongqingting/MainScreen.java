package com.example.hongqingting;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import data.DatabaseHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its user does: a bound school 10001 and user of the given type, start-up, then the main screen it opens and the tasks of its resume. */
final class MainScreen {
    static final String HOME = "http://school.example:8080/s10001/h5/index.html";

    static Pedometer start(String type) throws Exception {
        server.StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        db.saveSchool("10001", "示例大学", "http://school.example:8080/s10001/DragonFlyServ/", HOME, "", "{}", app);
        db.saveUser("2021001", "10001", "张三", "tok", "u1", "", "");
        db.saveServerUrl("http://school.example:8080/s10001/DragonFlyServ/", "2021001");
        db.saveApiKey("dev-1", "2021001");
        db.insertValue("type", type);
        MainActivity.dbHelper = null;
        Intent next = StartupTest.launch();
        assertEquals(Pedometer.class.getName(), next.getComponent().getClassName());
        Pedometer p = Robolectric.buildActivity(Pedometer.class, next).setup().get();
        TeacherRunTest.until(() -> p.runningTasks.stream().allMatch(t -> ((AsyncTask) t).getStatus() == AsyncTask.Status.FINISHED));
        assertEquals("男", MainActivity.dbHelper.getGender());
        return p;
    }
}
