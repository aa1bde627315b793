/*
 * Dispatches a call by name to a public instance method declared on the runtime class. The WebView
 * and the arguments are passed as either a JSONArray or a String array. init must run first,
 * because it builds the name-to-Method map by reflection; until then the map is null. A call
 * returns the target's result as its toString, or null when the method returns null, is not found,
 * or fails with a caught reflection error.
 */
package com.elneto.caojil.tools.jsinterface;

import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONArray;

public class JsFeature {
    private HashMap<String, Method> methods = null;

    public void init() {
        registerMethods();
    }

    private String invokeJsonMethod(WebView webView, String methodName, JSONArray args) {
        String result = null;
        // Lookup is by name alone, so the target must take (WebView, JSONArray); otherwise invoke
        // throws IllegalArgumentException, which is caught below.
        Method method = methods.get(methodName);
        if (method != null) {
            try {
                // An exception thrown inside the target arrives wrapped in
                // InvocationTargetException.
                Object resultObject = method.invoke(this, webView, args);
                if (resultObject != null) {
                    result = resultObject.toString();
                }
            } catch (IllegalAccessException e) {
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            Toast.makeText(webView.getContext(), "not found the " + methodName + " function", Toast.LENGTH_SHORT);
        }

        return result;
    }

    private String invokeStringMethod(WebView webView, String methodName, String[] args) {
        String result = null;
        Method method = methods.get(methodName);
        if (method != null) {
            try {
                // Because webView comes first, args is packed as one element of invoke's varargs
                // rather than spread, so the target's second parameter must be String[].
                Object resultObject = method.invoke(this, webView, args);
                if (resultObject != null) {
                    result = resultObject.toString();
                }
            } catch (IllegalAccessException e) {
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else {
            Toast.makeText(webView.getContext(), "not found the " + methodName + " function", Toast.LENGTH_SHORT);
        }
        return result;
    }

    private void registerMethods() {
        methods = new HashMap<>(1);
        // getDeclaredMethods lists only the runtime class's own methods. On a subclass, execute
        // and init from JsFeature are therefore not registered.
        Method[] methodArr = this.getClass().getDeclaredMethods();
        for (Method method : methodArr) {
            int modifer = method.getModifiers();
            if (!Modifier.isStatic(modifer) && Modifier.isPublic(modifer)) {
                // Overloads share one key, so whichever reflection lists last replaces the others.
                methods.put(method.getName(), method);
            }
        }
    }

    public String execute(WebView webView, String methodName, JSONArray args) {
        return invokeJsonMethod(webView, methodName, args);
    }

    public String execute(WebView webView, String methodName, String[] args) {
        return invokeStringMethod(webView, methodName, args);
    }

}
