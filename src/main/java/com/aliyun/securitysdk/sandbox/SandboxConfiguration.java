package com.aliyun.securitysdk.sandbox;

/**
 * The settings a sandbox is entered with.
 */
public class SandboxConfiguration {
}
