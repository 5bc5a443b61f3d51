/*
 * Static helpers that send JSON over HTTP GET or POST through HttpClientFactory and turn response
 * bodies into typed objects with the shared JaxbJson instance. The HTTP helpers return either the
 * typed object or a String that describes the failure, so callers must check the type of the
 * result. The marshal and unmarshal helpers log JAXB failures and return "" or null instead of
 * throwing. The Gson helpers search a parsed JSON tree for a named nested object.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jaxrs.JaxbJson;
import com.google.gson.Gson;
import com.google.gson.internal.StringMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HardwareHelper {

    /**
     * Set once in the static initializer and shared by every marshal and unmarshal call.
     */
    public static JaxbJson jaxbJson;

    static {
        jaxbJson = JaxbJson.getInstance();
    }

    /**
     * The response is closed only in finally, after getHttpResult has read the entity into a
     * string. Errors while building or executing the request propagate to the caller.
     */
    public static Object postJsonToUrl(String url, String json, Class<?> jsonClass, Class<?> customFieldClass) throws Exception {
        CloseableHttpResponse response = null;
        try {
            StringEntity stringEntity = new StringEntity(json, StandardCharsets.UTF_8);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(stringEntity);
            httpPost.addHeader("content-type", "application/json");

            response = HttpClientFactory.executeHttpRequest(httpPost);
            return getHttpResult("Posting", url, response, jsonClass, customFieldClass);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    EvoLogger.warning("Could not close response.", e);
                }
            }
        }
    }

    /**
     * Same result rules as postJsonToUrl. A content-type header is sent even though a GET carries
     * no body.
     */
    public static Object getJsonFromUrl(String url, Class<?> jsonClass, Class<?> customFieldClass) throws Exception {
        CloseableHttpResponse response = null;
        HttpGet get = new HttpGet(url);
        get.addHeader("content-type", "application/json");
        try {
            response = HttpClientFactory.executeHttpRequest(get);
            return getHttpResult("Http get", url, response, jsonClass, customFieldClass);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    EvoLogger.warning("Could not close response.", e);
                }
            }
        }
    }

    /**
     * Returns "" when the body is null or marshalling fails. jsonClass only appears in the log
     * message; the marshalled type is the runtime type of the body.
     */
    public static String marshalDataToJson(Object body, Class<?> jsonClass, Class<?> customFieldClass) {
        String json = "";
        if (body != null) {
            try {
                json = jaxbJson.marshalData(body,true,customFieldClass);
            } catch (JAXBException e) {
                EvoLogger.severe("ERROR: JAXBException marshaling json "+body+" as class "+jsonClass,e);
            }
        }

        return json;
    }

    /**
     * Returns null for null input. A JAXBException from parsing is logged and null is returned.
     */
    public static <T> T unmarshalJson(String json, Class<T> jsonClass, Class<?> customFieldClass) throws JAXBException {
        T entity = null;
        if (json != null) {
            ByteArrayInputStream targetStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            try {
                entity = jaxbJson.unmarshalData(targetStream, jsonClass, customFieldClass);
            }  catch (JAXBException e) {
                EvoLogger.severe("ERROR: JAXBException unmarshalling json "+json+" as class "+jsonClass,e);
            }
        }
        return entity;
    }

    /**
     * Turns three failures into message strings: a null result, an object of the wrong class and
     * any exception. Because unmarshalJson already catches parse errors, malformed JSON usually
     * arrives here as a null and gives the "null returned" message.
     */
    private static Object getJsonObject(String url, String json, Class<?> jsonClass, Class<?> customFieldClass) throws IOException {
        Object object;
        try {
            object = unmarshalJson(json, jsonClass, customFieldClass);
            if (object == null) {
                object = "Error parsing json, null returned from: " + url;
            } else {
                if (!jsonClass.isInstance(object)) {
                    object = String.format("Error parsing json, excepted type '%s', got '%s' returned from: %s",
                            jsonClass.getName(), object.getClass().toString(), url);
                }
            }
        }
        catch (Exception e) {
            object = String.format("Error unmarshalling json '%s' to %s: %s", json, jsonClass.getName(), e.getMessage() + "");
            EvoLogger.warning((String) object, e);
        }
        return object;
    }

    /**
     * A null response gives an error string. A status other than 200 returns the raw body, so a
     * 404 with body "Not found" returns "Not found". On 200 the body is parsed, and a
     * CustomMarshalling result also receives the raw JSON through ummarshal.
     */
    private static Object getHttpResult(String name, String url, HttpResponse response, Class<?> jsonClass, Class<?> customFieldClass) throws IOException {
        Object object;
        if (response == null) {
            object = String.format("Error %s json: got null response", name);
        } else {
            if (response.getStatusLine().getStatusCode() != 200) {
                object = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                String json = EntityUtils.toString(response.getEntity(), "UTF-8");
                object = getJsonObject(url, json, jsonClass, customFieldClass);
                if (object instanceof CustomMarshalling) {
                    ((CustomMarshalling) object).ummarshal(json);
                }
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getJsonMap(String json) {
        Gson gson = new Gson();
        Type type = new HashMap<String, Object>().getClass();
        return (Map<String, ?>) gson.fromJson(json, type);
    }

    /**
     * Each attribute value is serialized back into JSON, so the string on becomes "\"on\"" and the
     * number 5 becomes "5.0". Returns null when no matching map is found.
     */
    public static Map<String, String> getAttributeStringFieldsAsJson(Map<String, ?> sourceMap, String selectorName, String selectorValue, String targetName) {
        Map<String, String> attributeJson= null;
        Gson gson = new Gson();
        StringMap<?> attributesMap = getStringMap(sourceMap, selectorName, selectorValue, "", targetName);
        if (attributesMap != null) {
            attributeJson = new HashMap<>();
            for (String key : attributesMap.keySet()) {
                attributeJson.put(key, gson.toJson(attributesMap.get(key)));
            }
        }
        return attributeJson;
    }

    @SuppressWarnings("unchecked")
    private static StringMap<?> getStringMap(Map<String, ?> sourceMap, String selectorName, String selectorValue, String someValue, String targetName) {
        StringMap<?> stringMap = null;

        for (Map.Entry<String, ?> entry : sourceMap.entrySet()) {
            if (entry.getValue() instanceof StringMap) {
                if (targetName.equals(entry.getKey())) {
                    if (selectorValue.equals(someValue)) {
                        stringMap = ((StringMap) entry.getValue());
                        break;
                    }
                }
            }
            if (entry.getKey().equals(selectorName) && entry.getValue() instanceof StringMap) {
                stringMap = getStringMap(getChildMap(entry), selectorName, selectorValue, entry.getKey(), targetName);
                if (stringMap != null) {
                    break;
                }
            }
        }

        if (stringMap == null) {
            for (Map.Entry<String, ?> entry : sourceMap.entrySet()) {
                if (entry.getValue() instanceof StringMap) {
                    stringMap = getStringMap(getChildMap(entry), selectorName, selectorValue, entry.getKey(), targetName);
                    if (stringMap != null) {
                        break;
                    }
                }
            }
        }
        return stringMap;
    }

    /**
     * Shallow copy: the values, including nested StringMaps, are shared with the source map.
     */
    private static Map<String, Object> getChildMap(Map.Entry<String, ?> entry) {
        Map<String, Object> innerMap = new HashMap<>();
        StringMap<?> attributesMap = (StringMap<?>) entry.getValue();
        for (String key : attributesMap.keySet()) {
            innerMap.put(key, attributesMap.get(key));
        }
        return innerMap;
    }
}
