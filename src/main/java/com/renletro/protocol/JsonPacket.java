/*
 * Carries a JSON document as the body of a framed packet, holding metadata under a HEAD object and
 * payload under a BODY node. The JSON tree is turned into bytes with the packet's charset, which
 * is UTF-8 unless the constructor is given another. Packet.toBytes calls the overridden getBody,
 * so framing a JsonPacket serializes the JSON tree as it stands at that moment. setBody(byte...)
 * replaces the tree by parsing bytes.
 */
package com.renletro.protocol;

import com.renletro.json.JsonNode;
import com.renletro.json.JsonObject;
import com.renletro.tools.AppLog;

import java.io.UnsupportedEncodingException;

public class JsonPacket extends Packet{
    private JsonObject json = new JsonObject();
    private String charset = "UTF-8";

    public JsonPacket() {
        this("UTF-8");
    }

    public JsonPacket(String charset) {
        this.charset = charset;
    }

    /**
     * Creates HEAD on first access and stores it in the tree, so even a read such as getCode adds
     * an empty HEAD to a packet that lacked one.
     */
    private JsonObject getHead() {
        JsonObject head = this.json.getJsonObject("HEAD");
        if (head == null) {
            head = new JsonObject();
            this.json.set("HEAD", head);
        }
        return head;
    }

    public JsonPacket setBodyObject(JsonObject obj) {
        this.json.set("BODY", obj);
        return this;
    }

    /**
     * Creates an empty BODY object when none exists; a BODY that is any other kind of JsonNode
     * makes this throw rather than overwrite it.
     */
    public JsonPacket putBodyValue(String key, Object value) {
        JsonNode bodyObj = getBodyObject();
        if (bodyObj == null) {
            bodyObj = new JsonObject();
            this.setBodyObject((JsonObject) bodyObj);
        }
        if (bodyObj instanceof JsonObject) {
            ((JsonObject) bodyObj).set(key, value);
            return this;
        }else {
            throw new RuntimeException("不能将值设置到 JSONArray 对象");
        }
    }

    public Object getBodyValue(String key) {
        JsonNode bodyObj = getBodyObject();
        if (bodyObj == null) {
            return null;
        }
        if (bodyObj instanceof JsonObject) {
            return ((JsonObject) bodyObj).get(key);
        }else {
            throw new RuntimeException("不能从 JSONArray 对象获取值");
        }
    }

    /**
     * If the charset is not supported, the error is logged and an empty array is returned, so
     * toBytes frames a zero-length body.
     */
    @Override
    public byte[] getBody() {
        try {
            return this.json.toJsonString().getBytes(this.charset);
        } catch (UnsupportedEncodingException e) {
            AppLog.log("", e);
        }
        return new byte[0];
    }

    /**
     * Replaces the whole tree, HEAD included; if the charset is not supported, the previous tree
     * is kept and the error is logged.
     */
    @Override
    public Packet setBody(byte... body) {
        try {
            this.json = JsonNode.parse(new String(body, this.charset));
        } catch (UnsupportedEncodingException e) {
            AppLog.log("", e);
        }
        return this;
    }


    /**
     * Always false, so a JSON packet is never reported as known, whatever its type byte.
     */
    @Override
    public boolean isKnownType() {
        return false;
    }

    public Integer getCode() {
        return getHead().getInteger("CODE");
    }

    public JsonNode getBodyObject() {
        return (JsonNode) this.json.get("BODY");
    }
}
