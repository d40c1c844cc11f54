/*
 * releaseAllSigningCheck and releaseAllPrepareMaven as a build runs them through the Gradle
 * stand-in, with a throwaway gpg key; preparation works on the example's POMs, settings helper
 * and verifier in a temporary checkout, planned against the Portal stand-in.
 */
package se.cynemex.gradle.plugin.release

import static ReleaseTestSupport.*

import central.PortalStandIn
import org.gradle.api.Project
import org.junit.Test

class SigningTest {

  @Test
  void signingCheckPassesWithTheKeyAndFailsForAnUnknownOne() {
    Project project = project()
    // signingKey makes the key in GNUPGHOME on first use and answers its fingerprint.
    String key = signingKey()
    project.tasks.named('releaseAllSigningCheck') { keyId.set(key) }
    project.tasks.run('releaseAllSigningCheck')
    project.tasks.named('releaseAllSigningCheck') { keyId.set('unknown-release-key') }
    // gpg exits nonzero for a key it doesn't hold, and the task turns that into this message.
    assert failure(IllegalStateException) { project.tasks.run('releaseAllSigningCheck') }
        .startsWith('GPG cannot sign and verify with key unknown-release-key')
  }

  @Test
  void prepareMavenStagesSignedPomsAndRemovesItsSettings() {
    signingKey()
    File example = new File('example')
    // The example files are copied into a fresh commit, and .gitignore keeps Maven's target
    // directories out of git status.
    File root = gitRepository(['bom/pom.xml', 'all/pom.xml', 'release-settings.groovy', 'verify-release.sh']
        .collectEntries { [it, new File(example, it).text] } + ['.gitignore': 'target/\n'])
    // The local repository sits under m2, so the signing-settings- files would appear in m2
    // itself.
    File output = temporaryDirectory(), stage = new File(output, 'staging'), cache = new File(output, 'm2/repository')
    PortalStandIn portal = new PortalStandIn(0, 'user', 'secret').start()
    Project project = project()
    try {
      project.tasks.named('releaseAllPlan') {
        sourceDirectory.set(root)
        configuredRevision.set(git(root, 'rev-parse', 'HEAD'))
        // With no JSON candidates, only the BOM and all POMs are planned.
        candidatesJson.set('[]')
        bomPom.set(new File(root, 'bom/pom.xml'))
        allPom.set(new File(root, 'all/pom.xml'))
        repositoryUrl.set("http://localhost:${portal.server.address.port}/maven2".toString())
        portalUrl.set("http://localhost:${portal.server.address.port}/api/v1".toString())
        userName.set('user')
        password.set('secret')
        portalFixture.set(new File(example, 'portal-fixture.json'))
        manifestFile.set(new File(output, 'manifest.json'))
      }
      project.tasks.run('releaseAllPlan')
    } finally { portal.stop() }
    project.tasks.named('releaseAllPrepareMaven') {
      sourceDirectory.set(root)
      manifestFile.set(new File(output, 'manifest.json'))
      stagingDirectory.set(stage)
      localRepository.set(cache)
      mavenWorkDirectory.set(root)
      // A verifier that exits 3 forces preparation to fail after Maven has run.
      verifierFile.set(write(new File(output, 'failing-verifier.sh'), 'exit 3\n'))
      settingsHelperFile.set(new File(root, 'release-settings.groovy'))
    }
    assert failure(IllegalStateException) { project.tasks.run('releaseAllPrepareMaven') }
        .startsWith('Maven preparation/API verification failed')
    // On failure, the local repository, the staging directory and the temporary signing settings
    // are all removed.
    assert !cache.exists() && !stage.exists() && !cache.parentFile.list().any { it.startsWith('signing-settings-') }

    project.tasks.named('releaseAllPrepareMaven') { verifierFile.set(new File(root, 'verify-release.sh')) }
    // With the example verifier, preparation stages each POM together with its .asc signature.
    project.tasks.run('releaseAllPrepareMaven')
    ['example-bom', 'example-all'].each { String artifact ->
      ['.pom', '.pom.asc'].each { assert new File(stage, "se/cynemex/example/${artifact}/1.0.0/${artifact}-1.0.0${it}").isFile() }
    }
    // The signing settings are gone after a successful run too.
    assert !cache.parentFile.list().any { it.startsWith('signing-settings-') }
  }
}
