/*
 * Declares the static native entry points that back the Java wrappers for app sessions, metric
 * payloads and the metrics publisher. Native objects are referred to by long handles, and most
 * calls take the handle together with the Java wrapper object that owns it. Builders for sessions
 * and payloads are filled one value at a time and then built; the resulting session goes to
 * StartAppSession and each payload to EmitRecord. Every object that has a creator or a builder
 * also has a matching delete_ entry that takes its handle back.
 */
package com.amazon.kindle.fastmetrics.jni;

import unnamed.AppSession;
import unnamed.FastMetricsPublisher;
import unnamed.Payload;

public class fastmetricsJNI {
  /**
   * Each builder setter takes the builder's handle and wrapper plus one value and returns a long;
   * every value is a String except the device family, which is an int.
   */
  public final static native long AppSession_Builder_setCountryOfResidence(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setCustomerId(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setAppVersion(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setDeviceModel(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setDeviceSerialNumber(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setDeviceFamily(long jarg1, AppSession.AppSessionBuilder jarg1_, int jarg2);
  public final static native long AppSession_Builder_setOsVersion(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setDeviceType(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setTimeZone(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  public final static native long AppSession_Builder_setPreferredMarketplaceId(long jarg1, AppSession.AppSessionBuilder jarg1_, String jarg2);
  /**
   * Takes only the builder's handle and wrapper and returns a long; no value is passed.
   */
  public final static native long AppSession_Builder_build(long jarg1, AppSession.AppSessionBuilder jarg1_);
  /**
   * Frees the native builder behind the handle; the handle must not be used after this call.
   */
  public final static native void delete_AppSession_Builder(long jarg1);
  public final static native long new_AppSession_Builder();
  public final static native void delete_AppSession(long jarg1);
  public final static native long Payload_Builder_addString(long jarg1, Payload.PayloadBuilder jarg1_, String jarg2, String jarg3);
  public final static native long Payload_Builder_addInteger(long jarg1, Payload.PayloadBuilder jarg1_, String jarg2, int jarg3);
  public final static native long Payload_Builder_build(long jarg1, Payload.PayloadBuilder jarg1_);
  public final static native void delete_Payload_Builder(long jarg1);
  /**
   * Unlike the session builder's creator, this one takes a String and a long when it is created.
   */
  public final static native long new_Payload_Builder(String jarg1, long jarg2);
  public final static native void delete_Payload(long jarg1);
  public final static native String Payload_getSchemaName(long jarg1, Payload jarg1_);
  public final static native void delete_Session(long jarg1);
  /**
   * Takes an AppSession handle and returns a long for the same object as its Session base, the
   * type that delete_Session works on.
   */
  public final static native long AppSession_SWIGUpcast(long jarg1);
  public final static native long new_FastMetricsPublisher();
  public final static native void delete_FastMetricsPublisher(long jarg1);
  public final static native String FastMetricsPublisher_GetPayload(long jarg1, FastMetricsPublisher jarg1_);
  /**
   * Takes the publisher's handle and wrapper and also the handle and wrapper of the session to
   * start.
   */
  public final static native void FastMetricsPublisher_StartAppSession(long jarg1, FastMetricsPublisher jarg1_, long jarg2, AppSession jarg2_);
  public final static native void FastMetricsPublisher_EndAppSession(long jarg1, FastMetricsPublisher jarg1_);
  /**
   * Passes the publisher and one built payload, each as a handle and its wrapper.
   */
  public final static native void FastMetricsPublisher_EmitRecord(long jarg1, FastMetricsPublisher jarg1_, long jarg2, Payload jarg2_);
}
