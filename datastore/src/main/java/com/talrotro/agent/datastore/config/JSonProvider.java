/*
 * Lazily created singleton that supplies one Gson with HTML escaping disabled, so characters such
 * as <, > and = are written literally in JSON.
 */
package com.talrotro.agent.datastore.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSonProvider {

    private static JSonProvider instance;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private JSonProvider(){

    }

    public static JSonProvider getInstance(){
       if(instance == null){
           instance = new JSonProvider();
        }
       return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
