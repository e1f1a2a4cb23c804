/*
 * Replays a full activity lifecycle through an engine-style host whose overrides print each call
 * and then forward it to every plugin in its list, here one PluginCrashHunter. With the lifecycle
 * done, the test sets crash-hunter parameters on that plugin, writes three log files under
 * files/neox/log, and registers one as the primary file with the other two as assist files. It
 * then reports a script error and prints the NTCrashHunterKit state and every .json report in the
 * files directory. The plugin must be added in onCreate before anything is forwarded, since
 * forward reads plugins.get(0).
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.androidcrashhandler.NTCrashHunterKit;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the engine's part: its activity keeps the plug-in list and forwards each lifecycle call to it; the game
 * then sets crash-hunter params, posts its script log with assist files and reports a script error.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHunterEngineHostExample {
    /**
     * Each override prints through forward and then passes the same call to each plugin, so the
     * printed order is the order the plugins see.
     */
    public static class EngineActivity extends Activity {
        /**
         * Filled in onCreate; every forward call reads element 0, so a lifecycle call arriving
         * before onCreate would find the list empty.
         */
        final List<IPlugin> plugins = new ArrayList<>();

        private void forward(String call) {
            System.out.println("engine -> " + plugins.get(0).getName() + "." + call);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Added before the first forward, which names plugins.get(0).
            plugins.add(new PluginCrashHunter());
            forward("onCreate");
            for (IPlugin p : plugins) p.onCreate(this, savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
            forward("onResume");
            for (IPlugin p : plugins) p.onResume(this);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            forward("onWindowFocusChanged(" + hasFocus + ")");
            for (IPlugin p : plugins) p.onWindowFocusChanged(this, hasFocus);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            forward("onNewIntent");
            for (IPlugin p : plugins) p.onNewIntent(this, intent);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            forward("onConfigurationChanged");
            for (IPlugin p : plugins) p.onConfigurationChanged(this, newConfig);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            forward("onActivityResult(" + requestCode + ")");
            for (IPlugin p : plugins) p.onActivityResult(this, requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            forward("onRequestPermissionsResult(" + requestCode + ")");
            // The permission result is forwarded without the activity, matching the plugin
            // method's parameters.
            for (IPlugin p : plugins) p.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onBackPressed() {
            forward("onBackPressed");
            for (IPlugin p : plugins) p.onBackPressed(this);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            forward("onSaveInstanceState");
            for (IPlugin p : plugins) p.onSaveInstanceState(this, outState);
        }

        @Override
        protected void onPause() {
            super.onPause();
            forward("onPause");
            for (IPlugin p : plugins) p.onPause(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            forward("onStop");
            for (IPlugin p : plugins) p.onStop(this);
        }

        @Override
        protected void onRestart() {
            super.onRestart();
            forward("onRestart");
            for (IPlugin p : plugins) p.onRestart(this);
        }
    }

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // plugin has seen onCreate and onResume here.
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
        EngineActivity activity = controller.get();
        // Focus and a relaunch Intent go through the controller, which delivers them as the system
        // would.
        controller.windowFocusChanged(true).newIntent(new Intent("com.example.RELAUNCH"));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calls with no controller step here are made directly on the activity, each still passing
        // through the forwarding override.
        activity.onConfigurationChanged(landscape);
        activity.onActivityResult(1111, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
        activity.onBackPressed();
        // A full trip to the background and back: pause, save state, stop, then restart, start and
        // resume.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();

        PluginCrashHunter plugin = (PluginCrashHunter) activity.plugins.get(0);
        // Plain keys pass null as the third argument; addExtensionInfo and safelyBindCondition
        // pass a key and a value, which show up in the kit fields printed below.
        plugin.setParam("project", "g97", null);
        plugin.setParam("client_v", "1.0.3", null);
        plugin.setParam("userName", "player-one", null);
        plugin.setParam("uid", "10086", null);
        plugin.setParam("serverName", "east-2", null);
        plugin.setParam("resVersion", "r512", null);
        plugin.setParam("branch", "release", null);
        plugin.setParam("extraInfo", "first launch", null);
        plugin.setParam("addExtensionInfo", "scene", "lobby");
        plugin.setParam("safelyBindCondition", "map", "12");

        // Log files live under files/neox/log; each one holds a single line naming the file.
        File logs = new File(activity.getFilesDir(), "neox/log");
        logs.mkdirs();
        String[] names = {"script.log", "engine.log", "device.txt"};
        for (String name : names) {
            try (FileWriter writer = new FileWriter(new File(logs, name))) {
                writer.write(name + " of this run\n");
            }
        }
        // The second argument is the primary file's path, the third a comma-separated list of
        // assist file paths.
        plugin.setParam("postPrimaryFile", logs + "/script.log", logs + "/engine.log," + logs + "/device.txt");
        // Reports the message with "lua" and 1 as given; the reports printed below show what was
        // written for it.
        plugin.postCrashHunterError("attempt to index a nil value\nstack: main.lua:42", "lua", 1);

        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        System.out.println("kit params: " + kit.params);
        System.out.println("kit branch: " + kit.branch + ", extension info: " + kit.extensionInfo
                + ", conditions: " + kit.conditions);
        // Only .json files in the files directory are taken; sorting by path name keeps the
        // printed order the same from run to run.
        File[] reports = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(reports);
        for (File report : reports) {
            System.out.println("report " + report.getName() + ":\n"
                    + new String(Files.readAllBytes(report.toPath()), "UTF-8"));
        }
    }
}
