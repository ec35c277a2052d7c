/*
 * Extension that builds a new FzApiProxy around this session on every call.
 */
package com.branetro.network

fun FzSession.getProxy(): FzApiProxy = FzApiProxy(this)
