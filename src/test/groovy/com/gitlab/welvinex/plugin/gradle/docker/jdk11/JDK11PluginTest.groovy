/*
 * Tests the plugin end to end by generating a throwaway Gradle build in a temporary folder,
 * running a real gradle process on it and reading back the Dockerfile it writes. Every test goes
 * through runGradle, which puts the plugin's classes on that build's classpath, adds extra script
 * and jdk11DockerConf settings, and fails on a non-zero exit. Expected values come from a fresh
 * JDK11PluginExtension, so the checks follow its defaults.
 */
package com.gitlab.welvinex.plugin.gradle.docker.jdk11

import com.bmuschko.gradle.docker.tasks.image.Dockerfile

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class JDK11PluginTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder()

  // writes build.gradle with the plugin on its buildscript classpath, runs Debian's gradle, returns build/Dockerfile
  private String runGradle(String task, String before, String conf) {
    // Each entry is the quoted path of the jar or class directory the class was loaded from, so
    // the generated build can load the plugin and the Dockerfile task without publishing them.
    def classpath = [JDK11Plugin, Dockerfile].collect { "'${new File(it.protectionDomain.codeSource.location.toURI()).path}'" }
    new File(dir.root, 'build.gradle').text = """
buildscript { dependencies { classpath files(${classpath.join(', ')}) } }
${before}
apply plugin: 'com.gitlab.welvinex.plugin.gradle.docker.jdk11'
jdk11DockerConf { jarDist = 'build/libs/app.jar'; ${conf} }
"""
    def proc = new ProcessBuilder('gradle', '--no-daemon', '-q', task).directory(dir.root).redirectErrorStream(true).start()
    // Reading all output before waitFor keeps the child from blocking on a full pipe; the text
    // becomes the failure message below.
    def output = proc.inputStream.text
    assertEquals(output, 0, proc.waitFor())
    new File(dir.root, 'build/Dockerfile').text
  }

  @Test
  void 'createDockerfile writes the Dockerfile from the defaults'() {
    // These asserts run inside the generated build, so a wrong extension or task type surfaces as
    // a failed gradle run.
    def text = runGradle('createDockerfile', '', '''
      assert project.extensions.getByName('jdk11DockerConf') instanceof com.gitlab.welvinex.plugin.gradle.docker.jdk11.JDK11PluginExtension
      assert tasks.getByName('createDockerfile') instanceof com.bmuschko.gradle.docker.tasks.image.Dockerfile''')
    def ext = new JDK11PluginExtension()
    def lines = text.readLines()
    assertEquals('FROM alpine:3.8', lines[0])
    assertEquals('ADD build/libs/app.jar /app.jar', lines[1])
    // The five apk downloads must follow FROM and the jar in this exact order, at indices 2 to 6,
    // which puts the RUN step at index 7.
    ['curl', 'caCertificates', 'nghttp2Libs', 'libssh2', 'libcurl'].eachWithIndex { name, i ->
      assertEquals("ADD ${ext[name]} /tmp/${name}.apk".toString(), lines[i + 2])
    }
    assertTrue(lines[7].startsWith('RUN rm -rf /etc/apk/repositories'))
    // Only presence is checked here, each value followed by a space, not position.
    ['libssl10', 'libcrypto10', 'openssl', 'binutils', 'xz', 'xzLibs', 'alpineGlibc', 'gccLibs', 'zLib', 'openJdk'].each {
      assertTrue(it, text.contains(ext[it] + ' '))
    }
    assertTrue(text.contains('--add-modules java.base --output /jlinked'))
    assertEquals('CMD ["/jlinked/bin/java", "-jar", "/app.jar"]', lines[-1])
  }

  @Test
  void 'a value set in jdk11DockerConf replaces the default'() {
    def text = runGradle('createDockerfile', '', "fromAlpine = 'alpine:3.9'; openJdk = 'http://localhost/jdk.tar.gz'; curl = 'http://localhost/curl.apk'; jdkModulesToInclude = ['java.base', 'java.logging']")
    assertTrue(text.startsWith('FROM alpine:3.9\n'))
    assertTrue(text.contains('ADD http://localhost/curl.apk /tmp/curl.apk\n'))
    assertTrue(text.contains('wget -O openjdk_linux-x64_bin.tar.gz http://localhost/jdk.tar.gz '))
    assertTrue(text.contains('--add-modules java.base,java.logging --output /jlinked'))
    assertFalse(text.contains(new JDK11PluginExtension().openJdk))
  }

  @Test
  void 'a Dockerfile task the build already has is reused'() {
    // With myDockerfile declared first, the plugin must configure it instead of adding
    // createDockerfile, yet it must still write build/Dockerfile.
    def text = runGradle('myDockerfile', 'task myDockerfile(type: com.bmuschko.gradle.docker.tasks.image.Dockerfile)',
      "assert !tasks.findByName('createDockerfile')")
    assertTrue(text.startsWith('FROM alpine:3.8\nADD build/libs/app.jar /app.jar\n'))
    assertEquals('CMD ["/jlinked/bin/java", "-jar", "/app.jar"]', text.readLines()[-1])
  }
}
