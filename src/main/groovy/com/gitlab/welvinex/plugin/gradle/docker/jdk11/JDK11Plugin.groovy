/*
 * Registers a jdk11DockerConf extension and sets up a Dockerfile task that writes
 * build/Dockerfile. The image starts from an Alpine image, installs glibc compatibility and the
 * libraries it needs, and builds a trimmed Java runtime with jlink. It then runs the application
 * jar with that runtime. Every instruction is added inside a doFirst action, so the extension
 * values are read when the task executes, after the build script has had the chance to set them.
 */
package com.gitlab.welvinex.plugin.gradle.docker.jdk11

import com.bmuschko.gradle.docker.tasks.image.Dockerfile

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class JDK11Plugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    def confExt = project.extensions.create('jdk11DockerConf', JDK11PluginExtension)
    // reuse an existing Dockerfile task, otherwise create one
    Task dockerfileTask = project.tasks.find { it instanceof Dockerfile } ?: project.getTasks().create('createDockerfile', Dockerfile)

    dockerfileTask.configure {
      doFirst {
        destFile = project.file('build/Dockerfile')
        from(confExt.fromAlpine)
        // jarDist has no default, so the build script must set it; it becomes /app.jar, which the
        // default command runs.
        addFile(confExt.jarDist, "/app.jar")

        // These five packages arrive through ADD rather than curl because curl is not in the base
        // image yet; they are installed from /tmp at the start of the RUN step.
        addFile(confExt.curl, "/tmp/curl.apk")
        addFile(confExt.caCertificates, "/tmp/caCertificates.apk")
        addFile(confExt.nghttp2Libs, "/tmp/nghttp2Libs.apk")
        addFile(confExt.libssh2, "/tmp/libssh2.apk")
        addFile(confExt.libcurl, "/tmp/libcurl.apk")

        // One RUN chained with &&, so the first failing step aborts the build. Removing the
        // repositories file makes apk install only the downloaded files. binutils is needed only
        // for strip and is deleted afterwards. /tmp and the JDK archive and directory are removed
        // so that only /jlinked remains. The module list is comma-joined: ['java.base','java.sql']
        // gives --add-modules java.base,java.sql.
        runCommand("""rm -rf /etc/apk/repositories \\
                && apk add --allow-untrusted /tmp/caCertificates.apk \\
                && apk add --allow-untrusted /tmp/nghttp2Libs.apk \\
                && apk add --allow-untrusted /tmp/libssh2.apk \\
                && apk add --allow-untrusted /tmp/libcurl.apk \\ 
                && apk add --allow-untrusted /tmp/curl.apk  \\
                && curl -Ls ${confExt.libssl10} > /tmp/libssl10.apk \\
                && curl -Ls ${confExt.libcrypto10} > /tmp/libcrypto10.apk \\
                && curl -Ls ${confExt.openssl} > /tmp/openssl.apk \\
                && apk add --allow-untrusted /tmp/libssl10.apk /tmp/libcrypto10.apk /tmp/openssl.apk \\
                && curl -Ls ${confExt.binutils} > /tmp/binutils.apk \\
                && apk add --allow-untrusted /tmp/binutils.apk \\
                && curl -Ls ${confExt.xz} > /tmp/xz.apk \\
                && curl -Ls ${confExt.xzLibs} > /tmp/xzLibs.apk \\
                && apk add --allow-untrusted /tmp/xz.apk /tmp/xzLibs.apk \\
                && curl -Ls ${confExt.alpineGlibc} > /tmp/glibc.apk \\
                && apk add --allow-untrusted /tmp/glibc.apk \\
                && curl -Ls ${confExt.gccLibs} -o /tmp/gcc-libs.tar.xz \\
                && mkdir /tmp/gcc \\
                && tar -xf /tmp/gcc-libs.tar.xz -C /tmp/gcc \\
                && mv /tmp/gcc/usr/lib/libgcc* /tmp/gcc/usr/lib/libstdc++* /usr/glibc-compat/lib \\
                && strip /usr/glibc-compat/lib/libgcc_s.so.* /usr/glibc-compat/lib/libstdc++.so* \\
                && curl -Ls ${confExt.zLib} -o /tmp/libz.tar.xz \\
                && mkdir /tmp/libz \\
                && tar -xf /tmp/libz.tar.xz -C /tmp/libz \\
                && mv /tmp/libz/usr/lib/libz.so* /usr/glibc-compat/lib \\
                && apk del binutils \\
                && rm -rf /tmp /var/cache/apk/* \\
                && wget -O openjdk_linux-x64_bin.tar.gz ${confExt.openJdk} \\
                && tar -xvzf openjdk_linux-x64_bin.tar.gz \\
                && mv jdk-* jdk \\
                && /jdk/bin/jlink --module-path /jdk/jmods --add-modules ${confExt.jdkModulesToInclude.join(',')} --output /jlinked \\
                && rm openjdk_linux-x64_bin.tar.gz \\
                && rm -r jdk
                """)

        // Runs the jlink output, not the full JDK, which the RUN step has already deleted.
        defaultCommand('/jlinked/bin/java', '-jar', '/app.jar')
      }
    }
  }
}
