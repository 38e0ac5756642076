/*
 * Marker type with no members, returned by a sandbox's getRaptSecurityContext.
 */
package com.aliyun.securitysdk.rass.api;

public interface RaptSecurityContext {
}
