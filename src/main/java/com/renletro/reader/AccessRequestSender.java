/*
 * Builds one JSON access request from the manager info, the full server list and the device's
 * build data, sends it on a Connection and turns the reply into an int result. The server list
 * comes from ReaderManagerService.getManager(), while this instance's own serverInfo supplies only
 * NET_DELAY. A reply code of zero also stores the reply's ACCESS_ID as an attribute on the
 * connection.
 */
package com.renletro.reader;

import android.os.Build;

import com.renletro.connection.Connection;
import com.renletro.connection.PacketHandler;
import com.renletro.crypto.CryptoHelper;
import com.renletro.json.JsonArray;
import com.renletro.json.JsonObject;
import com.renletro.protocol.JsonPacket;
import com.renletro.protocol.Packet;
import com.renletro.tools.HexUtil;

import java.util.List;

public class AccessRequestSender implements PacketHandler {
  private ReaderServerInfo serverInfo;
  private ManagerInfo managerInfo = null;

  public AccessRequestSender(ManagerInfo managerInfo, ReaderServerInfo serverInfo) {
    this.managerInfo = managerInfo;
    this.serverInfo = serverInfo;
  }

  /**
   * Returns 0 without sending when authorise() fails, and -3 when the reply is missing, is not a
   * JsonPacket or any step throws; otherwise it returns the reply's own code.
   */
  public int sendAccessRequest(Connection connection) {
    if (!this.managerInfo.authorise()) {
      return 0;
    } else {
      JsonPacket request = new JsonPacket();

      try {
        String sequence = GuidUtils.getInstance().getCurrentId();
        JsonArray serverDelays = new JsonArray();
        ReaderServerInfo[] servers = null;
        List serverList = ReaderManagerService.getManager().servers();
        servers = new ReaderServerInfo[serverList.size()];
        // Copying into a typed array throws ArrayStoreException if the raw list holds anything but
        // ReaderServerInfo, and the catch turns that into -3.
        serverList.toArray(servers);

        for (int index = 0; index < servers.length; ++index) {
          ReaderServerInfo server = servers[index];
          JsonObject entry = new JsonObject();
          entry.put("IP", server.host());
          // DELAY carries the server's priority() value as it is; nothing is measured here.
          entry.put("DELAY", Integer.valueOf(server.priority()));
          serverDelays.add(entry);
        }

        byte[] encrypted = null;
        String password = "";
        // With a null or empty key, ACCESS_PASSWORD is sent as an empty string.
        if (this.managerInfo.key() != null && !this.managerInfo.key().equals("")) {
          CryptoHelper crypto = new CryptoHelper();
          // Spaces are removed from the hex key before decoding, so "0A 1B" and "0A1B" give the
          // same two key bytes; the password bytes use the platform default charset.
          encrypted = crypto.encrypt(this.managerInfo.accessPassword().getBytes(), HexUtil.fromHex(this.managerInfo.key().replaceAll(" ", "")));
          password = HexUtil.toHexGrouped(encrypted, 0, 0, encrypted.length);
        }

        request.putBodyValue("ACCESS_ACCOUNT", this.managerInfo.accessAccount()).putBodyValue("ACCESS_PASSWORD", password).putBodyValue("DEVICE_SN", this.managerInfo.deviceSn()).putBodyValue("DEVICE_CONNECT_METHOD", Integer.valueOf(this.managerInfo.connectMethod())).putBodyValue("BUSINESS_DATA", this.managerInfo.datas()).putBodyValue("SEQUENCE", sequence).putBodyValue("SERVER_NET_DELAY", serverDelays).putBodyValue("NET_DELAY", Integer.valueOf(this.serverInfo.priority())).putBodyValue("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL).putBodyValue("TERMINAL_VERSION", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE).putBodyValue("DRIVER_VERSION", this.managerInfo.driverVersion()).putBodyValue("IDENTITY", this.managerInfo.identity()).putBodyValue("DECRYPT_PHOTO", this.managerInfo.isDecryptPhoto()).putBodyValue("TOKEN", this.managerInfo.token()).putBodyValue("REDIS_SERVER", this.managerInfo.redisServer()).putBodyValue("APP_ID", this.managerInfo.appid()).putBodyValue("API_VERSION", this.managerInfo.apiVersion()).putBodyValue("FACTORY_NAME", this.managerInfo.getFactoryName()).putBodyValue("HARDWARE_VERSION", this.managerInfo.getHardwareVersion()).putBodyValue("HARDWARE_MODEL", this.managerInfo.getHardwareModel()).putBodyValue("PRODUCTION_DATE", this.managerInfo.getProductionDate()).putBodyValue("READER_SN", this.managerInfo.getReaderSN()).putBodyValue("SIGN_RANDOM", this.managerInfo.getSignRandom()).putBodyValue("SIGNATURE", this.managerInfo.getSignature()).putBodyValue("PROCESS_FLAG", "safe").setType((byte) 0);
        connection.send(request);
        Packet reply = connection.receiveAny();
        if (reply != null && reply instanceof JsonPacket) {
          JsonPacket response = (JsonPacket) reply;
          // A null code makes intValue() throw, which also ends in -3.
          if (response.getCode().intValue() == 0) {
            connection.setAttribute("ACCESS_ID", response.getBodyValue("ACCESS_ID"));
          }

          return response.getCode().intValue();
        } else {
          return -3;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return -3;
      }
    }
  }

  @Override
  public int sendAccessRequest(Connection connection, JsonPacket packet) {
    return this.sendAccessRequest(connection);
  }
}
