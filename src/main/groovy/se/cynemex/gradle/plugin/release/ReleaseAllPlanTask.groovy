/*
 * Checks that the repository HEAD still matches the configured revision and that the working tree
 * is clean. It then builds publication descriptors from the JSON candidates and from the BOM and
 * all-module POMs, and trims each descriptor's dependency edges to other candidates or to our
 * namespaces. ReleasePlanner picks the components to release by asking PublicationStatus whether
 * each one is published. A verification scope of project paths then grows to cover every project
 * that depends on one already in it. Finally the task hashes the POM inputs, guards and writes the
 * manifest, and logs a readable report; it is never treated as up to date, so every run queries
 * status again.
 */
package se.cynemex.gradle.plugin.release

import groovy.json.JsonSlurper
import java.time.Instant
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** Plans a release of all candidate publications. */
@DisableCachingByDefault(because = 'Queries current publication availability')
abstract class ReleaseAllPlanTask extends DefaultTask {
  /** Creates the task and prevents it from being treated as up to date. */
  ReleaseAllPlanTask() { outputs.upToDateWhen { false } }
  /** JSON candidate descriptors from our modules. */
  @Input abstract Property<String> getCandidatesJson()
  /** Exact repository revision. */
  @Input abstract Property<String> getConfiguredRevision()
  /** Namespaces considered ours. */
  @Input abstract ListProperty<String> getReleaseNamespaces()
  /** Source repository directory. */
  @Internal abstract DirectoryProperty getSourceDirectory()
  /** BOM POM. */
  @InputFile @PathSensitive(PathSensitivity.RELATIVE) abstract RegularFileProperty getBomPom()
  /** All-module POM. */
  @InputFile @PathSensitive(PathSensitivity.RELATIVE) abstract RegularFileProperty getAllPom()
  /** Resolver repository URL. */
  @Input abstract Property<String> getRepositoryUrl()
  /** Portal origin. */
  @Input abstract Property<String> getPortalUrl()
  /** Optional Portal user. */
  @Internal abstract Property<String> getUserName()
  /** Optional Portal password. */
  @Internal abstract Property<String> getPassword()
  /** Test fixture. */
  @Internal abstract RegularFileProperty getPortalFixture()
  /** Candidate POM files tracked as task inputs. */
  @InputFiles @PathSensitive(PathSensitivity.RELATIVE) abstract ConfigurableFileCollection getCandidatePoms()
  /** Local manifest output. */
  @OutputFile abstract RegularFileProperty getManifestFile()
  /** Optional human-readable release report. */
  @OutputFile @Optional abstract RegularFileProperty getReportFile()

