/*
 * releaseAllPlan, releaseAllGuard, bundleAll and releaseAll as a build runs them through the
 * Gradle stand-in, in a temporary checkout with a BOM, an all-module POM and one JSON candidate,
 * against the Portal stand-in.
 */
package se.cynemex.gradle.plugin.release

import static ReleaseTestSupport.*

import central.PortalStandIn
import java.util.zip.ZipFile
import org.gradle.api.Project
import org.junit.After
import org.junit.Before
import org.junit.Test

class ReleaseFlowTest {
  /**
   * Both the BOM's dependencyManagement and the all POM's dependencies carry this element, which
   * gives the planner edges from bom and all to lib 1.0.
   */
  static final String LIB = '<dependency><groupId>se.cynemex.test</groupId><artifactId>lib</artifactId><version>1.0</version></dependency>'
  /**
   * Each path's first segment is also the artifactId, and planAndStage and the plan test rely on
   * that to derive staging and repository paths.
   */
  static final Map<String, String> SOURCES = [
    'lib/pom.xml': pom('lib', 'jar'),
    'bom/pom.xml': pom('bom', 'pom', "<dependencyManagement><dependencies>${LIB}</dependencies></dependencyManagement>"),
    'all/pom.xml': pom('all', 'pom', "<dependencies>${LIB}</dependencies>")]
  /**
   * Only lib is a JSON candidate, while bom and all come in through bomPom and allPom;
   * sourcesAndJavadocRequired false lets lib stage just its POM and jar.
   */
  static final String CANDIDATES = '''[{"projectPath": ":lib", "publication": "maven", "pomFile": "lib/pom.xml",
    "groupId": "se.cynemex.test", "artifactId": "lib", "version": "1.0", "sourcesAndJavadocRequired": false,
    "files": ["lib-1.0.pom", "lib-1.0.jar"]}]'''

  PortalStandIn portal
  File root, output
  Project project

  @Before
  void setUp() {
    // Port 0 lets the system pick a free port, which is read back below to build the server URL;
    // the user and password must match those set on the plan and release tasks.
    portal = new PortalStandIn(0, 'user', 'secret').start()
    String server = "http://localhost:${portal.server.address.port}"
    root = gitRepository(SOURCES)
    output = temporaryDirectory()
    // namespacePolicy groupId is the confirmed form, since ReleaseRulesTest shows an artifactId
    // policy refused; the same fixture serves releaseAllPlan and releaseAll.
    File fixture = write(new File(output, 'fixture.json'),
        '{"namespacePolicy": "groupId", "published": {"body": {"published": true}}, "absent": {"body": {"published": false}}}')
    project = project()
    project.tasks.named('releaseAllPlan') {
      sourceDirectory.set(root)
      // The revision is the commit gitRepository just made.
      configuredRevision.set(git(root, 'rev-parse', 'HEAD'))
      candidatesJson.set(CANDIDATES)
      bomPom.set(new File(root, 'bom/pom.xml'))
      allPom.set(new File(root, 'all/pom.xml'))
      portalFixture.set(fixture)
      manifestFile.set(new File(output, 'manifest.json'))
      reportFile.set(new File(output, 'report.txt'))
    }
    // The guard, bundle and release tasks read the very manifest the plan writes, so each one
    // checks what the plan produced.
    ['releaseAllGuard', 'bundleAll', 'releaseAll'].each {
      project.tasks.named(it) {
        sourceDirectory.set(root)
        manifestFile.set(new File(output, 'manifest.json'))
      }
    }
    // bundleAll writes the bundle and receipt, and releaseAll reads the same two files to refuse a
    // bundle that changed after bundling.
    ['bundleAll', 'releaseAll'].each {
      project.tasks.named(it) {
        bundleFile.set(new File(output, 'bundle.zip'))
        receiptFile.set(new File(output, 'receipt.json'))
      }
    }
    // This matches the versions map that the plan test expects in the manifest.
    project.tasks.named('releaseAllGuard') { versionsJson.set('{":lib": "1.0"}') }
    project.tasks.named('bundleAll') { stagingDirectory.set(new File(output, 'staging')) }
    project.tasks.named('releaseAll') {
      // The deployment record that releaseAll writes and that a resumed run reads back.
      recordFile.set(new File(output, 'deployment.json'))
      portalFixture.set(fixture)
    }
    // The plan and the release reach one PortalStandIn: /api/v1 for the Portal API and /maven2 for
    // the repository.
    ['releaseAllPlan', 'releaseAll'].each {
      project.tasks.named(it) {
        userName.set('user')
        password.set('secret')
        portalUrl.set("${server}/api/v1".toString())
        repositoryUrl.set("${server}/maven2".toString())
      }
    }
  }

