package com.tencent.av.sdk;

/**
 * 房间成员. The rooms' native methods return it; the native engine makes it.
 */
public class AVEndpoint {
}
