/*
 * Checks, before publishing, that a release manifest still matches the git checkout it was made
 * from, and reads and writes such manifests as JSON. `guard` first validates each selected
 * component's coordinates and rejects SNAPSHOT versions. It then requires HEAD to equal the
 * recorded revision and the working tree to be clean, and rejects files flagged as
 * assume-unchanged or skip-worktree. Finally it re-hashes each recorded file and compares the
 * expected publication versions. Every git call goes through `gitOutput`, which throws on a
 * nonzero exit.
 */
package se.cynemex.gradle.plugin.release

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ReleaseManifest {
    /**
     * The trim removes the trailing newline, so `rev-parse` output compares equal to the stored
     * revision string.
     */
    static String git(File root, String... arguments) {
        gitOutput(root, arguments).trim()
    }

    /**
     * The `-C` flag makes git run against `root` whatever the current directory is.
     * `waitForProcessOutput` drains stdout and stderr together, so a full pipe cannot stall the
     * process.
     */
    static String gitOutput(File root, String... arguments) {
        Process process = new ProcessBuilder(['git', '-C', root.absolutePath, *arguments]).start()
        StringBuffer output = new StringBuffer()
        StringBuffer errors = new StringBuffer()
        process.waitForProcessOutput(output, errors)
        if (process.exitValue() != 0) {
            throw new IllegalStateException("Git source validation failed: ${errors.toString().trim()}")
        }
        output.toString()
    }

    static void checkTrackedFlags(File root) {
        // A lowercase tag marks an assume-unchanged entry, 'S' marks a skip-worktree entry
        gitOutput(root, 'ls-files', '-v', '-z').split('\u0000').each { String entry ->
            if (entry && (Character.isLowerCase(entry.charAt(0)) || entry.charAt(0) == ('S' as Character))) {
                // The `entry &&` check skips the empty piece left after the final NUL.
                // `substring(2)` drops the tag letter and the following space to leave the path.
                throw new IllegalStateException("Source guard requires clearing assume-unchanged/skip-worktree: ${entry.substring(2)}")
            }
        }
    }

    static void guard(File root, Map manifest, Map<String, String> versions = [:]) {
        (manifest.selected ?: []).each { Map component ->
            new ReleaseCoordinate(component.groupId, component.artifactId, component.version).validate()
            if (component.version.endsWith('-SNAPSHOT')) throw new IllegalStateException('Manifest contains a SNAPSHOT publication')
        }
        // Any porcelain output, including untracked files, is a non-empty and so truthy string,
        // which counts as dirty.
        if (git(root, 'rev-parse', 'HEAD') != manifest.revision || git(root, 'status', '--porcelain')) {
            throw new IllegalStateException('Stale manifest: HEAD changed or working tree is dirty')
        }
        checkTrackedFlags(root)
        manifest.hashes.each { String path, String hash ->
            File source = new File(root, path)
            if (!source.isFile() || ReleaseChecksums.checksum(source, 'SHA-256') != hash) {
                throw new IllegalStateException("Stale manifest input: $path")
            }
        }
        // A path missing from `manifest.versions` yields null, which never equals the expected
        // string, so it also fails.
        versions.each { String path, String version ->
            if (manifest.versions[path] != version) throw new IllegalStateException("Stale publication version: $path")
        }
    }

    static Map read(File file) {
        new JsonSlurper().parse(file) as Map
    }

    static void write(File file, Map value) {
        file.parentFile.mkdirs()
        // The temp file sits in the target's directory so the move stays on one filesystem, as
        // `ATOMIC_MOVE` needs.
        File temporary = Files.createTempFile(file.absoluteFile.parentFile.toPath(), "${file.name}.", '.tmp').toFile()
        try {
            temporary.setText(JsonOutput.prettyPrint(JsonOutput.toJson(value)), 'UTF-8')
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move nothing is left to delete; after a failure this removes the
            // partial file.
            temporary.delete()
        }
    }
}
