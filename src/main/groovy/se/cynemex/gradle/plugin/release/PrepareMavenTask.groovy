/*
 * Prepares signed Maven release artifacts in a staging directory ahead of an upload. The task
 * action refuses non-POSIX hosts, hands the manifest and source directory to
 * ReleaseManifest.guard, and has a Groovy helper write a temporary owner-only Maven settings file.
 * It then runs a bash verifier and installs each selected Maven component into a private local
 * repository, copying its files and signatures into staging. Every external command goes through
 * run, which logs the merged output and fails the task on a nonzero exit. The settings file is
 * deleted in a finally block.
 */
package se.cynemex.gradle.plugin.release

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Locale

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.Logger
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = 'Signs local release artifacts')
abstract class PrepareMavenTask extends DefaultTask {
  @Input abstract Property<String> getStagingRepositoryId()
  @Internal abstract DirectoryProperty getSourceDirectory()
  @InputFile @PathSensitive(PathSensitivity.NONE) abstract RegularFileProperty getManifestFile()
  @Internal abstract DirectoryProperty getStagingDirectory()
  @Internal abstract DirectoryProperty getLocalRepository()
  @Internal abstract DirectoryProperty getMavenWorkDirectory()
  @InputFile @PathSensitive(PathSensitivity.RELATIVE) abstract RegularFileProperty getVerifierFile()
  @InputFile @PathSensitive(PathSensitivity.RELATIVE) abstract RegularFileProperty getSettingsHelperFile()
  @Internal abstract RegularFileProperty getUserSettingsFile()

  @TaskAction
  void prepare() {
    if (System.getProperty('os.name').toLowerCase(Locale.ROOT).contains('windows')) {
      throw new IllegalStateException('Maven preparation requires a POSIX environment with bash, groovy and mvn; use WSL on Windows')
    }
    File root = sourceDirectory.get().asFile
    // The settings file below is created with rw------- POSIX permissions, which needs a file
    // store with POSIX attribute support.
    if (!Files.getFileStore(root.toPath()).supportsFileAttributeView('posix')) {
      throw new IllegalStateException('Maven preparation requires a POSIX filesystem for private signing settings')
    }
    Map manifest = ReleaseManifest.read(manifestFile.get().asFile)
    ReleaseManifest.guard(root, manifest)
    File stage = stagingDirectory.get().asFile, cache = localRepository.get().asFile
    // The temporary settings file is created next to the local repository, so that parent
    // directory must exist first.
    cache.parentFile.mkdirs()
    // The generated settings may hold signing secrets, so it is readable by the owner only
    File settingsFile = Files.createTempFile(cache.parentFile.toPath(), 'signing-settings-', '.xml',
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString('rw-------'))).toFile()
    // Without a configured settings file, the user's default ~/.m2/settings.xml is passed to the
    // helper.
    File original = userSettingsFile.present ? userSettingsFile.get().asFile : new File(System.getProperty('user.home'), '.m2/settings.xml')
    try {
      // The settings are generated before the Maven check below, so the helper runs even when no
      // Maven component is selected.
      run(root, ['groovy', settingsHelperFile.get().asFile.path, original.path, stage.path, settingsFile.path, stagingRepositoryId.get()], logger)
      // Components without a projectPath are the Maven ones; with none of them, the task returns
      // here and the finally block still deletes the settings file.
      boolean mavenSelected = manifest.selected.any { !it.projectPath }
      if (!mavenSelected) return
      run(root, ['bash', verifierFile.get().asFile.path, '--manifest', manifestFile.get().asFile.path,
          '--staging', stage.path, '--local', cache.path], logger)
      // Sorting on key 0 for the bom role puts the bom first, so roles [jar, bom] install as bom,
      // then jar.
      manifest.selected.findAll { !it.projectPath }
          .sort { it.role == 'bom' ? 0 : 1 }.each { Map component ->
        run(mavenWorkDirectory.get().asFile, ['mvn', '-s', settingsFile.path, "-Dmaven.repo.local=${cache}",
            '-Prelease', '-f', new File(root, component.pomFile).path, 'install'], logger)
        def coordinate = new ReleaseCoordinate(component.groupId, component.artifactId, component.version)
        File source = new File(cache, coordinate.path()), destination = new File(stage, coordinate.path())
        destination.mkdirs()
        // Each listed file must exist together with its signature, so 'x.jar' requires both x.jar
        // and x.jar.asc in the cache.
        component.files.each { String name -> [name, name + '.asc'].each { String fileName ->
          File artifact = new File(source, fileName)
          if (!artifact.isFile()) throw new IllegalStateException("Maven release output missing: ${fileName}")
          Files.copy(artifact.toPath(), new File(destination, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING)
        } }
        // The staged pom is named artifactId-version.pom, matching Maven's repository layout.
        ReleasePom.compare(new File(destination, "${component.artifactId}-${component.version}.pom"), component)
      }
    } finally { settingsFile.delete() }
  }

  protected void run(File directory, List<String> command, Logger taskLogger) {
    Process process = new ProcessBuilder(command.collect { it.toString() })
        .directory(directory).redirectErrorStream(true).start()
    // The output is read to its end before waitFor, so a full output pipe cannot stall the child
    // process.
    process.inputStream.withReader('UTF-8') { reader -> reader.eachLine { line -> taskLogger.lifecycle(line) } }
    if (process.waitFor() != 0) {
      throw new IllegalStateException('Maven preparation/API verification failed; no upload attempted.' +
          " If a Maven mirror intercepts the staging file remote, exclude ${stagingRepositoryId.get()} from mirrorOf.")
    }
  }
}