  @After
  void tearDown() { portal.stop() }

  /** Plans, then stages each selected component's files with signatures, as preparation would. */
  private void planAndStage() {
    project.tasks.run('releaseAllPlan')
    // Staging follows the Maven layout group/artifact/version under output/staging.
    SOURCES.each { String path, String text ->
      String name = path.split('/')[0]
      File directory = new File(output, "staging/se/cynemex/test/${name}/1.0")
      // A file is written only when its name starts with the component name, so the jar goes to
      // lib alone; each file gets an .asc twin holding its content plus '.asc', so lib stages four
      // files and bom and all two each, eight in all.
      [("${name}-1.0.pom".toString()): text, 'lib-1.0.jar': 'jar bytes'].each { String file, String content ->
        if (file.startsWith(name)) ['', '.asc'].each { write(new File(directory, file + it), content + it) }
      }
    }
  }

  @Test
  void planSelectsUnpublishedComponentsAndSkipsReleasedOnes() {
    project.tasks.run('releaseAllPlan')
    Map manifest = ReleaseManifest.read(new File(output, 'manifest.json'))
    // All three are selected, in this order, with lib the only JSON candidate.
    assert manifest.selected*.artifactId == ['lib', 'bom', 'all']
    assert manifest.versions == [':lib': '1.0']
    String report = new File(output, 'report.txt').text
    assert report.contains('SELECT se.cynemex.test:lib:1.0\n')
    assert report.contains('SELECT se.cynemex.test:all:1.0\n  depends se.cynemex.test:lib:1.0 (pom.dependencies)')
    assert report.contains('Verification scope: :lib')

    // Once lib's POM is in the repository, the next plan reports lib as already released.
    portal.repository['se/cynemex/test/lib/1.0/lib-1.0.pom'] = SOURCES['lib/pom.xml'].bytes
    project.tasks.run('releaseAllPlan')
    assert new File(output, 'report.txt').text.contains('SKIP se.cynemex.test:lib:1.0\n  Already released')

    // With every component in the repository the Portal is never asked, so no fixture is needed.
    SOURCES.each { String path, String text ->
      String name = path.split('/')[0]
      // With all three POMs present, nothing is left to select.
      portal.repository["se/cynemex/test/${name}/1.0/${name}-1.0.pom".toString()] = text.bytes
    }
    project.tasks.named('releaseAllPlan') { portalFixture.set(null) }
    project.tasks.run('releaseAllPlan')
    assert ReleaseManifest.read(new File(output, 'manifest.json')).selected.empty
  }

  @Test
  void guardAcceptsTheManifestUntilTheWorkingTreeChanges() {
    project.tasks.run('releaseAllPlan')
    project.tasks.run('releaseAllGuard')
    write(new File(root, 'lib/extra.txt'), 'change')
    // A new untracked file in the checkout is enough to make the guard call the manifest stale.
    assert failure(IllegalStateException) { project.tasks.run('releaseAllGuard') }.startsWith('Stale manifest')
  }

