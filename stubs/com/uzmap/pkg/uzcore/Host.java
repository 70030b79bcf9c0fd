/*
 * Stand-in for the APICloud app engine's part (the host program, which can't be had here): it
 * reads module.json from the class path, creates the module it names on a page whose fs:// folder
 * is the first argument (else target/fs), and turns each line "name {json params}" of standard
 * input into a call of jsmethod_name, printing each reply as "name <reply json>".
 */
package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Host {

    public static void main(String[] args) throws Exception {
        JSONObject registration = new JSONObject(new JSONTokener(
                Host.class.getClassLoader().getResourceAsStream("module.json")));
        File folder = new File(args.length > 0 ? args[0] : "target/fs");
        folder.mkdirs();
        Object module = Class.forName(registration.getString("class"))
                .getConstructor(UZWebView.class).newInstance(new UZWebView(folder));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            try {
                JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
                UZModuleContext moduleContext = new UZModuleContext(params,
                        ret -> System.out.println(call[0] + " " + ret));
                module.getClass().getMethod("jsmethod_" + call[0], UZModuleContext.class)
                        .invoke(module, moduleContext);
            } catch (Exception e) {
                System.err.println(call[0] + ": " + e);
            }
        }
    }
}
