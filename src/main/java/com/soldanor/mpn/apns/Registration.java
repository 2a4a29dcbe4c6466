package com.soldanor.mpn.apns;

import java.io.File;
import java.util.List;

/**
 * The configuration of one APNs topic.
 */
class Registration {

  ProtocolVersion protocolVersion;
  File certificateFile;
  String certificatePassword;
  File keyFile;
  List<String> fieldNames;
}