  /** Selects unpublished components and writes the release manifest and report. */
  @TaskAction
  void plan() {
    File root = sourceDirectory.get().asFile
    // Planning must see the same commit that the publication configuration was computed from,
    // otherwise the registered candidates may describe other sources.
    if (ReleaseManifest.git(root, 'rev-parse', 'HEAD') != configuredRevision.get()) {
      throw new IllegalStateException('HEAD changed since publication configuration; restart planning')
    }
    // Any output from porcelain status, including untracked files, is treated as a dirty tree.
    if (ReleaseManifest.git(root, 'status', '--porcelain')) {
      throw new IllegalStateException('Release planning requires a clean Git working tree')
    }
    List<PublicationDescriptor>candidates = []
    // Each JSON entry must carry a nonempty files list. Its dependency edges become its registered
    // dependencies plus the POM's dependencies and dependency management. Sources and javadoc stay
    // required unless the entry sets the flag to false explicitly.
    new JsonSlurper().parseText(candidatesJson.get()).each { Map registered ->
      if (!(registered.files instanceof List) || registered.files.empty) {
        throw new IllegalArgumentException("Candidate ${registered.projectPath ?: registered.artifactId} must declare a nonempty files list")
      }
      Map parsed = ReleasePom.read(new File(root, registered.pomFile))
      candidates.add(new PublicationDescriptor(
          projectPath: registered.projectPath,
          publication: registered.publication,
          pomFile: registered.pomFile,
          coordinate: new ReleaseCoordinate(registered.groupId,
              registered.artifactId, registered.version),
          packaging: registered.packaging ?: parsed.packaging,
          sourcesAndJavadocRequired: registered.sourcesAndJavadocRequired != false,
          dependencies: (registered.dependencies ?: []) + (parsed.dependencies + parsed.management),
          publishedDependencies: parsed.dependencies,
          publishedManagement: parsed.management,
          files: registered.files ?: []))
    }
    // Entries with no project path are grouped together but pass this check; only a real path with
    // two or more publications fails.
    candidates.groupBy { it.projectPath }.each { String path, List publications ->
      if (path && publications.size() > 1) {
        throw new IllegalArgumentException("Multiple publications for project ${path} are not supported by the version guard")
      }
    }
    Map bom = ReleasePom.read(bomPom.get().asFile)
    // Keys look like "group:artifact" and map to the managed version, so the all-module POM can
    // resolve versions through the BOM's properties and management.
    Map managed = bom.management.collectEntries {
      ["${it.groupId}:${it.artifactId}".toString(), it.version]
    }
    Map all = ReleasePom.read(allPom.get().asFile, bom.properties, managed)
    // The BOM and aggregate descriptors have no project path, so they never enter the versions map
    // or the verification scope.
    [bom, all].each { Map parsed ->
      String prefix = "${parsed.artifactId}-${parsed.version}"
      File inputPom = (parsed.is(bom) ? bomPom.get().asFile : allPom.get().asFile)
      // Adding the separator stops a sibling directory from matching; for example, with root
      // /repo, the file /repo-x/a.pom fails because "/repo/" is not a prefix.
      if (!inputPom.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
        throw new IllegalArgumentException('Maven candidate POM must be inside the source repository')
      }
      String pomPath = root.toPath().toAbsolutePath().normalize()
          .relativize(inputPom.toPath().toAbsolutePath().normalize()).toString()
      // Test-scope dependencies are left out of what is published, and only the BOM publishes its
      // dependency management.
      def publication = new PublicationDescriptor(pomFile: pomPath,
          coordinate: new ReleaseCoordinate(parsed.groupId, parsed.artifactId,
              parsed.version),
          packaging: parsed.packaging, role: parsed.is(bom) ? 'bom' : 'aggregate',
          sourcesAndJavadocRequired: false,
          dependencies: parsed.dependencies.findAll { it.scope != 'test' } + parsed.management,
          publishedDependencies: parsed.dependencies.findAll { it.scope != 'test' },
          publishedManagement: parsed.is(bom) ? parsed.management : [],
          files: ["${prefix}.pom".toString()])
      // A POM-packaged component lists only its .pom file; jar packaging adds the matching .jar.
      if (parsed.packaging == 'jar') publication.files.add("${prefix}.jar".toString())
      candidates.add(publication)
    }
    Set<String> candidateNames = candidates.collect {
      "${it.coordinate.groupId}:${it.coordinate.artifactId}".toString()
    } as Set
    // A namespace matches its exact group or any dotted subgroup: "se.cynemex" matches
    // "se.cynemex.groovy" but not "se.alipsax".
    List<String> namespaces = releaseNamespaces.get()
    // Keep only dependencies on other candidates or on our own namespaces
    candidates.each { PublicationDescriptor publication ->
      publication.dependencies = publication.dependencies.findAll { Map edge ->
        edge.scope !in ['test', 'system'] && (candidateNames.contains("${edge.groupId}:${edge.artifactId}".toString()) ||
            namespaces.any { edge.groupId == it || edge.groupId?.startsWith(it + '.') })
      }
    }
    // Missing credentials become empty strings.
    def status = new PublicationStatus(repositoryUrl: repositoryUrl.get(),
        portalUrl: portalUrl.get(), userName: userName.getOrElse(''), password: password.getOrElse(''),
        requireFixture: true, fixtureFile: portalFixture.getOrNull()?.asFile)
    List<String>warnings = []
    // The callback lets select check each coordinate's published state, and select adds its
    // findings to warnings.
    List<PublicationDescriptor> selected = ReleasePlanner.select(candidates, { ReleaseCoordinate c -> status.published(c) }, warnings)
    Set<String> scope = selected.findAll { it.projectPath }.collect { it.projectPath } as Set
    boolean changed = true
    // Widen the scope until no project depends on a project already in it
    while (changed) {
      // The loop stops after a pass that adds no path. If A is selected, B depends on A and C
      // depends on B, B and C join over one or two passes, and a final pass adds nothing.
      int previous = scope.size()
      candidates.findAll { it.projectPath }.each { PublicationDescriptor p ->
        if (p.dependencies.any { Map dep -> candidates.any {
          it.projectPath in scope && it.coordinate.groupId == dep.groupId &&
              it.coordinate.artifactId == dep.artifactId }
        }) scope.add(p.projectPath)
      }
      changed = scope.size() != previous
    }
    Map<String, String> hashes = [:]
    ReleaseManifest.checkTrackedFlags(root)
    // POM paths shared by several candidates are hashed once; a missing file aborts before any
    // manifest is written.
    candidates.collect { it.pomFile }.unique().each { String path ->
      File input = new File(root, path)
      if (!input.isFile()) throw new IllegalStateException("Missing publication input: ${path}")
      hashes[path] = ReleaseChecksums.checksum(input, 'SHA-256')
    }
    // Excluded components are the candidates with at least one reason, and the scope is sorted so
    // the manifest stays stable between runs.
    Map manifest = [schemaVersion: 1, revision: configuredRevision.get(), hashes: hashes,
      versions: candidates.findAll{it.projectPath}.collectEntries{[it.projectPath, it.coordinate.version]},
      selected: selected.collect { it.toMap() }, excluded: candidates.findAll {
        !it.reasons.empty
      }.collect { it.toMap() },
      verificationScope: scope.sort(), warnings: warnings, created: Instant.now().toString()]
    // The guard runs before the write, so if it throws, no manifest file is produced.
    ReleaseManifest.guard(root, manifest)
    ReleaseManifest.write(manifestFile.get().asFile, manifest)
    // Components with no reasons print as SELECT and the rest as SKIP, each followed by its
    // indented reasons and dependency edges.
    List report = ["Release plan at ${manifest.revision}"]
    (manifest.selected + manifest.excluded).each { Map component ->
      report.add("${component.reasons.empty ? 'SELECT' : 'SKIP'} ${component.groupId}:${component.artifactId}:${component.version}".toString())
      component.reasons.each { report.add("  ${it}".toString()) }
      component.dependencies.each { Map edge ->
        report.add("  depends ${edge.groupId}:${edge.artifactId}:${edge.version} (${edge.origin})".toString())
      }
    }
    warnings.each { report.add("WARNING ${it}".toString()) }
    report.add("Verification scope: ${scope.sort().join(', ')}".toString())
    String readable = report.join('\n') + '\n'
    // The report file is optional and its parent directories are created on demand; the same text
    // is always logged at lifecycle level.
    if (reportFile.present) {
      reportFile.get().asFile.parentFile.mkdirs()
      reportFile.get().asFile.setText(readable, 'UTF-8')
    }
    logger.lifecycle(readable)
  }
}
