/*
 * Holds the settings and identity data for one connection target, mostly as fluent pairs. A method
 * taking a value stores it and returns this, and its no-argument twin returns the stored value. A
 * few reader fields use plain void setters with get-prefixed getters instead. Server addresses
 * live in two lists, servers and preferred servers; each list ignores an entry that is already
 * present by equals, and the first preferred server is returned as the primary one. Maps and lists
 * are handed out live, so callers can change them in place.
 */
package com.renletro.reader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 授权信息
 *
 */
public class ManagerInfo implements Serializable
{
    /**
     * 应用APPID
     */
    private String appId;

    /**
     * Stores the caller's map reference, not a copy, so later changes to that map show through
     * identity().
     */
    private Map identity;

    private String name;

    private int port;

    private String host;

    /**
     * 连接方式
     */
    private int connectMethod = 3;

    /**
     * 密钥
     */
    private String key;

    /**
     * Stays null until accessAccount(String) is called, unlike token and the later string fields,
     * which start as empty strings.
     */
    private String accessAccount;

    private String accessPassword;

    /**
     * 照片是否解密
     */
    private boolean decryptPhoto = true;

    /**
     * 令牌
     */
    private String token = "";

    /**
     * Redis服务器地址
     */
    private String redisServer = "";

    /**
     * 云端SN
     */
    private String crmSn = "";

    /**
     * 驱动版本
     */
    private String driverVersion = "3.9";

    /**
     * 接口版本
     */
    private String apiVersion = "2.0";

    /**
     * 设备SN
     */
    private String deviceSn;

    /**
     * 是否已经授权
     */
    private boolean authorised = false;

    /**
     * These reader fields start as empty strings and use void setters, so unlike the fluent pairs
     * they cannot be chained.
     */
    private String readerSn = "";

    private String factoryName = "";

    private String hardwareVersion = "";

    private String hardwareModel = "";

    private String productionDate = "";

    private String signRandom = "";

    private String signature = "";

    public ManagerInfo accessAccount(final String account)
    {
        this.accessAccount = account;
        return this;
    }

    public String accessAccount()
    {
        return accessAccount;
    }

    public ManagerInfo accessPassword(final String password)
    {
        this.accessPassword = password;
        return this;
    }

    public String accessPassword()
    {
        return this.accessPassword;
    }

    public ManagerInfo apiVersion(final String apiVersion)
    {
        // Concatenating with an empty string turns null into the text "null", so apiVersion(null)
        // stores "null" and the getter then returns that text, not null.
        this.apiVersion = apiVersion + "";
        return this;
    }

    public String apiVersion()
    {
        return this.apiVersion;
    }

    /**
     * @param appid
     *            the appid to set
     */
    public ManagerInfo appid(final String appid)
    {
        this.appId = appid;
        return this;
    }

    /**
     * @return the appid
     */
    public String appid()
    {
        return this.appId;
    }

    /**
     * @param authorised
     *            the authorised to set
     */
    public ManagerInfo authorise(final boolean authorised)
    {
        this.authorised = authorised;
        return this;
    }

    /**
     * 授权信息
     * 
     * @return the {boolean}
     */
    public boolean authorise()
    {
        return this.authorised;
    }

    /**
     * 当前连接方式
     * 
     * @return the {int}
     */
    public int connectMethod()
    {
        // Stays 3 unless changed through setConnectMethod, which is the setter for this value.
        return this.connectMethod;
    }

    public ManagerInfo crmSn(final String crmSn)
    {
        this.crmSn = crmSn;
        return this;
    }

    public String crmSn()
    {
        return this.crmSn;
    }

    public ManagerInfo datas(final Map m)
    {
        // Copies the entries into this object's own map: keys already present are overwritten and
        // other keys are kept. A null m throws NullPointerException.
        this.datas.putAll(m);
        return this;
    }

    /**
     * 附加数据
     * 
     * @return the {@link Map}
     */
    public Map datas()
    {
        // Returns the internal map itself, so changes made by the caller alter this object.
        return this.datas;
    }

    /**
     * @param sn
     *            the sn to set
     */
    public ManagerInfo deviceSn(final String sn)
    {
        this.deviceSn = sn;
        return this;
    }

    /**
     * @return the sn
     */
    public String deviceSn()
    {
        return this.deviceSn;
    }

    public ManagerInfo driverVersion(final String driverVsn)
    {
        // Same null handling as apiVersion: driverVersion(null) stores "null".
        this.driverVersion = driverVsn + "";
        return this;
    }

    public String driverVersion()
    {
        return this.driverVersion;
    }

    public String getFactoryName()
    {
        return factoryName;
    }

