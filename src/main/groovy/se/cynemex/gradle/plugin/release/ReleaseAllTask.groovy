/*
 * Defines a Gradle task with one action that turns a validated bundle into a published deployment.
 * A fresh run checks the manifest and receipt, submits the bundle and carries the new id forward,
 * while a resumed run goes straight to resuming. Both paths pass the same record file and client
 * to CombinedDeployment.
 */
package se.cynemex.gradle.plugin.release

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Publishes a validated bundle as one deployment.
 *
 * Unless a deployment id is given to resume, it verifies that the bundle and
 * manifest still match the validation receipt and submits the bundle. It then
 * resumes the deployment and checks that the selected coordinates' POM and
 * main jar are available in the repository.
 */
@DisableCachingByDefault(because = 'External deployment state')
abstract class ReleaseAllTask extends DefaultTask {

  @Internal
  abstract DirectoryProperty getSourceDirectory()

  @Internal
  abstract RegularFileProperty getManifestFile()

  @Internal
  abstract RegularFileProperty getBundleFile()

  @Internal
  abstract RegularFileProperty getRecordFile()

  @Internal
  abstract RegularFileProperty getReceiptFile()

  @Internal
  abstract RegularFileProperty getPortalFixture()

  @Internal
  abstract Property<String> getUserName()

  @Internal
  abstract Property<String> getPassword()

  @Input
  abstract Property<String> getPortalUrl()

  @Input
  abstract Property<String> getRepositoryUrl()

  @Input
  abstract Property<String> getResumeId()

  @TaskAction
  void release() {
    // Missing credentials become empty strings, so the client is still built when no user name or
    // password is set.
    def client = new CentralPortalClient(logger, portalUrl.get(),
        userName.getOrElse(''), password.getOrElse(''))
    String id = resumeId.getOrElse('')
    File record = recordFile.get().asFile
    // Groovy truth treats an empty id as false, so an unset resume id leads to validation and a
    // new submission.
    if (!id) {
      Map manifest = ReleaseManifest.read(manifestFile.get().asFile)
      ReleaseManifest.guard(sourceDirectory.get().asFile, manifest)
      Map receipt = ReleaseManifest.read(receiptFile.get().asFile)
      // Both files are rehashed with SHA-256 and compared with the hex digests stored in the
      // receipt, and any difference stops the task before anything is submitted.
      if (
        receipt.bundleHash != ReleaseChecksums.checksum(bundleFile.get().asFile, 'SHA-256') ||
        receipt.manifestHash != ReleaseChecksums.checksum(manifestFile.get().asFile, 'SHA-256')
      ) {
        throw new IllegalStateException('Bundle or manifest changed since validation; rebuild the bundle')
      }
      def status = new PublicationStatus(
        repositoryUrl: repositoryUrl.get(),
        portalUrl: portalUrl.get(),
        userName: userName.getOrElse(''),
        password: password.getOrElse(''),
        requireFixture: true,
        fixtureFile: portalFixture.getOrNull()?.asFile
      )
      id = CombinedDeployment.submit(record, bundleFile.get().asFile, manifest, status, client).deploymentId
    }
    // The closure answers true only when every selected entry has all of its kept files reachable,
    // and every stops at the first failing check.
    CombinedDeployment.resume(record, id, client) { Map manifest ->
      manifest.selected.every { Map p ->
        def coordinate = new ReleaseCoordinate(p.groupId, p.artifactId, p.version)
        // Keeps every POM but only the main jar: for artifactId lib and version 1.0, lib-1.0.jar
        // is checked while lib-1.0-sources.jar is skipped.
        p.files.findAll { it.endsWith('.pom') || it == "${p.artifactId}-${p.version}.jar" }.every { String name ->
          def connection = URI.create("${repositoryUrl.get()}/${coordinate.path()}/${name}").toURL().openConnection()
          connection.requestMethod = 'HEAD'
          connection.connectTimeout = 15000
          connection.readTimeout = 15000
          // Only a 200 status counts as available, and disconnect runs in finally so the
          // connection is released even when reading the status throws.
          try { connection.responseCode == 200 } finally { connection.disconnect() }
        }
      }
    }
    logger.lifecycle("Deployment ${id} is published and available")
  }
}
