/*
 * Applying the plugin by id registers its six tasks, with the conventions it sets.
 */
package se.cynemex.gradle.plugin.release

import org.junit.Test

class ReleaseAllSupportPluginTest {

  @Test
  void registersTheSixTasksWithTheirConventions() {
    def tasks = ReleaseTestSupport.project().tasks
    // Comparing as Sets checks the six registered names regardless of order, so a missing or extra
    // task fails the test.
    assert tasks.names == ['releaseAllSigningCheck', 'releaseAllGuard', 'bundleAll', 'releaseAll',
                           'releaseAllPlan', 'releaseAllPrepareMaven'] as Set
    // The assertions below read the conventions before any test sets a value: an empty resumeId,
    // Maven Central as the repository, and the constant Portal URL.
    ReleaseAllTask release = tasks.create('releaseAll')
    assert release.resumeId.get() == ''
    assert release.repositoryUrl.get() == 'https://repo.maven.apache.org/maven2'
    assert release.portalUrl.get() == CentralPortalClient.CENTRAL_PORTAL_URL
    ReleaseAllPlanTask plan = tasks.create('releaseAllPlan')
    assert plan.releaseNamespaces.get() == []
    assert plan.repositoryUrl.get() == 'https://repo.maven.apache.org/maven2'
    assert plan.portalUrl.get() == CentralPortalClient.CENTRAL_PORTAL_URL
    assert (tasks.create('releaseAllPrepareMaven') as PrepareMavenTask).stagingRepositoryId.get() == 'release-staging'
  }
}