  @Test
  void bundleWritesChecksummedEntriesAndAReceipt() {
    planAndStage()
    project.tasks.run('bundleAll')
    File bundle = new File(output, 'bundle.zip')
    new ZipFile(bundle).withCloseable { ZipFile zip ->
      List<String> names = zip.entries()*.name
      // The eight staged files, each of which must also have .md5 and .sha1 entries.
      assert names.count { !(it ==~ /.*\.(md5|sha1)/) } == 8
      // Entry names are paths relative to staging, so each entry can be compared byte for byte
      // with its staged file.
      names.findAll { !(it ==~ /.*\.(md5|sha1)/) }.each { String name ->
        File staged = new File(output, "staging/${name}")
        assert zip.getInputStream(zip.getEntry(name)).bytes == staged.bytes
        assert zip.getInputStream(zip.getEntry(name + '.md5')).text == ReleaseChecksums.checksum(staged, 'MD5')
        assert zip.getInputStream(zip.getEntry(name + '.sha1')).text == ReleaseChecksums.checksum(staged, 'SHA-1')
      }
    }
    Map receipt = ReleaseManifest.read(new File(output, 'receipt.json'))
    // The receipt's hashes are those of the finished bundle and of the manifest that releaseAll
    // later compares.
    assert receipt.bundleHash == ReleaseChecksums.checksum(bundle, 'SHA-256')
    assert receipt.manifestHash == ReleaseChecksums.checksum(new File(output, 'manifest.json'), 'SHA-256')
  }

  @Test
  void bundleRefusesAMissingArtifactAndIncompleteMetadataWritingNothing() {
    planAndStage()
    File jar = new File(output, 'staging/se/cynemex/test/lib/1.0/lib-1.0.jar')
    // Deleting the jar makes bundleAll fail on the artifact before it gets to metadata.
    jar.delete()
    assert failure(IllegalArgumentException) { project.tasks.run('bundleAll') } ==
        'Missing or unsafe release artifact: se/cynemex/test/lib/1.0/lib-1.0.jar'
    write(jar, 'jar bytes')
    // A POM without name, description and url yields three messages joined by '; ', in the order
    // that BundleValidator lists them.
    write(new File(output, 'staging/se/cynemex/test/lib/1.0/lib-1.0.pom'), pom('lib', 'jar', '', false))
    assert failure(IllegalArgumentException) { project.tasks.run('bundleAll') } ==
        ['name', 'description', 'url'].collect { "POM of se.cynemex.test:lib:1.0 lacks required ${it}" }.join('; ')
    // Neither failure leaves a bundle or a receipt behind.
    assert !new File(output, 'bundle.zip').exists() && !new File(output, 'receipt.json').exists()
  }

  @Test
  void releaseAllPublishesTheBundleAndResumesWithoutUploading() {
    planAndStage()
    project.tasks.run('bundleAll')
    project.tasks.run('releaseAll')
    Map record = ReleaseManifest.read(new File(output, 'deployment.json'))
    // A single upload carries the deployment through to AVAILABLE, as the record on disk shows.
    assert record.state == 'AVAILABLE' && portal.uploads == 1
    ['lib-1.0.pom', 'lib-1.0.jar'].each {
      // HEAD requests on the repository confirm that the pom and jar are now served.
      def connection = URI.create("http://localhost:${portal.server.address.port}/maven2/se/cynemex/test/lib/1.0/${it}").toURL().openConnection()
      connection.requestMethod = 'HEAD'
      assert connection.responseCode == 200
    }
    // Resuming with the recorded deployment id must poll without uploading again, so the count
    // stays at one.
    project.tasks.named('releaseAll') { resumeId.set(record.deploymentId) }
    project.tasks.run('releaseAll')
    assert portal.uploads == 1
  }

  @Test
  void releaseAllRefusesABundleChangedAfterValidation() {
    planAndStage()
    project.tasks.run('bundleAll')
    // Appending bytes changes the bundle's SHA-256 away from the receipt, and releaseAll refuses
    // before any upload.
    new File(output, 'bundle.zip').append('changed')
    assert failure(IllegalStateException) { project.tasks.run('releaseAll') } ==
        'Bundle or manifest changed since validation; rebuild the bundle'
    assert portal.uploads == 0
  }
}
