/*
 * Holds every setting the plugin's Dockerfile task reads: the base image, the jar to package, the
 * download address of each package and archive the image build installs, and the modules passed to
 * jlink. The fields are public and mutable so a build script can override any of them in a
 * jdk11DockerConf block before the task runs. Except for jarDist, each field has a default.
 */
package com.gitlab.welvinex.plugin.gradle.docker.jdk11

class JDK11PluginExtension {

  /**
   * Path of the application jar to copy in as /app.jar; it has no default.
   */
  public String jarDist

  public String fromAlpine = 'alpine:3.8'
  /**
   * This field and the next four are added to the image with ADD; the fields from openssl on are
   * fetched with curl inside the RUN step.
   */
  public String caCertificates = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/ca-certificates-20171114-r3.apk'
  public String nghttp2Libs = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/nghttp2-libs-1.32.0-r0.apk'
  public String libssh2 = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/libssh2-1.8.0-r3.apk'
  public String libcurl = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/libcurl-7.61.1-r2.apk'
  public String curl = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/curl-7.61.1-r1.apk'
  public String openssl = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/openssl-1.0.2r-r0.apk'
  public String libssl10 = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/libssl1.0-1.0.2r-r0.apk'
  public String libcrypto10 = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/libcrypto1.0-1.0.2r-r0.apk'
  public String binutils = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/binutils-2.30-r5.apk'
  public String xz = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/xz-5.2.4-r0.apk'
  public String xzLibs = 'https://dl-cdn.alpinelinux.org/alpine/v3.8/main/x86_64/xz-libs-5.2.4-r0.apk'
  /**
   * The gccLibs and zLib archives below are unpacked, and their libraries are moved into
   * /usr/glibc-compat/lib, which this package provides.
   */
  public String alpineGlibc = 'https://github.com/sgerrand/alpine-pkg-glibc/releases/download/2.29-r0/glibc-2.29-r0.apk'
  public String gccLibs = 'https://archive.archlinux.org/packages/g/gcc-libs/gcc-libs-8.2.1%2B20180831-1-x86_64.pkg.tar.xz'
  public String zLib = 'https://archive.archlinux.org/packages/z/zlib/zlib-1%3A1.2.9-1-x86_64.pkg.tar.xz'
  public String openJdk = 'https://download.java.net/java/GA/jdk11/13/GPL/openjdk-11.0.1_linux-x64_bin.tar.gz'
  /**
   * Comma-joined for jlink --add-modules; with only the default module the runtime contains
   * java.base alone.
   */
  public String[] jdkModulesToInclude = ['java.base']
}