    public String getHardwareModel()
    {
        return hardwareModel;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    /**
     * @return the productionDate
     */
    public String getProductionDate()
    {
        return productionDate;
    }

    public String getReaderSN()
    {
        return readerSn;
    }

    public String getSignRandom()
    {
        return signRandom;
    }

    public String getSignature()
    {
        return signature;
    }

    public ManagerInfo host(final String host)
    {
        this.host = host;
        return this;
    }

    public String host()
    {
        return this.host;
    }

    /**
     * @param identity
     *            the identity to set
     */
    public ManagerInfo identity(final Map identity)
    {
        this.identity = identity;
        return this;
    }

    /**
     * 获取扩展信息
     * 
     * @return Map
     */
    public Map identity()
    {
        return this.identity;
    }

    public ManagerInfo isDecryptPhoto(final boolean decrypt)
    {
        this.decryptPhoto = decrypt;
        return this;
    }

    public Boolean isDecryptPhoto()
    {
        // Autoboxed from the primitive field, so the result is never null.
        return this.decryptPhoto;
    }

    public ManagerInfo key(final String key)
    {
        this.key = key;
        return this;
    }

    public String key()
    {
        return this.key;
    }

    public ManagerInfo name(final String name)
    {
        this.name = name;
        return this;
    }

    public String name()
    {
        return this.name;
    }

    /**
     * 连接端口
     * 
     * @return <code>int</code>
     */
    public int port()
    {
        return this.port;
    }

    public ManagerInfo port(final int port)
    {
        this.port = port;
        return this;
    }

    /**
     * 优先服务器信息
     * 
     * @param server
     * @return
     */
    public ManagerInfo preferServer(final ReaderServerInfo server)
    {
        // Duplicates are detected with List.contains, which relies on ReaderServerInfo.equals;
        // adding an equal entry again leaves the original at its position.
        if (!this.preferServers.contains(server))
        {
            this.preferServers.add(server);
        }
        return this;
    }

    /**
     * 首选服务器
     * 
     * @return
     */
    public ReaderServerInfo preferServer()
    {
        // The first server added is the primary one; the result is null when none has been added.
        ReaderServerInfo rtn = null;
        if (this.preferServers.size() > 0)
        {
            rtn = (ReaderServerInfo) this.preferServers.get(0);
        }
        return rtn;
    }

    /**
     * 优先服务器地址
     * 
     * @return
     */
    public List preferServers()
    {
        // The live list, so callers can reorder it to change which server preferServer() returns.
        return preferServers;
    }

    public ManagerInfo redisServer(final String redis)
    {
        this.redisServer = redis;
        return this;
    }

    public String redisServer()
    {
        return this.redisServer;
    }

    public ManagerInfo setConnectMethod(final int connectMethod)
    {
        // Fluent setter for connectMethod; there is no connectMethod(int) overload.
        this.connectMethod = connectMethod;
        return this;
    }

    public void setFactoryName(final String manufacturer)
    {
        this.factoryName = manufacturer;
    }

    public void setHardwareModel(final String hardwareModel)
    {
        this.hardwareModel = hardwareModel;
    }

    public void setHardwareVersion(final String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }

    public void setProductionDate(final String productionDate)
    {
        this.productionDate = productionDate;
    }

    public void setReaderSN(final String sn)
    {
        this.readerSn = sn;
    }

    /**
     * 添加服务器地址
     * 
     * @param server
     * @return
     */
    public ManagerInfo setServer(final ReaderServerInfo server)
    {
        // Same duplicate check as preferServer, applied to the separate servers list that
        // theSetServer returns.
        if (!this.servers.contains(server))
        {
            this.servers.add(server);
        }
        return this;
    }

    public void setSignRandom(final String signRandom)
    {
        this.signRandom = signRandom;
    }

    public void setSignature(final String signature)
    {
        this.signature = signature;
    }

    /**
     * 当前设置的服务器列表
     * 
     * @return
     */
    public List theSetServer()
    {
        return this.servers;
    }

    @Override
    public String toString()
    {
        // A null, empty or blank name falls back to host, e.g. name "  " yields the host text; if
        // host is also null, toString returns null.
        if (this.name == null || this.name.trim().length() == 0)
        {
            return this.host;
        }
        return this.name;
    }

    public ManagerInfo token(final String token)
    {
        this.token = token;
        return this;
    }

    public String token()
    {
        return this.token;
    }

    /**
     * Filled through datas(Map) or through the live map that datas() returns.
     */
    private Map datas = new HashMap();

    /**
     * 优先服务器列表
     */
    private List preferServers = new ArrayList();

    /**
     * 服务器地址
     */
    private List servers = new ArrayList();
}
