/*
 * Test helpers: temporary git checkouts, a project with the plugin applied by id through the
 * Gradle stand-in, POMs with the metadata that Central requires, and a throwaway gpg key in the
 * GNUPGHOME that the build gives the test JVM.
 */
package se.cynemex.gradle.plugin.release

import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.gradle.api.Project

class ReleaseTestSupport {

  static File temporaryDirectory() {
    File directory = Files.createTempDirectory('release-test-').toFile()
    directory.deleteOnExit()
    directory
  }

  /** A git checkout holding the given files in one commit. */
  static File gitRepository(Map<String, String> files) {
    File root = temporaryDirectory()
    files.each { String path, String text -> write(new File(root, path), text) }
    git(root, 'init', '-q')
    git(root, 'add', '-A')
    git(root, '-c', 'user.name=Test', '-c', 'user.email=test@example.invalid', 'commit', '-q', '-m', 'Test sources')
    root
  }

  static String git(File root, String... arguments) {
    ReleaseManifest.git(root, arguments)
  }

  static File write(File file, Object content) {
    file.parentFile.mkdirs()
    content instanceof byte[] ? file.setBytes(content) : file.setText(content.toString(), 'UTF-8')
    file
  }

  /** The message of the failure of the given type that the work ends in. */
  static String failure(Class<? extends Throwable> type, Closure work) {
    try {
      work.call()
    } catch (Throwable thrown) {
      assert type.isInstance(thrown) : thrown
      return thrown.message
    }
    throw new AssertionError("Expected ${type.simpleName}".toString())
  }

  static Project project() {
    Project project = new Project(temporaryDirectory())
    project.apply(plugin: 'se.cynemex.release-all-support')
    project
  }

  static String pom(String artifactId, String packaging, String body = '', boolean metadata = true) {
    """<project><modelVersion>4.0.0</modelVersion><groupId>se.cynemex.test</groupId>
<artifactId>${artifactId}</artifactId><version>1.0</version><packaging>${packaging}</packaging>
${metadata ? '<name>Test</name><description>Test</description><url>https://example.invalid</url>' : ''}
<licenses><license><name>Apache-2.0</name></license></licenses><developers><developer><name>Test</name></developer></developers>
<scm><url>https://example.invalid/scm</url></scm>${body}</project>"""
  }

  /** The throwaway key's fingerprint, made on first use in the test GNUPGHOME. */
  static String signingKey() {
    File home = new File(System.getenv('GNUPGHOME'))
    home.mkdirs()
    Files.setPosixFilePermissions(home.toPath(), PosixFilePermissions.fromString('rwx------'))
    if (!gpg('--list-secret-keys', '--with-colons').contains('sec:')) {
      gpg('--passphrase', '', '--quick-gen-key', 'Release Test <test@example.invalid>', 'default', 'default', 'never')
    }
    gpg('--list-secret-keys', '--with-colons').readLines().find { it.startsWith('fpr:') }.split(':')[9]
  }

  private static String gpg(String... arguments) {
    Process process = new ProcessBuilder(['gpg', '--batch', *arguments]).redirectErrorStream(true).start()
    String output = process.inputStream.getText('UTF-8')
    assert process.waitFor() == 0 : output
    output
  }
}
