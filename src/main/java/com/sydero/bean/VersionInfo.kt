/*
 * Holds the server's version reply: code, apk download link and change log.
 */
package com.sydero.bean

class VersionInfo(val versionCode: Int, val downloadUrl: String, val log: String)
