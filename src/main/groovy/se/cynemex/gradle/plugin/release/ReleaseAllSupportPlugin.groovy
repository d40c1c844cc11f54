/*
 * Adds six release tasks to a project through register, so each is created and configured only
 * when it is needed, and sets defaults on three of them.
 */
package se.cynemex.gradle.plugin.release

import org.gradle.api.Plugin
import org.gradle.api.Project

/** Registers the release support tasks. */
class ReleaseAllSupportPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    project.tasks.register('releaseAllSigningCheck', SigningPreflightTask)
    project.tasks.register('releaseAllGuard', ReleaseSourceGuardTask)
    project.tasks.register('bundleAll', BundleAllTask)
    project.tasks.register('releaseAll', ReleaseAllTask) {
      // These are conventions, so values set in a build script override them; the URLs match the
      // PublicationStatus defaults.
      resumeId.convention('')
      repositoryUrl.convention('https://repo.maven.apache.org/maven2')
      portalUrl.convention(CentralPortalClient.CENTRAL_PORTAL_URL)
    }
    project.tasks.register('releaseAllPlan', ReleaseAllPlanTask) {
      releaseNamespaces.convention([])
      repositoryUrl.convention('https://repo.maven.apache.org/maven2')
      portalUrl.convention(CentralPortalClient.CENTRAL_PORTAL_URL)
    }
    project.tasks.register('releaseAllPrepareMaven', PrepareMavenTask) {
      // Without an explicit value the staging repository id is release-staging.
      stagingRepositoryId.convention('release-staging')
    }
  }
}
