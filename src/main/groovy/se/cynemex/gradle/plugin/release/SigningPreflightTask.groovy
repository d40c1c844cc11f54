/*
 * Gradle task that checks, before anything is prepared, that gpg can sign with the configured
 * key: it signs a small temporary file and verifies the signature, failing the build when either
 * gpg call exits nonzero. The temporary files are deleted in a finally block.
 */
package se.cynemex.gradle.plugin.release

import java.nio.file.Files
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = 'Checks the local signing setup')
abstract class SigningPreflightTask extends DefaultTask {
  @Input abstract Property<String> getKeyId()

  @TaskAction
  void check() {
    String key = keyId.get()
    File directory = Files.createTempDirectory('signing-check-').toFile()
    try {
      File sample = new File(directory, 'sample.txt')
      sample.setText('release signing check\n', 'UTF-8')
      [['gpg', '--batch', '--local-user', key, '--armor', '--detach-sign', sample.path],
       ['gpg', '--batch', '--verify', sample.path + '.asc', sample.path]].each { List<String> command ->
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start()
        String output = process.inputStream.getText('UTF-8')
        if (process.waitFor() != 0) {
          throw new IllegalStateException("GPG cannot sign and verify with key ${key}: ${output.trim()}")
        }
      }
      logger.lifecycle("GPG signs and verifies with key ${key}")
    } finally { directory.deleteDir() }
  }
}
