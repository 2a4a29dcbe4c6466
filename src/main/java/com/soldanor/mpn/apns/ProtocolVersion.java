package com.soldanor.mpn.apns;

/**
 * How a topic connects to APNs.
 */
public enum ProtocolVersion {
  SINGLE_P12_HTTP2,
  SINGLE_PEM_HTTP2,
  NONE
}
