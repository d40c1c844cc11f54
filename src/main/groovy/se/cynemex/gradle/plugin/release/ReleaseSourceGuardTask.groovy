/*
 * Gradle task that fails the build unless `ReleaseManifest.guard` accepts the manifest file
 * against the source directory and the expected versions. The versions arrive as a JSON string
 * mapping paths to versions.
 */
package se.cynemex.gradle.plugin.release

import groovy.json.JsonSlurper
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = 'Git state must be checked every invocation')
abstract class ReleaseSourceGuardTask extends DefaultTask {
    /**
     * Git state is not a declared input, so the task is never up to date and must run on every
     * invocation.
     */
    ReleaseSourceGuardTask() { outputs.upToDateWhen { false } }

    @InputFile
    @PathSensitive(PathSensitivity.NONE)
    abstract RegularFileProperty getManifestFile()

    /**
     * The directory is not tracked as an input, since its state is checked through git rather than
     * by Gradle fingerprinting.
     */
    @Internal
    abstract DirectoryProperty getSourceDirectory()

    @Input
    abstract Property<String> getVersionsJson()

    @TaskAction
    void guard() {
        ReleaseManifest.guard(
                sourceDirectory.get().asFile,
                ReleaseManifest.read(manifestFile.get().asFile),
                new JsonSlurper().parseText(versionsJson.get()) as Map
        )
    }
}
