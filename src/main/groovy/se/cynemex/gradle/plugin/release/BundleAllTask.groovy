/*
 * Gradle task that bundles the staged files of a manifest's selected components into one ZIP,
 * after ReleaseManifest.guard accepts the manifest against the source directory. It then writes
 * a validation receipt with the SHA-256 of the bundle and of the manifest, which releaseAll
 * checks before it submits anything.
 */
package se.cynemex.gradle.plugin.release

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = 'Git state must be checked every invocation')
abstract class BundleAllTask extends DefaultTask {
  @Internal abstract DirectoryProperty getSourceDirectory()
  @InputFile @PathSensitive(PathSensitivity.NONE) abstract RegularFileProperty getManifestFile()
  @Internal abstract DirectoryProperty getStagingDirectory()
  @OutputFile abstract RegularFileProperty getBundleFile()
  @OutputFile abstract RegularFileProperty getReceiptFile()

  @TaskAction
  void bundle() {
    File manifestInput = manifestFile.get().asFile, bundle = bundleFile.get().asFile
    Map manifest = ReleaseManifest.read(manifestInput)
    ReleaseManifest.guard(sourceDirectory.get().asFile, manifest)
    CombinedBundle.create(stagingDirectory.get().asFile, bundle, manifest.selected)
    ReleaseManifest.write(receiptFile.get().asFile, [
      bundleHash: ReleaseChecksums.checksum(bundle, 'SHA-256'),
      manifestHash: ReleaseChecksums.checksum(manifestInput, 'SHA-256')])
    logger.lifecycle("Bundled ${manifest.selected.size()} components into ${bundle}")
  }
}
