/*
 * Holds a login email, password and token.
 */
package com.fenratix.circleback.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CBSSOLoginBean implements Serializable{
     public String email;
     public String password;
     public CBTokenBean token;
     
     @Override
     public String toString() {
          // HTML escaping is off, so characters such as < or & appear literally in the JSON.
          Gson gson = new GsonBuilder().disableHtmlEscaping().create();
          return gson.toJson(this);
     }
}
