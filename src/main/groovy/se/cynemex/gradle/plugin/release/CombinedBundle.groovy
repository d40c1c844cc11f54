/*
 * Checks a list of publication descriptors against the files in a staging directory, then writes
 * them into one ZIP with their signatures and computed MD5 and SHA-1 checksums. Every publication
 * is validated before any output is written, so a bad entry leaves the target untouched. The
 * checks cover required artifact names, file name shape, that each artifact and its `.asc` is a
 * non-empty regular file inside staging, agreement with staged checksum files, and POM metadata.
 * The ZIP goes to a temporary file next to the target through a byte-counting stream and is then
 * moved atomically over the target.
 */
package se.cynemex.gradle.plugin.release

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Builds one checksummed bundle containing all staged releases. */
class CombinedBundle {
    /**
     * Default cap of one billion bytes, used by the three-argument overload.
     */
    static final long MAX_BYTES = 1_000_000_000L

    static void create(File staging, File target, List<Map> publications) {
        create(staging, target, publications, MAX_BYTES)
    }

    /**
     * The limit applies to the bytes of the compressed ZIP, not to the input files.
     */
    static void create(File staging, File target, List<Map> publications, long limit) {
        if (publications.empty) throw new IllegalArgumentException('Cannot bundle an empty selection')
        Map entries = [:]
        Map checksums = [:]
        publications.each { Map publication ->
            def coordinate = new ReleaseCoordinate(publication.groupId, publication.artifactId, publication.version)
            coordinate.validate()
            String prefix = "${coordinate.artifactId}-${coordinate.version}"
            // For artifactId core and version 1.0 with jar packaging, this requires core-1.0.pom,
            // core-1.0.jar, core-1.0-sources.jar and core-1.0-javadoc.jar; pom packaging needs
            // only the pom.
            List required = ["${prefix}.pom".toString()]
            if (publication.packaging != 'pom') {
                required.add("${prefix}.jar".toString())
                // Only an explicit false drops sources and javadoc; a missing or null flag keeps
                // them required.
                if (publication.sourcesAndJavadocRequired != false) {
                    required.addAll(["${prefix}-sources.jar".toString(), "${prefix}-javadoc.jar".toString()])
                }
            }
            if (!(publication.files as Set).containsAll(required)) {
                throw new IllegalArgumentException('Manifest omits required publication artifacts')
            }
            // The pattern allows no slashes, so a name cannot add path segments under the
            // coordinate directory.
            publication.files.each { String name ->
                if (!(name ==~ /[A-Za-z0-9_.+-]+/) ||
                        !name.startsWith(prefix) ||
                        !(name.endsWith('.jar') || name.endsWith('.pom') || name.endsWith('.module'))) {
                    throw new IllegalArgumentException('Unsafe or unsupported artifact filename')
                }
                String path = "${coordinate.path()}/$name"
                // each artifact and its signature
                [path, path + '.asc'].each { String entry ->
                    File source = new File(staging, entry)
                    if (!source.isFile() || source.length() == 0 || Files.isSymbolicLink(source.toPath()) ||
                            !source.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                        throw new IllegalArgumentException("Missing or unsafe release artifact: $entry")
                    }
                    // Two publications that resolve to the same staged path are rejected rather
                    // than silently overwritten in the map.
                    if (entries.put(entry, source) != null) {
                        throw new IllegalArgumentException("Duplicate release path: $entry")
                    }
                    checksums[entry] = [:]
                    ['MD5', 'SHA-1'].each { String algorithm ->
                        File checksumFile = new File(source.path + '.' + algorithm.toLowerCase().replace('-', ''))
                        String actual = ReleaseChecksums.checksum(source, algorithm)
                        checksums[entry][algorithm] = actual
                        // a staged checksum file, if present, must agree with the computed one
                        if (checksumFile.exists() &&
                                checksumFile.text.trim().split(/\s+/)[0].toLowerCase(Locale.ROOT) != actual) {
                            throw new IllegalArgumentException("Incorrect checksum for $entry")
                        }
                    }
                }
            }
            File pomFile = new File(staging, "${coordinate.path()}/${prefix}.pom")
            ReleasePom.compare(pomFile, publication)
            List metadataErrors = []
            BundleValidator.validatePomMetadata(pomFile.getText('UTF-8'), coordinate.key(), metadataErrors)
            if (!metadataErrors.empty) throw new IllegalArgumentException(metadataErrors.join('; '))
        }
        target.parentFile.mkdirs()
        // The temporary file is created in the target's own directory, so the atomic move stays
        // within one filesystem.
        File temporary = Files.createTempFile(target.absoluteFile.parentFile.toPath(), target.name + '.', '.tmp').toFile()
        try {
            temporary.withOutputStream { raw ->
                OutputStream bounded = new FilterOutputStream(raw) {
                    long bytesWritten = 0

                    @Override
                    void write(int value) {
                        if (++bytesWritten > limit) throw new IllegalArgumentException('ZIP exceeds bundle limit')
                        raw.write(value)
                    }

                    @Override
                    void write(byte[] source, int offset, int length) {
                        // The bulk write counts the whole length before writing, so an oversized
                        // chunk fails before any of it reaches the file.
                        bytesWritten += length
                        if (bytesWritten > limit) throw new IllegalArgumentException('ZIP exceeds bundle limit')
                        raw.write(source, offset, length)
                    }
                }
                new ZipOutputStream(bounded).withCloseable { zip ->
                    entries.sort().each { String path, File source ->
                        zip.putNextEntry(new ZipEntry(path))
                        source.withInputStream { it.transferTo(zip) }
                        zip.closeEntry()
                        ['MD5', 'SHA-1'].each { String algorithm ->
                            zip.putNextEntry(new ZipEntry(path + '.' + algorithm.toLowerCase().replace('-', '')))
                            // Checksum entries are written from the computed values, not copied
                            // from staged checksum files.
                            zip.write(checksums[path][algorithm].getBytes('UTF-8'))
                            zip.closeEntry()
                        }
                    }
                }
            }
            // Re-checks the finished file's size on disk after the ZIP stream has been closed.
            if (temporary.length() > limit) throw new IllegalArgumentException('ZIP exceeds bundle limit')
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only has
            // an effect when an earlier step failed.
            temporary.delete()
        }
    }
}
